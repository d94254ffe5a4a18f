package com.dalsadex.pki.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Classname - SigningService.java This class creates plain signatures and verifies them.
 */

public class SigningService {

    public static final String SIG_ALG_SHA1_WITH_RSA = "SHA1withRSA";

    /**
     * Generates NON-REPUDIATION Signature
     * 
     * @param algorithm
     * @param key
     * @param in
     * @return
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws SignatureException
     * @throws IOException
     */
    public static byte[] sign(String algorithm, final PrivateKey key, final InputStream in) throws InvalidKeyException,
            NoSuchAlgorithmException, SignatureException, IOException {

        Exception ex = null;
        Signature dsa = Signature.getInstance(algorithm);

        dsa.initSign(key);

        ex = (Exception)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                try {
                    byte[] b = new byte[1];
                    while (in.read(b) != -1) {
                        dsa.update(b);
                    }
                    ;
                }
                catch (Exception ex) {
                    return ex;
                }
                return null;
            }
        });
        if (ex == null) {
        }
        else {
            if (ex instanceof NoSuchAlgorithmException)
                throw (NoSuchAlgorithmException)ex;
            if (ex instanceof InvalidKeyException)
                throw (InvalidKeyException)ex;
            if (ex instanceof SignatureException)
                throw (SignatureException)ex;
            if (ex instanceof IOException)
                throw (IOException)ex;
        }
        return dsa.sign();
    }

    /**
     * Sign a data stream using PKI infrastructure
     * 
     * @param key
     * @param in
     * @return
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws SignatureException
     * @throws IOException
     */
    public static byte[] sign(PrivateKey key, InputStream in) throws InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, IOException {
        return sign(SIG_ALG_SHA1_WITH_RSA, key, in);
    }

    /**
     * Sign byte data using PKI infrastrcuture
     * 
     * @param key
     * @param data
     * @return
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws SignatureException
     * @throws IOException
     */
    public static byte[] sign(PrivateKey key, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException,
            IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        return sign(key, in);
    }

    /**
     * Verifies the PLAIN SIGNATURE
     * 
     * @param algorithm
     * @param pubkey
     * @param signHash
     * @param in
     * @return
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws SignatureException
     */
    public static boolean verify(String algorithm, PublicKey pubkey, byte[] signHash, final InputStream in)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, UnsupportedEncodingException, IOException {

        final Signature sig = Signature.getInstance(algorithm);
        sig.initVerify(pubkey);
        Exception ex = null;
        ex = (Exception)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                try {
                    byte[] b = new byte[1];
                    while (in.read(b) != -1) {
                        sig.update(b);
                    }
                    ;
                }
                catch (Exception ex) {
                    return ex;
                }
                return null;
            }
        });
        if (ex == null) {
        }
        else {
            if (ex instanceof NoSuchAlgorithmException)
                throw (NoSuchAlgorithmException)ex;
            if (ex instanceof InvalidKeyException)
                throw (InvalidKeyException)ex;
            if (ex instanceof SignatureException)
                throw (SignatureException)ex;
            if (ex instanceof IOException)
                throw (IOException)ex;
        }
        return sig.verify(signHash);
    }

    /**
     * Verifies the PLAIN SIGNATURE
     * 
     * @param pubkey
     * @param signHash
     * @param in
     * @return
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws SignatureException
     */
    public static boolean verify(PublicKey pubkey, byte[] signHash, InputStream in) throws NoSuchAlgorithmException,
            InvalidKeyException, SignatureException, UnsupportedEncodingException, IOException {
        return verify(SIG_ALG_SHA1_WITH_RSA, pubkey, signHash, in);
    }

    /**
     * Verifies plain signature
     * 
     * @param pubkey
     * @param signHash
     * @param orgData
     * @return
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws SignatureException
     */
    public static boolean verify(PublicKey pubkey, byte[] signHash, byte[] orgData) throws NoSuchAlgorithmException,
            InvalidKeyException, SignatureException, UnsupportedEncodingException, IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(orgData);
        return verify(pubkey, signHash, in);
    }

    /**
     * Sign the string using PKI
     * 
     * @param key
     * @param stringToSign
     * @return
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws SignatureException
     * @throws IOException
     */
    public static byte[] signString(PrivateKey key, String stringToSign) throws InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, IOException {
        return sign(key, stringToSign.getBytes());
    }

    /**
     * Sign a file using the private key
     * 
     * @param key
     * @param filePath
     * @return
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws SignatureException
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static byte[] signFile(PrivateKey key, String filePath) throws InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, FileNotFoundException, IOException {
        FileInputStream fin = PrivilagedFunctions.getFileInputStream(filePath);
        try {
            return sign(key, fin);
        }
        finally {
            fin.close();
        }
    }

    /**
     * Verify the signed string with the original string
     * 
     * @param key
     * @param hash
     * @param orgString
     * @return
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws SignatureException
     * @throws UnsupportedEncodingException
     * @throws IOException
     */
    public static boolean verifyString(PublicKey key, String hash, String orgString) throws NoSuchAlgorithmException,
            InvalidKeyException, SignatureException, UnsupportedEncodingException, IOException {
        byte[] signHash = null;
        byte[] orgData = null;
        if (hash.trim().indexOf(" ") >= 0)
            return false;
        signHash = Base64Service.decode(hash);

        orgData = orgString.getBytes();
        return verify(key, signHash, orgData);
    }

    /**
     * Sign a file as stream
     * 
     * @param key
     * @param filePath
     * @return
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws SignatureException
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static byte[] signFileAsStream(PrivateKey key, String filePath) throws InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, FileNotFoundException, IOException {
        Signature dsa = Signature.getInstance("SHA1withRSA");

        byte[] hashData = null;

        dsa.initSign(key);
        FileInputStream fin = PrivilagedFunctions.getFileInputStream(filePath);
        try {
            hashData = signDataFromInputStream(key, fin);
        }
        finally {
            fin.close();
        }

        return hashData;
    }

    /**
     * Signs a data from an http url
     * 
     * @param key
     * @param url
     * @return
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws SignatureException
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static byte[] signDataFromURL(PrivateKey key, String url) throws InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, FileNotFoundException, IOException {
        Signature dsa = Signature.getInstance("SHA1withRSA");

        byte[] hashData = null;
        dsa.initSign(key);
        InputStream ins = PrivilagedFunctions.getInputStreamFromURL(url);
        hashData = signDataFromInputStream(key, ins);
        return hashData;
    }

    /**
     * Signs Data from inputstream
     * 
     * @param key
     * @param ins
     * @return
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws SignatureException
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static byte[] signDataFromInputStream(PrivateKey key, InputStream ins) throws InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, FileNotFoundException, IOException {

        Signature dsa = Signature.getInstance("SHA1withRSA");
        byte[] hashData = null;
        byte[] thebyte = new byte[1];
        dsa.initSign(key);
        while (ins.read(thebyte) != -1) {
            dsa.update(thebyte);
        }
        hashData = dsa.sign();
        ins.close();
        return hashData;
    }

    /**
     * Verify a signature against a file
     * 
     * @param key
     * @param hash
     * @param filePath
     * @return
     * @throws IOException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws SignatureException
     */
    public static boolean verifyFile(PublicKey key, String hash, String filePath) throws IOException, InvalidKeyException,
            NoSuchAlgorithmException, SignatureException {
        System.out.println("Signed Data is:" + hash);
        System.out.println("FilePath is:" + filePath);
        System.out.println("key is:" + key);
        FileInputStream fis = PrivilagedFunctions.getFileInputStream(filePath);
        try {
            return verifyDataFromInputStream(key, hash, fis);
        }
        finally {
            fis.close();
        }
    }

    /**
     * Verify data from a http url with a signature hash
     * 
     * @param key
     * @param hash
     * @param url
     * @return
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws SignatureException
     */
    public static boolean verifyDataFromHttpURL(PublicKey key, String hash, String url) throws IOException, NoSuchAlgorithmException,
            InvalidKeyException, SignatureException {
        System.out.println("Signed Data is:" + hash);
        System.out.println("FilePath is:" + url);
        System.out.println("key is:" + key);
        InputStream fis = PrivilagedFunctions.getInputStreamFromURL(url);
        return verifyDataFromInputStream(key, hash, fis);
    }

    /**
     * Verify data from an InputStream from full input stream
     * 
     * @param key
     * @param hash
     * @param fis
     * @return
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws IOException
     * @throws SignatureException
     */
    public static boolean verifyDataFromInputStream(PublicKey key, String hash, InputStream fis) throws NoSuchAlgorithmException,
            InvalidKeyException, IOException, SignatureException {
        byte[] signHash = null;
        byte[] thebyte = new byte[1];
        if (hash.trim().indexOf(" ") >= 0)
            return false;
        signHash = Base64Service.decode(hash);
        System.out.println("Signed Data is:" + hash);
        System.out.println("InputStream is:" + fis);
        System.out.println("key is:" + key);
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(key);
        while (fis.read(thebyte) != -1) {
            sig.update(thebyte);
        }
        fis.close();
        return sig.verify(signHash);
    }

    /**
     * Sign a file with attached mode such that
     * Atached signature file format
     * 
     * INT32 [ORGDATA] INT32 [SIGNDATA] INT32 [cert_len] [x509 cert]
     * 
     * @param fileNamePath
     * @param privateKey
     * @param cert
     * @return
     * @throws IOException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws SignatureException
     * @throws CertificateEncodingException
     */
    public static boolean signFileInAttachedMode(String fileNamePath, PrivateKey privateKey, X509Certificate cert) throws IOException,
            InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateEncodingException {
        // read the file
        FileInputStream inStream = PrivilagedFunctions.getFileInputStream(fileNamePath);
        int fileSize = 0;
        byte[] tempByte = new byte[1];
        while (inStream.read(tempByte) != -1) {
            fileSize++;
        }
        inStream.close();
        byte[] fileInBytes = new byte[fileSize];
        inStream = PrivilagedFunctions.getFileInputStream(fileNamePath);
        new DataInputStream(inStream).readFully(fileInBytes);
        inStream.close();

        inStream = PrivilagedFunctions.getFileInputStream(fileNamePath);
        byte[] signedData = SigningService.sign(SigningService.SIG_ALG_SHA1_WITH_RSA, privateKey, inStream);
        inStream.close();
        int signedFileSize = signedData.length;
        byte[] certificateBytes = cert.getEncoded();
        // Now write to out stream
        String outFileNamePath = fileNamePath + ".SSIG";
        FileOutputStream outStream = PrivilagedFunctions.getFileOutputStream(outFileNamePath);
        DataOutputStream dataoutStream = new DataOutputStream(outStream);
        // format INT32 [#DATA]DATA INT32 [#Sign&DATA]DATA INT32 [#CERT]DATA
        dataoutStream.writeInt(fileSize);
        dataoutStream.write(fileInBytes);
        dataoutStream.writeInt(signedFileSize);
        dataoutStream.write(signedData);
        int certLength = certificateBytes.length;
        dataoutStream.writeInt(certLength);
        dataoutStream.write(certificateBytes);
        dataoutStream.close();
        outStream.close();
        return true;
    }

    /**
     * Verify the file which is signed in attached mode
     * 
     * @param fileNamePath
     * @return
     * @throws IOException
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws SignatureException
     */
    public static byte[] verifyFileSignedInAttachedMode(String fileNamePath) throws IOException, CertificateException,
            NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        System.out.println("\n\n******** In verification \n\n");
        FileInputStream inStream = PrivilagedFunctions.getFileInputStream(fileNamePath);
        DataInputStream dataStream = new DataInputStream(inStream);
        // format INT32 [#DATA]DATA INT32 [#Sign&DATA]DATA INT32 [#CERT]DATA
        int fileSize = dataStream.readInt();
        byte[] fileInBytes = new byte[fileSize];
        dataStream.readFully(fileInBytes);

        int signedFileSize = dataStream.readInt();
        byte[] signedFileData = new byte[signedFileSize];
        dataStream.readFully(signedFileData);
        int certLength = dataStream.readInt();
        byte[] certData = new byte[certLength];
        dataStream.readFully(certData);
        dataStream.close();
        inStream.close();
        X509Certificate cert = CertificateService.loadCertificateFromBytes(certData);
        PublicKey key = cert.getPublicKey();
        boolean result = verify(key, signedFileData, fileInBytes);
        if (!result)
            return null;
        return fileInBytes;
    }

}
