/*
 * Drives TEXTSigningServices step by step with a PKCS12 file built by TestCerts: load the store,
 * take the first alias, read the key and chain, check the certificate, then sign with
 * SigningServiceSHA2 and verify. Failures return null and set the public errorCode field to 414.
 * The test resets that field to 0 between calls, so each assertion sees only its own call. The
 * last test shows which certificates validateCert turns down.
 */
package com.dalsadex.pki.util;

import static org.junit.Assert.*;

import java.io.File;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSigningServicesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The code behind TEXTSigningServices' expiry check: key store file, key, chain, sign, verify. */
    @Test
    public void signsWithKeyStoreFileAndVerifies() throws Exception {
        X509Certificate cert = TestCerts.cert();
        File store = TestCerts.p12(tmp.getRoot(), "secret", cert);
        TEXTSigningServices svc = new TEXTSigningServices();

        // The arguments are store type, file path and password, in that order.
        KeyStore ks = svc.loadKeyStore("PKCS12", store.getPath(), "secret");
        String alias = svc.getFirstAlias(ks);
        // "signer" is the only entry TestCerts.p12 writes.
        assertEquals("signer", alias);
        PrivateKey key = svc.getPrivateKey(ks, alias, "secret");
        Certificate[] chain = svc.getCertificateChain(ks, alias);
        assertEquals(cert, chain[0]);
        // Accepted: valid now and carrying digitalSignature among its key usages.
        assertTrue(svc.validateCert((X509Certificate) chain[0]));

        String data = "text to sign";
        String hash = Base64Service.encode(SigningServiceSHA2.signStringSHA2(key, data));
        String pub = Base64Service.encode(cert.getPublicKey().getEncoded());
        assertTrue(svc.verifyTextSHA2(data, hash, pub));
        // Appending a single character to the data must fail.
        assertFalse(svc.verifyTextSHA2(data + ".", hash, pub));

        File f = tmp.newFile("data.txt");
        java.nio.file.Files.write(f.toPath(), "file content".getBytes("UTF-8"));
        // A signature made from a stream is checked by the file verifier, so the two ways of
        // reading a file must agree.
        String fileHash = Base64Service.encode(SigningServiceSHA2.signFileAsStreamSHA2(key, f.getPath()));
        assertTrue(svc.verifyFileSHA2(f.getPath(), fileHash, pub));

        // the check in front stays: the component expired on 16/04/2018
        assertEquals("503", svc.signTextSHA2("PKCS12", store.getPath(), "secret", data));
    }

    @Test
    public void failuresEndInNullWithErrorCode() throws Exception {
        File store = TestCerts.p12(tmp.getRoot(), "secret", TestCerts.cert());
        TEXTSigningServices svc = new TEXTSigningServices();

        // A wrong password, an unknown store type and a missing file each give null with 414.
        assertNull(svc.loadKeyStore("PKCS12", store.getPath(), "wrong"));
        assertEquals(414, svc.errorCode);
        svc.errorCode = 0;
        assertNull(svc.loadKeyStore("NOSUCHTYPE", store.getPath(), "secret"));
        assertEquals(414, svc.errorCode);
        svc.errorCode = 0;
        assertNull(svc.loadKeyStore("PKCS12", new File(tmp.getRoot(), "missing.p12").getPath(), "secret"));
        assertEquals(414, svc.errorCode);

        // A good load before the key checks. The reset after it keeps any earlier 414 out of the
        // next assertion.
        KeyStore ks = svc.loadKeyStore("PKCS12", store.getPath(), "secret");
        svc.errorCode = 0;
        assertNull(svc.getPrivateKey(ks, "signer", "wrong"));
        assertEquals(414, svc.errorCode);
        svc.errorCode = 0;
        assertNull(svc.getPrivateKey(ks, "nosuchalias", "secret"));
        assertEquals(414, svc.errorCode);
        svc.errorCode = 0;
        assertNull(svc.getCertificateChain(ks, "nosuchalias"));
        assertEquals(414, svc.errorCode);
    }

    @Test
    public void validateCertNeedsValidSigningCertificate() throws Exception {
        TEXTSigningServices svc = new TEXTSigningServices();
        long now = System.currentTimeMillis();
        long day = TestCerts.DAY;
        // Expired ran from ten days ago to yesterday, and not yet valid runs from tomorrow. The
        // third certificate is inside its window but has only keyEncipherment, with no signing
        // usage.
        assertFalse("expired", svc.validateCert(TestCerts.cert("Old", 2, TestCerts.SIGN_USAGE, new Date(now - 10 * day), new Date(now - day))));
        assertFalse("not yet valid", svc.validateCert(TestCerts.cert("New", 3, TestCerts.SIGN_USAGE, new Date(now + day), new Date(now + 10 * day))));
        assertFalse("encryption only", svc.validateCert(TestCerts.cert("Enc", 4, KeyUsage.keyEncipherment, new Date(now - day), new Date(now + day))));
    }
}
