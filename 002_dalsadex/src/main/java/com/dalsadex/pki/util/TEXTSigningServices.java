/*
 * Signs text or file contents with the private key of a key store entry, and checks such
 * signatures against an RSA public key or a Base64 certificate. Both signing methods follow the
 * same sequence: refuse if the component has expired, open the store, take its first alias, copy
 * the certificate's details into instance fields, validate the leaf certificate and the issuer
 * rule for code-signing certificates, and only then sign. Results come back as status strings:
 * either "200=" followed by the Base64 signature, or a bare numeric code that is also kept in the
 * inherited errorCode. The getters expose the certificate details from whichever signing call or
 * verifyTextSHA2withCertStr call ran last on this instance.
 */
package com.dalsadex.pki.util;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Key store loading, alias and key lookup, chain retrieval, certificate validation, debug output
 * and the errorCode field behind every status string all come from FileSigningServices.
 */
public class TEXTSigningServices extends FileSigningServices {

    private PrivateKey clientPrivateKey;
    /**
     * Base64 of the encoded public key, taken from the signing certificate or from the certificate
     * passed to verifyTextSHA2withCertStr.
     */
    private String clientPublicKey;
    /**
     * Base64 of the whole encoded certificate of the signing entry; the signing methods parse it
     * again to read the issue date and names.
     */
    private String clientCertStr;
    /**
     * When false, both text verifiers and verifyFileSHA2 return false before looking at their
     * inputs.
     */
    private boolean isComponentValid = true;
    private String clientCertSrNo;
    private String clientCertThumbPrint;
    private String clientCertAlias;
    private boolean isExpiredOn = true;
    /**
     * Chain read from the key store for the signing alias, kept separately from the local chain
     * that gets validated.
     */
    private Certificate[] certChain = null;
    /**
     * Expiry and issue dates are formatted with the pattern dd/MM/yyyy: day, month, then
     * four-digit year.
     */
    private String expDate;
    private String issueDate;
    private String subjectDNFromCertStr;
    private String issuerDNFromCertStr;
    private String classFromCertStr;
    /**
     *
     * @param storeType Type or Provider of KeyStore
     * @param storeFile Complete file path of the KeyStore
     * @param storePass Password of Keystore File as provided by the user
     * @param data Text to be Signed
     * @return "200=" followed by the Base64 signature, or the error code
     */
    public String signTextSHA2(String storeType, String storeFile, String storePass, String data) {
        // Turns on the inherited debug output for this call and for any later calls on the
        // instance.
        debugAllow = true;
        // Both locals start as null, so the fallbacks below pick the store's first alias and reuse
        // the store password as the key password.
        String alias = null;
        String keyPass = null;
        try {
            // The expiry check runs first, so an expired component returns "503" without opening
            // the store.
            if (SystemCheck.isComponentExpired()) {
                System.out.println("Component Expired..");
                errorCode = 503;
                return "503";
            }
            KeyStore ks = loadKeyStore(storeType, storeFile, storePass);
            // A null store returns the current errorCode as text, whatever value the loader left
            // there; for example, 414 becomes "414".
            if (ks == null) {
                return errorCode + "";
            }
            if (alias == null || alias.trim().length() == 0) {
                alias = getFirstAlias(ks);
            }
            if (keyPass == null || keyPass.trim().length() == 0) {
                keyPass = storePass;
            }
            // As with the store, a null key returns the current errorCode unchanged.
            PrivateKey key = getPrivateKey(ks, alias, keyPass);
            if (key == null) {
                return errorCode + "";
            }
            // The public key and the certificate are Base64-encoded so the getters can hand them
            // out as plain strings.
            clientPublicKey = Base64Service.encode(ks.getCertificate(alias).getPublicKey().getEncoded());
            System.out.println("\nclientPublicKey  ==>  " + clientPublicKey + " \n");
            clientCertStr = Base64Service.encode(ks.getCertificate(alias).getEncoded());
            System.out.println("certString ==>  " + clientCertStr + " \n");
                        
            // getCertParams returns a map with named entries such as srNo, thumbPrint and expDate;
            // each value is cast to the type used here.
            Map certParam = CertVerificationService.getCertParams((X509Certificate) ks.getCertificate(alias));
            clientCertSrNo = (String) certParam.get("srNo");
            System.err.println("clientCertSrNo\n"+clientCertSrNo);
            clientCertThumbPrint = (String) certParam.get("thumbPrint");
            
            // This is the same alias chosen above, since both come from getFirstAlias on the same
            // store.
            clientCertAlias = getFirstAlias(ks);

            certChain = getReturnCertChain(ks, alias);

            expDate = DateUtility.getDateStringFromDate((Date) certParam.get("expDate"), "dd/MM/yyyy");
            // Parsing the Base64 string again yields an X509Certificate, from which the issue
            // date, subject, issuer and type are read.
            X509Certificate cert = CertificateService.loadCertificateFromBase64(clientCertStr);
            issueDate = DateUtility.getDateStringFromDate(cert.getNotBefore(), "dd/MM/yyyy");
            subjectDNFromCertStr = cert.getSubjectDN().getName();
            issuerDNFromCertStr = cert.getIssuerDN().getName();
            classFromCertStr = cert.getType();
            List exKeyUsage = cert.getExtendedKeyUsage();
            int version = cert.getVersion();
            String certclassnum = (String) certParam.get("certClass");
            String certclasstype = (String) certParam.get("certClassType");
            String OUstr = (String) certParam.get("OUstr");
            Map SubDNMap = (Map) certParam.get("SubDNMap");
            String non_repudiation = (String) certParam.get("NONREP");
            // Only the certificate at index 0 of this chain is validated; a null or empty chain
            // returns the current errorCode.
            Certificate[] chain = getCertificateChain(ks, alias);
            if (chain == null || chain.length == 0) {
                return errorCode + "";
            }
            if (!validateCert((X509Certificate) chain[0])) {
                errorCode = 420;
                return errorCode + "";
            }
            // 1.3.6.1.5.5.7.3.3 is the code signing extended key usage
            if (String.valueOf(cert.getExtendedKeyUsage()).contains("1.3.6.1.5.5.7.3.3")) {

                // getExtendedKeyUsage returns null when the extension is absent, so String.valueOf
                // gives "null" and such certificates skip this rule; a certificate with
                // code-signing usage passes only if its issuer DN contains the fixed issuer
                // fragment, otherwise the call returns "506".
                if (issuerDNFromCertStr.contains("(n)Code Solutions")) {
                    System.out.println("(n)Code Code Singning certificate selected");
                } else {
                    System.out.println("certificate selected other than (n)Code Solution");
                    errorCode = 506;
                    return errorCode + "";
                }
            }
            System.out.println("Certificate Validated");
            // Signing is the last step, so any failed check above returns before a signature
            // exists; if the signature bytes encode to Base64 text s, the method returns "200=" +
            // s.
            String hash = Base64Service.encode(SigningServiceSHA2.signStringSHA2(key, data));
            System.out.println("\nGenerated HASH ==> " + hash);
            errorCode = 200;
            return "200=" + hash;
        } catch (SecurityException ex) {
            errorCode = 432;
            return errorCode + "";
        } catch (KeyStoreException ex) {
            errorCode = 414;
            return errorCode + "";
        } catch (Exception ex) {
            errorCode = 502;
            return errorCode + "";
        }
    }

