/*
 * Tests CertDialog1 taking its certificate from a PKCS#11 token instead of the Windows store. The
 * class setup points SoftHSM2 at a fresh token directory, initialises a token with softhsm2-util
 * and names its library in pkcs11.library. It then stores a current and an expired signing key on
 * the token through TockenServices, whose PIN prompt a DialogAnswerer fills in. Each test drives
 * the dialog with its own answerer and checks which prompts appeared, the chosen alias and key,
 * and the refusals.
 */
package com.dalsadex.ctrl.pki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalsadex.pki.util.CertVerificationService;
import com.dalsadex.pki.util.DateUtility;
import com.dalsadex.pki.util.TestKeys;
import com.dalsadex.pki.util.TockenServices;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CertDialog1 off Windows takes the certificate from the token: a SoftHSM2 token, which the
 * surefire setting SOFTHSM2_CONF points this JVM's SoftHSM2 at.
 */
public class CertDialog1TokenTest {

    private static final String PIN = "1234";
    private static X509Certificate cert;
    private static X509Certificate expired;

    @BeforeClass
    public static void putKeyOnToken() throws Exception {
        String conf = System.getenv("SOFTHSM2_CONF");
        assertNotNull("SOFTHSM2_CONF must be set for the test JVM (surefire environmentVariables)", conf);
        // The token directory is created anew beside the config file, so each run starts with an
        // empty token store.
        File tokens = Files.createTempDirectory(new File(conf).getAbsoluteFile().getParentFile().toPath(), "tokens").toFile();
        FileWriter w = new FileWriter(conf);
        // The file that SOFTHSM2_CONF names is overwritten, so SoftHSM2 keeps this run's token
        // objects as files in that directory only.
        w.write("directories.tokendir = " + tokens.getAbsolutePath() + "\nobjectstore.backend = file\nlog.level = ERROR\n");
        w.close();
        Process p = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "test",
                "--so-pin", "5678", "--pin", PIN).redirectErrorStream(true).start();
        // The delimiter \A makes the whole output one token, which becomes the assertion's message
        // if the tool's exit code is not 0.
        Scanner output = new Scanner(p.getInputStream()).useDelimiter("\\A");
        String out = output.hasNext() ? output.next() : "";
        assertEquals(out, 0, p.waitFor());
        // This must be set before the first TockenServices call, because the provider is
        // configured once from it and then stays registered for the whole JVM.
        System.setProperty("pkcs11.library", "/usr/lib/softhsm/libsofthsm2.so");

