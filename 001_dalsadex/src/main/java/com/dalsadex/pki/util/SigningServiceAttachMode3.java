/*
 * Packs content, a signer certificate and a signature into one length-prefixed binary container,
 * and unpacks and checks it again. signStreamAttachedMode writes the container, and the file, URL
 * and string signing methods only open streams or convert text before passing them to it.
 * verifyStreamAttachedMode reads three layouts, told apart by the leading int. It copies the
 * embedded content to an output stream and checks the signature with the embedded certificate's
 * public key. The retrieve methods parse only the header, to return the certificate as Base64 or
 * the timestamp.
 */
package com.dalsadex.pki.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

public class SigningServiceAttachMode3 {
      
      /**
       * Static and mutable, so one setting governs every caller; it is on by default, so each
       * debug call prints to standard output.
       */
      public static boolean debug=true;
      /**
       * Used only when reading the oldest layout, which stores no algorithm name; signing always
       * takes the algorithm from its caller.
       */
      public static final String SIG_ALG ="SHA1withRSA";
      /**
       * Signing always digests content with this algorithm and records its name in the header;
       * readers also fall back to it for layouts that carry no digest name.
       */
      public static  final String MD_ALG="SHA-256";
      
      
      /**
       * Prefixes each message with the current date and a tab; prints nothing while debug is
       * false.
       */
      public static void debug(Object obj)
      {
            if (debug)
                  System.out.println("["+new Date()+"]\t "+obj);
      }
      
      // available() gives the size of the rest of a file or a byte array only; any other stream is read whole first
      private static InputStream whole(InputStream ins) throws IOException
      {
            if (ins instanceof FileInputStream || ins instanceof ByteArrayInputStream)
                  return ins;
            return PrivilagedFunctions.readWhole(ins);
      }

      
      /**
       * Writes the version -3 layout and returns true or throws, never false. It closes both the
       * input and the output. The content length is an int taken up front from available(), so the
       * whole input must be available at once.
       */
      public static boolean  signStreamAttachedMode(InputStream   ins, PrivateKey key,X509Certificate cert, OutputStream   outs,String sigAlg, Date timeStamp)  throws IOException, NoSuchAlgorithmException, CertificateEncodingException, SignatureException, InvalidKeyException
      {
            debug("in side signStreamAttachedMode");
            ins=whole(ins);
            Signature dsa = Signature.getInstance(sigAlg);
            
            java.security.MessageDigest mdsha2=java.security.MessageDigest.getInstance(MD_ALG);
            
            debug("Signature object retrieved.");
            
            DataOutputStream dout=new DataOutputStream(outs);
           
            debug("Data stream created");
            
            // This count becomes the content-length prefix and must equal the bytes the copy loop
            // writes. Otherwise a reader takes the wrong four bytes as the signature length.
            int fileSize=ins.available();
           
            // The certificate is encoded here and again when written, so both encodings must have
            // the same length as this prefix.
            int cerSize=cert.getEncoded().length;
            
            int signatureSize=0;
            
            int len=0;
            
            byte[] mdHash=null;
            
            byte[] hashData=null;
            
            
            byte[] thebyte =new byte[2048];
            
            dsa.initSign(key);
            
            debug("Signature object Initialized.");
            // header: format version, signature algorithm, digest algorithm, timestamp, certificate
            dout.writeInt(-3);
            // Each string goes out as an int byte count and then its bytes in the platform default
            // charset, which readers decode with new String(bytes); for example "SHA1withRSA"
            // becomes the int 11 followed by 11 bytes.
            dout.writeInt(sigAlg.getBytes().length);
            dout.write(sigAlg.getBytes());
            dout.writeInt(MD_ALG.getBytes().length);
            dout.write(MD_ALG.getBytes());
            // Eight bytes of milliseconds since the epoch, big-endian like every DataOutputStream
            // field.
            dout.writeLong(timeStamp.getTime());
            dout.writeInt(cerSize);
            dout.write(cert.getEncoded());
            
            debug("Certificate write complete.");
            // Verifiers read exactly this many content bytes before the signature-length field.
            dout.writeInt(fileSize);
            
            while ( (len=ins.read(thebyte)) != -1) {
                 
                 // Each chunk is digested and copied in the same pass, so the digest covers
                 // exactly the bytes stored.
                 mdsha2.update(thebyte, 0, len);
            
                 dout.write(thebyte,0,len);
                 
            }
            mdHash=mdsha2.digest();
            // The signature covers the SHA-256 digest of the content, not the content, and the
            // signature algorithm hashes that digest again. A version -3 verifier must repeat both
            // steps in this order.
            dsa.update(mdHash);
            
            hashData=dsa.sign();
            
            debug("Original content write complete.");
            signatureSize=hashData.length;
            // The signature comes last, also length-prefixed, so a reader can bound it against the
            // bytes that remain.
            dout.writeInt(signatureSize);
            dout.write(hashData);
            
            debug("Signature write complete.");
            ins.close();
            
            dout.flush();
            // Closing dout closes outs as well, so callers that close their own streams close them
            // a second time.
            dout.close();
            
            debug("IO Streams closed.");
            
            debug("Attached Mode signing complete.");
            return true;
                    
      }

      
      /**
       * Opens the input file before the try, so a failure there needs no cleanup; the finally
       * closes both streams after signStreamAttachedMode has already closed them.
       */
      public static boolean  signFileAttachedMode(String inFile,PrivateKey key,X509Certificate cert, String outFile,String sigAlg,Date timeStamp)  throws IOException,NoSuchAlgorithmException,CertificateEncodingException,SignatureException,SignatureException,InvalidKeyException
      {
            debug("in side signFileAttachedMode ");
            
            InputStream in=PrivilagedFunctions.getFileInputStream(inFile);
            
            debug("input stream retrieved.");
            
            OutputStream out=null;
            try
            {
            out=PrivilagedFunctions.getFileOutputStream(outFile);
            
            debug("output stream retrieved.");
            return signStreamAttachedMode(in,key,cert,out,sigAlg,timeStamp);
            }
            finally
            {
                  in.close();
                  if (out!=null) {
                         out.close();
                  }
            }
            
            
      }
      