    /**
     *
     * @param text Text to be Verified
     * @param hash Hash string of original text
     * @param tmppubKey Public Key string
     * @return Returns a boolean stating if given text is verified or not for the
     * given Public Key
     */
    public boolean verifyTextSHA2(String text, String hash, String tmppubKey) {
        // The validity flag is checked before the inputs, so an invalid component returns false
        // even for well-formed arguments.
        if (!isComponentValid) {
            debug("Validity Expired");
            return false;
        }
        boolean result = false;
        // A blank text, hash or key returns false with only a debug message; verification runs
        // only when all three are non-blank.
        if (text != null && text.trim().length() != 0) {
            if (hash == null || hash.trim().length() == 0) {
                debug("Verify: text value missing");
            } else if (tmppubKey != null && tmppubKey.trim().length() != 0) {
                try {
                    // Any exception from key loading or verification is logged and becomes false,
                    // so this method never throws.
                    PublicKey tempPublicKey = this.loadPublicKeyFromString(tmppubKey);
                    result = SigningServiceSHA2.verifyStringSHA2(tempPublicKey, hash, text);
                    debug("result:" + result);
                } catch (Exception ex) {
                    debug(ex);
                    result = false;
                }
            } else {
                debug("Verify: text value missing");
            }
        } else {
            debug("Verify: text value missing");
        }
        return result;
    }

