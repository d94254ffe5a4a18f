/*
 * Signs, verifies, encrypts and decrypts text, local files, URL content, text and JSON files, and
 * PDFs, using a certificate the user picks in a dialog. Most public operations first read
 * isComponentValid, then call one of the ...WithRights wrappers. Each wrapper runs the matching
 * isReadyTo... method under AccessController.doPrivileged, and that method opens CertDialog1 only
 * when nothing is cached. The chosen key, certificate, chain, key store and provider are kept in
 * instance fields that every later call reuses until clearCertSelection empties them. The
 * cryptography itself is delegated to the static helpers of the pki.util package, while
 * setServer_date supplies both the validity checks and the signing time of the SHA-256
 * attached-mode signers.
 */
package com.dalsadex.ctrl.pki;

import com.itextpdf.text.DocumentException;
import com.dalsadex.pki.util.Base64Service;
import com.dalsadex.pki.util.CertChainServices;
import com.dalsadex.pki.util.CertVerificationService;
import com.dalsadex.pki.util.CertificateService;
import com.dalsadex.pki.util.DateUtility;
import com.dalsadex.pki.util.EncryptionService;
import com.dalsadex.pki.util.MsgDigestUtility;
import com.dalsadex.pki.util.PrivilagedFunctions;
import com.dalsadex.pki.util.SigningService;
import com.dalsadex.pki.util.SigningServiceAttachMode1;
import com.dalsadex.pki.util.SigningServiceAttachMode3;
import com.dalsadex.pki.util.SigningServiceSHA2;
import com.dalsadex.pki.util.SystemCheck;
import com.dalsadex.pki.util.X509CertificateExtended13;

import java.awt.Desktop;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Base64;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * One instance holds one user's certificate selection across many calls; no method synchronizes on
 * the shared fields, and the static serialNoselect is shared by every instance in the class
 * loader.
 */
@SuppressWarnings("unchecked")
public class PKICtrl {

    /**
     * Holds the last key parsed by encryptURLData(String,String) or
     * encryptURLToFile(String,String,String); the EXK variants keep their parsed key in a local
     * variable and leave this field as it was.
     */
    private PublicKey serverPublicKey;
    /**
     * Server-supplied date text; validityCheck fails when it is null or blank, checkValidityDate
     * tests it for expiry, and getSignFileDialog passes it on as the signing date.
     */
    private String server_date;
    Cipher cipher;

    public String getServer_date() {
        return server_date;
    }

    /**
     * Besides storing the text, parses it into servDateObject for the SHA-256 attached-mode
     * signers. A parse failure is swallowed, so servDateObject keeps whatever it held before (null
     * on a fresh object) while server_date still takes the new, unparsed text.
     */
    public void setServer_date(String server_date) {
        this.server_date = server_date;
        try {
            servDateObject = DateUtility.getDateFromString(server_date);
        } catch (Exception e) {
        }
    }

    /**
     * Parent for certificate dialogs and for the prefilled save dialog; it stays null until
     * validityCheck passes the runtime-version test, and dialogs built before that get a null
     * parent.
     */
    private PKICtrlPanel pki = null;
    /**
     * Private key of the selected certificate. isReadyToSign and isReadyToDecrypt treat any
     * non-null value as a finished selection and skip the dialog, so this field decides whether a
     * sign or decrypt call prompts the user.
     */
    private PrivateKey clientPrivateKey;
    private KeyStore clientKS;
    private Provider clientProvider;
    /**
     * Base64 of the selected certificate's public key, and the cache flag of isReadyToEncrypt. A
     * decrypt-side selection never fills it, so an encryption after a decrypt-only selection still
     * opens the dialog.
     */
    private String clientPublicKey;
    private String clientCertStr;
    /**
     * Certificate from the most recent dialog choice; the attached-mode signers pass it alongside
     * clientPrivateKey, and it is overwritten, possibly with null, each time a dialog runs.
     */
    private X509Certificate preferedCert;
    /**
     * Starts true and is only ever assigned false, by validityCheck when the server date is
     * missing; from then on every guarded method of this object refuses to work.
     */
    private boolean isComponentValid = true;
    private boolean isCertPrefered;
    /**
     * Gates the output of debug(); createTempFile also reads it before printing a stack trace.
     */
    private boolean isDebug = true;
    /**
     * Forwarded to CertDialog1.setPreferedCertData on the signing path only; the encrypt and
     * decrypt paths pass true instead.
     */
    private boolean showDialog = true;
    /**
     * When true, a validityCheck that has passed so far also requires SystemCheck to accept the
     * difference between client clock and server_date; it starts false and no setter is shown.
     */
    private boolean checkTimeDiff = false;
    private String clientCertSrNo;
    private String clientCertThumbPrint;
    private String clientCertAlias;
    private String functionName = null;
    private String errorMsg = null;
    private Exception ex = null;
    /**
     * RSA pair created by generateKeyPair and kept until clearKeyPair; it has nothing to do with
     * the certificate selection.
     */
    private KeyPair keypair = null;
    /**
     * Chain returned with the selected certificate; getCertificateChainAsText and both signPDFFile
     * overloads read it.
     */
    private Certificate[] certChain = null;
    private String clientCertChainStr = null;
    /**
     * Serial number handed to CertDialog1 as the preferred certificate; signTextSHA2Form,
     * getSignFileDialog and the signPDFFile overload with certSerial assign it before selecting.
     */
    private String serialNo;
    private String thumbPrint;
    /**
     * Parsed form of server_date, used as the signing time by signStringAttachedModeSHA2 and
     * signURLAttachedModeSHA2.
     */
    private Date servDateObject = null;
    private Certificate[] selectedCertChain; // Set but not used therefore
    // warnings comes
    public static String serialNoselect;

    static {
        // Runs once at class load so every Swing dialog built later uses the platform look and
        // feel; on failure the default look and feel stays and nothing is reported.
        try {
            javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {

        }

    }

    public String getSerialNoselect() {
        return serialNoselect;
    }

    public void setSerialNoselect(String serialNoselect) {
        PKICtrl.serialNoselect = serialNoselect;
    }

    /**
     * Returns the cached flag only; the date, runtime and clock checks are not re-run here, which
     * needs validCheck.
     */
    public boolean isvalid() {
        functionName = "isValid():";
        return isComponentValid;
    }

    public boolean validCheck() {
        return validityCheck();
    }

    /**
     * Runs up to four checks in order, each able to clear retValidity: blank server date, which
     * also disables the object for good; SystemCheck's expiry test; the runtime-version prefix;
     * and, only when everything still passes and checkTimeDiff is set, the clock difference.
     * errorMsg ends up holding the message of the last check that failed.
     */
    private boolean validityCheck() {
        functionName = "validityCheck():";
        boolean retValidity = true;

        // A null or blank date is the only input that clears isComponentValid, so this failure is
        // permanent for the object, whereas an expired date fails only this call.
        if (server_date == null || server_date.trim().length() == 0) {
            errorMsg = "Server Date is Null";
            debug("Server_date is invalid.");
            isComponentValid = false;
            retValidity = false;
        }

        debug("isComponentValid:" + isComponentValid);
        // Short-circuit order keeps isComponentExpired from receiving a null or blank date,
        // because isComponentValid has just been cleared in exactly that case.
        if (!isComponentValid || com.dalsadex.pki.util.SystemCheck.isComponentExpired(server_date)) {
            errorMsg = "Component is expired, Server date is " + server_date;
            retValidity = false;
            debug("Component is invalid or expired.");

            retValidity = false;
        }

        // Only runtime version strings starting with 1.6, 1.7 or 1.8 pass; for example "1.8.0_201"
        // passes, while "11.0.2" or "17" fail since later runtimes report versions without the 1.x
        // prefix.
        if ((com.dalsadex.pki.util.SystemCheck.getJavaRuntimeVersion().startsWith("1.6")
                || com.dalsadex.pki.util.SystemCheck.getJavaRuntimeVersion().startsWith("1.7")
                || com.dalsadex.pki.util.SystemCheck.getJavaRuntimeVersion().startsWith("1.8"))) {
            // This is the only place the panel is created, so certificate dialogs have a parent
            // only after this branch has run.
            pki = new PKICtrlPanel();
            // Re-tests the same two conditions as above, so a date that already failed cannot flip
            // the result back to true here; on success errorMsg and ex are cleared.
            if ((isComponentValid) && (!com.dalsadex.pki.util.SystemCheck.isComponentExpired(server_date))) {
                errorMsg = null;
                ex = null;
                retValidity = true;
            } else {
                errorMsg = "Component is expired, Server date is " + server_date;
                debug("Component is invalid or expired.");
                retValidity = false;
            }

        } else {
            errorMsg = "Invalid Java version at client side: ";
            retValidity = false;
            javax.swing.JLabel jl = new javax.swing.JLabel(""
                    + "Required windows with JRE version 1.6.x or higher");

            debug("Required windows with JRE version 1.6 or higher.");
        }

        // Runs last and only on an otherwise successful result, so it can only turn a pass into a
        // failure.
        if (retValidity && checkTimeDiff) {
            debug("checking time difference between server & client.");
            if (!com.dalsadex.pki.util.SystemCheck.validateTimeDifference(server_date)) {
                errorMsg = "Time Difference between server & Client is more than allowed difference.";
                retValidity = false;
            }
        }

        return retValidity;
    }

    /**
     * Prints to standard output rather than a logger, and skips null arguments.
     */
    private void debug(Object obj) {
        functionName = "debug(Object)";
        if (isDebug && obj != null) {
            System.out.println(obj);
        }
    }

    /**
     * Expects Base64 of an X.509-encoded RSA public key, the form getClientPublicKeyString and
     * getPublicKeyStrFromCertStr return. errorMsg is set before each step so that after a failure
     * it names the step that threw, while ex keeps the exception. Nothing is thrown: on failure
     * the method returns null and callers receive that null.
     */
    private PublicKey loadPublicKeyFromString(String pubKey) {

        functionName = "loadPublicKeyFromString(String pubKey)";
        PublicKey publicKey = null;
        try {
            errorMsg = "Unable to load key specs.";
            // Base64Service.decode turns the text into the DER bytes that X509EncodedKeySpec
            // wraps.
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(Base64Service.decode(pubKey));
            errorMsg = "Unable to load key factory for RSA.";
            KeyFactory keyFact = KeyFactory.getInstance("RSA");
            errorMsg = "Unable to generate public key from key specs.";
            publicKey = keyFact.generatePublic(x509KeySpec);
            errorMsg = null;
            ex = null;
        } catch (Exception ex1) {
            ex = ex1;

        }

        return publicKey;
    }

    /**
     * Returns exactly the value of isComponentValid; isSignAllow below does the same.
     */
    private boolean isEncryptionAllow() {
        functionName = "isEncryptionAllow():";
        if (!isComponentValid) {
            return false;
        } else {
            return true;
        }
    }

    private boolean isSignAllow() {
        functionName = "isSignAllow():";
        if (!isComponentValid) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Decrypts Base64 ciphertext with the selected private key and returns the plaintext, or null
     * on any failure. Order matters: the validity flag first, then isReadyToDecryptWithRights,
     * which may open the certificate dialog, and only then the input check, so a blank text still
     * prompts for a certificate when none is cached.
     */
    public String decryptText(final String text) {
        functionName = "decryptText(String):";
        if (!isComponentValid) {
            errorMsg = "Component is invalid.";
            debug("Error : Validity Expired");
            return null;
        }

        try {
            // errorMsg is staged before each step so the catch block can append the failing input
            // to whichever message was current when the exception occurred.
            errorMsg = "Component is not prepared for decryption.";
            // A dialog failure comes back as CertificateException from the wrapper, which the
            // catch below turns into null like any other error.
            if (!isReadyToDecryptWithRights()) {
                return null;
            }
            if (clientPrivateKey == null) {
                errorMsg = "Decryption Private key is null.";
                debug("Error : ClientPrivateKey IS NULL");
                return null;
            }

            if (text == null || text.trim().length() == 0) {
                errorMsg = "Text to Decrypt is null.";
                debug("Error : value to decrypt IS NULL");
                return null;
            } else {

                errorMsg = "Error while decryptString";

                // The ciphertext is Base64-decoded before EncryptionService applies the private
                // key; the resulting plaintext is also printed to standard output.
                String orgData = EncryptionService.decryptString(Base64Service.decode(text), clientPrivateKey);
                System.out.println("orgData" + orgData);
                debug("Decryption completed");
                errorMsg = null;
                ex = null;

                return orgData;
            }
        } catch (Exception ex1) {

            errorMsg = errorMsg + "\r\nText To Decrypt : " + text;
            ex = ex1;

            ex1.printStackTrace(System.out);

            return null;
        }

    }

    /**
     * Streams the decrypted content of url into toFile and returns toFile. Every failure,
     * including a blank url or destination, returns null, and exceptions are only printed;
     * errorMsg is not set on these paths, unlike decryptText.
     */
    public String decryptURLToLocalFile(final String url, final String toFile) {
        functionName = "decryptURLDataToLocalFile(String url):";
        if (!isComponentValid) {
            debug("Validity Expired");
            return null;
        }

        String retVal = null;

        try {
            if (!isReadyToDecryptWithRights()) {
                return null;
            }
            if (clientPrivateKey == null) {
                debug("Error : ClientPrivateKey IS NULL");
                return null;
            }

            if (url == null || url.trim().length() == 0) {
                debug("Error : value to decrypt IS NULL");
                return null;
            } else {
                if (toFile != null && toFile.trim().length() > 0) {

                    // The destination stream is opened before decryptURLDataToStream is called, so
                    // an unwritable path fails before anything is fetched.
                    FileOutputStream fout = PrivilagedFunctions.getFileOutputStream(toFile);
                    EncryptionService.decryptURLDataToStream(url, clientPrivateKey, fout);
                    return toFile;
                } else {
                    debug("Decrypted file destination not selected.");
                    return null;
                }
            }

        } catch (Exception ex1) {
            ex1.printStackTrace(System.out);
        }
        return retVal;
    }

    /**
     * Builds a random string of exactly length characters from a 57-character alphabet that leaves
     * out O, Q, o, q and 0; a length of zero or less returns an empty string.
     */
    public String getSaltString(int length) {
        String SALTCHARS = "ABCDEFGHIJKLMNPRSTUVWXYZ123456789abcdefghijklmnprstuvwxyz";
        StringBuilder salt = new StringBuilder();
        Random rnd = new Random();
        while (salt.length() < length) { // length of the random string.
            // nextFloat lies in [0, 1), so the index lies in 0..56; for example 0.5 gives 28.5,
            // truncated to 28, which is the character '5'.
            int index = (int) (rnd.nextFloat() * SALTCHARS.length());
            salt.append(SALTCHARS.charAt(index));
        }
        return salt.toString();

    }

    /**
     * File-to-file counterpart of decryptURLToLocalFile, with the same guards in the same order;
     * EncryptionService reads filepath and writes toFile itself. Returns toFile on success and
     * null otherwise, because retVal is never reassigned before the final return.
     */
    public String decryptFileToFile(final String filepath, final String toFile) {
        functionName = "decryptLocalFileDataToLocalFile(String filepath):";
        if (!isComponentValid) {
            debug("Validity Expired");
            return null;
        }

        String retVal = null;

        try {
            if (!isReadyToDecryptWithRights()) {
                return null;
            }
            if (clientPrivateKey == null) {
                debug("Error : ClientPrivateKey IS NULL");
                return null;
            }

            if (filepath == null || filepath.trim().length() == 0) {
                debug("Error : value to decrypt IS NULL");
                return null;
            } else {
                if (toFile != null && toFile.trim().length() > 0) {

                    EncryptionService.decryptAndWriteToFile(filepath, clientPrivateKey, toFile);
                    return toFile;
                } else {
                    debug("Decrypted file destination not selected.");
                    return null;
                }
            }

        } catch (Exception ex1) {
            ex1.printStackTrace(System.out);
        }
        return retVal;
    }

    /**
     * Runs isReadyToEncrypt inside AccessController.doPrivileged, so the dialog and key-store
     * access are checked against this class's own permissions rather than those of the calling
     * code.
     */
    private boolean isReadyToEncryptWithRights() throws CertificateException {
        functionName = "isReadyToEncryptWithRights():";

        final StringBuffer sb = new StringBuffer();
        // PrivilegedAction.run cannot throw checked exceptions, so a failure's message is
        // collected in sb and run returns false; when the message itself is null, append writes
        // the text "null", so the failure is still rethrown below.
        Boolean result = (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                try {
                    return isReadyToEncrypt();
                } catch (Exception ex1) {
                    sb.append(ex1.getMessage());

                    ex1.printStackTrace(System.out);
                    return false;
                }
            }
        });
        // A non-empty message turns the failure into CertificateException for the caller, while a
        // plain false result means the user made no usable choice.
        if (sb.toString() != null && sb.toString().trim().length() > 0) {
            throw new CertificateException(sb.toString());
        }
        // run returns either isReadyToEncrypt's Boolean or the literal false, so unboxing result
        // cannot hit null.
        return result;
    }

