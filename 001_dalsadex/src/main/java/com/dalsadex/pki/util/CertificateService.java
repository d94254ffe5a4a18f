package com.dalsadex.pki.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class CertificateService {

    /**
     * The Windows certificate store of the current user.
     */
    public static KeyStore getKeyStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore ks = KeyStore.getInstance("Windows-MY");
        ks.load(null, null);
        return ks;
    }

    /**
     * Alias to X509Certificate of every key entry that may be offered to the user. With
     * expiryStatus false (the applet parameter showExpired), certificates not valid at the given
     * date are left out. A non null allowedCANames keeps only certificates whose issuer DN
     * contains one of the names, and a non null allowedCertClasses only those whose certClass
     * is one of the classes, both ignoring case.
     */
    public static Map getCertsFromKeystore(KeyStore ks, Date date, boolean expiryStatus, String[] allowedCANames,
            String[] allowedCertClasses) throws KeyStoreException, NoSuchAlgorithmException, CertificateEncodingException {
        Map certMap = new HashMap();
        Enumeration aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            String alias = (String)aliases.nextElement();
            if (!ks.isKeyEntry(alias) || !(ks.getCertificate(alias) instanceof X509Certificate)) {
                continue;
            }
            X509Certificate cert = (X509Certificate)ks.getCertificate(alias);
            if (!expiryStatus && (date.before(cert.getNotBefore()) || date.after(cert.getNotAfter()))) {
                continue;
            }
            if (allowedCANames != null && !containsIgnoreCase(cert.getIssuerDN().getName(), allowedCANames)) {
                continue;
            }
            if (allowedCertClasses != null) {
                String certClass = (String)CertVerificationService.getCertParams(cert).get("certClass");
                if (certClass == null || !equalsIgnoreCase(certClass, allowedCertClasses)) {
                    continue;
                }
            }
            certMap.put(alias, cert);
        }
        return certMap;
    }

    private static boolean containsIgnoreCase(String text, String[] names) {
        for (int i = 0; i < names.length; i++) {
            if (text.toLowerCase().indexOf(names[i].trim().toLowerCase()) >= 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean equalsIgnoreCase(String text, String[] values) {
        for (int i = 0; i < values.length; i++) {
            if (text.equalsIgnoreCase(values[i].trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * DER or PEM; bytes after the certificate are ignored.
     */
    public static X509Certificate loadCertificateFromBytes(byte[] data) throws CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(data));
    }

    public static X509Certificate loadCertificateFromBase64(String base64Cert) throws CertificateException {
        return loadCertificateFromBytes(Base64Service.decode(base64Cert));
    }

    public static KeyPair generateKeyPair(String algorithm, int size) throws NoSuchAlgorithmException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm);
        kpg.initialize(size);
        return kpg.generateKeyPair();
    }
}
