package com.dalsadex.pki.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * First attached-mode format: certificate size, certificate, data size, data, signature size,
 * signature (SHA1withRSA over the data). SigningServiceAttachMode3 reads it as its oldest format,
 * so verification and signer retrieval are handed on to it.
 */
public class SigningServiceAttachMode1 {

      private static final String SIG_ALG = "SHA1withRSA";

      private static boolean signStreamAttachedMode(InputStream ins, PrivateKey key, X509Certificate cert, OutputStream outs) throws IOException, NoSuchAlgorithmException, CertificateEncodingException, SignatureException, InvalidKeyException
      {
            Signature dsa = Signature.getInstance(SIG_ALG);
            dsa.initSign(key);

            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] thebyte = new byte[2048];
            int len = 0;
            while ((len = ins.read(thebyte)) != -1) {
                  dsa.update(thebyte, 0, len);
                  data.write(thebyte, 0, len);
            }
            ins.close();
            byte[] hashData = dsa.sign();

            DataOutputStream dout = new DataOutputStream(outs);
            dout.writeInt(cert.getEncoded().length);
            dout.write(cert.getEncoded());
            dout.writeInt(data.size());
            data.writeTo(dout);
            dout.writeInt(hashData.length);
            dout.write(hashData);
            dout.flush();
            dout.close();
            return true;
      }

      public static boolean signFileAttachedMode(String inFile, PrivateKey key, X509Certificate cert, String outFile) throws IOException, NoSuchAlgorithmException, CertificateEncodingException, SignatureException, InvalidKeyException
      {
            InputStream in = PrivilagedFunctions.getFileInputStream(inFile);
            OutputStream out = PrivilagedFunctions.getFileOutputStream(outFile);
            return signStreamAttachedMode(in, key, cert, out);
      }

      public static boolean signURLAttachedMode(String url, PrivateKey key, X509Certificate cert, String outFile) throws IOException, NoSuchAlgorithmException, CertificateEncodingException, SignatureException, InvalidKeyException
      {
            InputStream in = PrivilagedFunctions.getInputStreamFromURL(url);
            OutputStream out = PrivilagedFunctions.getFileOutputStream(outFile);
            return signStreamAttachedMode(in, key, cert, out);
      }

      public static String signStringAttachedMode(String strToSign, PrivateKey key, X509Certificate cert) throws IOException, NoSuchAlgorithmException, CertificateEncodingException, SignatureException, InvalidKeyException
      {
            InputStream in = new ByteArrayInputStream(strToSign.getBytes("UTF-8"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (signStreamAttachedMode(in, key, cert, out)) {
                  return Base64Service.encode(out.toByteArray());
            }
            return null;
      }

      public static boolean verifyFileAttachedMode(String inFile, String outFile) throws NoSuchAlgorithmException, CertificateException, InvalidKeyException, SignatureException, IOException
      {
            return SigningServiceAttachMode3.verifyFileAttachedMode(inFile, outFile);
      }

      public static boolean verifyURLAttachedMode(String url, String outFile) throws NoSuchAlgorithmException, CertificateException, InvalidKeyException, SignatureException, IOException
      {
            return SigningServiceAttachMode3.verifyURLAttachedMode(url, outFile);
      }

      public static String verifyStringAttachedMode(String signedStr) throws IOException, NoSuchAlgorithmException, CertificateException, InvalidKeyException, SignatureException
      {
            return SigningServiceAttachMode3.verifyStringAttachedMode(signedStr);
      }

      public static String retrieveSigerFromAtModeFile(String inFile) throws IOException, CertificateException
      {
            return SigningServiceAttachMode3.retrieveSigerFromAtModeFile(inFile);
      }

      public static String retrieveSigerFromAtModeURL(String inUrl) throws IOException, CertificateException
      {
            return SigningServiceAttachMode3.retrieveSigerFromAtModeURL(inUrl);
      }

      public static String retrieveSigerFromAtModeFromBase64(String inBase64) throws IOException, CertificateException
      {
            return SigningServiceAttachMode3.retrieveSigerFromAtModeFromBase64(inBase64);
      }
}
