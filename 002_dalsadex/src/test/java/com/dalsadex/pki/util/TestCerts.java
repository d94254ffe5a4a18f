/*
 * Supplies one RSA key pair shared by the whole JVM, self-signed certificates over it built with
 * BouncyCastle, and a PKCS12 file. Every certificate from cert() carries that same public key, so
 * a signature made with keyPair().getPrivate() verifies against any of them.
 */
package com.dalsadex.pki.util;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Test key pairs and self-signed certificates. */
public class TestCerts {

    /**
     * A day in milliseconds. The long literal keeps products such as 365 * DAY from overflowing
     * int.
     */
    public static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * validateCert accepts this set, while keyEncipherment alone is rejected.
     */
    public static final int SIGN_USAGE = KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment;

    private static KeyPair keyPair;

    /**
     * Generated lazily once, under synchronization, so concurrent callers get the same pair. The
     * 2048-bit size fixes the 256-byte signatures that the attached-format layout test counts.
     */
    public static synchronized KeyPair keyPair() throws Exception {
        if (keyPair == null) {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            keyPair = kpg.generateKeyPair();
        }
        return keyPair;
    }

    /**
     * Subject and issuer are the same name, and the certificate is signed with its own key using
     * SHA256withRSA. Key usage is marked critical; the subject key identifier is not.
     */
    public static X509Certificate cert(String cn, long serial, int keyUsage, Date from, Date to) throws Exception {
        KeyPair kp = keyPair();
        // cn is inserted unescaped, so a comma in it would change how the name parses.
        X500Name dn = new X500Name("CN=" + cn + ", O=Test Org, C=IN");
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(dn, BigInteger.valueOf(serial), from, to, dn, kp.getPublic());
        b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        b.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(kp.getPublic()));
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
    }

    public static X509Certificate cert() throws Exception {
        long now = System.currentTimeMillis();
        // Valid from a day ago for a year, so it counts as valid at once. Serial 0x1A2B3C is what
        // the tests expect as "1A2B3C".
        return cert("Test Signer", 0x1A2B3CL, SIGN_USAGE, new Date(now - DAY), new Date(now + 365 * DAY));
    }

    /** A PKCS12 file holding the test key under the alias "signer" with the given certificate. */
    public static File p12(File dir, String pass, X509Certificate cert) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // load(null, null) initializes an empty store, which must happen before entries can be
        // added.
        ks.load(null, null);
        // The key entry uses the same password as the store, which is why the tests pass one
        // password to both.
        ks.setKeyEntry("signer", keyPair().getPrivate(), pass.toCharArray(), new Certificate[] { cert });
        // The name is fixed, so a second call in the same folder overwrites the first file.
        File f = new File(dir, "store.p12");
        FileOutputStream out = new FileOutputStream(f);
        ks.store(out, pass.toCharArray());
        out.close();
        return f;
    }
}
