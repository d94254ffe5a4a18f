/*
 * Encrypts data with a hybrid scheme and reverses it. encryptStream makes a fresh 128-bit AES key
 * for each call and encrypts that key with RSA under the caller's public key. It then writes a
 * length-prefixed encrypted key, a random 16-byte IV and the AES-CBC ciphertext, and decryptStream
 * reads those fields back in the same order with the matching private key. Every other encrypt or
 * decrypt method only adapts a file, URL, byte array or string into streams and funnels into one
 * of those two. Both core methods work inside AccessController.doPrivileged, carry any caught
 * exception out of the action and rethrow it. The static allowDebug flag gates the console tracing
 * that both paths share.
 */
package com.dalsadex.pki.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionService {

    /**
     * Defaults to true, so every debug call prints. Setting it false silences debug, but not the
     * stack trace printed by decryptStream or the message printed by encryptFileGetBytes.
     */
    public static boolean allowDebug=true;


    /**
     * Prints nothing when allowDebug is false. Otherwise a null argument prints a fixed notice,
     * and a toString that throws prints a fixed error line instead of propagating.
     */
    public static void debug(Object o){
        if (allowDebug && o==null){
            System.out.println("EncryptionService:debug -> Unable to print NULL object.");
            return;
        }
        try{
            if (allowDebug && o!=null){
                System.out.println(o.toString());
            }
        }catch(Exception e){
            System.out.println("EncryptionService:debug -> Error in DEBUG.");
        }
    }

    // Output layout: length of the RSA-encrypted AES key, the encrypted key, the 16-byte IV, then the AES ciphertext
    public static void encryptStream(final InputStream in,final PublicKey publicKey,final OutputStream out) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, IOException, InvalidAlgorithmParameterException{
        // The action returns its exception instead of throwing it, because PrivilegedAction.run
        // cannot throw checked exceptions; the checks below rethrow the listed types with their
        // own type and wrap any other in an IOException.
        Exception ex=(Exception)AccessController.doPrivileged(
                new PrivilegedAction(){
                    // Returning null signals success; any exception, runtime ones included, is
                    // returned rather than thrown.
                    public Object run(){
                        try{

                            DataOutputStream dout=null;
                            CipherOutputStream cout=null;
                            Cipher enc=null,symEnc=null;
                            KeyGenerator keyGen=null;
                            byte[] symKeyBytes=null, encSymKeyBytes=null;
                            IvParameterSpec spec=null;
                            SecureRandom random=null;
                            byte[] iv=null;
                            int thebyte=0;


                            debug("EncryptionService:encryptStream -> Wrapping Stream");
                            dout=new DataOutputStream(out);
                            debug("EncryptionService:encryptStream -> Wrapping Stream complete");

                            // RSA with PKCS#1 padding produces output as long as the key modulus,
                            // so a 2048-bit key gives a 256-byte encrypted AES key.
                            enc=Cipher.getInstance("RSA/ECB/PKCS1Padding");
                            debug("EncryptionService:encryptStream -> Asymetric encryption cipher object created");
                            enc.init(Cipher.ENCRYPT_MODE,publicKey);
                            debug("EncryptionService:encryptStream -> Asymetric encryption cipher Initialized.");


                            symEnc=Cipher.getInstance("AES/CBC/PKCS5Padding");
                            debug("EncryptionService:encryptStream -> Symetric encryption cipher object created");
                            keyGen=KeyGenerator.getInstance("AES");
                            debug("EncryptionService:encryptStream -> Key Gen created.");
                            // 128 bits gives a 16-byte key, which fits under the PKCS#1 payload
                            // limit of modulus bytes minus 11, for example 117 bytes for a
                            // 1024-bit key.
                            keyGen.init(128);
                            Key symKey=keyGen.generateKey();
                            debug("EncryptionService:encryptStream -> Key Generated.");
                            symKeyBytes=symKey.getEncoded();
                            encSymKeyBytes=enc.doFinal(symKeyBytes);
                            debug("EncryptionService:encryptStream -> Key ciphred.");
                            // writeInt emits four big-endian bytes, which decryptStream reads back
                            // with readInt to size its key buffer.
                            dout.writeInt(encSymKeyBytes.length);
                            dout.write(encSymKeyBytes);
                            debug("EncryptionService:encryptStream -> Key ciphred & adeed to file.");

                            // The IV is new for each call and is stored in the clear right after
                            // the key, so decryptStream reads exactly 16 bytes back before it sets
                            // up its cipher.
                            random=new SecureRandom();
                            debug("EncryptionService:encryptStream -> Random Gen created.");
                            iv=new byte[16];
                            random.nextBytes(iv);
                            debug("EncryptionService:encryptStream -> IV created.");
                            dout.write(iv);
                            debug("EncryptionService:encryptStream -> IV written to file.");
                            spec=new IvParameterSpec(iv);
                            debug("EncryptionService:encryptStream -> IV Specs created.");
                            // This must be the IV just written, or the first block would not
                            // decrypt correctly.
                            symEnc.init(Cipher.ENCRYPT_MODE,symKey, spec);
                            debug("EncryptionService:encryptStream -> cipher initialized.");
                            // Wrapping dout places the ciphertext after the header bytes already
                            // written to the same stream.
                            cout=new CipherOutputStream(dout,symEnc);
                            debug("EncryptionService:encryptStream -> cipher Stream created.");
                            while((thebyte=in.read())!=-1) cout.write(thebyte);
                            debug("EncryptionService:encryptStream -> content encrypted.");
                            // The caller's input stream is closed here, but only on success.
                            in.close();
                            // Closing the cipher stream finishes the cipher, writing the last
                            // padded block, and closes dout and the caller's out; skipping it
                            // would lose the tail of the data. Example: 20 plaintext bytes pad to
                            // 32 bytes of ciphertext, so with a 2048-bit key the output is 4 + 256
                            // + 16 + 32 = 308 bytes.
                            cout.close();
                            debug("EncryptionService:encryptStream -> Streams closed.");
                        }catch(Exception er){
                            return er;
                        }
                        return null;
                    }
                }
        );

        // The checks go by type. NoSuchPaddingException and runtime exceptions match none of them,
        // so they reach the caller wrapped in an IOException.
        if (ex!=null){
            if (ex instanceof NoSuchAlgorithmException){throw (NoSuchAlgorithmException)ex;}
            if (ex instanceof NoSuchProviderException){throw (NoSuchProviderException)ex;}
            if (ex instanceof InvalidKeyException){throw (InvalidKeyException)ex;}
            if (ex instanceof IllegalBlockSizeException){throw (IllegalBlockSizeException)ex;}
            if (ex instanceof BadPaddingException){throw (BadPaddingException)ex;}
            if (ex instanceof IOException){throw (IOException)ex;}
            if (ex instanceof InvalidAlgorithmParameterException){throw (InvalidAlgorithmParameterException)ex;}
            throw new IOException(ex);
        }
        return;
    }

    /**
     * Both files are opened before encrypting; encryptStream closes both when it completes
     * normally, and they are closed here when it fails.
     */
    public static void encryptAndWriteToFile(final String srcFile,final PublicKey pubkey,final String destFile) throws FileNotFoundException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, IOException, IllegalBlockSizeException, NoSuchPaddingException, NoSuchProviderException, BadPaddingException, InvalidKeyException{

        FileInputStream fin=PrivilagedFunctions.getFileInputStream(srcFile);
        FileOutputStream fout=PrivilagedFunctions.getFileOutputStream(destFile);
        try{
            encryptStream(fin,pubkey,fout);
        }finally{
            fin.close();
            fout.close();
        }

    }

    /**
     * encryptStream closes the URL stream and out only when it succeeds; on failure, neither is
     * closed here.
     */
    public static void encryptURLToOutputStream(final String url,final PublicKey pubkey,final OutputStream out) throws FileNotFoundException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, IOException, IllegalBlockSizeException, NoSuchPaddingException, NoSuchProviderException, BadPaddingException, InvalidKeyException{
        InputStream in=PrivilagedFunctions.getInputStreamFromURL(url);
        encryptStream(in,pubkey,out);
    }

    /**
     * The finally closes out a second time after a successful encryptStream, and it also covers
     * the failure path.
     */
    public static void encryptURLToFile(final String url,final PublicKey pubkey,final String filePath) throws FileNotFoundException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, IOException, IllegalBlockSizeException, NoSuchPaddingException, NoSuchProviderException, BadPaddingException, InvalidKeyException{
        FileOutputStream out=PrivilagedFunctions.getFileOutputStream(filePath);
        try{
            encryptURLToOutputStream(url,pubkey,out);
        }finally{
            out.close();
        }
    }

    /**
     * ByteArrayOutputStream ignores close, so its bytes can still be read after encryptStream has
     * closed it.
     */
    public static byte[] encryptURLToBytes(final String url,final PublicKey pubkey) throws FileNotFoundException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, IOException, IllegalBlockSizeException, NoSuchPaddingException, NoSuchProviderException, BadPaddingException, InvalidKeyException{
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        encryptURLToOutputStream(url,pubkey,out);
        return out.toByteArray();
    }

    /**
     * The caller's out is closed by encryptStream when it succeeds, so nothing more can be written
     * to it afterwards.
     */
    public static void encryptBytesToStream(final byte[] data,final PublicKey pubkey,final OutputStream out) throws NoSuchAlgorithmException, IOException, NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, NoSuchProviderException, InvalidKeyException{
        ByteArrayInputStream bin=new ByteArrayInputStream(data);
        encryptStream(bin,pubkey,out);
    }

    public static byte[] encryptBytes(final byte[] data,final PublicKey pubkey) throws NoSuchAlgorithmException, IOException, NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, NoSuchProviderException, InvalidKeyException{
        ByteArrayInputStream bin=new ByteArrayInputStream(data);
        ByteArrayOutputStream bout=new ByteArrayOutputStream();
        encryptStream(bin,pubkey,bout);
        return bout.toByteArray();
    }

    /**
     * getBytes uses the platform default charset. decryptString decodes with the same default, so
     * text round-trips only where both sides run with one charset.
     */
    public static byte[] encryptString( final String data,final PublicKey pubkey) throws NoSuchAlgorithmException, IOException, NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, NoSuchProviderException, InvalidKeyException{
        ByteArrayInputStream bin=new ByteArrayInputStream(data.getBytes());
        ByteArrayOutputStream bout=new ByteArrayOutputStream();
        encryptStream(bin,pubkey,bout);
        return bout.toByteArray();
    }

    /**
     * Reads the layout that encryptStream writes: a four-byte key length, the RSA-encrypted AES
     * key, a 16-byte IV, then AES-CBC ciphertext up to the end of the stream. Decrypted bytes go
     * to decStream, and on success both streams are closed.
     */
    public static void decryptStream(final InputStream encryptedStream,final PrivateKey privateKey,final OutputStream decStream) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, IOException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException{

        Exception ex=(Exception)AccessController.doPrivileged(
                new PrivilegedAction(){
                    public Object run(){
                        try{
                            DataInputStream din=null;
                            CipherInputStream cin=null;
                            Cipher dec=null,symDec=null;



                            int symKeySize=0;
                            byte[] symKeyBytes=null, encSymKeyBytes=null;
                            Key symKey=null;
                            IvParameterSpec spec=null;
                            byte[] iv=null;
                            int thebyte=0;

                            din=new DataInputStream(encryptedStream);
                            debug("EncryptionService:decryptStream -> Stream wrapped.");
                            dec=Cipher.getInstance("RSA/ECB/PKCS1Padding");
                            debug("EncryptionService:decryptStream -> Asym Cipher created.");
                            dec.init(Cipher.DECRYPT_MODE,privateKey);
                            debug("EncryptionService:decryptStream -> Asym Cipher initialized.");
                            debug("EncryptionService:decryptStream -> Reading Key.");
                            symKeySize=din.readInt();
                            // Rejects, before allocating, any length this key could not have
                            // produced. With a 2048-bit modulus the limit is (2048 + 7) / 8 = 256,
                            // so 257 fails, as does -1. A key that is not an RSAKey gets only the
                            // negative check.
                            if (symKeySize<0 || (privateKey instanceof RSAKey && symKeySize>(((RSAKey)privateKey).getModulus().bitLength()+7)/8)){
                                throw new IOException("Invalid encrypted key length: "+symKeySize);
                            }
                            encSymKeyBytes=new byte[symKeySize];
                            // readFully throws EOFException if the input ends before the declared
                            // number of bytes.
                            din.readFully(encSymKeyBytes);
                            debug("EncryptionService:decryptStream -> Enc Key specs Retrived.");
                            // A private key that does not match the encrypting public key fails
                            // here, before any content is read.
                            symKeyBytes=dec.doFinal(encSymKeyBytes);
                            debug("EncryptionService:decryptStream -> Org Key specs Retrived.");
                            // The AES key length comes from however many bytes the RSA step
                            // returned, which is 16 for data written by encryptStream.
                            symKey=new SecretKeySpec(symKeyBytes,"AES");
                            debug("EncryptionService:decryptStream -> Key specs loaded.");
                            iv=new byte[16];
                            din.readFully(iv);
                            debug("EncryptionService:decryptStream -> Initializing vactor retrived.");
                            spec=new IvParameterSpec(iv);
                            debug("EncryptionService:decryptStream -> Initializing vactor loaded.");
                            symDec=Cipher.getInstance("AES/CBC/PKCS5Padding");
                            debug("EncryptionService:decryptStream -> Sym Cipher created.");
                            symDec.init(Cipher.DECRYPT_MODE,symKey,spec);
                            debug("EncryptionService:decryptStream -> Sym Cipher Initialized.");
                            cin=new CipherInputStream(din,symDec);
                            debug("EncryptionService:decryptStream -> Cipher Stream created.");
                            while((thebyte=cin.read())!=-1) decStream.write(thebyte);
                            debug("EncryptionService:decryptStream -> Cipher content feeded to decipher.");
                            // Closing cin also closes encryptedStream.
                            cin.close();
                            decStream.close();
                            debug("EncryptionService:decryptStream -> DeCipher complete.");
                        }catch(Exception er){
                            return er;
                        }

                        return null;
                    }
                }
        );

        if (ex!=null){
            // Prints to standard output whether or not allowDebug is set.
            ex.printStackTrace(System.out);
            if (ex instanceof NoSuchAlgorithmException){throw (NoSuchAlgorithmException)ex;}
            if (ex instanceof NoSuchProviderException){throw (NoSuchProviderException)ex;}
            if (ex instanceof InvalidKeyException){throw (InvalidKeyException)ex;}
            if (ex instanceof IllegalBlockSizeException){throw (IllegalBlockSizeException)ex;}
            if (ex instanceof BadPaddingException){throw (BadPaddingException)ex;}
            if (ex instanceof IOException){throw (IOException)ex;}
            if (ex instanceof InvalidAlgorithmParameterException){throw (InvalidAlgorithmParameterException)ex;}
            // ProviderException is unchecked, so it is rethrown as itself rather than wrapped.
            if (ex instanceof ProviderException){throw (ProviderException)ex;}
            throw new IOException(ex);
        }
    }
    /**
     * Both files are closed in the finally, including after decryptStream has already closed them
     * on success.
     */
    public static void decryptAndWriteToFile(final String encFile,final PrivateKey prkey,final String decFile) throws IOException, NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException, NoSuchAlgorithmException, InvalidKeyException, IllegalBlockSizeException{
        FileInputStream fin=PrivilagedFunctions.getFileInputStream(encFile);
        FileOutputStream fout=PrivilagedFunctions.getFileOutputStream(decFile);
        try{
            decryptStream(fin,prkey,fout);
        }finally{
            fin.close();
            fout.close();
        }
    }

    public static void decryptURLDataToStream(final String url,final PrivateKey prkey,final OutputStream out) throws NoSuchAlgorithmException, IOException, NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, NoSuchProviderException, InvalidKeyException{

        InputStream ins=PrivilagedFunctions.getInputStreamFromURL(url);
        decryptStream(ins,prkey,out);
    }

    public static void decryptBytesToStream(final byte[] data,final PrivateKey prkey,final OutputStream out) throws NoSuchAlgorithmException, IOException, NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, NoSuchProviderException, InvalidKeyException{
        ByteArrayInputStream bin=new ByteArrayInputStream(data);
        decryptStream(bin,prkey,out);
    }

    public static byte[] decryptBytes(final byte[] data,final PrivateKey prkey) throws NoSuchAlgorithmException, IOException, NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, NoSuchProviderException, InvalidKeyException{
        ByteArrayInputStream bin=new ByteArrayInputStream(data);
        ByteArrayOutputStream bout=new ByteArrayOutputStream();
        decryptStream(bin,prkey,bout);
        return bout.toByteArray();
    }

    /**
     * new String uses the platform default charset, so the text matches encryptString's input only
     * when both sides share that charset.
     */
    public static String decryptString(final byte[] data,final PrivateKey prkey) throws NoSuchAlgorithmException, IOException, NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, NoSuchProviderException, InvalidKeyException{
        ByteArrayInputStream bin=new ByteArrayInputStream(data);
        ByteArrayOutputStream bout=new ByteArrayOutputStream();
        decryptStream(bin,prkey,bout);
        return new String(bout.toByteArray());
    }



    /**
     * Reads the whole file into memory and encrypts it with encryptBytes. Any exception is printed
     * and the method returns null instead of throwing, so callers must check for null.
     */
    public static byte[] encryptFileGetBytes(final String file_name, final PublicKey pubkey) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, NoSuchPaddingException, IOException, NoSuchProviderException
    {
        byte[] encryptionBytes=null;

        try
        {
            byte[] inputBytes = (byte[])  AccessController.doPrivileged(new PrivilegedAction(){
                public Object run(){
                    byte[] inputBytes=null;
                    try{
                        FileInputStream fis = new FileInputStream(file_name);
                        // available() on a freshly opened regular file gives its length, and
                        // readFully then fills exactly that many bytes.
                        inputBytes = new byte[fis.available()];
                        new DataInputStream(fis).readFully(inputBytes);
                        fis.close();
                    }
                    catch(Exception ex){
                        // On a read failure, the action prints the exception and returns null.
                        // That makes encryptBytes fail in turn, and the failure is caught below.
                        System.out.println(ex);
                    }
                    return inputBytes;

                }
            });

            encryptionBytes = encryptBytes(inputBytes,pubkey);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return encryptionBytes;
    }
}