    /**
     * Returns true at once when clientPublicKey is cached. Otherwise it asks CertDialog1 for an
     * encryption certificate and, on a choice, fills every selection field: private key, key
     * store, provider, chains, Base64 public key and certificate, serial number, thumbprint and
     * alias. On no choice it returns false; preferedCert becomes null while the other fields keep
     * their values.
     */
    private boolean isReadyToEncrypt()
            throws ParseException, KeyStoreException, NoSuchAlgorithmException, CertificateEncodingException, UnsupportedEncodingException, UnrecoverableKeyException {

        functionName = "isReadyToDecrypt():";
        CertDialog1 certDialog = null;
        debug("In Ready to Decrypt");
        if (!isComponentValid) {
            debug("Validity Expired");
            return false;
        } else if (clientPublicKey != null) {
            return true;
        } else {
            debug("In Ready to Encrypt");

            certDialog = new CertDialog1(true, pki, server_date);
            debug("Selecting certificate");
            // serialNo and thumbPrint describe the preferred certificate; the third argument is
            // fixed to true on this path regardless of showDialog.
            certDialog.setPreferedCertData(serialNo, thumbPrint, true);
            certDialog.selectCertificateForEncryption();

            preferedCert = certDialog.getReturnCertObject();
            debug("preferedCert:" + preferedCert);
            if (preferedCert != null) {
                // These params serve only the printed public key; clientPublicKey is encoded again
                // from preferedCert further down.
                Map params = CertVerificationService.getCertParams(preferedCert);
                PublicKey tmpKey = (PublicKey) params.get("publicKey");
                System.out.println("public key to use" + Base64Service.encode(tmpKey.getEncoded()));
                debug("Certificate Selected Encrypt");
                clientPrivateKey = certDialog.getReturnPrivateKey();
                clientKS = certDialog.getKeyStore();
                selectedCertChain = certDialog.getReturnCertChain();
                clientProvider = clientKS.getProvider();
                debug("clientPrivateKey:" + (clientPrivateKey != null ? clientPrivateKey.getAlgorithm() : null));

                clientPublicKey = Base64Service.encode(preferedCert.getPublicKey().getEncoded());
                clientCertStr = Base64Service.encode(preferedCert.getEncoded());
                debug("clientPublicKey:" + clientPublicKey);
                Map certParam = CertVerificationService.getCertParams(preferedCert);
                // srNo and thumbPrint come from CertVerificationService.getCertParams and are
                // later returned by getClientCertSrNo and getClientThumbPrint.
                clientCertSrNo = (String) certParam.get("srNo");
                clientCertThumbPrint = (String) certParam.get("thumbPrint");
                clientCertAlias = certDialog.getReturnCertAlias();
                certChain = certDialog.getReturnCertChain();
                return true;
            } else {

                debug("No valid certificate installed.");
                return false;
            }
        }

    }

