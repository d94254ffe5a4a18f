/*
 * Exercises PKICtrl's encryption and signing jobs as if a certificate had already been chosen.
 * chosen() sets the server date and writes a private key and a certificate into PKICtrl's private
 * fields. Each signing test then reads the output back: it checks the third-format header for the
 * algorithm name, verifies the signature and compares the embedded timestamp with the server date.
 * Files live in a JUnit temporary folder that is made fresh for each test.
 */
package com.dalsadex.ctrl.pki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalsadex.pki.util.Base64Service;
import com.dalsadex.pki.util.DateUtility;
import com.dalsadex.pki.util.EncryptionService;
import com.dalsadex.pki.util.SigningServiceAttachMode3;
import com.dalsadex.pki.util.TestCerts;

/**
 * 002's PKICtrl jobs that failed on Linux or for a given key. The signing jobs lie behind the
 * certificate choice, whose dialog lists only the certificates on CertDialog1's serial list: the
 * test sets what that choice leaves behind (key and certificate) and calls the code behind it.
 */
public class PKICtrlMendsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Formatted to the minute with a zone offset. The tests parse this same string and compare
     * Date values, so the signing code must embed the parsed server date, not the current clock.
     */
    private final String serverDate = DateUtility.getDateStringFromDate(new Date(), "dd/MM/yyyy HH:mm Z");

    /**
     * Stands in for the certificate dialog by filling the state it leaves behind. The key comes
     * from TestCerts.keyPair(), so it matches the public key inside TestCerts.cert().
     */
    private PKICtrl chosen() throws Exception {
        PKICtrl ctrl = new PKICtrl();
        ctrl.setServer_date(serverDate);
        // The field names must match PKICtrl's declarations exactly, or getDeclaredField throws
        // NoSuchFieldException. setAccessible is required because the fields are private.
        Field key = PKICtrl.class.getDeclaredField("clientPrivateKey");
        key.setAccessible(true);
        key.set(ctrl, TestCerts.keyPair().getPrivate());
        Field cert = PKICtrl.class.getDeclaredField("preferedCert");
        cert.setAccessible(true);
        cert.set(ctrl, TestCerts.cert());
        return ctrl;
    }

    /** The signature algorithm named in an attached file of the third format (-3). */
    private static String sigAlg(byte[] signed) throws Exception {
        // Header layout as read here: a big-endian int marker, then an int length, then that many
        // UTF-8 bytes. For example, "SHA256withRSA" is stored as -3, 13 and then 13 bytes.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(signed));
        assertEquals(-3, in.readInt());
        byte[] alg = new byte[in.readInt()];
        in.readFully(alg);
        return new String(alg, "UTF-8");
    }

    @Test
    public void textEncryptedForAGivenKeyComesBack() throws Exception {
        // The key argument is the Base64 of the X.509-encoded public key. The result is Base64, so
        // it is decoded before decrypting with the matching private key.
        String enc = new PKICtrl().encryptText("for the receiver", Base64Service.encode(TestCerts.keyPair().getPublic().getEncoded()));
        assertEquals("for the receiver", EncryptionService.decryptString(Base64Service.decode(enc), TestCerts.keyPair().getPrivate()));
    }

    @Test
    public void attachedModeSha2CarriesTheServerDate() throws Exception {
        PKICtrl ctrl = chosen();
        String signed = ctrl.signStringAttachedModeSHA2("form text");
        // Verification returns the embedded text itself, not just a boolean.
        assertEquals("form text", ctrl.verifyStringAttachedModeSHA2(signed));
        assertEquals(DateUtility.getDateFromString(serverDate), SigningServiceAttachMode3.retrieveTimestampFromAtModeFromBase64(signed));
        assertEquals("SHA256withRSA", sigAlg(Base64Service.decode(signed)));

        // signURLAttachedModeSHA2 takes a URI string. A file: URI lets the test run without any
        // network.
        File in = tmp.newFile("page.txt");
        Files.write(in.toPath(), "from a url".getBytes("UTF-8"));
        File out = new File(tmp.getRoot(), "page.sig");
        assertTrue(ctrl.signURLAttachedModeSHA2(in.toURI().toString(), out.getPath()));
        assertEquals(DateUtility.getDateFromString(serverDate), SigningServiceAttachMode3.retrieveTimestampFromAtModeFile(out.getPath()));
        assertEquals("SHA256withRSA", sigAlg(Files.readAllBytes(out.toPath())));
    }

    @Test
    public void signFileDialogSignsBesideTheChosenFile() throws Exception {
        File in = tmp.newFile("report.txt");
        Files.write(in.toPath(), "report".getBytes("UTF-8"));
        // "1A2B3C" is the upper-case hex of TestCerts.cert()'s serial 0x1A2B3C, in the form the
        // certificate list uses.
        String signed = chosen().getSignFileDialog(in.getPath(), "1A2B3C");
        // The output sits beside the input, with "_Sign" placed before the extension: report.txt
        // becomes report_Sign.txt.
        assertEquals(new File(tmp.getRoot(), "report_Sign.txt").getPath(), signed);
        assertEquals("SHA256withRSA", sigAlg(Files.readAllBytes(new File(signed).toPath())));
        File org = new File(tmp.getRoot(), "report.org");
        // The verify call also writes the recovered content to the second path, which the next
        // line reads.
        assertTrue(SigningServiceAttachMode3.verifyFileAttachedMode(signed, org.getPath()));
        assertEquals("report", new String(Files.readAllBytes(org.toPath()), "UTF-8"));
    }
}