      /**
       * Signs content read from a URL into a file; the finally closes only the output stream.
       */
      public static boolean  signURLAttachedMode(String url,PrivateKey key,X509Certificate  cert,String outFile,String sigAlg,Date timeStamp)  throws IOException,NoSuchAlgorithmException,CertificateEncodingException,SignatureException,SignatureException,InvalidKeyException
      {
           
            InputStream in=PrivilagedFunctions.getInputStreamFromURL(url);
            
            OutputStream out=PrivilagedFunctions.getFileOutputStream(outFile);
            
            try
            {
            return signStreamAttachedMode(in,key,cert,out,sigAlg,timeStamp);
            }
            finally
            {
                  out.close();
            }
            
            
      }
      
      /**
       * Text is signed as its UTF-8 bytes, matching the decoding in verifyStringAttachedMode, and
       * the whole container is returned as Base64.
       */
      public static String signStringAttachedMode(String strToSign,PrivateKey key,X509Certificate  cert,String sigAlg,Date timeStamp)  throws IOException,NoSuchAlgorithmException,CertificateEncodingException,SignatureException,SignatureException,InvalidKeyException
      {
          String signedData=null;
          
          InputStream in = new ByteArrayInputStream(strToSign.getBytes("UTF-8"));
          
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          
          // The stream method has already closed out, but a closed ByteArrayOutputStream still
          // returns its bytes from toByteArray().
          if (signStreamAttachedMode(in,key,cert,out,sigAlg,timeStamp)) {
              
                signedData=Base64Service.encode(out.toByteArray());
                
                return signedData;
          }
          
          // Reached only if signStreamAttachedMode returns false, which the code above never does.
          return null;
      }
      
      
      