    /**
     * Unlike verifyTextSHA2, this reads the key from a Base64 certificate and overwrites the
     * instance's certificate fields before the validity check, so the getters reflect that
     * certificate even when the result is false. Parsing failures are thrown as the declared
     * checked exceptions rather than returned as false.
     */
    public boolean verifyTextSHA2withCertStr(String text, String hash, String certStr) throws CertificateException, IOException, NoSuchAlgorithmException {
        String tmppubKey = null;
        X509Certificate cert=CertificateService.loadCertificateFromBase64(certStr);
        Map certParam = CertVerificationService.getCertParams(cert);

        // The key is encoded to Base64 here and rebuilt by loadPublicKeyFromString, which accepts
        // only RSA keys.
        PublicKey tmpKey = (PublicKey) certParam.get("publicKey");
        tmppubKey = com.dalsadex.pki.util.Base64Service.encode(tmpKey.getEncoded());
        this.clientPublicKey = tmppubKey;
        this.clientCertSrNo = (String) certParam.get("srNo");
        this.clientCertThumbPrint = (String) certParam.get("thumbPrint");
        this.expDate = DateUtility.getDateStringFromDate((Date) certParam.get("expDate"), "dd/MM/yyyy");
        this.issueDate = DateUtility.getDateStringFromDate(cert.getNotBefore(), "dd/MM/yyyy");
        this.subjectDNFromCertStr = cert.getSubjectDN().getName();
        this.issuerDNFromCertStr = cert.getIssuerDN().getName();
        this.classFromCertStr = cert.getType();

        if (!isComponentValid) {
            debug("Validity Expired");
            return false;
        }
        boolean result = false;
        if (text != null && text.trim().length() != 0) {
            if (hash == null || hash.trim().length() == 0) {
                debug("Verify: text value missing");
            } else if (tmppubKey != null && tmppubKey.trim().length() != 0) {
                try {
                    PublicKey tempPublicKey = this.loadPublicKeyFromString(tmppubKey);
                    result = SigningServiceSHA2.verifyStringSHA2(tempPublicKey, hash, text);
                    debug("result:" + result);
                } catch (Exception ex) {
                    debug(ex);
                    result = false;
                }
            } else {
                debug("Verify: text value missing");
            }
        } else {
            debug("Verify: text value missing");
        }
        return result;
    }
    /**
     * Per KeyStore.getCertificateChain, this returns null when the alias is missing or is not a
     * key entry.
     */
    public Certificate[] getReturnCertChain(KeyStore keyStore, String alias) throws KeyStoreException {
        return keyStore.getCertificateChain(alias);
    }

    /**
     * Each getter returns null until a signing call or verifyTextSHA2withCertStr has set the
     * matching field.
     */
    public String getClientCertAlias() {
        return clientCertAlias;
    }

    public String getClientCertSrNo() {
        return clientCertSrNo;
    }

    public String getClientCertStr() {
        return clientCertStr;
    }

    public String getClientCertThumbPrint() {
        return clientCertThumbPrint;
    }

    public PrivateKey getClientPrivateKey() {
        return clientPrivateKey;
    }

    public String getClientPublicKey() {
        return clientPublicKey;
    }

    public String getExpDate() {
        return expDate;
    }

    public String getIssuerDNFromCertStr() {
        return issuerDNFromCertStr;
    }

