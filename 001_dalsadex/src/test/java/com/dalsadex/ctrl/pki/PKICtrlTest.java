package com.dalsadex.ctrl.pki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalsadex.pki.util.Base64Service;
import com.dalsadex.pki.util.TestKeys;

import java.security.KeyStore;

import org.junit.Test;

/** A4 and A6 on the applet: methods that no check gates. */
public class PKICtrlTest {

    @Test
    public void expiryDateKeepsItsCentury() throws Exception {
        KeyStore.PrivateKeyEntry entry = TestKeys.make("CN=Long Lived", "-startdate", "2051/12/01 12:00:00",
                "-validity", "11");
        assertEquals("12/12/2051", new PKICtrl().getExpiryDateFromCertStr(Base64Service.encode(entry.getCertificate().getEncoded())));
    }

    @Test(timeout = 60000)
    public void cancelledChoosersGiveNoFile() throws Exception {
        DialogAnswerer user = new DialogAnswerer("clicked.txt", false);
        try {
            assertNull(new PKICtrl().selectFile());
            assertNull(new PKICtrl().selectFileToSave());
        } finally {
            user.interrupt();
        }
    }
}