      /**
       * Returns the signature check result; the content is written to orgFileStream before that
       * result is known. Structural size mismatches return false early, and a well-formed
       * container with the wrong signature also returns false.
       */
      public static boolean verifyStreamAttachedMode(InputStream   ins, OutputStream   orgFileStream)  throws NoSuchAlgorithmException, IOException, CertificateException, InvalidKeyException, SignatureException
      {
            ins=whole(ins);
            X509Certificate cert=null;
            PublicKey pbKey=null;
            System.out.println("Available bytes in stream : "+ins.available());
            DataInputStream din=new DataInputStream(ins);
            int fileSize=0;
            boolean isVerified=false;
            int cerSize=0;
            byte[] certdata=null;
            int signatureSize=0;
            byte[] hashData=null;
            byte[] thebyte =new byte[2048];
            String sigAlg = null;
            String mdAlg = null;
            Date timeStamp=null;
            
            // In versions -2 and -3 this first int is a negative marker; in the oldest layout it
            // is the certificate length itself.
            int fileFormatVersion=din.readInt();
            
            if(fileFormatVersion==-2 || fileFormatVersion==-3)
            {
                  
                  int algLen=din.readInt();
                  byte[] algBytes=new byte[algLen];
                  din.readFully(algBytes);
                  // The signature algorithm name comes from the data and is passed straight to
                  // Signature.getInstance below.
                  sigAlg=new String(algBytes);
                  
                  if (fileFormatVersion==-3) {
                         
                        int mdAlgLen=din.readInt();
                        
                        byte[] mdAlgBytes=new byte[mdAlgLen];
                        
                        din.readFully(mdAlgBytes);
                  
                        mdAlg=new String(mdAlgBytes);
                  }
                  else
                         mdAlg=SigningServiceAttachMode3.MD_ALG;
                  
                  // The timestamp is parsed here but not used in verification or returned.
                  long timeData=din.readLong();
                  
                  timeStamp=new Date(timeData);
                  
                  cerSize=din.readInt();
                  
            }
            else
            {
                  // oldest format: the stream starts directly with the certificate size
                  cerSize=fileFormatVersion;
                  // Fallback names for a layout that records none.
                  sigAlg=SigningServiceAttachMode3.SIG_ALG;
                  mdAlg=SigningServiceAttachMode3.MD_ALG;
            }
            
            Signature dsa = Signature.getInstance(sigAlg);
            
            System.out.println("Cert size : "+cerSize);
            
            // Checks each declared length against the remaining bytes before allocating. For
            // example, a declared 1200-byte certificate with 900 bytes left returns false.
            if(cerSize > din.available())
            {
                  System.out.println("Invalid Signed File Structure.");
                  return false;
            }
            certdata=new byte[cerSize];
            din.readFully(certdata);
            // The signer is whoever the embedded certificate names; only its public key is used,
            // to check the signature.
            cert=CertificateService.loadCertificateFromBytes(certdata);
            pbKey=cert.getPublicKey();
            
            dsa.initVerify(pbKey);
            
            fileSize=din.readInt();
            System.out.println("file Size  : "+fileSize);
            // Compares the declared content length with the remaining bytes, which include the
            // trailing signature fields, before any content is copied.
            if(fileSize > din.available())
            {
                  System.out.println("Invalid File Structure.");
                  return false;
            }
            int cnt=0;
            int len=0;
            // Version -3 mirrors signing: it digests the content first and feeds only the digest
            // into the Signature.
            if (fileFormatVersion==-3) {
                  
                  java.security.MessageDigest mdsha256=java.security.MessageDigest.getInstance(mdAlg);
                  while (cnt<fileSize ) {
                        // Shrinks the buffer for the last chunk so a read never crosses into the
                        // signature-length field. With fileSize 5000, two 2048-byte chunks are
                        // read and then a 904-byte buffer.
                        if ((fileSize-cnt)<thebyte.length) {
                              thebyte=new byte[(fileSize-cnt)];
                        }
                        // A short read only adds less to cnt, and the loop reads again until
                        // fileSize bytes are consumed.
                        len=din.read(thebyte);
                        mdsha256.update(thebyte,0,len);
                        orgFileStream.write(thebyte,0,len);
                        cnt+=len;
                  }
                  byte[] mdHash=mdsha256.digest();
                  dsa.update(mdHash);
            }
            else
            while (cnt<fileSize ) {
            if ((fileSize-cnt)<thebyte.length) {
                        thebyte=new byte[(fileSize-cnt)];
                  }
            len=din.read(thebyte);
            dsa.update(thebyte, 0, len);
            orgFileStream.write(thebyte,0,len);
            cnt+=len;
            }
            // The signature length follows the content directly and is bounded by the remaining
            // bytes like the other lengths.
            signatureSize=din.readInt();
            
            if(signatureSize > din.available())
            {
                  System.out.println("Invalid Signed File Structure.");
                  return false;
            }
            hashData=new byte[signatureSize];
            
            din.readFully(hashData);
            
            // A mismatch returns false, but orgFileStream already holds the content.
            isVerified=dsa.verify(hashData);
            
            din.close();
            
            orgFileStream.flush();
            orgFileStream.close();
            
            return isVerified;
              
            
      }

      
      /**
       * Both streams are opened before the try, and the finally closes them after
       * verifyStreamAttachedMode has closed them once on success.
       */
      public static boolean verifyFileAttachedMode(String inFile,String outFile) throws NoSuchAlgorithmException, CertificateException, InvalidKeyException, SignatureException , IOException
      {
            InputStream in=PrivilagedFunctions.getFileInputStream(inFile);
            OutputStream out=PrivilagedFunctions.getFileOutputStream(outFile);
            try
            {
            return verifyStreamAttachedMode(in, out);
            }
            finally
            {
                  in.close();
                  out.close();
            }
            
      }
      