    /**
     * Same privileged wrapper as isReadyToEncryptWithRights, around isReadyToDecrypt; the same
     * rule turns a collected message into CertificateException.
     */
    private boolean isReadyToDecryptWithRights() throws CertificateException {
        functionName = "isReadyToDecryptWithRights():";

        final StringBuffer sb = new StringBuffer();
        Boolean result = (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                try {
                    return isReadyToDecrypt();
                } catch (Exception ex1) {
                    sb.append(ex1.getMessage());

                    ex1.printStackTrace(System.out);
                    return false;
                }
            }
        });
        if (sb.toString() != null && sb.toString().trim().length() > 0) {
            throw new CertificateException(sb.toString());
        }
        return result;
    }

    /**
     * Uses clientPrivateKey as its cache flag and the same encryption-certificate dialog. On a
     * choice it stores private key, key store, provider, Base64 certificate and chain, but not the
     * public key, serial number, thumbprint, alias or selectedCertChain, so those getters keep
     * older values or null after a decrypt-only selection.
     */
    private boolean isReadyToDecrypt()
            throws ParseException, KeyStoreException, NoSuchAlgorithmException, CertificateEncodingException, UnsupportedEncodingException, UnrecoverableKeyException {

        functionName = "isReadyToDecrypt():";
        CertDialog1 certDialog = null;
        debug("In Ready to Decrypt");
        if (!isComponentValid) {
            debug("Validity Expired");
            return false;
        } else if (clientPrivateKey != null) {
            return true;
        } else {
            debug("In Ready to Decrypt");

            certDialog = new CertDialog1(true, pki, server_date);
            debug("Selecting certificate");
            certDialog.setPreferedCertData(serialNo, thumbPrint, true);
            certDialog.selectCertificateForEncryption();

            preferedCert = certDialog.getReturnCertObject();
            debug("preferedCert:" + preferedCert);
            if (preferedCert != null) {
                Map params = CertVerificationService.getCertParams(preferedCert);
                PublicKey tmpKey = (PublicKey) params.get("publicKey");
                System.out.println("public key to use" + Base64Service.encode(tmpKey.getEncoded()));
                debug("Certificate Selected Decrypt");
                clientPrivateKey = certDialog.getReturnPrivateKey();
                clientKS = certDialog.getKeyStore();
                clientProvider = clientKS.getProvider();
                debug("clientPrivateKey:" + (clientPrivateKey != null ? clientPrivateKey.getAlgorithm() : null));

                clientCertStr = Base64Service.encode(preferedCert.getEncoded());
                certChain = certDialog.getReturnCertChain();
                return true;
            } else {

                debug("No valid certificate installed.");
                return false;
            }
        }

    }

    /**
     * With a usable publicKey argument the data is encrypted for that key and returned
     * immediately, skipping the validity flag and the round-trip step. Otherwise the selected
     * certificate's key is used: the flag is checked, the dialog may open, and the cached Base64
     * key is parsed again. Any caught exception, including a dialog failure rethrown by
     * isReadyToEncryptWithRights, ends in an empty string rather than null or a thrown exception.
     */
    public String encryptText(String data, String publicKey) throws CertificateException {
        functionName = "encryptText():";
        debug("Encryption started");
        String enc_data = null;

        PublicKey tempPublicKey = null;
        try {

            // The literal text "null" in any letter case counts as no key, the same as null or an
            // empty string.
            if (publicKey != null && !(publicKey.equalsIgnoreCase("null")) && !(publicKey.equalsIgnoreCase("")))
            {
                tempPublicKey = loadPublicKeyFromString(publicKey);
                return Base64Service.encode(EncryptionService.encryptString(data, tempPublicKey));
            } else {
                if (!isComponentValid) {
                    debug("Validity Expired");
                    return null;
                }
                debug("isEncryptionAllow(): " + isEncryptionAllow());
                if (!isEncryptionAllow()) {
                    return null;
                }
                if (!isReadyToEncryptWithRights()) {
                    return null;
                }

                if (clientPublicKey == null) {
                    debug("client public key is null");
                }
                if (clientPrivateKey == null) {
                    debug("client private key is null");
                }
                // clientPublicKey holds Base64 of an X.509 public key, so loadPublicKeyFromString
                // can turn it back into a PublicKey object.
                tempPublicKey = loadPublicKeyFromString(clientPublicKey);

            }

            // Encrypts and Base64-encodes in one step; the ciphertext string is what callers
            // receive on success.
            enc_data = Base64Service.encode(EncryptionService.encryptString(data, tempPublicKey));

            // round-trip check with the selected private key
            System.out.println("Decryptng data");
            // Decrypts the fresh ciphertext with the cached private key: an empty plaintext makes
            // the method return an empty string, any other plaintext returns the Base64
            // ciphertext, and an exception during decryption lands in the catch, which also
            // returns an empty string.
            String decrypted = EncryptionService.decryptString(Base64Service.decode(enc_data), clientPrivateKey);
            if (decrypted.equals("")) {
                System.out.println("Decryptng data seccess");

                enc_data = "";
                return enc_data;
            } else {
                System.out.println("Decryptng data failed");

                if (new String(decrypted + "".trim()).length() >= 0) {

                    return enc_data;

                } else {
                    enc_data = "";
                    return enc_data;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            enc_data = "";
            return enc_data;

        }
    }

    /**
     * Encrypts a whole local file for tmpPubKey and returns the ciphertext as Base64, so the full
     * ciphertext is held in memory. Null comes back when the component is invalid, the key is null
     * (as after loadPublicKeyFromString failed), the name is blank, or the service throws.
     */
    private String encryptFile(String fileName, PublicKey tmpPubKey) {
        functionName = "encryptFile():";

        if (!isComponentValid) {
            return null;
        }

        byte[] enc_fileBytes = null;
        String enc_fileData = null;

        if (tmpPubKey == null) {
            debug("Public key supplied is null");
            return null;
        }
        try {

            if (fileName != null && fileName.trim().length() > 0) {
                enc_fileBytes = EncryptionService.encryptFileGetBytes(fileName, tmpPubKey);
                enc_fileData = Base64Service.encode(enc_fileBytes);
                return enc_fileData;
            } else {
                return null;
            }

        } catch (Exception ex1) {
            ex1.printStackTrace(System.out);
            return null;
        }
    }

    /**
     * Parses the Base64 key and delegates; no certificate dialog is involved.
     */
    public String encryptFileEXK(String fileName, String strPublicKey) {
        PublicKey localPubKey = loadPublicKeyFromString(strPublicKey);
        return encryptFile(fileName, localPubKey);
    }

    /**
     * Same steps as encryptFileEXK under another name; a key that fails to parse reaches the
     * private method as null and yields null.
     */
    public String encryptFile(String fileName, String publicKey) {
        PublicKey localPubKey = loadPublicKeyFromString(publicKey);
        return encryptFile(fileName, localPubKey);
    }

    /**
     * Encrypts fileName into toFile and returns toFile, or null on failure. The key is chosen as
     * in encryptText: an explicit key is used as given, otherwise the selected certificate's key,
     * which may open the dialog. There is no round-trip decryption, and errors go both to standard
     * output and to java.util.logging at SEVERE.
     */
    public String encryptFileToFile(final String fileName, final String pubKeyEncrypt, final String toFile) {
        functionName = "encryptFile():";
        debug("Encryption started");
        String enc_data = toFile;

        PublicKey tempPublicKey = null;
        try {

            if (pubKeyEncrypt != null && !(pubKeyEncrypt.equalsIgnoreCase("null")) && !(pubKeyEncrypt.equalsIgnoreCase("")))
            {
                tempPublicKey = loadPublicKeyFromString(pubKeyEncrypt);
            } else {
                if (!isComponentValid) {
                    debug("Validity Expired");
                    return null;
                }
                debug("isEncryptionAllow(): " + isEncryptionAllow());
                if (!isEncryptionAllow()) {
                    return null;
                }
                if (!isReadyToEncryptWithRights()) {
                    return null;
                }
                if (clientPublicKey == null) {
                    debug("client public key is null");
                }
                tempPublicKey = loadPublicKeyFromString(clientPublicKey);
            }

            // Blank or unreadable paths are not screened here; how they fail rests with
            // EncryptionService, and any exception it throws ends in null.
            EncryptionService.encryptAndWriteToFile(fileName, tempPublicKey, toFile);

            debug("Encryption complete");
            return enc_data;

        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            Logger.getLogger(PKICtrl.class.getName()).log(Level.SEVERE, null, ex);
            debug("Encryption not performed correctly");
            return null;
        }
    }
   /**
    * Decodes base64Str into a temporary file named after fileName, then encrypts that copy to
    * destFilePath through encryptFileToFile, so its key rules apply. Unlike that method it can
    * throw: when createTempFile returns null, new File(null) throws NullPointerException, and
    * write errors surface as IOException. The finally block closes the stream even when write
    * throws.
    */
   public String encryptFileToFileBase64(String base64Str,String fileName, String destFilePath,String strPublKey) throws FileNotFoundException, IOException{

           File base64File = new File(createTempFile(fileName));
                     FileOutputStream fos = new FileOutputStream(base64File);
                     try {
                       fos.write(Base64Service.decode(base64Str));
                       fos.flush();
                     } finally {
                       fos.close();
                     }
                       // The canonical temp-file path replaces the caller's name, so encryption
                       // reads the decoded copy.
                       fileName = base64File.getCanonicalPath();
 
       
     return  encryptFileToFile(fileName, strPublKey, destFilePath);
   
   }

    /**
     * Encrypts the content found at url for tmpPubKey and returns Base64 ciphertext; the null
     * rules match encryptFile.
     */
    private String encryptURLData(String url, PublicKey tmpPubKey) {
        functionName = "encryptFile():";

        if (!isComponentValid) {
            return null;
        }
        byte[] enc_fileBytes = null;
        String enc_fileData = null;

        if (tmpPubKey == null) {
            debug("Public key supplied is null");
            return null;

        }
        try {

            if (url != null && url.trim().length() > 0) {
                enc_fileBytes = EncryptionService.encryptURLToBytes(url, tmpPubKey);
                enc_fileData = Base64Service.encode(enc_fileBytes);
                return enc_fileData;
            } else {
                return null;
            }

        } catch (Exception ex1) {
            ex1.printStackTrace(System.out);
            return null;
        }
    }

    public String encryptURLDataEXK(String url, String strPublKey) {
        PublicKey tmpPubKey = loadPublicKeyFromString(strPublKey);
        return encryptURLData(url, tmpPubKey);
    }

    /**
     * Unlike encryptURLDataEXK, keeps the parsed key in serverPublicKey, where it remains after
     * the call.
     */
    public String encryptURLData(String url, String strPublKey) {
        serverPublicKey = loadPublicKeyFromString(strPublKey);
        return encryptURLData(url, serverPublicKey);
    }

    /**
     * Needs both url and toFile non-blank; returns toFile once EncryptionService has written the
     * encrypted content there, else null.
     */
    private String encryptURLToFile(String url, PublicKey tmpPubKey, String toFile) {
        functionName = "encryptFile():";

        if (!isComponentValid) {
            return null;
        }
        if (tmpPubKey == null) {
            debug("Public key supplied is null");
            return null;
        }
        try {

            // Both strings are checked in one condition, so a blank url and a blank destination
            // give the same null.
            if (url != null && url.trim().length() > 0 && toFile != null && toFile.trim().length() > 0) {
                EncryptionService.encryptURLToFile(url, tmpPubKey, toFile);
                return toFile;
            } else {
                return null;
            }

        } catch (Exception ex1) {
            ex1.printStackTrace(System.out);
            return null;
        }
    }

    public String encryptURLToFileEXK(String url, String strPublKey, String toFile) {
        PublicKey tmpPubKey = loadPublicKeyFromString(strPublKey);
        return encryptURLToFile(url, tmpPubKey, toFile);
    }

    /**
     * Parameter order differs from encryptURLToFileEXK: destination before key here, key before
     * destination there; both map onto the private method's (url, key, toFile).
     */
    public String encryptURLToFile(String url, String toFile, String pubKey) {
        serverPublicKey = loadPublicKeyFromString(pubKey);
        return encryptURLToFile(url, serverPublicKey, toFile);
    }

    /**
     * Drops the cached selection so the next sign, encrypt or decrypt call opens the certificate
     * dialog again. preferedCert, serialNo and the generated key pair are left alone; preferedCert
     * is replaced at the next dialog choice.
     */
    public void clearCertSelection() {
        clientPrivateKey = null;
        clientKS = null;
        clientProvider = null;
        clientPublicKey = null;
        clientCertAlias = null;
        clientCertSrNo = null;
        clientCertStr = null;
        certChain = null;
        clientCertChainStr = null;
        clientCertThumbPrint = null;
    }

    /**
     * Checks a detached Base64 signature over text against a Base64 public key through
     * SigningService, with no dialog. Blank text, hash or key returns false before any work, and
     * the messages for hash and key reuse the text wording. Any exception thrown during
     * verification yields false.
     */
    public boolean verifyText(String text, String hash, String tmppubKey) {
        functionName = "verifyText(orgText,hash,pubkey):";

        if (!isComponentValid) {
            debug("Validity Expired");
            return false;
        }
        boolean result = false;
        if (text == null || text.trim().length() == 0) {
            debug("Verify: text value missing");
            return false;
        } else if (hash == null || hash.trim().length() == 0) {
            debug("Verify: text value missing");
            return false;
        } else if (tmppubKey == null || tmppubKey.trim().length() == 0) {
            debug("Verify: text value missing");
            return false;
        } else {
            try {
                PublicKey tempPublicKey = loadPublicKeyFromString(tmppubKey);
                result = SigningService.verifyString(tempPublicKey, hash, text);
                debug("result:" + result);
            } catch (Exception ex1) {
                debug(ex1);
                result = false;
            }
            return result;
        }
    }

    /**
     * Same rules as verifyText, except that SigningService reads the signed content from url.
     */
    public boolean verifyFormURL(String url, String hash, String tmppubKey) {
        functionName = "verifyFromURL(url,hash,pubkey):";

        if (!isComponentValid) {
            debug("Validity Expired");
            return false;
        }
        boolean result = false;
        if (url == null || url.trim().length() == 0) {
            debug("Verify: File URL value missing");
            return false;
        } else if (hash == null || hash.trim().length() == 0) {
            debug("Verify: text value missing");
            return false;
        } else if (tmppubKey == null || tmppubKey.trim().length() == 0) {
            debug("Verify: text value missing");
            return false;
        } else {
            try {
                PublicKey tempPublicKey = loadPublicKeyFromString(tmppubKey);
                result = SigningService.verifyDataFromHttpURL(tempPublicKey, hash, url);
                debug("result:" + result);
            } catch (Exception ex1) {
                debug(ex1);
                result = false;
            }
            return result;
        }
    }

    /**
     * Same rules as verifyText for a local file, with specific debug messages for each missing
     * argument and no result printout.
     */
    public boolean verifyFile(String file, String hash, String pubKey) {
        functionName = "verifyFile(filePath,hash,pubkey):";

        if (!isComponentValid) {
            debug("Validity Expired");
            return false;
        }
        boolean result = false;
        if (file == null || file.trim().length() == 0) {
            debug("Verify: file value missing");
            return false;
        } else if (hash == null || hash.trim().length() == 0) {
            debug("Verify: hash value missing");
            return false;
        } else if (pubKey == null || pubKey.trim().length() == 0) {
            debug("Verify: publicKey value missing");
            return false;
        } else {
            try {
                PublicKey tempPublicKey = loadPublicKeyFromString(pubKey);
                result = SigningService.verifyFile(tempPublicKey, hash, file);
            } catch (Exception ex1) {
                debug(ex1);
                result = false;
            }
            return result;

        }
    }

    /**
     * Verifies a file whose signature travels inside it; SigningServiceAttachMode1 receives only
     * the signed file and the path for the extracted original, so no key is passed in. Blank paths
     * or any exception give false.
     */
    public boolean verifyFileAttachedMode(String infile, String originalOutFile) {
        functionName = "verifyFile(filePath,hash,pubkey):";

        if (!isComponentValid) {
            debug("Validity Expired");
            return false;
        }
        boolean result = false;
        if (infile == null || infile.trim().length() == 0) {
            debug("Verify: file value missing");
            return false;
        } else if (originalOutFile == null || originalOutFile.trim().length() == 0) {
            debug("Verify: output File value is value missing");
            return false;
        } else {
            try {
                result = SigningServiceAttachMode1.verifyFileAttachedMode(infile, originalOutFile);
            } catch (Exception ex1) {
                debug(ex1);
                result = false;
            }
            return result;

        }
    }

    /**
     * URL counterpart of verifyFileAttachedMode with the same guards and result rules.
     */
    public boolean verifyURLAttachedMode(String url, String originalOutFile) {
        functionName = "verifyFile(filePath,hash,pubkey):";

        if (!isComponentValid) {
            debug("Validity Expired");
            return false;
        }
        boolean result = false;
        if (url == null || url.trim().length() == 0) {
            debug("Verify: URL value missing");
            return false;
        } else if (originalOutFile == null || originalOutFile.trim().length() == 0) {
            debug("Verify: output File value is value missing");
            return false;
        } else {
            try {
                result = SigningServiceAttachMode1.verifyURLAttachedMode(url, originalOutFile);
            } catch (Exception ex1) {
                debug(ex1);
                result = false;
            }
            return result;

        }
    }

    /**
     * Returns whatever string SigningServiceAttachMode1 derives from the attached-mode text, or
     * null on invalid component, blank input or exception; callers must read null as failure.
     */
    public String verifyStringAttachedMode(String textToVerify) {
        functionName = "verifyStringAttachedMode(textToVerify):";

        if (!isComponentValid) {
            debug("Validity Expired");
            return null;
        }
        String result = null;
        if (textToVerify == null || textToVerify.trim().length() == 0) {
            debug("Verify: input value missing");
            return null;
        } else {
            try {
                result = SigningServiceAttachMode1.verifyStringAttachedMode(textToVerify);
            } catch (Exception ex1) {
                debug(ex1);
                result = null;
            }
            return result;

        }
    }

    /**
     * Hands certificate, signature and text to a VerifyDialog2 built under doPrivileged and
     * returns its verify() result, so the dialog class performs the check. A blank certificate is
     * reported as a missing public key in the debug text.
     */
    public boolean verifyTextWithDialog(String text, String hash, String base64Cert) {
        functionName = "verifyTextWithDialog(orgText,hash,certStr):";

        if (!isComponentValid) {
            debug("Validity Expired");
            return false;
        }
        boolean result = false;
        if (text == null || text.trim().length() == 0) {
            debug("Verify: Text value missing");
            return false;
        } else if (hash == null || hash.trim().length() == 0) {
            debug("Verify: hash value missing");
            return false;
        } else if (base64Cert == null || base64Cert.trim().length() == 0) {
            debug("Verify: publicKey value missing");
            return false;
        } else {
            VerifyDialog2 verifyDialog = getVerfyDialog(true);
            try {
                verifyDialog.setDataVerificationInfo(base64Cert, hash, text);
                result = verifyDialog.verify();
            } catch (Exception ex1) {
                debug(ex1);
                result = false;
            }
            return result;

        }
    }

    /**
     * File counterpart of verifyTextWithDialog with the same order of guards.
     */
    public boolean verifyFileWithDialog(String file, String hash, String base64Cert) {
        functionName = "verifyFileWithDialog(filePath,hash,certStr):";

        if (!isComponentValid) {
            debug("Validity Expired");
            return false;
        }
        boolean result = false;
        if (file == null || file.trim().length() == 0) {
            debug("Verify: file value missing");
            return false;
        } else if (hash == null || hash.trim().length() == 0) {
            debug("Verify: hash value missing");
            return false;
        } else if (base64Cert == null || base64Cert.trim().length() == 0) {
            debug("Verify: publicKey value missing");
            return false;
        } else {
            VerifyDialog2 verifyDialog = getVerfyDialog(true);
            try {
                verifyDialog.setLocalFileVerificationInfo(base64Cert, hash, file);
                result = verifyDialog.verify();
            } catch (Exception ex1) {
                debug(ex1);
                result = false;
            }
            return result;

        }
    }

    /**
     * URL counterpart of the dialog checks; the dialog is built directly rather than through
     * getVerfyDialog, so its construction runs outside doPrivileged.
     */
    public boolean verifyURLWithDialog(String url, String hash, String base64Cert) {
        functionName = "verifyURLWithDialog(url,hash,certStr):";

        if (!isComponentValid) {
            debug("Validity Expired");
            return false;
        }
        boolean result = false;
        if (url == null || url.trim().length() == 0) {
            debug("Verify: URL value missing");
            return false;
        } else if (hash == null || hash.trim().length() == 0) {
            debug("Verify: hash value missing");
            return false;
        } else if (base64Cert == null || base64Cert.trim().length() == 0) {
            debug("Verify: publicKey value missing");
            return false;
        } else {
            // Constructed before the try, so an exception from the constructor itself is not
            // turned into false here.
            VerifyDialog2 verifyDialog = new VerifyDialog2(true);
            try {
                verifyDialog.setURLVerificationInfo(base64Cert, hash, url);

                result = verifyDialog.verify();
            } catch (Exception ex1) {
                debug(ex1);
                result = false;
            }
            return result;

        }
    }

    /**
     * Builds the dialog inside doPrivileged so its construction is checked against this class's
     * permissions; modal is forwarded unchanged.
     */
    private VerifyDialog2 getVerfyDialog(final boolean modal) {

        functionName = "getVerfyDialog(boolean modal):";

        return (VerifyDialog2) AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {

                return new VerifyDialog2(modal);
            }
        });
    }

    /**
     * Produces a detached Base64 signature over data with SigningService and the selected private
     * key; the dialog opens only when no key is cached. A cancelled choice returns null, and a
     * dialog failure arrives as CertificateException, which the catch also turns into null.
     */
    public String signText(String data) {

        functionName = "signText(orgText):";
        if (!isComponentValid) {

            debug("Validity Expired");
            return null;
        }
        String hash = null;
        if (!isSignAllow()) {
            return null;
        }

        try {
            if (!isReadyToSignWithRights()) {
                return null;
            }

            // A null key is only logged; signing still proceeds, and any exception it causes is
            // caught below and gives null.
            if (clientPrivateKey == null) {
                debug("ClientPrivateKey IS NULL");
            }
            System.out.println("Tester :: = key ====" + (clientPrivateKey != null ? clientPrivateKey.getAlgorithm() : null));
            hash = Base64Service.encode(SigningService.signString(clientPrivateKey, data));
            return hash;

        } catch (Exception ex1) {

            ex1.printStackTrace(System.out);
            return null;
        }

    }

    /**
     * Signs the file's content read as a stream and returns the Base64 signature, or null on
     * invalid component, no selection or error.
     */
    public String signFile(String fileName) {
        functionName = "signFile(filePath):";
        String hash = null;
        if (!isComponentValid) {
            debug("Validity Expired");
            return null;
        }
        if (!isSignAllow()) {
            return null;
        }
        try {
            if (!isReadyToSignWithRights()) {
                return null;
            } else {

                hash = Base64Service.encode(SigningService.signFileAsStream(clientPrivateKey, fileName));
                debug("Hash for File :" + fileName + " : " + hash);

                return hash;
            }

        } catch (Exception ex1) {

            ex1.printStackTrace(System.out);
            return null;
        }

    }

    /**
     * URL counterpart of signFile; the signed bytes are those SigningService reads from url.
     */
    public String signURLData(String url) {
        functionName = "signFile(filePath):";
        String hash = null;
        if (!isComponentValid) {
            debug("Validity Expired");
            return null;
        }

        if (!isSignAllow()) {
            return null;
        }
        try {
            if (!isReadyToSignWithRights()) {
                return null;
            } else {

                hash = Base64Service.encode(SigningService.signDataFromURL(clientPrivateKey, url));
                debug("Hash for URL :" + url + " : " + hash);

                return hash;
            }

        } catch (Exception ex1) {

            ex1.printStackTrace(System.out);
            return null;
        }

    }

    /**
     * Writes fileName with an embedded signature, made from clientPrivateKey and preferedCert,
     * into destFileName and returns the service's success flag; any exception returns false.
     */
    public boolean signFileAttachedMode(String fileName, String destFileName) {
        functionName = "signFile(filePath):";
        boolean isSigned = false;
        if (!isComponentValid) {
            debug("Validity Expired");
            return isSigned;
        }

        if (!isSignAllow()) {
            return isSigned;
        }

        try {
            if (!isReadyToSignWithRights()) {
                return isSigned;
            } else {

                // preferedCert here is whatever the most recent dialog choice stored, not
                // necessarily the certificate that produced a cached key.
                isSigned = SigningServiceAttachMode1.signFileAttachedMode(fileName, clientPrivateKey, preferedCert, destFileName);
                debug("File :" + fileName + " is signed : " + isSigned);

                return isSigned;
            }

        } catch (Exception ex1) {

            ex1.printStackTrace(System.out);
            return false;
        }

    }

    /**
     * URL counterpart of signFileAttachedMode with the same guards and return rules.
     */
    public boolean signURLAttachedMode(String url, String destFileName) {
        functionName = "signFile(filePath):";
        boolean isSigned = false;
        if (!isComponentValid) {
            debug("Validity Expired");
            return isSigned;
        }

        if (!isSignAllow()) {
            return isSigned;
        }

        try {
            if (!isReadyToSignWithRights()) {
                return isSigned;
            } else {

                isSigned = SigningServiceAttachMode1.signURLAttachedMode(url, clientPrivateKey, preferedCert, destFileName);
                debug("URL :" + url + " is signed : " + isSigned);

                return isSigned;
            }

        } catch (Exception ex1) {

            ex1.printStackTrace(System.out);
            return false;
        }

    }

    /**
     * Returns the attached-mode signed form of strToSign as a string, or null on invalid
     * component, no selection or exception.
     */
    public String signStringAttachedMode(String strToSign) {
        functionName = "signFile(filePath):";
        String signeddStr = null;
        if (!isComponentValid) {
            debug("Validity Expired");
            return null;
        }

        if (!isSignAllow()) {
            return signeddStr;
        }

        try {
            if (!isReadyToSignWithRights()) {
                return signeddStr;
            } else {

                signeddStr = SigningServiceAttachMode1.signStringAttachedMode(strToSign, clientPrivateKey, preferedCert);

                return signeddStr;
            }

        } catch (Exception ex1) {

            ex1.printStackTrace(System.out);
            return null;
        }

    }

    /**
     * Extracts the signer certificate string from an attached-mode file without verifying anything
     * and without opening a dialog; isSignAllow reads the same validity flag as the check above
     * it.
     */
    public String getSignerFromAttachedModeFile(String inFile) {
        functionName = "signFile(filePath):";
        String signerCert = null;
        if (!isComponentValid) {
            debug("Validity Expired");
            return null;
        }

        if (!isSignAllow()) {
            return signerCert;
        }

        try {

            signerCert = SigningServiceAttachMode1.retrieveSigerFromAtModeFile(inFile);

            return signerCert;
        } catch (Exception ex1) {

            ex1.printStackTrace(System.out);
            return null;
        }

    }

    public String getSignerFromAttachedModeURL(String inURL) {
        functionName = "getSignerFromAttachedModeURL(url):";
        String signerCert = null;
        if (!isComponentValid) {
            debug("Validity Expired");
            return null;
        }

        if (!isSignAllow()) {
            return signerCert;
        }

        try {
            signerCert = SigningServiceAttachMode1.retrieveSigerFromAtModeURL(inURL);
            return signerCert;
        } catch (Exception ex1) {
            ex1.printStackTrace(System.out);
            return null;
        }
    }

    /**
     * Same extraction for attached-mode data passed in as Base64 text.
     */
    public String getSignerFromAttachedModeBase64(String inb64) {
        functionName = "getSignerFromAttachedModeURL(url):";
        String signerCert = null;
        if (!isComponentValid) {
            debug("Validity Expired");
            return null;
        }

        if (!isSignAllow()) {
            return signerCert;
        }

        try {
            signerCert = SigningServiceAttachMode1.retrieveSigerFromAtModeFromBase64(inb64);
            return signerCert;
        } catch (Exception ex1) {
            ex1.printStackTrace(System.out);
            return null;
        }
    }

    /**
     * Privileged wrapper around isReadyToSign, with the same message-to-CertificateException rule
     * as the other two wrappers.
     */
    private boolean isReadyToSignWithRights() throws CertificateException {
        functionName = "isReadyToSignWithRights():";

        final StringBuffer sb = new StringBuffer();
        Boolean result = (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                try {
                    return isReadyToSign();
                } catch (Exception ex1) {
                    sb.append(ex1.getMessage());

                    ex1.printStackTrace(System.out);
                    return false;
                }
            }
        });
        if (sb.toString() != null && sb.toString().trim().length() > 0) {
            throw new CertificateException(sb.toString());
        }
        return result;
    }

    /**
     * Signing-side selection: unlike the encrypt and decrypt paths it forwards showDialog and also
     * pins serialNo through setSelectedCertSrno before asking for a signing certificate. It fills
     * the same fields as isReadyToEncrypt. Because a cached clientPrivateKey returns true first, a
     * newly set serialNo only affects the choice after clearCertSelection has emptied the cache.
     */
    private boolean isReadyToSign() throws ParseException, KeyStoreException, NoSuchAlgorithmException, CertificateEncodingException, UnsupportedEncodingException, UnrecoverableKeyException {
        functionName = "isReadyToSign():";
        CertDialog1 certDialog = null;
        debug("In Ready to sign");
        if (!isComponentValid) {
            debug("Validity Expired");
            return false;
        } else if (clientPrivateKey != null) {
            return true;
        } else {
            debug("In Ready to sign");
            debug("CHECK POINT 5");
            
            certDialog = new CertDialog1(true, pki, server_date);
            certDialog.setPreferedCertData(serialNo, thumbPrint, showDialog);
            certDialog.setSelectedCertSrno(serialNo);
            certDialog.selectCertificateForSigning();
            preferedCert = certDialog.getReturnCertObject();
            debug("preferedCert:" + preferedCert);
            if (preferedCert != null) {
                clientPrivateKey = certDialog.getReturnPrivateKey();
                clientKS = certDialog.getKeyStore();
                selectedCertChain = certDialog.getReturnCertChain();
                clientProvider = clientKS.getProvider();
                debug("clientPrivateKey:" + (clientPrivateKey != null ? clientPrivateKey.getAlgorithm() : null));
                clientPublicKey = Base64Service.encode(preferedCert.getPublicKey().getEncoded());
                clientCertStr = Base64Service.encode(preferedCert.getEncoded());
                debug("clientPublicKey:" + clientPublicKey);
                Map certParam = CertVerificationService.getCertParams(preferedCert);
                clientCertSrNo = (String) certParam.get("srNo");
                clientCertThumbPrint = (String) certParam.get("thumbPrint");
                clientCertAlias = certDialog.getReturnCertAlias();
                certChain = certDialog.getReturnCertChain();
                debug("set to hidden field");
                return true;

            } else {
                debug("No valid certificate installed.");
                return false;
            }
        }

    }

    /**
     * Shows a save chooser parented to a freshly shown empty frame, hides that frame afterwards,
     * and returns the chosen file or null on cancel. The look and feel is applied again on every
     * call, and failures there are ignored.
     */
    private java.io.File openSaveDialogGetFile() {
        try {
            javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {

        }

        // Runs under doPrivileged so the chooser can browse the file system with this class's
        // permissions.
        return (java.io.File) AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {

                javax.swing.JFrame jf = new javax.swing.JFrame();
                jf.setVisible(true);
                javax.swing.JFileChooser fSelector = new javax.swing.JFileChooser();
                int answer = fSelector.showSaveDialog(jf);
                java.io.File f = answer == javax.swing.JFileChooser.APPROVE_OPTION ? fSelector.getSelectedFile() : null;
                jf.setVisible(false);
                return f;
            }
        });
    }

    /**
     * Save chooser prefilled with fileName and parented to pki; pki is null before validityCheck,
     * and JFileChooser accepts a null parent.
     */
    private java.io.File openSaveDialogGetFile(final String fileName) {
        try {
            javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {

        }

        return (java.io.File) AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                javax.swing.JFileChooser fSelector = new javax.swing.JFileChooser();
                fSelector.setSelectedFile(new java.io.File(fileName));
                int answer = fSelector.showSaveDialog(pki);
                return answer == javax.swing.JFileChooser.APPROVE_OPTION ? fSelector.getSelectedFile() : null;
            }
        });
    }

    /**
     * Converts the chosen file to an absolute path, or null when the user cancels.
     */
    private String openSaveDialogGetFilePath() {
        String path = null;
        java.io.File f = openSaveDialogGetFile();
        if (f != null) {
            path = f.getAbsolutePath();
        }
        return path;
    }

    private String openSaveDialogGetFilePath(String fileName) {
        String path = null;
        java.io.File f = openSaveDialogGetFile(fileName);
        if (f != null) {
            path = f.getAbsolutePath();
        }
        return path;
    }

    /**
     * Open-file chooser used by selectFile and by the text and JSON signing and verification
     * flows; returns null on cancel.
     */
    public java.io.File openFileDialogGetFile() {
        System.out.println("in the getfile");
        try {
            javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            System.out.println("in the getfile exception" + ex);

        }

        return (java.io.File) AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {

                javax.swing.JFrame jf = new javax.swing.JFrame();
                // The helper frame is sized zero by zero so only the chooser appears, while the
                // frame still serves as its parent.
                jf.setSize(0, 0);
                jf.setVisible(true);
                javax.swing.JFileChooser fSelector = new javax.swing.JFileChooser();
                int answer = fSelector.showOpenDialog(jf);
                java.io.File f = answer == javax.swing.JFileChooser.APPROVE_OPTION ? fSelector.getSelectedFile() : null;
                jf.setVisible(false);
                return f;
            }
        });
    }

    private String openFileDialogGetFilePath() {
        String path = null;
        java.io.File f = openFileDialogGetFile();
        if (f != null) {
            path = f.getAbsolutePath();
        }
        return path;
    }

    /**
     * Returns the value cached by the last encrypt or sign selection; null before any selection or
     * after clearCertSelection, and overwritten with the signer's data by a successful
     * verifyTextFile or verifyJSONFile when it comes to the certificate, serial number and alias.
     */
    public String getClientPublicKeyString() {
        functionName = "getClientPublicKeyString():";
        return clientPublicKey;
    }

    public String getClientCertString() {
        functionName = "getClientCertString():";
        return clientCertStr;
    }

    public String getClientCertSrNo() {
        functionName = "getClientCertSrNo():";
        return clientCertSrNo;
    }

    public String getClientThumbPrint() {
        functionName = "getClientThumbPrint():";
        return clientCertThumbPrint;
    }

    public String getClientCertAlias() {
        functionName = "getClientCertAlias():";

        return clientCertAlias;
    }

    /**
     * Returns the live PrivateKey object of the current selection, not a string.
     */
    public PrivateKey getPrivateKeyString() {
        functionName = "getPrivateKeyString():";
        return clientPrivateKey;
    }

    /**
     * Converts the chain stored by the last selection through CertChainServices; if conversion
     * throws, the exception is printed and null is returned.
     */
    public String getCertificateChainAsText() {
        System.out.println("In certificate chain");
        functionName = "getCertificateChainAsText():";

        String result = null;

        try {
            result = CertChainServices.convertChainToString(certChain);
        } catch (Exception ex1) {
            ex1.printStackTrace(System.out);
        }

        return result;
    }

    /**
     * This and the following helpers parse a fresh Base64 certificate on each call, need no
     * selection or validity flag, and let parse errors propagate to the caller.
     */
    public String getSrNoFromCertStr(String certStr) throws CertificateException, IOException, NoSuchAlgorithmException {
        X509Certificate cert = CertificateService.loadCertificateFromBase64(certStr);
        Map params = CertVerificationService.getCertParams(cert);
        return (String) params.get("srNo");
    }

    public String getThumbprintFromCertStr(String certStr) throws CertificateException, IOException, NoSuchAlgorithmException {
        X509Certificate cert = CertificateService.loadCertificateFromBase64(certStr);
        Map params = CertVerificationService.getCertParams(cert);
        return (String) params.get("thumbPrint");
    }

    /**
     * Returns the subject name as the certificate's Principal renders it.
     */
    public String getSubjectDNFromCertStr(String certStr) throws CertificateException, IOException, NoSuchAlgorithmException {
        X509Certificate cert = CertificateService.loadCertificateFromBase64(certStr);
        return cert.getSubjectDN().getName();
    }

    public String getIssuerDNFromCertStr(String certStr) throws CertificateException, IOException, NoSuchAlgorithmException {
        X509Certificate cert = CertificateService.loadCertificateFromBase64(certStr);
        return cert.getIssuerDN().getName();
    }

    /**
     * Formats the certificate's notBefore date as two-digit day, two-digit month and four-digit
     * year separated by slashes.
     */
    public String getIssueDateFromCertStr(String certStr) throws CertificateException, IOException, NoSuchAlgorithmException {
        X509Certificate cert = CertificateService.loadCertificateFromBase64(certStr);
        Date issueDate = cert.getNotBefore();
        return DateUtility.getDateStringFromDate(issueDate, "dd/MM/yyyy");
    }

    /**
     * The expiry date comes from getCertParams' expDate entry rather than directly from the
     * certificate, and uses the same day/month/year format.
     */
    public String getExpiryDateFromCertStr(String certStr) throws CertificateException, IOException, NoSuchAlgorithmException {
        X509Certificate cert = CertificateService.loadCertificateFromBase64(certStr);
        Map params = CertVerificationService.getCertParams(cert);
        Date expDate = (Date) params.get("expDate");
        return DateUtility.getDateStringFromDate(expDate, "dd/MM/yyyy");
    }

    public String getAkiFromCertStr(String certStr) throws CertificateException, IOException, NoSuchAlgorithmException {
        X509Certificate cert = CertificateService.loadCertificateFromBase64(certStr);
        Map params = CertVerificationService.getCertParams(cert);
        return (String) params.get("aki");
    }

    public String getSkiFromCertStr(String certStr) throws CertificateException, IOException, NoSuchAlgorithmException {
        X509Certificate cert = CertificateService.loadCertificateFromBase64(certStr);
        Map params = CertVerificationService.getCertParams(cert);
        return (String) params.get("ski");
    }

    public String getClassFromCertStr(String certStr) throws CertificateException, IOException, NoSuchAlgorithmException {
        X509Certificate cert = CertificateService.loadCertificateFromBase64(certStr);
        Map params = CertVerificationService.getCertParams(cert);
        return (String) params.get("certClass");
    }

    /**
     * Output is in the same Base64 X.509 form that loadPublicKeyFromString accepts, which is how
     * verifyTextFile and verifyJSONFile turn an embedded certificate into a verification key.
     */
    public String getPublicKeyStrFromCertStr(String certStr) throws CertificateException, IOException, NoSuchAlgorithmException {
        X509Certificate cert = CertificateService.loadCertificateFromBase64(certStr);
        Map params = CertVerificationService.getCertParams(cert);
        PublicKey tmpKey = (PublicKey) params.get("publicKey");
        return Base64Service.encode(tmpKey.getEncoded());
    }

    /**
     * SHA-1 digest through MsgDigestUtility; the text encoding of the digest is decided there.
     */
    public String generateMDHash(String text) throws NoSuchAlgorithmException {
        return MsgDigestUtility.generateSHA1Hash(text);
    }

    /**
     * Creates a 1024-bit RSA pair only when none exists, so repeated calls return true without
     * regenerating until clearKeyPair; a failure returns false and leaves keypair null.
     */
    public boolean generateKeyPair() {
        try {
            if (keypair == null) {
                keypair = CertificateService.generateKeyPair("RSA", 1024);
            }
        } catch (Exception ex1) {
            debug("Unable to generate key pair " + ex1);
            return false;
        }
        return true;
    }

    public void clearKeyPair() {
        keypair = null;
    }

    /**
     * Needs a generated pair: before generateKeyPair succeeds, keypair is null and this throws
     * NullPointerException. The encoding is the standard X.509 form of an RSA public key, so
     * loadPublicKeyFromString accepts it.
     */
    public String getGeneratedPublicKey() {
        PublicKey key = keypair.getPublic();
        return Base64Service.encode(key.getEncoded());
    }

    /**
     * Same precondition; the Base64 text is the key's standard PKCS#8 encoding.
     */
    public String getGeneratedPrivateKey() {
        PrivateKey key = keypair.getPrivate();
        return Base64Service.encode(key.getEncoded());
    }

    /**
     * Opens a VerifyDialog2 that loads and shows the certificate; blank input or an invalid
     * component returns silently, and load errors are only logged through debug.
     */
    public void displayCertInfo(String certStr) {
        if (certStr == null || certStr.trim().length() == 0) {
            debug("Certificate String supplied cannot be null Or blank.");
            return;
        }
        if (!isComponentValid) {
            debug("Validity Expired");
            return;
        }

        VerifyDialog2 vd = new VerifyDialog2(true);
        try {
            vd.loadAndDisplayCertificateInfo(certStr);

        } catch (Exception ex1) {
            debug("Unable to display certificate info, Error:" + ex1.getMessage());
        }
    }

    /**
     * Returns the absolute path of the temp file PrivilagedFunctions creates for fileName, or null
     * when creation throws or yields null.
     */
    public String createTempFile(String fileName) {
        String filePath = null;
        try {
            File tmp = PrivilagedFunctions.createTempFile(fileName);
            if (tmp != null) {
                filePath = tmp.getAbsolutePath();
            }
        } catch (Exception ex1) {
            if (isDebug) {
                ex1.printStackTrace();
            }
        }

        return filePath;
    }

    /**
     * These three public selectors return an absolute path, or null when the user cancels.
     */
    public String selectFile() {
        return openFileDialogGetFilePath();
    }

    public String selectFileToSave() {
        return openSaveDialogGetFilePath();
    }

    public String selectFileToSave(String fileName) {
        return openSaveDialogGetFilePath(fileName);
    }

    /**
     * Opens urlStr as a local file with the desktop's default application and reports success.
     * When the desktop API is unsupported, desktop stays null, the open call throws, and the inner
     * catch returns false.
     */
    public boolean showDocument(final String urlStr, final String targetStr) {
        Boolean result = false;
        try {
            result = (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    try {
                        Desktop desktop = null;
                        if (Desktop.isDesktopSupported()) {
                            desktop = Desktop.getDesktop();
                        }

                        // The string is wrapped in a File, so it must be a local path rather than
                        // a web address.
                        desktop.open(new File(urlStr));
                        return true;
                    } catch (Exception ex) {
                        ex.printStackTrace(System.out);
                        return false;
                    }
                }
            });
        } catch (Exception ex1) {
            ex1.printStackTrace(System.out);
        }
        return result;
    }

    /**
     * SHA-256 counterpart of signText that reports through a map with status ("success" or
     * "failure"), msg and hash (empty on failure) instead of null. The isSignAllow branch, which
     * returns null, reads the same flag as the first check. signTextFiles and signJSONFiles read
     * status, msg and hash from this map.
     */
    public java.util.Map signTextSHA2(String data) {
        java.util.Map m = new HashMap();
        functionName = "signText(orgText):";
        if (!isComponentValid) {
            debug("Validity Expired");
            m = new HashMap();

            m.put("status", "failure");
            m.put("msg", "Validity Expired");

            m.put("hash", "");
            return m;
        }
        debug("SIGN CHECK 1 data:" + data);
        String hash = null;
        debug("isSignAllow():" + isSignAllow());
        if (!isSignAllow()) {
            return null;
        }

        try {
            // False covers a cancelled or empty choice; a dialog exception instead arrives as
            // CertificateException and reaches the catch, whose localized message becomes msg.
            if (!isReadyToSignWithRights()) {

                m.put("status", "failure");
                m.put("msg", "certificate selection cancelled");
                m.put("hash", "");
                return m;
            }

            if (clientPrivateKey == null) {
                debug("ClientPrivateKey IS NULL");
                m.put("status", "failure");

                m.put("msg", "ClientPrivateKey IS NULL");

                m.put("hash", "");
                return m;
            }
            debug("SIGN CHECK 3 Data to sign:" + data);
            hash = Base64Service.encode(SigningServiceSHA2.signStringSHA2(clientPrivateKey, data));
            debug("SIGN CHECK 3 hash:" + hash);

            m.put("status", "success");
            m.put("msg", "Signed successfully");
            m.put("hash", hash);

            return m;

        } catch (Exception ex1) {
            ex1.printStackTrace();
            m.put("status", "failure");
            m.put("msg", ex1.getLocalizedMessage());
            m.put("hash", "");
            return m;
        }

    }

    /**
     * Signs every value of the map with SHA-256 and the selected key and returns, under the same
     * keys, JSON text of the form {"value": original, "hash": Base64 signature}. Returns null when
     * the selection fails or any value cannot be signed, so one bad entry discards every result.
     */
    public java.util.Map signTextSHA2Form(java.util.Map values, String srno) {
        functionName = "signText(orgText):";
        java.util.Map resultmap = new HashMap();
        // serialNo is set before selection so the dialog can prefer that certificate, but only if
        // no key is cached yet.
        serialNo = srno;
        debug("isSignAllow():" + isSignAllow());
        if (!isSignAllow()) {
            return null;
        }

        try {
            if (!isReadyToSignWithRights()) {
                return null;
            }

            if (clientPrivateKey == null) {
                debug("ClientPrivateKey IS NULL");
            }
            java.util.Iterator<java.util.Map.Entry<String, String>> iterator = values.entrySet().iterator();
            while (iterator.hasNext()) {
                java.util.Map.Entry<String, String> entry = iterator.next();
                System.out.println("Key : " + entry.getKey() + " Value :"
                        + entry.getValue());
                // The unchecked cast assumes string values; a non-string value triggers
                // ClassCastException, caught below as a null result.
                String hash = Base64Service.encode(SigningServiceSHA2.signStringSHA2(clientPrivateKey, entry.getValue()));
                org.json.simple.JSONObject obj = new org.json.simple.JSONObject();
                obj.put("value", entry.getValue());
                obj.put("hash", hash);
                resultmap.put(entry.getKey(), obj.toJSONString());
            }
            // Added after the loop, so an input key named "PublicKeyNcode" is overwritten by the
            // client's Base64 public key.
            resultmap.put("PublicKeyNcode", clientPublicKey);
            return resultmap;

        } catch (Exception ex1) {

            ex1.printStackTrace(System.out);
            return null;
        }

    }

    /**
     * Verifies each entry's "hash" against its "value" with one Base64 public key and returns the
     * same keys mapped to the parsed JSON plus a boolean "varificationStatus". Not gated by the
     * validity flag and opens no dialog.
     */
    public java.util.Map verifyTextSHA2MAP(java.util.Map values, String tmppubKey) {
        functionName = "verifyTextSHA2(orgText,hash,pubkey):";
        java.util.Map resultmap = new HashMap();
        boolean result = false;
        try {

            PublicKey tempPublicKey = loadPublicKeyFromString(tmppubKey);
            java.util.Iterator<java.util.Map.Entry<String, String>> iterator = values.entrySet().iterator();
            while (iterator.hasNext()) {
                java.util.Map.Entry<String, String> entry = iterator.next();
                System.out.println("Key : " + entry.getKey() + " Value :"
                        + entry.getValue());
                String jsonString = entry.getValue();
                // Each value must be the inside of a JSON object without its braces, such as
                // "value":"abc","hash":"..."; the braces are added here, so a value already in
                // braces fails to parse.
                jsonString = "{" + jsonString + "}";

                JSONParser parser = new JSONParser();
                JSONObject jsonObject = (JSONObject) parser.parse(jsonString);
                String value = (String) jsonObject.get("value");
                String hash = (String) jsonObject.get("hash");
                result = SigningServiceSHA2.verifyStringSHA2(tempPublicKey, hash, value);
                jsonObject.put("varificationStatus", result);
                resultmap.put(entry.getKey(), jsonObject.toJSONString());

            }

        } catch (Exception ex1) {
            ex1.printStackTrace();
            // Any failure on any entry replaces all results gathered so far with an empty map.
            resultmap = new HashMap();
        }

        return resultmap;
    }

    /**
     * SHA-256 counterpart of signFile with the same guards and null results.
     */
    public String signFileSHA2(String fileName) {
        functionName = "signFile(filePath):";
        String hash = null;
        if (!isComponentValid) {
            debug("Validity Expired");
            return null;
        }
        if (!isSignAllow()) {
            return null;
        }
        try {
            if (!isReadyToSignWithRights()) {
                return null;
            } else {

                hash = Base64Service.encode(SigningServiceSHA2.signFileAsStreamSHA2(clientPrivateKey, fileName));
                debug("Hash for File :" + fileName + " : " + hash);

                return hash;
            }

        } catch (Exception ex1) {

            ex1.printStackTrace(System.out);
            return null;
        }

    }

    /**
     * SHA-256 counterpart of signURLData with the same guards and null results.
     */
    public String signURLDataSHA2(String url) {
        functionName = "signURLData(filePath):";
        String hash = null;
        if (!isComponentValid) {
            debug("Validity Expired");
            return null;
        }

        if (!isSignAllow()) {
            return null;
        }
        try {
            if (!isReadyToSignWithRights()) {
                return null;
            } else {

                hash = Base64Service.encode(SigningServiceSHA2.signDataFromURLSHA2(clientPrivateKey, url));
                debug("Hash for URL :" + url + " : " + hash);

                return hash;
            }

        } catch (Exception ex1) {

            ex1.printStackTrace(System.out);
            return null;
        }

    }

    /**
     * Attached-mode SHA-256 signing of a string with SigningServiceAttachMode3, using
     * "SHA256withRSA" and servDateObject as the signing time.
     */
    public String signStringAttachedModeSHA2(String strToSign) {
        functionName = "signFile(filePath):";
        String signeddStr = null;
        if (!isComponentValid) {
            debug("Validity Expired");
            return null;
        }

        if (!isSignAllow()) {
            return signeddStr;
        }

        try {
            if (!isReadyToSignWithRights()) {
                return signeddStr;
            } else {

                // servDateObject is null when setServer_date was never called, or never succeeded
                // in parsing, on this object.
                signeddStr = SigningServiceAttachMode3.signStringAttachedMode(strToSign, clientPrivateKey, preferedCert, "SHA256withRSA", servDateObject);

                return signeddStr;
            }

        } catch (Exception ex1) {

            ex1.printStackTrace(System.out);
            return null;
        }

    }

    /**
     * Attached-mode SHA-256 file signing; the signing time comes from the serverdate argument,
     * parsed on each call, rather than from servDateObject.
     */
    public boolean signFileAttachedModeSHA2(String fileName, String destFileName, String serverdate) {
        functionName = "signFile(filePath):";
        boolean isSigned = false;
        if (!isComponentValid) {
            debug("Validity Expired");
            return isSigned;
        }

        if (!isSignAllow()) {
            return isSigned;
        }

        try {
            if (!isReadyToSignWithRights()) {
                return isSigned;
            } else {
                // An unparseable serverdate throws here and ends in false before any file is
                // touched.
                Date serverDate = DateUtility.getDateFromString(serverdate);

                isSigned = SigningServiceAttachMode3.signFileAttachedMode(fileName, clientPrivateKey, preferedCert, destFileName, "SHA256withRSA", serverDate);

                return isSigned;
            }

        } catch (Exception ex1) {

            ex1.printStackTrace(System.out);
            return false;
        }

    }

    /**
     * Writes the decoded base64Str to a temp file named after fileName, then signs that copy into
     * destFilePath like signFileAttachedModeSHA2. The certificate selection happens before the
     * temp file is written, so a cancelled choice leaves no file behind.
     */
    public boolean signFileAttachedModeSHA2Base64(String base64Str, String fileName, String destFilePath, String serverdate) {
        functionName = "signFile(filePath):";
        boolean isSigned = false;
        if (!isComponentValid) {
            debug("Validity Expired");
            return isSigned;
        }

        if (!isSignAllow()) {
            return isSigned;
        }

        try {
            if (!isReadyToSignWithRights()) {
                return isSigned;
            } else {
                debug("Signing file , Please wait....");
                Date serverDate = DateUtility.getDateFromString(serverdate);

                // A null path from createTempFile makes new File throw NullPointerException, which
                // the outer catch turns into false.
                File base64File = new File(createTempFile(fileName));
                FileOutputStream fos = new FileOutputStream(base64File);
                try {
                    fos.write(Base64Service.decode(base64Str));
                    fos.flush();
                } finally {
                    fos.close();
                }
                fileName = base64File.getCanonicalPath();

                isSigned = SigningServiceAttachMode3.signFileAttachedMode(fileName, clientPrivateKey, preferedCert, destFilePath, "SHA256withRSA", serverDate);
                debug("Signing file completed");
                return isSigned;
            }

        } catch (Exception ex1) {

            ex1.printStackTrace(System.out);
            return false;
        }

    }

    /**
     * URL counterpart of signFileAttachedModeSHA2, taking its signing time from servDateObject
     * instead of an argument.
     */
    public boolean signURLAttachedModeSHA2(String url, String destFileName) {
        functionName = "signFile(filePath):";
        boolean isSigned = false;
        if (!isComponentValid) {
            debug("Validity Expired");
            return isSigned;
        }

        if (!isSignAllow()) {
            return isSigned;
        }

        try {
            if (!isReadyToSignWithRights()) {
                return isSigned;
            } else {

                isSigned = SigningServiceAttachMode3.signURLAttachedMode(url, clientPrivateKey, preferedCert, destFileName, "SHA256withRSA", servDateObject);
                debug("URL :" + url + " is signed : " + isSigned);

                return isSigned;
            }

        } catch (Exception ex1) {

            ex1.printStackTrace(System.out);
            return false;
        }

    }

    /**
     * SigningServiceAttachMode3 variants of the signer-extraction methods; like the SHA-1 ones
     * they verify nothing and open no dialog.
     */
    public String getSignerFromAttachedModeFileSHA2(String inFile) {
        functionName = "signFile(filePath):";
        String signerCert = null;
        if (!isComponentValid) {
            debug("Validity Expired");
            return null;
        }

        if (!isSignAllow()) {
            return signerCert;
        }

        try {

            signerCert = SigningServiceAttachMode3.retrieveSigerFromAtModeFile(inFile);

            return signerCert;
        } catch (Exception ex1) {

            ex1.printStackTrace(System.out);
            return null;
        }

    }

    public String getSignerFromAttachedModeURLSHA2(String inURL) {

        functionName = "getSignerFromAttachedModeURL(url):";
        String signerCert = null;
        if (!isComponentValid) {
            debug("Validity Expired");
            return null;
        }

        if (!isSignAllow()) {
            return signerCert;
        }

        try {
            signerCert = SigningServiceAttachMode3.retrieveSigerFromAtModeURL(inURL);
            return signerCert;
        } catch (Exception ex1) {
            ex1.printStackTrace(System.out);
            return null;
        }
    }

    public String getSignerFromAttachedModeBase64SHA2(String inb64) {

        functionName = "getSignerFromAttachedModeURL(url):";
        String signerCert = null;
        if (!isComponentValid) {
            debug("Validity Expired");
            return null;
        }

        if (!isSignAllow()) {
            return signerCert;
        }

        try {
            signerCert = SigningServiceAttachMode3.retrieveSigerFromAtModeFromBase64(inb64);
            return signerCert;
        } catch (Exception ex1) {
            ex1.printStackTrace(System.out);
            return null;
        }
    }

    /**
     * SHA-256 counterpart of verifyText; verifyTextFile and verifyJSONFile call it with the
     * recovered content, signature and embedded public key.
     */
    public boolean verifyTextSHA2(String text, String hash, String tmppubKey) {
        functionName = "verifyTextSHA2(orgText,hash,pubkey):";

        if (!isComponentValid) {
            debug("Validity Expired");
            return false;
        }
        boolean result = false;
        if (text == null || text.trim().length() == 0) {
            debug("Verify: text value missing");
            return false;
        } else if (hash == null || hash.trim().length() == 0) {
            debug("Verify: text value missing");
            return false;
        } else if (tmppubKey == null || tmppubKey.trim().length() == 0) {
            debug("Verify: text value missing");
            return false;
        } else {
            try {
                PublicKey tempPublicKey = loadPublicKeyFromString(tmppubKey);
                result = SigningServiceSHA2.verifyStringSHA2(tempPublicKey, hash, text);
            } catch (Exception ex1) {
                debug(ex1);
                result = false;
            }
            return result;
        }
    }

    /**
     * SHA-256 counterpart of verifyFile with the same guard order.
     */
    public boolean verifyFileSHA2(String file, String hash, String pubKey) {
        functionName = "verifyFile(filePath,hash,pubkey):";

        if (!isComponentValid) {
            debug("Validity Expired");
            return false;
        }
        boolean result = false;
        if (file == null || file.trim().length() == 0) {
            debug("Verify: file value missing");
            return false;
        } else if (hash == null || hash.trim().length() == 0) {
            debug("Verify: hash value missing");
            return false;
        } else if (pubKey == null || pubKey.trim().length() == 0) {
            debug("Verify: publicKey value missing");
            return false;
        } else {
            try {
                PublicKey tempPublicKey = loadPublicKeyFromString(pubKey);
                result = SigningServiceSHA2.verifyFileSHA2(tempPublicKey, hash, file);
            } catch (Exception ex1) {
                debug(ex1);
                result = false;
            }
            return result;
        }
    }

    /**
     * SHA-256 counterpart of verifyFormURL with the same guard order.
     */
    public boolean verifyFormURLSHA2(String url, String hash, String tmppubKey) {
        functionName = "verifyFromURLSHA2(url,hash,pubkey):";

        if (!isComponentValid) {
            debug("Validity Expired");
            return false;
        }
        boolean result = false;
        if (url == null || url.trim().length() == 0) {
            debug("Verify: File URL value missing");
            return false;
        } else if (hash == null || hash.trim().length() == 0) {
            debug("Verify: text value missing");
            return false;
        } else if (tmppubKey == null || tmppubKey.trim().length() == 0) {
            debug("Verify: text value missing");
            return false;
        } else {
            try {
                PublicKey tempPublicKey = loadPublicKeyFromString(tmppubKey);
                result = SigningServiceSHA2.verifyDataFromHttpURLSHA2(tempPublicKey, hash, url);
                debug("result:" + result);
            } catch (Exception ex1) {
                debug(ex1);
                result = false;
            }
            return result;
        }
    }

    /**
     * SigningServiceAttachMode3 counterpart of verifyStringAttachedMode; null signals failure.
     */
    public String verifyStringAttachedModeSHA2(String textToVerify) {
        functionName = "verifyStringAttachedMode(textToVerify):";

        if (!isComponentValid) {
            debug("Validity Expired");
            return null;
        }
        String result = null;
        if (textToVerify == null || textToVerify.trim().length() == 0) {
            debug("Verify: input value missing");
            return null;
        } else {
            try {
                result = SigningServiceAttachMode3.verifyStringAttachedMode(textToVerify);
            } catch (Exception ex1) {
                debug(ex1);
                result = null;
            }
            return result;

        }
    }

    /**
     * SigningServiceAttachMode3 counterparts of the attached-mode file and URL verifications, with
     * the same guards and false on error.
     */
    public boolean verifyFileAttachedModeSHA2(String infile, String originalOutFile) {
        functionName = "verifyFile(filePath,hash,pubkey):";

        if (!isComponentValid) {
            debug("Validity Expired");
            return false;
        }
        boolean result = false;
        if (infile == null || infile.trim().length() == 0) {
            debug("Verify: file value missing");
            return false;
        } else if (originalOutFile == null || originalOutFile.trim().length() == 0) {
            debug("Verify: output File value is value missing");
            return false;
        } else {
            try {
                result = SigningServiceAttachMode3.verifyFileAttachedMode(infile, originalOutFile);
            } catch (Exception ex1) {
                debug(ex1);
                result = false;
            }
            return result;

        }
    }

    public boolean verifyURLAttachedModeSHA2(String url, String originalOutFile) {
        functionName = "verifyFile(filePath,hash,pubkey):";

        if (!isComponentValid) {
            debug("Validity Expired");
            return false;
        }
        boolean result = false;
        if (url == null || url.trim().length() == 0) {
            debug("Verify: URL value missing");
            return false;
        } else if (originalOutFile == null || originalOutFile.trim().length() == 0) {
            debug("Verify: output File value is value missing");
            return false;
        } else {
            try {
                result = SigningServiceAttachMode3.verifyURLAttachedMode(url, originalOutFile);
            } catch (Exception ex1) {
                debug(ex1);
                result = false;
            }
            return result;

        }
    }

    /**
     * The SHA-256 dialog checks mirror the SHA-1 ones but use the ...SHA2 setters on
     * VerifyDialog2; here all three build the dialog through getVerfyDialog.
     */
    public boolean verifyTextWithDialogSHA2(String text, String hash, String base64Cert) {
        functionName = "verifyTextWithDialog(orgText,hash,certStr):";

        if (!isComponentValid) {
            debug("Validity Expired");
            return false;
        }
        boolean result = false;
        if (text == null || text.trim().length() == 0) {
            debug("Verify: Text value missing");
            return false;
        } else if (hash == null || hash.trim().length() == 0) {
            debug("Verify: hash value missing");
            return false;
        } else if (base64Cert == null || base64Cert.trim().length() == 0) {
            debug("Verify: publicKey value missing");
            return false;
        } else {
            VerifyDialog2 verifyDialog = getVerfyDialog(true);
            try {
                verifyDialog.setDataVerificationInfoSHA2(base64Cert, hash, text);
                result = verifyDialog.verify();
            } catch (Exception ex1) {
                debug(ex1);
                result = false;
            }
            return result;

        }
    }

    public boolean verifyFileWithDialogSHA2(String file, String hash, String base64Cert) {
        functionName = "verifyFileWithDialog(filePath,hash,certStr):";

        if (!isComponentValid) {
            debug("Validity Expired");
            return false;
        }
        boolean result = false;
        if (file == null || file.trim().length() == 0) {
            debug("Verify: file value missing");
            return false;
        } else if (hash == null || hash.trim().length() == 0) {
            debug("Verify: hash value missing");
            return false;
        } else if (base64Cert == null || base64Cert.trim().length() == 0) {
            debug("Verify: publicKey value missing");
            return false;
        } else {
            VerifyDialog2 verifyDialog = getVerfyDialog(true);
            try {
                verifyDialog.setLocalFileVerificationInfoSHA2(base64Cert, hash, file);
                result = verifyDialog.verify();
            } catch (Exception ex1) {
                debug(ex1);
                result = false;
            }
            return result;

        }
    }

    public boolean verifyURLWithDialogSHA2(String url, String hash, String base64Cert) {
        functionName = "verifyURLWithDialogSHA2(url,hash,certStr):";

        if (!isComponentValid) {
            debug("Validity Expired");
            return false;
        }
        boolean result = false;
        if (url == null || url.trim().length() == 0) {
            debug("Verify: URL value missing");
            return false;
        } else if (hash == null || hash.trim().length() == 0) {
            debug("Verify: hash value missing");
            return false;
        } else if (base64Cert == null || base64Cert.trim().length() == 0) {
            debug("Verify: publicKey value missing");
            return false;
        } else {
            VerifyDialog2 verifyDialog = getVerfyDialog(true);
            try {
                verifyDialog.setURLVerificationInfoSHA2(base64Cert, hash, url);

                result = verifyDialog.verify();
            } catch (Exception ex1) {
                debug(ex1);
                result = false;
            }
            return result;

        }

    }

    /**
     * Both component queries read SystemCheck directly and ignore the validity flag.
     */
    public String getComponentExpiryDate() {
        return SystemCheck.getExpiryDate();

    }

    /**
     * Joins the licensed host names with a comma after each, so ["a", "b"] gives "a,b," and an
     * empty array gives an empty string.
     */
    public String getComponentLicensedHostNames() {
        String[] urls = SystemCheck.getUrls();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < urls.length; i++) {
            sb.append(urls[i] + ",");
        }
        return sb.toString();

    }

    /**
     * Reverses encrypt: Base64-decodes value and runs Blowfish decryption with the key string's
     * bytes in the platform default charset, so both sides need the same default charset for
     * non-ASCII keys or text. A key shorter than three characters or containing a space returns
     * null, and a null key throws NullPointerException.
     */
    public String decrypt(String value, String keyString) throws Exception {

        if (!isComponentValid) {
            debug("validity expired");
            return null;
        }

        // Checked after the validity flag, so an invalid component returns null even for a
        // well-formed key.
        if (keyString.length() < 3 || keyString.contains(" ")) {
            debug("key should be more than 3 characters and  white space not allowed");
            return null;
        }

        BlowfishEngine engine = new BlowfishEngine();
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
                engine);
        StringBuffer result = new StringBuffer();
        KeyParameter key = new KeyParameter(keyString.getBytes());
        cipher.init(false, key);

        byte encrypted[] = Base64.decode(value);
        // getOutputSize can exceed the real plaintext length, and doFinal's returned count is not
        // used, so the unused tail of the buffer stays as zero bytes.
        byte[] decrypted = new byte[cipher.getOutputSize(encrypted.length)];
        int len = cipher.processBytes(encrypted, 0, encrypted.length, decrypted, 0);
        cipher.doFinal(decrypted, len);
        String decryptedText = new String(decrypted);
        // Dropping every NUL character removes that zero tail, and would equally remove a NUL that
        // was part of the original text.
        for (int i = 0; i < decryptedText.length(); i++) {
            char c = decryptedText.charAt(i);
            if (c != 0)
                result.append(c);
        }

        return result.toString();

    }

    /**
     * Blowfish encryption with padding through PaddedBufferedBlockCipher, whose default is PKCS7,
     * with the same key rules as decrypt. The 8-byte block size fixes the output length: "hello"
     * (5 bytes) pads to 8 bytes and gives 12 Base64 characters, while an 8-byte input grows to 16
     * bytes and 24 characters.
     */
    public String encrypt(String value, String keyString) throws Exception {

        if (!isComponentValid) {
            debug("Validity Expired");
            return null;
        }

        if (keyString.length() < 3 || keyString.contains(" ")) {
            debug("key should be more than 3 characters and  white space not allowed");
            return null;
        }

        BlowfishEngine engine = new BlowfishEngine();
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
                engine);

        KeyParameter key = new KeyParameter(keyString.getBytes());
        cipher.init(true, key);
        // Uses the platform default charset, which decrypt's new String(decrypted) must match.
        byte in[] = value.getBytes();
        byte out[] = new byte[cipher.getOutputSize(in.length)];
        int len1 = cipher.processBytes(in, 0, in.length, out, 0);
        try {
            cipher.doFinal(out, len1);
        } catch (org.bouncycastle.crypto.CryptoException e) {

            e.printStackTrace();
            throw new Exception(e.getMessage());
        }
        // The output buffer sized by getOutputSize is filled completely by padding, so encoding
        // the whole array is exact.
        return new String(Base64.encode(out));

    }

    /**
     * Signs fileName into a sibling file with "_Sign" before the extension, using server_date as
     * signing time, and returns that path; on failure, or when serialNumber is null or empty, it
     * returns an empty string. The serial number goes to both serialNo and the static
     * serialNoselect.
     */
    public String getSignFileDialog(String fileName, String serialNumber) throws CertificateException, NoSuchAlgorithmException,
            IOException {
        String signedFilePath = "";
        if (serialNumber != null && !serialNumber.equalsIgnoreCase("")) {
            serialNo = serialNumber;
            setSerialNoselect(serialNumber);
            // With File.separatorChar '\', "C:\docs\a.txt" gives path "C:\docs", baseName "a", ext
            // ".txt" and destination "C:\docs\a_Sign.txt"; a name with no separator makes
            // substring(0, -1) throw StringIndexOutOfBoundsException, and a name whose last dot
            // sits before the last separator gets an empty extension.
            String path = fileName.substring(0, fileName.lastIndexOf(File.separatorChar));
            int dot = fileName.lastIndexOf('.') > fileName.lastIndexOf(File.separatorChar) ? fileName.lastIndexOf('.') : fileName.length();
            String baseName = fileName.substring(fileName.lastIndexOf(File.separatorChar) + 1, dot);
            String ext = fileName.substring(dot);
            String destFilePath = path + File.separator + baseName + "_Sign" + ext;

            boolean isSignedFile = signFileAttachedModeSHA2(fileName, destFilePath, server_date);
            if (isSignedFile) {
                signedFilePath = destFilePath;
            }

        }
        return signedFilePath;
    }
    /**
     * Returns a map with "Value", SystemCheck's URL check as "true" or "false", and "isNocode",
     * whether the upper-cased protocol and host appear in the no-code license list; a null URL
     * gives an empty map.
     */
    public Map checkValidityPKI (URL  urlLink) throws MalformedURLException {
        
        SystemCheck sc = new SystemCheck();
        boolean flag = false;
       Map map = new HashMap();
           if(urlLink != null)  {
               map.put("Value", String.valueOf(sc.validateURL(urlLink)));
               map.put("isNocode", String.valueOf(SystemCheck.getUrlsNcodeLicense().contains((urlLink.getProtocol() + "://" + urlLink.getHost()).toUpperCase())));
        }
           
       return map;
    }
    
    /**
     * Re-runs only the expiry test on the stored server date, without the runtime or clock checks
     * and without touching isComponentValid.
     */
    public boolean checkValidityDate() throws ParseException {
        
        SystemCheck sc = new SystemCheck();
        boolean flag = !com.dalsadex.pki.util.SystemCheck.isComponentExpired(getServer_date());
        
        return flag;
    }
    
    /**
     * Static MD5 over the UTF-8 bytes of the input, rendered by Base64Service.convertToString and
     * stripped of space characters; a null input throws NullPointerException.
     */
    public static String stringtoMD5(String panNumber)throws NoSuchAlgorithmException, UnsupportedEncodingException{
	   
        String text = "";
        byte[] digest = null;
        
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(panNumber.getBytes("UTF-8"));//Convert it to UTF-8 and get the bytes
        digest = md.digest();
        
        //convert to string
        text = Base64Service.convertToString(digest, 0).replace(" ", "").replace(" ", "");
   
        return text;
    }
    
    /**
     * Returns the certificate's subject alternative names as the standard API gives them, which is
     * null when the extension is absent.
     */
    public Collection<List<?>> getsubjectAlternativeName(String certStr) throws CertificateException, IOException, NoSuchAlgorithmException {
        X509Certificate cert = CertificateService.loadCertificateFromBase64(certStr);
        return cert.getSubjectAlternativeNames();
    }
    /**
     * Sets serialNo before selection so the dialog can prefer certSerial when nothing is cached,
     * and returns null when selection fails. A null key is only logged here, and the returned text
     * is whatever signPDFMultiplePage produces, using the selection's provider name, key and
     * chain.
     */
    public String signPDFFile(String sourceFile,String destFile,int llx,int lly,int urx,int ury,String signOnPages,String reason,String location,String certSerial) throws CertificateException,IOException,DocumentException,GeneralSecurityException{
        
        serialNo = certSerial; 
        if (!isReadyToSignWithRights()){
            return null;
        } else if (clientPrivateKey == null) {
            debug("ClientPrivateKey IS NULL");
        }
        
        com.dalsadex.pki.util.PDFSigningServiceAllPages pdfMulti = new com.dalsadex.pki.util.PDFSigningServiceAllPages();
        com.itextpdf.text.pdf.PdfReader reader = new com.itextpdf.text.pdf.PdfReader(sourceFile);
        java.io.FileOutputStream fos = new java.io.FileOutputStream(destFile);

        int totPages = 0 ;
        int [] showSigOnPages=null;
         totPages=reader.getNumberOfPages();
             
        // getPagesToShowSign turns the page specification into page numbers for a document of
        // totPages pages; the four coordinates, reason and location are passed through unchanged.
        showSigOnPages=com.dalsadex.pki.util.PDFSigningServiceAllPages.getPagesToShowSign(totPages, signOnPages);
        
        return pdfMulti.signPDFMultiplePage(reader, fos, clientKS.getProvider().getName(), clientPrivateKey,certChain,showSigOnPages,llx,lly,urx,ury,reason,location);
    }
    /**
     * Same flow as the overload above without a preferred serial, but selection failures come back
     * as message strings ("certificate selection cancelled", "ClientPrivateKey IS NULL"), so
     * callers tell outcomes apart by text.
     */
    public String signPDFFile(String sourceFile,String destFile,int llx,int lly,int urx,int ury,String signOnPages,String reason,String location) throws CertificateException,IOException,DocumentException,GeneralSecurityException{
        
        if (!isReadyToSignWithRights()){
            return "certificate selection cancelled";
        } else if (clientPrivateKey == null) {
            debug("ClientPrivateKey IS NULL");
            return "ClientPrivateKey IS NULL";
        }
        
        com.dalsadex.pki.util.PDFSigningServiceAllPages pdfMulti = new com.dalsadex.pki.util.PDFSigningServiceAllPages();
        com.itextpdf.text.pdf.PdfReader reader = new com.itextpdf.text.pdf.PdfReader(sourceFile);
        java.io.FileOutputStream fos = new java.io.FileOutputStream(destFile);

        int totPages = 0 ;
        int [] showSigOnPages=null;
         totPages=reader.getNumberOfPages();
             
        showSigOnPages=com.dalsadex.pki.util.PDFSigningServiceAllPages.getPagesToShowSign(totPages, signOnPages);
        
        return pdfMulti.signPDFMultiplePage(reader, fos, clientKS.getProvider().getName(), clientPrivateKey,certChain,showSigOnPages,llx,lly,urx,ury,reason,location);
    }
    
    /**
     * Absolute path of createTempFile1's file, or null when it could not be created.
     */
    public String createTmpFileGetFilePath(String fileName){
        String path = null;
        java.io.File f = createTempFile1(fileName);
        if (f != null) {
            path = f.getAbsolutePath();
        }
        return path;
    }
    /**
     * Creates fileName directly in java.io.tmpdir under doPrivileged; createNewFile returns false
     * for an existing file, so an existing file of that name is returned as is, while an
     * IOException yields null.
     */
    public java.io.File createTempFile1(final String fileName) {
        
     return (java.io.File) AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                String dir = System.getProperty("java.io.tmpdir");
		File f = null;
		try {
                        f = new File(dir, fileName);
	     		// The boolean from createNewFile is not consulted, which is why existing files
	     		// count as success.
	     		f.createNewFile();
		} catch (java.io.IOException ioe) {
                        debug(ioe.getMessage());
			f = null;
		}
                return f;
            }
        });
    }
    
    /**
     * Lets the user pick a text file, signs its trimmed content with signTextSHA2, and writes the
     * content plus signature and certificate blocks to a new file; it returns the new path on
     * success and a message string otherwise, so callers compare the text. Flow: chooser,
     * empty-file check, MIME probe, read, already-signed check, sign, build the output name,
     * write.
     */
    public String signTextFiles()
    {   
         String out = (String) AccessController.doPrivileged(
            new PrivilegedAction() {
                
                String testText = "test";
                String path = null; 
                String inputFilename = null;
                String outputFilename = null;
            @Override
            public Object run() {
                java.io.File f = openFileDialogGetFile();
                
                if(f ==null){
                    return "Please select the file to sign";
                }
                System.out.println("File size -->  "+f.length());
                if(f.length() == 0){
                    System.out.println("Please select the file to sign");
                    return "Please select the file to sign";
                }
                
                String inputFile =f.getAbsoluteFile().toString();
                String mimetype = "";
                
                try{
                    Path source = Paths.get(f.getAbsolutePath());
                    mimetype = Files.probeContentType(source);
                    
                }catch(Exception ex){
                    ex.printStackTrace();
                    return "Please select proper file to sign";
                   
                }
                
                // probeContentType may return null for unknown types, which is treated as an
                // empty, non-PDF type.
                if(mimetype==null) mimetype = "";
                
                // PDF files are turned away here; PDFs go through signPDFFile instead.
                if( mimetype.toLowerCase().trim().equalsIgnoreCase("application/pdf")){
                
                    return "Please select proper file to sign";
                }
                
                String output = "200";
                String dataToSign = null;
                try {
                    
                    System.out.println("Sign text START");

                    if (inputFile != null & inputFile.trim() != "") {
                        inputFilename = inputFile;
                        dataToSign = fileContentsToString(inputFile);
                    }
                    
                    
                    if( dataToSign == null | dataToSign.trim().isEmpty()){
                        
                        System.out.println("Please select the proper file to sign");
                         return "Please select the proper file to sign, selected file in blank";

                    }else{

                            // A file already carrying any of the markers is refused, because
                            // verifyTextFile parses the first occurrence of each tag and a second
                            // block would make that parse ambiguous.
                            boolean result = isInputFilefilesigned(dataToSign);
                            if(result){
                                return "selected file is already signed";
                            }

                         // The trimmed text is what gets signed and written, and verifyTextFile
                         // trims the recovered content again, so leading and trailing whitespace
                         // of the original is lost on both sides.
                         dataToSign = dataToSign.trim();

                         java.util.Map signResult =signTextSHA2(dataToSign);
                         String status = (String) signResult.get("status");
                         String msg = (String) signResult.get("msg");
                         String hash = (String) signResult.get("hash");

                            if(status.equalsIgnoreCase("success")){
                                 String tempSig = hash;
                                 // Output layout: the trimmed content, then a newline and the
                                 // Base64 signature inside START-SIGNATURE tags, a newline and the
                                 // Base64 certificate inside START-CERTIFICATE tags, and a newline
                                 // with the SIGNER-VERSION element; verifyTextFile relies on the
                                 // newline right before the signature tag.
                                 tempSig = "\n<START-SIGNATURE>" + tempSig + "</START-SIGNATURE>";

                                 String certstring = getClientCertString();
                                 certstring = "\n<START-CERTIFICATE>" + certstring + "</START-CERTIFICATE>";

                                 String ver ="\n<SIGNER-VERSION>V-NCODE_01.05.2013</SIGNER-VERSION>";

                                 String contentToWrite = null;
                                 contentToWrite = dataToSign + tempSig + certstring +ver;

                                 System.out.println("ContentToWrite ==>\n" + contentToWrite);

                                 if(inputFile.contains(".")){
                                     int lastLocation=inputFile.lastIndexOf(".");
                                     // The suffix goes before the last dot of the whole path, so
                                     // "/data/report.txt" becomes "/data/reportSigned.txt"; a path
                                     // with no dot at all returns a message instead of writing.
                                     path =inputFile.substring(0,lastLocation)+ "Signed"+ inputFile.subSequence(lastLocation, inputFile.length());

                                      outputFilename = path;

                                     writeToFile(path,contentToWrite);

                                     outputFilename = path;

                                     System.out.println("File text signed successfully \n");

                                     return path;

                                 }else{
                                    System.out.println("File without extention");
                                    return "File without extention";

                                 }

                                 
                            }else{

                                 System.out.println("Sign text END");
                                 return msg;
                            }
                        }

                }catch (Exception e) {
                        e.printStackTrace();
                        return "exception while siging file "+e.getLocalizedMessage();
                } 
                
            }
          
        });
        
         return out;
    }
    /**
     * Creates or overwrites filePath with data in the platform default charset and returns "Done";
     * I/O errors propagate to the caller.
     */
    public String writeToFile(String filePath,String data) throws IOException{
        
        System.out.println("Writing File Content START");
        File file = new File(filePath);

		// if file doesnt exists, then create it
		if (!file.exists()) {
			file.createNewFile();
		}

		FileWriter fw = new FileWriter(file.getAbsoluteFile());
		BufferedWriter bw = new BufferedWriter(fw);
		bw.write(data);
		bw.close();
                System.out.println("Writing File Content END");
                 System.out.println("File signing successfully completed");
                return "Done";
    }
    /**
     * True when any one of the six signature-block tags appears anywhere in the text, even inside
     * ordinary content.
     */
    public boolean isInputFilefilesigned(String data) throws IOException{
        boolean result =false;
        if(data.contains("<START-SIGNATURE>") || data.contains("</START-SIGNATURE>") || data.contains("<START-CERTIFICATE>") || data.contains("</START-CERTIFICATE>") ||
                data.contains("</SIGNER-VERSION>") || data.contains("<SIGNER-VERSION>") ){
            result = true;
        }
        return result;
    }
   /**
    * JSON counterpart: true when any of the quoted key names written by signJSONFiles appears.
    */
   public boolean isInputFilefilesignedJson(String data) throws IOException{
        boolean result =false;
        if(data.contains("\"digSign\"") || data.contains("\"startSignature\"") || data.contains("\"startCertificate\"") || data.contains("\"signerVersion\"") ){
            result = true;
        }
        return result;
    }
    /**
     * Returns the file's text read with FileReader in the platform default charset, or an empty
     * string for a missing file or a read error, which callers then report as a blank file.
     */
    public String fileContentsToString(String file) throws FileNotFoundException,IOException {
        
        System.out.println("Reading File Content START");
        String contents = "";
        File f = null;
        FileReader fr = null;
        try {
            f = new File(file);
            if(f.exists()) {
                try {
                        fr = new FileReader(f);
                        // The buffer is sized from the byte length and filled by a single read
                        // call.
                        char[] buffer = new char[(int) f.length()];
                        fr.read(buffer);
                        contents = new String(buffer);
                }catch(Exception e) {
                        e.printStackTrace();
                } finally {
                    if(fr!=null) {
                        fr.close();
                    }
                } 
            }
            System.out.println("Reading File Content END");
        }catch(Exception e) {
            System.out.println("Reading File Content END with error \n"+e);
            e.printStackTrace();
        }
        
        return contents;
    }
    /**
     * Lets the user pick a file produced by signTextFiles, splits it into content, signature and
     * certificate, and verifies with SHA-256 against the embedded certificate's public key.
     * Returns "true" on success or a failure message. On success it also shows the certificate and
     * overwrites clientCertStr, clientCertSrNo and clientCertAlias with the signer's data, so
     * those getters then describe the signer rather than the user's own selection.
     */
    public String verifyTextFile(){
        String out = (String) AccessController.doPrivileged(
        new PrivilegedAction() {
            String innertOut = "false";
           @Override
           public Object run() {
        
                String inputFilename = null;
                String outputFilename = null;
    
                java.io.File f = openFileDialogGetFile();
                if(f ==null){
                    System.out.println("\nText verification ==> fail \n");
                    innertOut = "Please select file to verify"; 
                    return innertOut;
                }
                if(!f.exists()){
                     System.out.println("\nPlease select file to verify \n");
                     innertOut = "Please select file to verify"; 
                     return innertOut;
                }
                String inputFile =f.getAbsoluteFile().toString(); 
                String output = "200";
                String dataToVerify = null;
                try {
                     System.out.println("inputFile "+inputFile);
                     inputFilename = inputFile;
                     System.out.println("Verify text START");
                    
                    if( inputFile.trim() != null){
                        dataToVerify = fileContentsToString(inputFile);
                        // 17 and 19 are the lengths of "<START-SIGNATURE>" and
                        // "<START-CERTIFICATE>", so both start values point just past the opening
                        // tags.
                        int startSig = dataToVerify.indexOf("<START-SIGNATURE>") + 17;
                        int endSig = dataToVerify.indexOf("</START-SIGNATURE>");
                        
                        int startCertStr = dataToVerify.indexOf("<START-CERTIFICATE>") + 19;
                        int endCertStr = dataToVerify.indexOf("</START-CERTIFICATE>");
                        
                        int endstr = dataToVerify.indexOf("<END_sb>");

                        // With a missing tag, indexOf gives -1, so here startCertStr is 18 and
                        // endCertStr -1, and substring throws StringIndexOutOfBoundsException,
                        // which the catch below reports as a failed verification.
                        String certString = dataToVerify.substring(startCertStr, endCertStr).trim();
                        String hash = dataToVerify.substring(startSig, endSig);
                        // startSig - 17 is where the signature tag begins, and one more character
                        // back drops the newline that signTextFiles wrote before it, leaving
                        // exactly the signed content.
                        String orgData = dataToVerify.substring(0, startSig - 18);
                        String pupKey = getPublicKeyStrFromCertStr(certString);
                            
                            
                            
                            System.out.println("==> FileContent ==>\n"+dataToVerify);
                            System.out.println("==> Signed content ==>\n" + orgData.trim());
                            System.out.println("==> Hash ==>" + hash);
                            System.out.println("==> CertString ==>" + certString);
                            System.out.println("==> Public key ==>" + pupKey);


                             boolean verified = verifyTextSHA2(orgData.trim(), hash.trim(), pupKey.trim());
                           if(verified){
                              
                                System.out.println("\nText or XML File verification ==> Sucess \n");
                                
                                System.out.println("=== Certificate details ===");
                                System.out.println("\nCertificate serial no : " + getSrNoFromCertStr(certString));
                                System.out.println("\ncertificate thumb print : " + getThumbprintFromCertStr(certString));
                                System.out.println("\nSubject DN  : " + getSubjectDNFromCertStr(certString));

                                displayCertInfo(certString);
                                clientCertStr = certString;
                                inputFilename = inputFile;
                                X509Certificate cert = CertificateService.loadCertificateFromBase64(clientCertStr);
                                X509CertificateExtended13 xcert = new X509CertificateExtended13(cert);
                                clientCertSrNo = xcert.getSrNoHEX();
                                clientCertAlias = cert.getSubjectDN().toString();
                                int commaIndex = clientCertAlias.indexOf(",");
                                // Skips a three-character attribute prefix and stops at the first
                                // comma, so "CN=Signer, O=Org" becomes "Signer"; a subject without
                                // a comma keeps everything after the prefix.
                                clientCertAlias = clientCertAlias.substring(3, commaIndex >= 0 ? commaIndex : clientCertAlias.length());
                              innertOut = "true"; 
                             
                            }else{
                                System.out.println("\nVerification of Text or XML File : failed \n");
                                innertOut = "Verification of Text or XML File : failed";
                            }
                         
                    }
                    
                    System.out.println("Verify text END");
                } catch (java.lang.NumberFormatException e) {
                        output = "504\n Usage : TEXTSigner <store type> <keyStoreFile> <keyStorePassword> <DataTosign>";
                        innertOut = "Verification of Text or XML File : failed";
                        return innertOut;
                } catch (StringIndexOutOfBoundsException siobe) {
                        siobe.printStackTrace();
                        innertOut = "Verification of Text or XML File : failed";
                        return innertOut;
                } 
                catch (Exception e) { 
                        e.printStackTrace();
                        innertOut = "Verification of Text or XML File : failed";
                        return innertOut;
                }
                
            return innertOut;

            }
        });
        return out;
    }
    
    
    
    /**
     * JSON counterpart of signTextFiles: the trimmed JSON is signed with signTextSHA2, then a
     * "digSign" object holding "startSignature", "startCertificate" and "signerVersion" is
     * inserted before the last closing brace, and the result is written to a "Signed" sibling
     * file. Returns the new path or a message string.
     */
    public String signJSONFiles()
    {   
        
         String out = (String) AccessController.doPrivileged(
            new PrivilegedAction() {
                String testText = "test";
                String path = null; 
                String inputFilename = null;
                String outputFilename = null;
            @Override
            public Object run() {
                java.io.File f = openFileDialogGetFile();
                
                if(f ==null){
                    return "Please select the file to sign";
                }
                System.out.println("File size -->  "+f.length());
                if(f.length() == 0){
                    System.out.println("Please select the file to sign");
                    return "Please select the file to sign";
                }
                
                String mimetype = "";
                
                try{
                    Path source = Paths.get(f.getAbsolutePath());
                    mimetype = Files.probeContentType(source);
                    
                }catch(Exception ex){
                    ex.printStackTrace();
                    return "Please select proper file to sign";
                   
                }
                
                if(mimetype==null) mimetype = "";
                
                if( mimetype.toLowerCase().trim().equalsIgnoreCase("application/pdf")){
                    
                    return "Please select proper file to sign";
                }
                
                String inputFile =f.getAbsoluteFile().toString();
                
                String output = "200";
                String dataToSign = null;
                try {
                    
                    System.out.println("Sign text START");

                    if (inputFile != null & inputFile.trim() != "") {
                        inputFilename = inputFile;
                        dataToSign = fileContentsToString(inputFile);
                    }
                    
                    
                    if( dataToSign == null | dataToSign.trim().isEmpty()){
                        
                        System.out.println("Please select the proper file to sign, selected file in blank");
                         return "Please select the proper file to sign, selected file in blank";

                    }else{

                            // Refusal here rests on the quoted key names, because verifyJSONFile
                            // finds its fields by first occurrence.
                            boolean result = isInputFilefilesignedJson(dataToSign);
                            
                            if(result){
                                
                                return "input file is already signed";
                            }

                         dataToSign = dataToSign.trim();
                         
                         java.util.Map signResult =signTextSHA2(dataToSign);
                         String status = (String) signResult.get("status");
                         String msg = (String) signResult.get("msg");
                         String hash = (String) signResult.get("hash");

                            if(status.equalsIgnoreCase("success")){
                                 String tempSig = hash;
                                 tempSig = "\"digSign\":\n{\n\"startSignature\":"+"\"" + tempSig + "\",";

                                 String certstring = getClientCertString();
                                 certstring = "\n\"startCertificate\":"+"\"" + certstring + "\",";

                                 String ver ="\n\"signerVersion\":"+"\"1.0\"\n}";

                                 String contentToWrite = null;
                                 
                                 
                                 // The input must end in an object brace: {"a":1} becomes {"a":1,
                                 // then a newline, the "digSign" object, and a final closing
                                 // brace; verifyJSONFile later cuts back to the comma inserted
                                 // here and restores the brace.
                                 int closingBraceIndex = dataToSign.lastIndexOf("}");
                                 contentToWrite = dataToSign.substring(0,closingBraceIndex)+",\n"+ tempSig + certstring +ver + "\n}" ;

                                 
                                 if(inputFile.contains(".")){
                                     int lastLocation=inputFile.lastIndexOf(".");
                                     path =inputFile.substring(0,lastLocation)+ "Signed"+ inputFile.subSequence(lastLocation, inputFile.length());

                                      outputFilename = path;
                                    
                                     writeToFile(path,contentToWrite);
                                    
                                     outputFilename = path;
                                    
                                     System.out.println("JSON File signed successfully \n");
                                     
                                     return path;

                                 }else{
                                    System.out.println("JSON File without extention");
                                    return "JSON File without extention";
                                  

                                 }

                                 
                            }else{

                                 System.out.println("Sign text END");
                                 return msg;
                            }
                        }

                }catch (Exception e) {
                        e.printStackTrace();
                        return "Exception while signing json file "+e.getLocalizedMessage();
                } 
                
            }
          
        });
        
         return out;
    }
    
    /**
     * Lets the user pick a file from signJSONFiles, extracts signature, certificate and the
     * original JSON, and verifies with SHA-256. Returns "true", "false" on a bad signature, or a
     * failure message on an exception or no selection. On success it overwrites clientCertStr,
     * clientCertSrNo and clientCertAlias just as verifyTextFile does.
     */
    public String verifyJSONFile(){
        String out = (String) AccessController.doPrivileged(
        new PrivilegedAction() {
            String innertOut = "false";
           @Override
           public Object run() {
        
                String inputFilename = null;
                String outputFilename = null;
    
                java.io.File f = openFileDialogGetFile();
                if(f ==null){
                    return "Please select file to verify";
                }
                if(!f.exists()){
                    
                    return "Please select file to verify";
                }
               String inputFile =f.getAbsoluteFile().toString(); 
                String output = "200";
                String dataToVerify = null;
                try {
                     System.out.println("inputFile "+inputFile);
                     inputFilename = inputFile;
                     System.out.println("Verify text START");
                    
                    if( inputFile.trim() != null){
                        dataToVerify = fileContentsToString(inputFile);

                            // signature value
                            int startSig = dataToVerify.indexOf("\"startSignature\"");
                            
                            // Works from the first "startSignature" key onward so that the next
                            // colon and comma bound its value.
                            String tempString = dataToVerify.substring(startSig,dataToVerify.length() );
                            
                            int startindexofSig = tempString.indexOf(":");
                            
                            int endSig = tempString.indexOf(",");
                            
                            // Base64 text contains neither colon nor comma, so for
                            // "startSignature":"abc=", the span between the colon and the comma is
                            // the quoted value and removing the quotes leaves abc=; the
                            // certificate below is cut the same way.
                            String signatureString = tempString.substring(startindexofSig + 1, endSig).replaceAll("\"", "");
                            
                            // certificate value
                            int startCer = dataToVerify.indexOf("\"startCertificate\"");
                            String tempStringCer = dataToVerify.substring(startCer,dataToVerify.length() );
                            int startindexcer = tempStringCer.indexOf(":");
                            int endCer = tempStringCer.indexOf(",");
                            String crtString = tempStringCer.substring(startindexcer + 1, endCer).replaceAll("\"", "");
                            
                            // original content before the signature block
                            int digSignIndex = dataToVerify.indexOf("\"digSign\"");
                            // Everything before "digSign" is the original without its last brace,
                            // followed by the comma and newline that signJSONFiles inserted.
                            String beforeDigSign =dataToVerify.substring(0,digSignIndex);
                            
                            // The last comma found is the inserted one, so cutting there and
                            // appending a brace rebuilds the signed text; for {"a":1 followed by a
                            // newline and the closing brace, the result is that same text again.
                            int lastindexofOrgData = beforeDigSign.lastIndexOf(",");
                            String temporiginaldata = beforeDigSign.substring(0,lastindexofOrgData);
                            String hash = signatureString.replaceAll("\"", "");
                            String orgData = temporiginaldata+"}";
                            
                            String pupKey = getPublicKeyStrFromCertStr(crtString);
                            
                            String line ="============================================================================================================================";
                            
                            System.out.println("==> FileContent ==>\n"+dataToVerify);
                            
                            System.out.println("==> Signed content ==>\n" + orgData.trim());
                            
                            System.out.println(line);
                            
                            System.out.println("==> Hash ==>" + hash);
                            
                            System.out.println(line);
                            
                            System.out.println("==> CertString ==>" + crtString);
                            
                            System.out.println(line);
                            
                            System.out.println("==> Public key ==>" + pupKey);
                            
                            System.out.println(line);
                            
                             // Both sides trim, matching signJSONFiles, which signed the trimmed
                             // input.
                             boolean verified = verifyTextSHA2(orgData.trim(), hash.trim(), pupKey.trim());
                             
                           if(verified){
                              
                                System.out.println("\nText verification ==> Sucess \n");
                                
                                System.out.println("=== Certificate details ===");
                                
                                System.out.println("\nCertificate serial no : " + getSrNoFromCertStr(crtString));
                                
                                System.out.println("\ncertificate thumb print : " + getThumbprintFromCertStr(crtString));
                                
                                System.out.println("\nSubject DN  : " + getSubjectDNFromCertStr(crtString));

                                displayCertInfo(crtString);
                                clientCertStr = crtString;
                                inputFilename = inputFile;
                                X509Certificate cert = CertificateService.loadCertificateFromBase64(clientCertStr);
                                X509CertificateExtended13 xcert = new X509CertificateExtended13(cert);
                                clientCertSrNo = xcert.getSrNoHEX();
                                clientCertAlias = cert.getSubjectDN().toString();
                                int commaIndex = clientCertAlias.indexOf(",");
                                clientCertAlias = clientCertAlias.substring(3, commaIndex >= 0 ? commaIndex : clientCertAlias.length());
                                innertOut = "true"; 
                               
                            }else{
                                
                                System.out.println("\nJSON verification ==> fail \n");
                                innertOut = "false";

                            }
                         
                    }
                    
                    System.out.println("Verify text END");
                } catch (Exception e) {
                     innertOut = "JSON verification ==> fail"; 
                     e.printStackTrace();
                    
                }
                return innertOut; 
            }
        });
        return out;
    }
    
    /**
     * Sets the server date from the local clock in "dd/MM/yyyy HH:mm Z" form and decrypts a fixed
     * ciphertext; since no key is cached, decryptText opens the certificate dialog, and because
     * validityCheck is never called, that dialog gets a null parent.
     */
    public static void main(String[] args) {
        
        PKICtrl pki = new PKICtrl();
        pki.setServer_date(DateUtility.getDateStringFromDate(new Date(), "dd/MM/yyyy HH:mm Z"));

        // decryptText returns null on any failure, so "output ==> null" means no certificate was
        // chosen or decryption failed.
        String output = pki.decryptText("AAABAIXyFwirDfLDdikyBn+YEcv+4DnsqFZNcx+5+lOc2Yflqo3fbKS61xuDFr/x3nFAuoVcAlW2uCyUyp2xjoQCxaVGpaSPlXPzuTmg0Z3847eY/fgqvErnx2oXyyXHKRGgAGX9Y6W3mjy959C5G9OdSs+BhMMv/L6wFMEnOScqf6pkTwu7RMhb+y/imV2dt0BtErv9sG9ObpOiUZ39TlMtcH0+Nmq4jWklUpfakW01kPIE2psmF2evuqRxpbrBjQVKc0Rpph+MFlqtWv4yUynA9gQcc160Foi8EGIYjeIrLJKu4l3/gg3Y2t8BMcw4UD9alzrbbHxKJqjimhxKMwJHHraHWXFV6sTOmHKjGZZ8l9PHIjBnfEaFmk65eApXXjHMCg==");
        System.out.println("output ==> " + output);
    }  

}