        KeyStore.PrivateKeyEntry entry = TestKeys.make("CN=Token Signer", "-ext", "KU=digitalSignature",
                "-startdate", "-1d");
        cert = (X509Certificate) entry.getCertificate();
        KeyStore.PrivateKeyEntry old = TestKeys.make("CN=Expired Signer", "-ext", "KU=digitalSignature",
                "-startdate", "-10d", "-validity", "1");
        expired = (X509Certificate) old.getCertificate();
        DialogAnswerer user = new DialogAnswerer(PIN, true);
        try {
            KeyStore token = new TockenServices().getTokenKeyStore();
            // A null password is given because the token's keys are protected by the session PIN
            // rather than by a password for each entry.
            token.setKeyEntry("signer", entry.getPrivateKey(), null, entry.getCertificateChain());
            token.setKeyEntry("expired", old.getPrivateKey(), null, old.getCertificateChain());
        } finally {
            // The answerer is interrupted even when loading or storing fails.
            user.interrupt();
        }
    }

    /** The silent choice of a preferred certificate for signing, with the user played by user. */
    private static CertDialog1 choosePreferred(X509Certificate preferred, DialogAnswerer user) throws Exception {
        Map params = CertVerificationService.getCertParams(preferred);
        CertDialog1 dialog = new CertDialog1(true, null,
                DateUtility.getDateStringFromDate(new Date(), "dd/MM/yyyy HH:mm Z"));
        dialog.setPreferedCertData((String) params.get("srNo"), (String) params.get("thumbPrint"), false);
        try {
            dialog.selectCertificateForSigning();
        } finally {
            user.interrupt();
        }
        return dialog;
    }

    @Test
    public void silentChoiceGivesTheTokenKey() throws Exception {
        DialogAnswerer user = new DialogAnswerer(PIN, true);
        CertDialog1 dialog = choosePreferred(cert, user);
        assertFalse("the dialog must not be shown", user.certDialogShown);
        // The PIN prompt is the only message, so the preferred certificate was found and passed
        // its checks without a refusal box.
        assertEquals(Arrays.asList("Enter the PIN of your token:"), user.messages);
        assertEquals("signer", dialog.getReturnCertAlias());
        assertEquals(cert, dialog.getReturnCertObject());
        // The provider configured in TockenServices is named SunPKCS11 followed by the configured
        // name.
        assertTrue(dialog.getKeyStore().getProvider().getName().startsWith("SunPKCS11"));
        assertTrue(dialog.isCRLAccessible());
        // A fresh answerer is ready in case the validation asks for the PIN again.
        user = new DialogAnswerer(PIN, true);
        try {
            assertTrue(dialog.validateSelectedCertificate());
        } finally {
            user.interrupt();
        }

        // Signature.getInstance is called without naming a provider and still finds the token's
        // provider, because TockenServices registered it. Verifying with the certificate shows the
        // token key belongs to it.
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(dialog.getReturnPrivateKey());
        s.update("data".getBytes());
        byte[] sig = s.sign();
        s.initVerify(cert);
        s.update("data".getBytes());
        assertTrue(s.verify(sig));
    }

    @Test
    public void cancelledPinGivesNoKeystore() throws Exception {
        CertDialog1 dialog = new CertDialog1(true, null,
                DateUtility.getDateStringFromDate(new Date(), "dd/MM/yyyy HH:mm Z"));
        DialogAnswerer user = new DialogAnswerer(null, false);
        try {
            dialog.loadCertificateMap();
            fail("a cancelled PIN prompt must give no keystore");
        } catch (KeyStoreException ex) {
            // The null that getTokenKeyStore returns on a cancelled prompt reaches the caller as
            // this exception.
            assertEquals("Unable to load keystore", ex.getMessage());
        } finally {
            user.interrupt();
        }
        // Exactly one message means only the PIN prompt appeared, with no refusal box after it.
        assertEquals(1, user.messages.size());
    }

    @Test
    public void refusedPreferredCertificateFallsBackToTheDialog() throws Exception {
        DialogAnswerer user = new DialogAnswerer(PIN, true);
        CertDialog1 dialog = choosePreferred(expired, user);
        // The expired preferred certificate is refused with the validator's message, and the full
        // dialog is then shown instead of a silent choice.
        assertTrue(user.messages.contains("The certificate has expired."));
        assertTrue("the dialog is the fallback", user.certDialogShown);
        assertNull("the refused certificate is not the choice", dialog.getReturnCertAlias());
    }

    @Test
    public void eachOpeningChecksItsPin() throws Exception {
        CertDialog1 dialog = new CertDialog1(true, null,
                DateUtility.getDateStringFromDate(new Date(), "dd/MM/yyyy HH:mm Z"));
        DialogAnswerer user = new DialogAnswerer(PIN, true);
        try {
            assertTrue(dialog.loadCertificateMap().size() > 0);
        } finally {
            user.interrupt();
        }
        // The wrong PIN must fail even though the previous opening logged the session in, since
        // TockenServices logs out before each load.
        user = new DialogAnswerer("9999", true);
        try {
            dialog.loadCertificateMap();
            fail("a wrong PIN at a later opening must be refused");
        } catch (KeyStoreException ex) {
            assertEquals("Unable to load keystore", ex.getMessage());
        } finally {
            user.interrupt();
        }
    }
}