      /**
       * Only the output file is closed in the finally block.
       */
      public static boolean verifyURLAttachedMode(String url,String outFile) throws NoSuchAlgorithmException, CertificateException, InvalidKeyException, SignatureException , IOException
      {
            InputStream in=PrivilagedFunctions.getInputStreamFromURL(url);
            OutputStream out=PrivilagedFunctions.getFileOutputStream(outFile);
            try
            {
            return verifyStreamAttachedMode(in, out);
            }
            finally
            {
                  out.close();
            }
            
      }
      
      /**
       * Returns null when verification fails, otherwise the content decoded as UTF-8, matching
       * signStringAttachedMode.
       */
      public static String verifyStringAttachedMode(String signedStr) throws IOException, NoSuchAlgorithmException, CertificateException, InvalidKeyException, SignatureException {
            byte[] signedData=Base64Service.decode(signedStr);
            byte[] orgData=null;
            String orgStr=null;
            ByteArrayInputStream in = new ByteArrayInputStream(signedData);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (verifyStreamAttachedMode(in, out)) {
                  
                  orgData=out.toByteArray();
                  
                  orgStr=new String(orgData,"UTF-8");
            }
            return orgStr;
      }
      
      
      /**
       * Parses the same header as verifyStreamAttachedMode and returns the raw certificate bytes
       * as Base64. It returns null when the declared certificate size exceeds the remaining bytes.
       * No signature is checked.
       */
      public static String retrieveSigerFromAtModeStream(InputStream   ins)  throws  IOException,CertificateException
      {
            ins=whole(ins);
            
            System.out.println("Available bytes in stream : "+ins.available());
            DataInputStream din=new DataInputStream(ins);
            String sigAlg=null;
            String mdAlg=null;
            int cerSize=0;
            byte[] certdata=null;
            int fileFormatVersion=din.readInt();
            
            if(fileFormatVersion==-2 || fileFormatVersion==-3)
            {
                  
                  int algLen=din.readInt();
                  byte[] algBytes=new byte[algLen];
                  din.readFully(algBytes);
                  sigAlg=new String(algBytes);
                  
                  if (fileFormatVersion==-3) {
                         
                        int mdAlgLen=din.readInt();
                        
                        byte[] mdAlgBytes=new byte[mdAlgLen];
                        
                        din.readFully(mdAlgBytes);
                  
                        mdAlg=new String(mdAlgBytes);
                  }
                  else
                         mdAlg=SigningServiceAttachMode3.MD_ALG;
                  
                  // Read only to reach the certificate-length field.
                  long timeData=din.readLong();
                  
                  cerSize=din.readInt();
            }
            else
            {
                  cerSize=fileFormatVersion;
                  sigAlg=SigningServiceAttachMode3.SIG_ALG;
                  mdAlg=SigningServiceAttachMode3.MD_ALG;
            }
            System.out.println("Cert size : "+cerSize);
            if(cerSize > din.available())
            {
                  System.out.println("Invalid Signed File Structure.");
                  return null;
            }
            certdata=new byte[cerSize];
            din.readFully(certdata);
            // Called so that certificate bytes that cannot be parsed raise an exception before
            // returning; the parsed certificate itself is not kept.
            CertificateService.loadCertificateFromBytes(certdata);
            // Encodes the bytes exactly as stored, not a re-encoding of the parsed certificate.
            String certStr=Base64Service.encode(certdata);
            din.close();
            return certStr;
      }
      
      /**
       * The catch rethrows unchanged, so only the finally block affects cleanup.
       */
      public static String retrieveSigerFromAtModeFile(String inFile) throws IOException, CertificateException
      {
            String retStr=null;
            FileInputStream fin =null;
            try
            {
            fin=PrivilagedFunctions.getFileInputStream(inFile);
            retStr=retrieveSigerFromAtModeStream(fin);
            }
            catch(IOException ioe)
            {
                  throw ioe;
            }
            finally 
            {
                  if (fin!=null) {
                         fin.close();
                  }
            }
            return retStr;
      }
      
      /**
       * Follows the same pattern as the file variant, for a URL stream.
       */
      public static String retrieveSigerFromAtModeURL(String inUrl) throws IOException, CertificateException
      {
            String retStr=null;
            InputStream ins= null;
            try
            {
            ins=PrivilagedFunctions.getInputStreamFromURL(inUrl);
            retStr= retrieveSigerFromAtModeStream(ins);
            }
            catch(IOException ioe)
            {
                  throw ioe;
            }
            finally
            {
                  if (ins!=null) {
                         ins.close();
                  }
            }
            return retStr;
      }
      
