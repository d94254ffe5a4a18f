/*
 * Signs and verifies data by hashing it with SHA-256 and then passing the 32-byte digest, not the
 * raw data, to a java.security.Signature. With the default SHA1withRSA algorithm, that digest is
 * hashed a second time inside the signature step. The string, byte-array, file and URL overloads
 * turn their input into an InputStream and call one of the stream-based cores. Those cores read
 * the stream one byte at a time. A signature made by one of the default-algorithm signers only
 * checks out with a verifier that repeats the same digest-then-sign steps with the same algorithm.
 */
package com.dalsadex.pki.util;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Enumeration;

public class SigningServiceSHA2 {
	
	/**
	 * Standard Signature Algorithm
	 */
	public static final String SIG_ALG_SHA1_WITH_RSA = "SHA1withRSA";
	
	/**
	 * The digest applied to the input before signing. A verifier must apply this same digest
	 * first, or the signature check fails even when the data is unchanged.
	 */
	public static final String MD_ALG = "SHA-256";
	
	/**
	 * Core signer: the digest of the whole stream becomes the only data given to the Signature.
	 * The stream is read to its end but not closed, so the caller keeps ownership of it.
	 */
	public static byte[] signSHA2(String signAlg,final PrivateKey key, final InputStream in)
		throws InvalidKeyException,NoSuchAlgorithmException,SignatureException,IOException {
		
		Exception ex = null;
		final Signature dsa = Signature.getInstance(signAlg);
		final MessageDigest mdsha2 = MessageDigest.getInstance(MD_ALG);
		
		// The key is bound before any input is read, so an unusable key fails with
		// InvalidKeyException without consuming the stream.
		dsa.initSign(key);
		
		// PrivilegedAction.run cannot throw checked exceptions, so the block returns the exception
		// it caught, or null on success, for the caller to rethrow below.
		ex = (Exception) AccessController.doPrivileged(new PrivilegedAction() {
    		public Object run() {
    			try{
    				byte[] mdHash = null;
    				byte[] b = new byte[1];
    				while ( in.read(b) != -1){
    					mdsha2.update(b);
    				}
    				mdHash = mdsha2.digest();
    				dsa.update(mdHash);
    				
    			}catch(Exception ex){
    				return ex;
    			}
    			return null;
    		}
    	});
		
		// Rethrows the caught exception as its original checked type, so callers see the same
		// exceptions this method declares.
		if (ex != null){
			if (ex instanceof NoSuchAlgorithmException){
				throw (NoSuchAlgorithmException)ex;
			} else if (ex instanceof InvalidKeyException){
				throw (InvalidKeyException)ex;
			} else if (ex instanceof SignatureException){
				throw (SignatureException)ex;
			} else if (ex instanceof IOException){
				throw (IOException)ex;
			}
		}
		return dsa.sign();
	}
	
	/**
	 * Uses the default SHA1withRSA algorithm. The result can be checked with verifySHA2(pubkey,
	 * signHash, in).
	 */
	public static byte[] signSHA2(PrivateKey key, InputStream in)
		throws InvalidKeyException,NoSuchAlgorithmException,SignatureException,IOException {
		return signSHA2(SIG_ALG_SHA1_WITH_RSA,key,in);
	}
	
