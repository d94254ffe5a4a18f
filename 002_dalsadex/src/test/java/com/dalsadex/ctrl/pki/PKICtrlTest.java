/*
 * Covers PKICtrl calls that need no chosen certificate. These are detached-signature checks of
 * text and files against a Base64 public key, encryption for a given key, the key-string cipher,
 * certificate detail getters, digests, the URL and licence checks, and two dialog flows. In the
 * dialog tests a helper thread polls Window.getWindows() every 100 ms and closes the matching
 * window on the event thread, which lets the blocking PKICtrl call return. The helper is
 * interrupted in finally, so it ends even when an assertion fails. Both dialog tests need a
 * display, not a headless JVM.
 */
package com.dalsadex.ctrl.pki;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalsadex.pki.util.Base64Service;
import com.dalsadex.pki.util.CertChainServices;
import com.dalsadex.pki.util.CertificateService;
import com.dalsadex.pki.util.EncryptionService;
import com.dalsadex.pki.util.SigningService;
import com.dalsadex.pki.util.SigningServiceAttachMode3;
import com.dalsadex.pki.util.SigningServiceSHA2;
import com.dalsadex.pki.util.SystemCheck;
import com.dalsadex.pki.util.TestCerts;

/** 002's PKICtrl as a library, the jobs that need no certificate choice. */
public class PKICtrlTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String b64(byte[] b) {
        return Base64Service.encode(b);
    }

    private File file(String name, String content) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f;
    }

    /** P2, P3, P5: verification of text, files and attached (third format) files. */
    @Test
    public void verifiesTextFilesAndAttachedFiles() throws Exception {
        PrivateKey key = TestCerts.keyPair().getPrivate();
        X509Certificate cert = TestCerts.cert();
        // The public key travels as Base64 of its X.509 encoding, the same form every verify
        // method here takes.
        String pub = b64(cert.getPublicKey().getEncoded());
        PKICtrl ctrl = new PKICtrl();

        String sha1 = b64(SigningService.signString(key, "hello"));
        assertTrue(ctrl.verifyText("hello", sha1, pub));
        // A one-character change in the text must fail.
        assertFalse(ctrl.verifyText("hellO", sha1, pub));
        String sha2 = b64(SigningServiceSHA2.signStringSHA2(key, "hello"));
        assertTrue(ctrl.verifyTextSHA2("hello", sha2, pub));
        // A signature from SigningService is rejected by the SHA2 verifier, so the two verifiers
        // cannot stand in for each other.
        assertFalse(ctrl.verifyTextSHA2("hello", sha1, pub));

        File f = file("doc.txt", "document");
        assertTrue(ctrl.verifyFile(f.getPath(), b64(SigningService.signFile(key, f.getPath())), pub));
        assertTrue(ctrl.verifyFileSHA2(f.getPath(), b64(SigningServiceSHA2.signFileSHA2(key, f.getPath())), pub));
        // sha2 was made over "hello", not over the file's bytes, so it must fail.
        assertFalse(ctrl.verifyFileSHA2(f.getPath(), sha2, pub));

        File signed = new File(tmp.getRoot(), "doc.sig");
        File org = new File(tmp.getRoot(), "doc.org");
        // Writes the third attached format with an explicit algorithm and the current time. The
        // verify call that follows writes the recovered bytes to org.
        SigningServiceAttachMode3.signFileAttachedMode(f.getPath(), key, cert, signed.getPath(), "SHA256withRSA", new Date());
        assertTrue(ctrl.verifyFileAttachedModeSHA2(signed.getPath(), org.getPath()));
        assertEquals("document", new String(Files.readAllBytes(org.toPath()), "UTF-8"));
    }

    /** P1: encryption of a file for a given public key; the key's owner decrypts it. */
    @Test
    public void encryptsFileForGivenKey() throws Exception {
        PrivateKey key = TestCerts.keyPair().getPrivate();
        String pub = b64(TestCerts.keyPair().getPublic().getEncoded());
        PKICtrl ctrl = new PKICtrl();
        File f = file("plain.txt", "secret content");

        File enc = new File(tmp.getRoot(), "plain.enc");
        File dec = new File(tmp.getRoot(), "plain.dec");
        // encryptFileToFile returns the output path it was given.
        assertEquals(enc.getPath(), ctrl.encryptFileToFile(f.getPath(), pub, enc.getPath()));
        EncryptionService.decryptAndWriteToFile(enc.getPath(), key, dec.getPath());
        assertEquals("secret content", new String(Files.readAllBytes(dec.toPath()), "UTF-8"));

        // The same content, returned as Base64 ciphertext instead of a file.
        String encB64 = ctrl.encryptFile(f.getPath(), pub);
        assertEquals("secret content", new String(EncryptionService.decryptBytes(Base64Service.decode(encB64), key), "UTF-8"));
    }

    /** P8: Blowfish with a key string. */
    @Test
    public void blowfishEncryptDecrypt() throws Exception {
        PKICtrl ctrl = new PKICtrl();
        String enc = ctrl.encrypt("form value 123", "myKey42");
        assertNotEquals("form value 123", enc);
        assertEquals("form value 123", ctrl.decrypt(enc, "myKey42"));
        // These key strings give null rather than an exception, for both encrypt and decrypt.
        assertNull(ctrl.encrypt("x", "ab"));
        assertNull(ctrl.encrypt("x", "my key"));
        assertNull(ctrl.decrypt(enc, "ab"));
    }

    /** P7: certificate details from a Base64 certificate, and the chain as text. */
    @Test
    public void certificateDetailsFromBase64() throws Exception {
        X509Certificate cert = TestCerts.cert();
        String certStr = b64(cert.getEncoded());
        PKICtrl ctrl = new PKICtrl();
        // The serial comes back as upper-case hex with no prefix or leading zeros.
        assertEquals("1A2B3C", ctrl.getSrNoFromCertStr(certStr));
        assertTrue(ctrl.getSubjectDNFromCertStr(certStr).contains("CN=Test Signer"));
        // TestCerts signs each certificate with its own name, so issuer DN equals subject DN.
        assertEquals(ctrl.getSubjectDNFromCertStr(certStr), ctrl.getIssuerDNFromCertStr(certStr));
        assertEquals(b64(cert.getPublicKey().getEncoded()), ctrl.getPublicKeyStrFromCertStr(certStr));
        // Only the length of the thumbprint is fixed here, at 40 characters.
        assertEquals(40, ctrl.getThumbprintFromCertStr(certStr).length());
        assertTrue(ctrl.getExpiryDateFromCertStr(certStr).matches("\\d\\d/\\d\\d/\\d{4}"));
        // Not null because TestCerts adds a subject key identifier extension.
        assertNotNull(ctrl.getSkiFromCertStr(certStr));

        // A second certificate over the same key pair, with serial 7.
        X509Certificate other = TestCerts.cert("Issuer", 7, TestCerts.SIGN_USAGE, cert.getNotBefore(), cert.getNotAfter());
        // The chain becomes comma-joined Base64. Base64 never contains commas, so splitting yields
        // one part per certificate, in order.
        String[] parts = CertChainServices.convertChainToString(new Certificate[] { cert, other }).split(",");
        assertEquals(2, parts.length);
        assertEquals(cert, CertificateService.loadCertificateFromBase64(parts[0]));
        assertEquals(other, CertificateService.loadCertificateFromBase64(parts[1]));
    }

    /** P9: digests and salt strings. */
    @Test
    public void digestsAndSalt() throws Exception {
        PKICtrl ctrl = new PKICtrl();
        // Fixed expected strings for "abc". Any change in digest algorithm or output encoding
        // breaks them.
        assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", ctrl.generateMDHash("abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", PKICtrl.stringtoMD5("abc"));
        // The salt must be exactly 12 characters, drawn from letters and the digits 1 to 9; 0 is
        // not allowed by the pattern.
        assertTrue(ctrl.getSaltString(12).matches("[A-Za-z1-9]{12}"));
    }

    /** P6: verification with the dialog; the dialog is closed from another thread. */
    @Test(timeout = 60000)
    public void verifiesWithDialog() throws Exception {
        PrivateKey key = TestCerts.keyPair().getPrivate();
        String certStr = b64(TestCerts.cert().getEncoded());
        // The signature covers "shown text" and is checked against the whole Base64 certificate
        // rather than a bare public key.
        String hash = b64(SigningServiceSHA2.signStringSHA2(key, "shown text"));
        PKICtrl ctrl = new PKICtrl();
        Thread closer = new Thread() {
            public void run() {
                while (!isInterrupted()) {
                    for (final Window w : Window.getWindows()) {
                        // Closes only a showing VerifyDialog2. Other windows, such as file
                        // choosers, are left alone.
                        if (w instanceof VerifyDialog2 && w.isShowing()) {
                            // The hide goes through invokeLater so the Swing component is changed
                            // on the event thread.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    w.setVisible(false);
                                }
                            });
                        }
                    }
                    // An interrupt that arrives while sleeping clears the flag and throws, so the
                    // loop returns here rather than at its while check.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        closer.start();
        try {
            // Each call blocks until the closer hides its dialog, then answers the check. The
            // second call uses different text against the same signature and must be false.
            assertTrue(ctrl.verifyTextWithDialogSHA2("shown text", hash, certStr));
            assertFalse(ctrl.verifyTextWithDialogSHA2("other text", hash, certStr));
        } finally {
            closer.interrupt();
        }
    }

    /** S1, S11, P10: the URL map Resource reads, the licence lists and the expiry date. */
    @Test
    public void urlCheckAndLicence() throws Exception {
        PKICtrl ctrl = new PKICtrl();
        // The message explains the failure if PKICtrl ever extends JApplet.
        assertFalse("002's PKICtrl comes first", javax.swing.JApplet.class.isAssignableFrom(PKICtrl.class));
        // The raw Map holds string values "true" and "false". A plain http page on localhost is
        // accepted, while the https address on localhost is rejected.
        Map m = ctrl.checkValidityPKI(new URL("http://localhost:8080/page.html"));
        assertEquals("true", m.get("Value"));
        assertEquals("false", m.get("isNocode"));
        m = ctrl.checkValidityPKI(new URL("https://localhost/page.html"));
        assertEquals("false", m.get("Value"));

        assertTrue(SystemCheck.getUrlsNcodeLicense().isEmpty());
        // The expiry is a fixed string in dd/MM/yyyy form. Because it lies in the past,
        // isComponentExpired is true two lines below.
        assertEquals("16/04/2018", ctrl.getComponentExpiryDate());
        // Host names come as one comma-joined string that includes a trailing comma.
        assertTrue(ctrl.getComponentLicensedHostNames().contains("http://127.0.0.1,http://localhost,"));
        assertTrue(SystemCheck.isComponentExpired());
    }

    /** P11, S5, S6: Cancel in a file chooser answers no file, even with a file clicked or suggested. */
    @Test(timeout = 60000)
    public void cancelledChoosersGiveNoFile() throws Exception {
        // Plays a user who clicks a file and then presses Cancel in any showing file chooser
        // dialog.
        Thread user = new Thread() {
            public void run() {
                while (!isInterrupted()) {
                    for (Window w : Window.getWindows()) {
                        if (w.isShowing() && w instanceof JDialog
                                && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
                            final JFileChooser chooser = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    // A file is selected before cancelling, to show that Cancel
                                    // wins over a clicked file.
                                    chooser.setSelectedFile(new File(tmp.getRoot(), "clicked.txt"));
                                    chooser.cancelSelection();
                                }
                            });
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        user.start();
        try {
            PKICtrl ctrl = new PKICtrl();
            // All three calls, including the one with a suggested name, must return null.
            assertNull(ctrl.selectFile());
            assertNull(ctrl.selectFileToSave());
            assertNull(ctrl.selectFileToSave("suggested.pdf"));
        } finally {
            user.interrupt();
        }
    }
}
