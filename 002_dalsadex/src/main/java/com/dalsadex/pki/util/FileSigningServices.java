package com.dalsadex.pki.util;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * Key store access for the signing services that sign with a key store file. A failure is
 * logged, leaves its code in errorCode (414: the key store, its key or its chain cannot be read)
 * and ends in null, which the subclass returns as the error code.
 */
public class FileSigningServices {

    protected boolean debugAllow = false;
    protected int errorCode = 0;

    protected void debug(Object obj) {
        if (debugAllow) {
            System.out.println("[" + new Date() + "]\t " + obj);
        }
    }

    /**
     * @param storeType Type or Provider of KeyStore, e.g. "PKCS12" or "JKS"
     * @param storeFile Complete file path of the KeyStore
     * @param storePass Password of Keystore File
     * @return the loaded KeyStore, or null
     */
    protected KeyStore loadKeyStore(String storeType, String storeFile, String storePass) {
        InputStream in = null;
        try {
            KeyStore ks = KeyStore.getInstance(storeType);
            in = PrivilagedFunctions.getFileInputStream(storeFile);
            ks.load(in, storePass.toCharArray());
            return ks;
        } catch (Exception ex) {
            debug(ex);
            errorCode = 414;
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    protected String getFirstAlias(KeyStore ks) throws KeyStoreException {
        Enumeration aliases = ks.aliases();
        if (aliases.hasMoreElements()) {
            return (String) aliases.nextElement();
        }
        return null;
    }

    /**
     * @return the private key under the alias, or null when it is missing or the password is wrong
     */
    protected PrivateKey getPrivateKey(KeyStore ks, String alias, String keyPass) {
        try {
            PrivateKey key = (PrivateKey) ks.getKey(alias, keyPass.toCharArray());
            if (key == null) {
                errorCode = 414;
            }
            return key;
        } catch (Exception ex) {
            debug(ex);
            errorCode = 414;
            return null;
        }
    }

    protected Certificate[] getCertificateChain(KeyStore ks, String alias) throws KeyStoreException {
        Certificate[] chain = ks.getCertificateChain(alias);
        if (chain == null || chain.length == 0) {
            errorCode = 414;
        }
        return chain;
    }

    /**
     * The certificate must be valid today and meant for signing.
     */
    protected boolean validateCert(X509Certificate cert) {
        try {
            cert.checkValidity();
        } catch (Exception ex) {
            debug(ex);
            return false;
        }
        return CertVerificationService.isSigningAllowed(cert);
    }
}