      /**
       * Decodes Base64 to bytes and reads them through an in-memory stream.
       */
      public static String retrieveSigerFromAtModeFromBase64(String inBase64) throws IOException, CertificateException
      {
            String retStr=null;
            
            InputStream ins= null;
            
            try
            {
            byte[] inb=Base64Service.decode(inBase64);
            
            ins=new ByteArrayInputStream(inb);
            
            retStr= retrieveSigerFromAtModeStream(ins);
            }
            catch(IOException ioe)
            {
                  throw ioe;
            }
            finally
            {
                  if (ins!=null) {
                         ins.close();
                  }
            }
            return retStr;
      }
      
      /**
       * Reads only as far as the certificate length, without buffering the stream through whole().
       * available() is only printed here. Returns null for the oldest layout, which has no
       * timestamp.
       */
      public static Date retrieveTimestampFromAtModeStream(InputStream ins) throws  IOException
      {
   
            System.out.println("Available bytes in stream : "+ins.available());
            DataInputStream din=new DataInputStream(ins);
            String sigAlg=null;
            String mdAlg=null;
            int cerSize=0;
            byte[] certdata=null;
            long timeData=0;
            Date timeStamp=null;
            
            int fileFormatVersion=din.readInt();
            
            if(fileFormatVersion==-2 || fileFormatVersion==-3)
            {
                  
                  int algLen=din.readInt();
                  byte[] algBytes=new byte[algLen];
                  din.readFully(algBytes);
                  sigAlg=new String(algBytes);
                  
                  if (fileFormatVersion==-3) {
                         
                        int mdAlgLen=din.readInt();
                        
                        byte[] mdAlgBytes=new byte[mdAlgLen];
                        
                        din.readFully(mdAlgBytes);
                  
                        mdAlg=new String(mdAlgBytes);
                  }
                  else
                         mdAlg=SigningServiceAttachMode3.MD_ALG;
                  
                  // The value is the millisecond count written by signStreamAttachedMode from
                  // timeStamp.getTime().
                  timeData=din.readLong();
                  
                  timeStamp=new Date(timeData);
                  
                  cerSize=din.readInt();
                  
            }
            else
            {
                  // No timestamp exists in this layout, so timeStamp stays null.
                  cerSize=fileFormatVersion;
                  sigAlg=SigningServiceAttachMode3.SIG_ALG;
                  mdAlg=SigningServiceAttachMode3.MD_ALG;
            }
            // The rest of the stream is left unread; callers close it.
            return timeStamp;
      }
      
      /**
       * Wraps the stream reader for a file and closes the file in every case.
       */
      public static Date retrieveTimestampFromAtModeFile(String inFile) throws IOException
      {
            Date timestamp=null;
            FileInputStream fin =null;
            try
            {
            fin=PrivilagedFunctions.getFileInputStream(inFile);
            timestamp=retrieveTimestampFromAtModeStream(fin);
            }
            catch(IOException ioe)
            {
                  throw ioe;
            }
            finally 
            {
                  if (fin!=null) {
                         fin.close();
                  }
            }
            return timestamp;
      }
      
      /**
       * Same as the file variant, but the stream comes from a URL.
       */
      public static Date retrieveTimestampFromAtModeURL(String inUrl) throws IOException, CertificateException
      {
            Date timestamp=null;
            InputStream ins= null;
            try
            {
            ins=PrivilagedFunctions.getInputStreamFromURL(inUrl);
            timestamp= retrieveTimestampFromAtModeStream(ins);
            }
            catch(IOException ioe)
            {
                  throw ioe;
            }
            finally
            {
                  if (ins!=null) {
                         ins.close();
                  }
            }
            return timestamp;
      }
      
      /**
       * Base64 input is decoded to bytes and read in memory; a missing timestamp still yields
       * null.
       */
      public static Date retrieveTimestampFromAtModeFromBase64(String inBase64) throws IOException
      {
            Date timestamp=null;
            
            InputStream ins= null;
            
            try
            {
            byte[] inb=Base64Service.decode(inBase64);
            
            ins=new ByteArrayInputStream(inb);
            
            timestamp= retrieveTimestampFromAtModeStream(ins);
            }
            catch(IOException ioe)
            {
                  throw ioe;
            }
            finally
            {
                  if (ins!=null) {
                         ins.close();
                  }
            }
            return timestamp;
      }

}