	public static byte[] signSHA2(PrivateKey key, byte[] data)
		throws InvalidKeyException,NoSuchAlgorithmException,SignatureException,IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		return signSHA2(key,in); 
    }
   
    /**
     * Mirrors signSHA2: it recomputes the SHA-256 digest of the stream and checks signHash, the
     * raw signature bytes, against it. It returns false on a mismatch and does not close the
     * stream.
     */
    public static boolean verifySHA2(final String signAlg,final PublicKey pubkey, final byte[] signHash, final InputStream in) 
    	throws NoSuchAlgorithmException,InvalidKeyException,SignatureException, UnsupportedEncodingException,IOException {
    	
    	final Signature sig = Signature.getInstance(signAlg);
    	final MessageDigest mdsha2 = MessageDigest.getInstance(MD_ALG);
    	// Binding the key before the stream is read means a wrong key type fails without consuming
    	// the input.
    	sig.initVerify(pubkey);
    	
    	Exception ex = null;
    	ex = (Exception)AccessController.doPrivileged(new PrivilegedAction() {
    		public Object run() {
    			try{
    				byte[] mdHash = null;
    				byte[] b = new byte[1];
    				while ( in.read(b) != -1){
    					mdsha2.update(b);
    				}
    				mdHash = mdsha2.digest();
    				sig.update(mdHash);
    				
    			}catch(Exception ex){
    				return ex;
    			}
    			return null;
    		}
    	});
    	
    	if (ex != null){
			if (ex instanceof NoSuchAlgorithmException){
				throw (NoSuchAlgorithmException)ex;
			} else if (ex instanceof InvalidKeyException){
				throw (InvalidKeyException)ex;
			} else if (ex instanceof SignatureException){
				throw (SignatureException)ex;
			} else if (ex instanceof IOException){
				throw (IOException)ex;
			}
		}
    	
    	return sig.verify(signHash);
	}
    
    public static boolean verifySHA2(PublicKey pubkey, byte[] signHash, InputStream in) 
    	throws NoSuchAlgorithmException,InvalidKeyException,SignatureException, UnsupportedEncodingException,IOException {
    	return verifySHA2(SIG_ALG_SHA1_WITH_RSA,pubkey,signHash,in);
    }
    
    public static boolean verifySHA2(PublicKey pubkey, byte[] signHash, byte[] orgData) 
    	throws NoSuchAlgorithmException,InvalidKeyException,SignatureException, UnsupportedEncodingException,IOException {
    	ByteArrayInputStream in = new ByteArrayInputStream(orgData);
    	return verifySHA2(pubkey,signHash,in);
    }
    
    /**
     * getBytes uses the platform default charset. verifyStringSHA2 encodes the same way, so both
     * sides must run with the same default encoding for text that is not ASCII.
     */
    public static byte[] signStringSHA2(PrivateKey key, String stringToSign) 
    	throws InvalidKeyException,NoSuchAlgorithmException,SignatureException,IOException {
    	return signSHA2(key,stringToSign.getBytes());
    }
    
    /**
     * The finally block closes the file even when signing throws. Only the input is closed.
     */
    public static byte[]  signFileSHA2(PrivateKey key, String filePath) 
    	throws InvalidKeyException,NoSuchAlgorithmException,SignatureException,FileNotFoundException,IOException {
    	
    	FileInputStream fin = PrivilagedFunctions.getFileInputStream(filePath);
    	try {
    		return signSHA2(key,fin);
    	} finally {
    		fin.close();
    	}
    }
    
    /**
     * hash is the Base64 text of a signature. It is decoded to raw bytes and checked with the
     * default algorithm.
     */
    public static boolean verifyStringSHA2(PublicKey key,String hash,String orgString) 
    	throws NoSuchAlgorithmException,InvalidKeyException,SignatureException, UnsupportedEncodingException,IOException {
    	
    	byte[] signHash = null;
    	byte[] orgData = null;
    	signHash = Base64Service.decode(hash);
    	orgData = orgString.getBytes();
    	return verifySHA2(key,signHash,orgData);
    }
    
    /**
     * The signature returned comes from signDataFromInputStreamSHA2, so it uses the same
     * digest-then-SHA1withRSA scheme as signSHA2(key, in).
     */
    public static byte[]  signFileAsStreamSHA2(PrivateKey key, String filePath) 
			throws InvalidKeyException,NoSuchAlgorithmException,SignatureException,FileNotFoundException,IOException {
	
		Signature dsa = Signature.getInstance(SIG_ALG_SHA1_WITH_RSA);
		byte[] hashData = null;
		
		dsa.initSign(key);	    
		FileInputStream fin = PrivilagedFunctions.getFileInputStream(filePath);
		try {
			hashData = signDataFromInputStreamSHA2(key, fin);
		} finally {
			fin.close();
		}
		return hashData;
	}
    
    public static byte[]  signDataFromURLSHA2(PrivateKey key, String url) 
			throws InvalidKeyException,NoSuchAlgorithmException,SignatureException,FileNotFoundException,IOException {
	
		Signature dsa = Signature.getInstance(SIG_ALG_SHA1_WITH_RSA);
		byte[] hashData = null;
		
		dsa.initSign(key);	    
		// This stream is closed by signDataFromInputStreamSHA2 once signing finishes.
		InputStream ins = PrivilagedFunctions.getInputStreamFromURL(url);
		hashData = signDataFromInputStreamSHA2(key, ins);
		return hashData;
	}
    
    /**
     * Uses the same steps as signSHA2 but without a privileged block. It closes the stream after
     * signing, so the caller must not read from it again.
     */
    public static byte[] signDataFromInputStreamSHA2(PrivateKey key, InputStream in) 
			throws InvalidKeyException,NoSuchAlgorithmException,SignatureException,FileNotFoundException,IOException {
	
		Signature dsa = Signature.getInstance(SIG_ALG_SHA1_WITH_RSA);
		final MessageDigest mdsha2 = MessageDigest.getInstance(MD_ALG);
		byte[] mdHash = null;
		byte[] hashData = null;
    	byte[] thebyte = new byte[1];

		dsa.initSign(key);	    
		
		while ( in.read(thebyte) != -1){			
			mdsha2.update(thebyte);
		}
		mdHash = mdsha2.digest();
		dsa.update(mdHash);
		hashData = dsa.sign();
		in.close();
		return hashData;
	}
    
    /**
     * The finally block closes the file whether verification returns or throws.
     */
    public static boolean verifyFileSHA2(PublicKey key, String hash,String filePath) 
		throws IOException,InvalidKeyException,NoSuchAlgorithmException,SignatureException {
		
		System.out.println("Signed Data is:" + hash);
		System.out.println("FilePath is:" + filePath);
		System.out.println("key is:" + key);
	    FileInputStream fis = PrivilagedFunctions.getFileInputStream(filePath);
		try {
			return verifyDataFromInputStreamSHA2(key, hash, fis);
		} finally {
			fis.close();
		}
	}
    
    public static boolean verifyDataFromHttpURLSHA2(PublicKey key,String hash,String url)
    	throws IOException,NoSuchAlgorithmException,InvalidKeyException,SignatureException{
    	
    	System.out.println("Signed Data is:" + hash);
		System.out.println("FilePath is:" + url);
		System.out.println("key is:" + key);
		InputStream fis = PrivilagedFunctions.getInputStreamFromURL(url);
		return verifyDataFromInputStreamSHA2(key, hash, fis);
    }
    
    public static boolean verifyDataFromInputStreamSHA2(PublicKey key,String hash,InputStream fis) 
    throws NoSuchAlgorithmException,InvalidKeyException,IOException,SignatureException{    	
    	byte[] signHash = null;
    	byte[] thebyte = new byte[1];
    	
    	// The signature text is decoded before anything is read from the stream.
    	signHash = Base64Service.decode(hash);
    	
    	System.out.println("Signed Data is:" + hash);
		System.out.println("InputStream is:" + fis);
		System.out.println("key is:" + key);
    	
    	Signature sig = Signature.getInstance(SIG_ALG_SHA1_WITH_RSA);
    	final MessageDigest mdsha2 = MessageDigest.getInstance(MD_ALG);
    	byte[] mdHash = null;
    	
    	sig.initVerify(key);
    	
    	while ( fis.read(thebyte) != -1){
			mdsha2.update(thebyte);
		}
    	
    	mdHash = mdsha2.digest();
    	sig.update(mdHash);
    	// The stream is closed here, before the final check, so callers cannot reuse it.
    	fis.close();
    	return sig.verify(signHash);
    }
    
    public static void main(String[] args){
    	char[] oldpass = null;
    	try{
    		String name = "D:\\test.pdf";		
    		FileInputStream fileSign = new FileInputStream(name);
    		// WINDOWS-MY is the Windows user certificate store. It is loaded with null arguments,
    		// and a key is then read from it with a null password.
    		KeyStore ks = KeyStore.getInstance("WINDOWS-MY");
    		ks.load(null, null);
    		Enumeration e = ks.aliases();
    		String alias = null;
    		while(e.hasMoreElements()){
    			alias = (String)e.nextElement();
    			if(alias.equalsIgnoreCase("ALEX M")){
    				System.out.println("Aliase :: [ " + alias + " ]");
    				byte[] signHash = signSHA2(SIG_ALG_SHA1_WITH_RSA,(PrivateKey)ks.getKey(alias,oldpass),fileSign);
    				System.out.println("Signature :: [ " + Base64Service.encode(signHash) + " ]");
    				// Signing read the file to its end, so the file is reopened to verify the same
    				// bytes from the start.
    				fileSign.close();
    				fileSign = new FileInputStream(name);
    				boolean verify = verifySHA2(SIG_ALG_SHA1_WITH_RSA, ks.getCertificate(alias).getPublicKey(),signHash,fileSign);
    				System.out.println("Signature :: [ " + verify + " ]");
    			}    			
    		}    		
    	} catch (Exception e){
    		e.printStackTrace();
    	}
    }
}