    public String getSubjectDNFromCertStr() {
        return subjectDNFromCertStr;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public String getClassFromCertStr() {
        return classFromCertStr;
    }

    /**
     * Parses the certificate and returns its public key as Base64 without changing any field.
     */
    public String getPublicKeyStrFromCertStr(String certStr) throws CertificateException, IOException, NoSuchAlgorithmException {
        X509Certificate cert=CertificateService.loadCertificateFromBase64(certStr);
        Map certParam = CertVerificationService.getCertParams(cert);
        PublicKey tmpKey = (PublicKey) certParam.get("publicKey");
        return com.dalsadex.pki.util.Base64Service.encode(tmpKey.getEncoded());
    }

    /**
     *
     * @param pubKey Public Key String
     * @return Public Key Object loaded from Key String, or null if it cannot be loaded
     */
    private PublicKey loadPublicKeyFromString(String pubKey) {
        PublicKey publicKey = null;
        try {
            // The string must be Base64 of an X.509 SubjectPublicKeyInfo encoding, the form
            // PublicKey.getEncoded produces for the keys read elsewhere in this class.
            X509EncodedKeySpec x509KeySpec =
                    new X509EncodedKeySpec(Base64Service.decode(pubKey));
            // Only RSA is accepted; another algorithm or malformed input throws inside the try,
            // and the method returns null.
            KeyFactory keyFact =
                    KeyFactory.getInstance("RSA");
            publicKey =
                    keyFact.generatePublic(x509KeySpec);
        } catch (Exception e) {
        }
        return publicKey;
    }




    //***File Signing***
    /**
     *
     * @param storeType Type or Provider of KeyStore
     * @param storeFile Complete file path of the KeyStore
     * @param storePass Password of Keystore File as provided by the user
     * @param data -> file path to be Signed
     * @return "200=" followed by the Base64 signature of the file, or the error code
     */
    public String signFileSHA2(String storeType, String storeFile, String storePass, String data) {
        // Uses the same sequence and status codes as signTextSHA2; only the final step differs,
        // reading the file named by data as a stream.
        debugAllow = true;
        String alias = null;
        String keyPass = null;
        try {
            if (SystemCheck.isComponentExpired()) {
                System.out.println("Component Expired..");
                errorCode = 503;
                return "503";
            }
            KeyStore ks = loadKeyStore(storeType, storeFile, storePass);
            if (ks == null) {
                return errorCode + "";
            }
            if (alias == null || alias.trim().length() == 0) {
                alias = getFirstAlias(ks);
            }
            if (keyPass == null || keyPass.trim().length() == 0) {
                keyPass = storePass;
            }
            PrivateKey key = getPrivateKey(ks, alias, keyPass);
            if (key == null) {
                return errorCode + "";
            }
            clientPublicKey = Base64Service.encode(ks.getCertificate(alias).getPublicKey().getEncoded());
            debug("clientPrivateKey : " + clientPrivateKey);
            clientCertStr = Base64Service.encode(ks.getCertificate(alias).getEncoded());
            System.out.println("certString : " + clientCertStr);
            debug("clientPublicKey:" + clientPublicKey);
            
            Map certParam = CertVerificationService.getCertParams((X509Certificate) ks.getCertificate(alias));
            clientCertSrNo = (String) certParam.get("srNo");
            clientCertThumbPrint = (String) certParam.get("thumbPrint");
            
            clientCertAlias = getFirstAlias(ks);

            certChain = getReturnCertChain(ks, alias);

            expDate = DateUtility.getDateStringFromDate((Date) certParam.get("expDate"), "dd/MM/yyyy");
            X509Certificate cert = CertificateService.loadCertificateFromBase64(clientCertStr);
            issueDate = DateUtility.getDateStringFromDate(cert.getNotBefore(), "dd/MM/yyyy");
            subjectDNFromCertStr = cert.getSubjectDN().getName();
            issuerDNFromCertStr = cert.getIssuerDN().getName();
            classFromCertStr = cert.getType();
            List exKeyUsage = cert.getExtendedKeyUsage();
            int version = cert.getVersion();
            String certclassnum = (String) certParam.get("certClass");
            String certclasstype = (String) certParam.get("certClassType");
            String OUstr = (String) certParam.get("OUstr");
            Map SubDNMap = (Map) certParam.get("SubDNMap");
            String non_repudiation = (String) certParam.get("NONREP");
            System.out.println("OU : " + certParam.get("OUstr"));
            Certificate[] chain = getCertificateChain(ks, alias);
            if (chain == null || chain.length == 0) {
                return errorCode + "";
            }
            if (!validateCert((X509Certificate) chain[0])) {
                errorCode = 420;
                return errorCode + "";
            }
            // 1.3.6.1.5.5.7.3.3 is the code signing extended key usage
            if (String.valueOf(cert.getExtendedKeyUsage()).contains("1.3.6.1.5.5.7.3.3")) {

                if (issuerDNFromCertStr.contains("(n)Code Solutions")) {
                    System.out.println("(n)Code Code Singning certificate selected");
                } else {
                    System.out.println("certificate selected other than (n)Code Solution");
                    errorCode = 506;
                    return errorCode + "";
                }
            }
            System.out.println("Certificate Validated");
            // Any exception thrown while reading or signing the file, other than the two caught
            // first, ends in the generic catch and returns "502".
            String hash = Base64Service.encode(SigningServiceSHA2.signFileAsStreamSHA2(key, data));
            System.out.println("hash " + hash);
            debug("[OK]");
            errorCode = 200;
            return "200=" + hash;
        } catch (SecurityException ex) {
            errorCode = 432;
            return errorCode + "";
        } catch (KeyStoreException ex) {
            errorCode = 414;
            return errorCode + "";
        } catch (Exception ex) {
            errorCode = 502;
            return errorCode + "";
        }
    }





    //***File Verification***
    public boolean verifyFileSHA2(String filepath, String hash, String tmppubKey) {
        // Applies the same checks as verifyTextSHA2, except that a file path replaces the text; a
        // blank path returns false and SigningServiceSHA2 verifies the file's contents.
        if (!isComponentValid) {
            debug("Validity Expired");
            return false;
        }
        boolean result = false;
        if (filepath != null && filepath.trim().length() != 0) {
            if (hash == null || hash.trim().length() == 0) {
                debug("Verify: text value missing");
            } else if (tmppubKey != null && tmppubKey.trim().length() != 0) {
                try {
                    PublicKey tempPublicKey = this.loadPublicKeyFromString(tmppubKey);
                    result = SigningServiceSHA2.verifyFileSHA2(tempPublicKey, hash, filepath);
                    debug("result:" + result);
                } catch (Exception ex) {
                    debug(ex);
                    result = false;
                }
            } else {
                debug("Verify: text value missing");
            }
        } else {
            debug("Verify: text value missing");
        }
        return result;
    }

    /**
     * Parses the Base64 certificate on every call and returns one value from its parameters; parse
     * failures are thrown to the caller and no field is changed.
     */
    public String getSrNoFromCertStr(String certStr) throws CertificateException, IOException, NoSuchAlgorithmException {
        X509Certificate cert=CertificateService.loadCertificateFromBase64(certStr);
        Map certParam = CertVerificationService.getCertParams(cert);
        return  (String) certParam.get("srNo");
    }
    /**
     * Like getSrNoFromCertStr, but returns the thumbPrint entry of the same parameter map.
     */
    public String getThumbprintFromCertStr(String certStr) throws CertificateException, IOException, NoSuchAlgorithmException {
        X509Certificate cert=CertificateService.loadCertificateFromBase64(certStr);
        Map certParam = CertVerificationService.getCertParams(cert);
        return  (String) certParam.get("thumbPrint");
    }
    
    /**
     * Returns the subject DN in the same form as subjectDNFromCertStr but leaves that field
     * untouched.
     */
    public String getSubjectDNFromCertStr(String certStr) throws CertificateException, IOException, NoSuchAlgorithmException {
        X509Certificate cert=CertificateService.loadCertificateFromBase64(certStr);
        return  cert.getSubjectDN().getName();
    }
}
