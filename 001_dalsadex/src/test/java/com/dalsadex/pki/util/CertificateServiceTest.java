package com.dalsadex.pki.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

/**
 * What the certificate dialog offers and shows: the key entries filtered as the applet's
 * showExpired, allowedCANames and allowedCertClasses ask, and the details read from a certificate.
 */
public class CertificateServiceTest {

    private static final String CLASS_3_POLICY = "2.5.29.32=300a30080606608264640203";

    @Test
    public void offersKeyEntriesFilteredByDateIssuerAndClass() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        KeyStore.PrivateKeyEntry valid = TestKeys.make("CN=Valid, O=Alpha CA", "-ext", CLASS_3_POLICY);
        KeyStore.PrivateKeyEntry expired = TestKeys.make("CN=Expired, O=Beta CA", "-startdate", "-30d", "-validity", "10");
        ks.setKeyEntry("valid", valid.getPrivateKey(), "p".toCharArray(), valid.getCertificateChain());
        ks.setKeyEntry("expired", expired.getPrivateKey(), "p".toCharArray(), expired.getCertificateChain());
        ks.setCertificateEntry("trusted", valid.getCertificate());
        Date now = new Date();

        assertEquals(new TreeSet(java.util.Arrays.asList("expired", "valid")), new TreeSet(CertificateService.getCertsFromKeystore(ks, now, true, null, null).keySet()));
        assertEquals("[valid]", CertificateService.getCertsFromKeystore(ks, now, false, null, null).keySet().toString());
        assertEquals("[expired]", CertificateService.getCertsFromKeystore(ks, now, true, new String[] { "beta ca" }, null).keySet().toString());
        assertEquals("[valid]", CertificateService.getCertsFromKeystore(ks, now, true, null, new String[] { "Class 2", "class 3" }).keySet().toString());
    }

    @Test
    public void readsTheDetailsTheDialogsShow() throws Exception {
        X509Certificate cert = (X509Certificate)TestKeys.make("CN=Reader, OU=Accounts, O=Alpha", "-ext", CLASS_3_POLICY,
                "-ext", "KU=digitalSignature,nonRepudiation").getCertificate();
        Map params = CertVerificationService.getCertParams(cert);
        assertEquals(cert.getSerialNumber().toString(16).toUpperCase(), params.get("srNo"));
        assertEquals("Class 3", params.get("certClass"));
        assertEquals("Accounts", params.get("OUstr"));
        assertEquals("Reader", ((Map)params.get("SubDNMap")).get("CN"));
        assertEquals("true", params.get("NONREP"));
        // keytool names the key by the SHA-1 of its public key bits
        assertEquals(40, ((String)params.get("ski")).length());
        assertNull(CertVerificationService.getCertParams((X509Certificate)TestKeys.make("CN=Plain").getCertificate()).get("certClass"));
        assertEquals(" 00 1a 2b fe", Base64Service.convertToString(new byte[] { 0, 0x1a, 0x2b, (byte)0xfe }, 0));
    }
}
