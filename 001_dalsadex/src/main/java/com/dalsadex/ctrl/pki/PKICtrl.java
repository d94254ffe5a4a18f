/*
 * Signs PDF files, XML files and text strings with a certificate the user picks, and lets the
 * hosting page read details of certificates and move files in and out as Base64. init reads the
 * page parameters and runs validityCheck, which builds the status panel and rejects the component
 * when the server date is blank, the component is expired, the runtime is not 1.6 to 1.8, the page
 * URL fails SystemCheck or, when asked, the clock difference is too large. Each signing entry
 * point calls isReadyToSignWithRights, which on first use opens CertDialog1 and caches the chosen
 * private key, chain and derived strings in fields. Later calls reuse that cache until
 * clearCertSelection nulls the key. PDFs go through PDFSigService, XML through XMLSignatureService
 * and a DOM Transformer, and text through SigningServiceSHA2, while file, URL and dialog access
 * runs inside AccessController.doPrivileged blocks.
 */
package com.dalsadex.ctrl.pki;

import com.dalsadex.pki.util.Base64Service;
import com.dalsadex.pki.util.CertVerificationService;
import com.dalsadex.pki.util.CertificateService;
import com.dalsadex.pki.util.DateUtility;
import com.dalsadex.pki.util.PDFSigService;
import com.dalsadex.pki.util.PrivilagedFunctions;
import com.dalsadex.pki.util.SigningServiceSHA2;
import com.dalsadex.pki.util.SystemCheck;
import com.dalsadex.pki.util.XMLSignatureService;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.AccessController;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class PKICtrl extends JApplet {
	/**
	 * RSA key decoded from the strPubKey parameter; stays null when that parameter is blank or
	 * when decoding fails.
	 */
	private PublicKey serverPublicKey;
	/**
	 * Raw ServerDate parameter; validityCheck, SystemCheck and CertDialog1 all receive this string
	 * rather than the parsed servDateObject.
	 */
	private String server_date;
	/**
	 * serialNo and thumbPrint name a preferred certificate and are handed to CertDialog1 together
	 * with showDialog.
	 */
	private String serialNo;
	private String thumbPrint;
	private PKICtrlPanel pki;
	/**
	 * Set only by isReadyToSign from the chosen certificate; a non-null value makes isReadyToSign
	 * return at once without showing the dialog.
	 */
	private PrivateKey clientPrivateKey;
	/**
	 * Chain returned by the dialog, passed as a whole to PDFSigService.signPDFFile.
	 */
	private Certificate[] selectedCertChain;
	/**
	 * Base64 of the selected certificate's encoded public key, the same form that
	 * loadPublicKeyFromString and verifyTextSHA2 accept back.
	 */
	private String clientPublicKey;
	private String clientCertStr;
	/**
	 * Certificate chosen in the dialog; XML signing passes it to XMLSignatureService together with
	 * clientPrivateKey.
	 */
	private X509Certificate preferedCert;
	/**
	 * Starts true and is cleared when validityCheck finds a blank server date or when init sees
	 * validityCheck fail; every public signing method tests it first.
	 */
	private boolean isComponentValid = true;
	private boolean isCertPrefered;
	/**
	 * The true initial value holds until init() replaces it from the debug parameter, so debug
	 * output printed before that point is shown.
	 */
	private boolean isDebug = true;
	private boolean showDialog = true;
	private String clientCertSrNo;
	private String clientCertThumbPrint;
	private String clientCertAlias;
	private boolean isSignVisible;
	private String signatureRect;
	private String showOnPages;
	private String destDir=null;
	/**
	 * Set from the checkTimeDiff parameter; only when true does validityCheck compare server and
	 * client clocks.
	 */
	private boolean checkTimeDiff = false ;
	/**
	 * functionName, errorMsg and ex are set while methods run to record the current method, the
	 * step in progress and the last caught exception.
	 */
	private String functionName=null;
	private String errorMsg=null;
	private Exception ex=null;
	/**
	 * Passed to CertDialog1.setExpiryStatus; comes from the showExpired parameter and defaults to
	 * true.
	 */
	private boolean isExpiredOn=true;
	
	private String allowedCANamesString;
	/**
	 * Parsed from allowedCANames; null when the parameter is missing, blank or the literal "null",
	 * and handed to CertDialog1 either way.
	 */
	private String[] allowedCANamesList;
	private String allowedCertClassesString;
	private String[] allowedCertClassesList;
	private KeyPair keypair;
	/**
	 * Copied from the dialog after each certificate selection, including one that ends with no
	 * certificate.
	 */
	private boolean isCRLAccessible = false;
	/**
	 * Parsed from server_date; stays null when the date is blank or when parsing throws.
	 */
	private Date servDateObject =null;
	/**
	 * pdfReason and pdfLocation reach PDFSigService only through the three-argument signPDF.
	 */
	private String pdfReason;
	private String pdfLocation;

	/**Applet Methods*/
	@Override
	public void init() {
		System.out.println("last updated on: 06-11-2017:jdoe");
		System.out.println("usage : Production");
		System.out.println("expirary date :15-04-2018");
		functionName = "init():";
		// Only a value that equals "true" after trimming and lower-casing turns debugging on, so
		// "TRUE " enables it while a missing parameter or "yes" disables it.
		isDebug = Boolean.parseBoolean((getParameter("debug") != null && getParameter("debug").trim().toLowerCase().equals("true")?"true":"false"));
		init(isDebug);
	}
	
	/**
	 * Reads the parameters in a fixed order: the date and filters first, then the PDF layout, then
	 * validityCheck. The server key is loaded only after that check, because validityCheck is what
	 * creates pki, which loadPublicKeyFromString and the label calls use.
	 */
	public void init(boolean debug) {
		functionName = "init(boolean):";
		isDebug = debug;
		debug("INIT CALLED");
		// Each step first sets errorMsg so that the message names the step that was running if it
		// fails.
		errorMsg = "Unable to getProperty 'user.name'.";
		debug(System.getProperty("user.name"));
		
		errorMsg = "Unable to getParameter 'ServerDate'.";
		server_date = getParameter("ServerDate");

		// A blank date skips parsing; validityCheck then marks the component invalid.
		if (server_date ==null || server_date.trim().length()==0) {
			errorMsg = "Server Date is Null";
		}else{
			// A parse failure is swallowed and leaves servDateObject null; the raw string is still
			// used for all later checks.
			try {
				servDateObject = DateUtility.getDateFromString(server_date);
			} catch (Exception e) {
			}
		}
		
		debug("Server_date:" + server_date);
		
		// A missing, empty or literal "null" value gives true; anything else goes through
		// Boolean.valueOf, so "True" gives true while "yes" or "1" gives false.
		if(getParameter("showExpired") != null 
				&& !getParameter("showExpired").equalsIgnoreCase("null")
				&& getParameter("showExpired").length() != 0 ){
			isExpiredOn = Boolean.valueOf(getParameter("showExpired"));	
		}else{
			isExpiredOn = true;
		}
		
		debug("isExpiredOn is :"+isExpiredOn);
		
		allowedCANamesString = getParameter("allowedCANames");
		
		if(allowedCANamesString != null
				 && !allowedCANamesString.equalsIgnoreCase("null")
				&& allowedCANamesString.trim().length() > 0){
			// split takes a regular expression, so the pipe is escaped; "CA One|CA Two" becomes
			// the two entries "CA One" and "CA Two".
			allowedCANamesList = allowedCANamesString.split("\\|");				
		}else{
			allowedCANamesList = null;
		}
		
		allowedCertClassesString = getParameter("allowedCertClasses");
		
		if(allowedCertClassesString != null
				 && !allowedCertClassesString.equalsIgnoreCase("null")
				&& allowedCertClassesString.trim().length() > 0){
			allowedCertClassesList = allowedCertClassesString.split("\\|");				
		}else{
			allowedCertClassesList = null;
		}
		
		serialNo = getParameter("serialNo");
		thumbPrint = getParameter("thumbPrint");
		// Boolean.parseBoolean returns false for null, so a missing ShowCertDialog or
		// checkTimeDiff parameter means false.
		showDialog = Boolean.parseBoolean(getParameter("ShowCertDialog"));
		checkTimeDiff = Boolean.parseBoolean(getParameter("checkTimeDiff"));
		debug("checkTimeDiff : " + checkTimeDiff);
		
		String serverPubKey = getParameter("strPubKey");
		isSignVisible=Boolean.parseBoolean(getParameter("isSignVisible"));
		showOnPages=getParameter("showOnPages");
		signatureRect= getParameter("signatureRect");
		// showOnPages is pushed to PDFSigService here and again before each PDF is signed.
		PDFSigService.showSignOnPages(showOnPages);
		
		// A certificate counts as preferred only when both serial number and thumbprint are
		// non-blank; either one alone gives false.
		if (serialNo ==null ||
				thumbPrint ==null || serialNo.trim().length() ==0 ||
				thumbPrint.trim().length() ==0) {
			isCertPrefered = false;
		} else {
			isCertPrefered = true;
		}
		
		debug("Is Certificate Prefered ? : " + isCertPrefered);
		
		if (validityCheck()) {
			// The server key is decoded only when every validity check passed.
			if (serverPubKey != null && serverPubKey. trim().length() > 0) {
				errorMsg = "Unable to load server public key.";
				serverPublicKey = loadPublicKeyFromString(serverPubKey);
				debug("Server public key loaded : " + serverPublicKey);
			}
			// Success clears the step message and exception that earlier steps may have left
			// behind.
			errorMsg = null;
			ex = null;
			pki.setLabelIcon("ncoin.png");
			pki.setLabelResourceMessage("message.init.Initialize");
		}else{
			// Marking the component invalid makes every signing and lookup method that checks
			// isComponentValid return early.
			errorMsg = "Invalid Component Usage.";
			isComponentValid = false;
		}
		
		debug("URL : -> " + getDocumentBase().toString());
	}

	/**
	 * Lets the page ask whether init accepted the component.
	 */
	public boolean isvalid(){
		functionName = "isValid():";
		return isComponentValid;
	}
	
	/**
	 * Runs the checks in order: server date, expiry, runtime version, page URL and optionally
	 * clock difference. The runtime branch recomputes retValidity from the first two checks, and
	 * the URL and clock checks run only while retValidity is still true.
	 */
	private boolean validityCheck() {
		functionName = "validityCheck():";
		boolean retValidity = true;
		
		if (server_date ==null || server_date.trim().length() ==0) {
			errorMsg = "Server Date is Null";
			debug("Server_date is invalid.");
			isComponentValid = false;
			retValidity = false;
		}
		
		debug("isComponentValid:" + isComponentValid);
		
		// The expiry test runs only when the server date was present.
		if (isComponentValid) {
			if (SystemCheck.isComponentExpired(server_date)) {
				errorMsg = "Component is expired, Server date is " + server_date;
				retValidity = false;
				debug("Component is invalid or expired.");
				retValidity = false;
			}
		}else{
			errorMsg = "Component is expired, Server date is " + server_date;
			retValidity = false;
			debug("Component is invalid or expired.");
			retValidity = false;
		}
		
		// Compares version prefixes: "1.8.0_151" passes, while "9" or "11.0.2" fail, and in that
		// case the status panel is never created.
		if (!(	SystemCheck.getJavaRuntimeVersion().startsWith("1.6") 
				|| SystemCheck.getJavaRuntimeVersion().startsWith("1.7")
				|| SystemCheck.getJavaRuntimeVersion().startsWith("1.8")
				)) {
			errorMsg = "Invalid Java version at client side: ";
			retValidity = false;
			// On a rejected runtime the message is both added as a label and drawn straight onto
			// the applet's graphics at the origin.
			JLabel lblError = new JLabel("Required windows with JRE version 1.6.x or higher");
			super.getContentPane().add(lblError);
			debug("Required windows with JRE version 1.6 or higher.");
			Graphics g = getGraphics();
			g.setColor(Color.BLACK);
			g.setFont(new Font("ARIAL",Font.BOLD,11));
			getGraphics().drawString(
			"Required windows with JRE version 1.6.x or higher", 0, 0);
			g.dispose();
		}else{
			// The panel is created only on an accepted runtime; all later status messages go to
			// it.
			pki = new PKICtrlPanel();
			add(pki);
			// Repeats the date and expiry tests so that the outcome of this branch agrees with
			// them and so that an expired component shows its message on the new panel.
			if (isComponentValid && !SystemCheck.isComponentExpired(server_date)) {
				errorMsg = null;
				ex = null;
				retValidity = true;
			}else{
				errorMsg = "Component is expired, Server date is " + server_date;
				debug("Component is invalid or expired.");
				pki.setLabelResourceMessage("errors.init.Validity.Expired");
				retValidity = false;
			}
		}
		
		// SystemCheck.validateURL judges the page the applet was loaded from; it runs only when
		// all the earlier checks passed.
		if (retValidity && !SystemCheck.validateURL(getDocumentBase())) {
			errorMsg = "Component cannot be used on Invalid URL: "+ getDocumentBase();
			if (pki != null) {
				pki.setLabelMessage("Error:Invalid Component usage");
			}
			retValidity = false;
		}
		
		// The clock comparison runs only when requested and only after every other check passed.
		if (retValidity && checkTimeDiff) {
			debug("checking time difference between server & client.");
			if (!SystemCheck.validateTimeDifference(server_date)) {
				errorMsg = "Time Difference between server & Client is more than allowed difference.";
				if (pki != null) {
					pki.setLabelMessage("Error: Time Difference between Server & Client is too high.");
				}
				retValidity = false;
			}
		}
		
		
		return retValidity;
	}
	
	/**
	 * Prints only when debugging is on and the value is non-null, so debug(null) prints nothing.
	 */
	private void debug(Object obj) {
		functionName = "debug(Object)";
		if (isDebug && obj != null) {
			System.out.println(obj);
		}
	}
	
	/**
	 * Decodes Base64, reads the bytes as an X.509 SubjectPublicKeyInfo and builds an RSA key; any
	 * failure returns null and shows an error on the panel instead of throwing.
	 */
	private PublicKey loadPublicKeyFromString(String pubKey) {
		functionName = "loadPublicKeyFromString(String pubKey)";
		PublicKey publicKey = null;
		
		try {
			// Decoding and loading public key
			errorMsg = "Unable to load key specs.";
			X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(Base64Service.decode(pubKey));
			errorMsg = "Unable to load key factory for RSA.";
			KeyFactory keyFact = KeyFactory.getInstance("RSA");
			errorMsg = "Unable to generate public key from key specs.";
			publicKey = keyFact.generatePublic(x509KeySpec);
			errorMsg = null;
			ex = null;
		} catch (Exception e) {
			ex = e;
			pki.setLabelResourceMessage("errors.loadPubKey.genPubKey");
		}
		
		return publicKey;
	}
	
	public void start() {
		functionName = "start():";
		super.start();
	}
	
	public void stop() {
		functionName = "stop():";
		super.stop();
	}
	
	public void destroy() {
		functionName = "destroy:";
		super.destroy();
	}
	
	/**
	 * Gives the same answer as isComponentValid.
	 */
	private boolean isSignAllow() {
		functionName = "isSignAllow():";
		if (!isComponentValid) {
			return false;
		}
		return true;
	}
	
	/**
	 * clear certificate selection
	 */
	
	public void clearCertSelection() {
		// Nulling the private key makes the next isReadyToSign open the certificate dialog again;
		// selectedCertChain and preferedCert are not reset here.
		this.clientPrivateKey = null;
		this.clientPublicKey = null;
		this.clientCertAlias = null;
		this.clientCertSrNo = null;
		this.clientCertStr = null;
		this.clientCertThumbPrint = null;
	}
	
	/**
	 * Builds a VerifyDialog2 inside a privileged block so that the dialog is created with the
	 * applet's own permissions.
	 */
	private VerifyDialog2 getVerfyDialog(final boolean modal) {
		
		functionName = "getVerfyDialog(boolean modal):";
		VerifyDialog2 dlg = null;
		dlg = (VerifyDialog2) AccessController.doPrivileged(
				new PrivilegedAction() {
				
					public Object run() {
						VerifyDialog2 vd = new VerifyDialog2(modal);
						return vd;
					}
				});
		return dlg;
	}
	
	
	/**
	 * Uses the rectangle from the argument and also sets reason and location; returns true only
	 * when PDFSigService.signPDFFile completes without throwing.
	 */
	private boolean signPDF(InputStream ins,OutputStream out,String newSignatureRect) {
		functionName = "signPDF(filePath):";
		
		if (!isComponentValid) {
			pki.setLabelMessage("Validity Expired.");
			debug("Validity Expired");
			return false;
		}
				
		if (!isSignAllow()) {
			return false;
		}
		
		
		try {
			// May open the certificate dialog; a CertificateException thrown from inside it falls
			// into the catch below and yields false.
			if (isReadyToSignWithRights()) {
				pki.setLabelMessage("Signing file , Please wait....");
				
				System.out.println("Signing PDF file");
				// These settings are static calls on PDFSigService, so each is set right before
				// signing to replace what an earlier call left.
				PDFSigService.setSignatureRect(newSignatureRect);
				System.out.println("set signature rect ==> " + newSignatureRect);
				
				PDFSigService.showSignOnPages(showOnPages);
				
				PDFSigService.pdfReason(pdfReason);
				PDFSigService.pdfLocation(pdfLocation);
				System.out.println("set show on pages ==> " + showOnPages);
				PDFSigService.showSignature(isSignVisible);
				System.out.println("set show signature ==> " + isSignVisible);
				System.out.println("client private key ==> " + (clientPrivateKey != null ? clientPrivateKey.getAlgorithm() : null));
				
				PDFSigService.signPDFFile(ins, out, clientPrivateKey,
						selectedCertChain, isDebug);
				
				pki.setLabelMessage("File Signing completed");
				
				return true;
				
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			
			pki.setLabelResourceMessage("errors.sign.signatureProcess");
			
			return false;
		}
		
		return false;
	}
	
	/**
	 * Same flow as the three-argument version, but it uses the signatureRect read in init and does
	 * not set reason or location.
	 */
	private boolean signPDF(InputStream ins,OutputStream out) {
		functionName = "signPDF(filePath):";
		
		if (!isComponentValid) {
			pki.setLabelMessage("Validity Expired.");
			debug("Validity Expired");
			return false;
		}
				
		if (!isSignAllow()) {
			return false;
		}
		
		
		try {
			if (isReadyToSignWithRights()) {
				pki.setLabelMessage("Signing file , Please wait....");
				
				PDFSigService.setSignatureRect(signatureRect);
				PDFSigService.showSignOnPages(showOnPages);
				PDFSigService.showSignature(isSignVisible);
				PDFSigService.signPDFFile(ins, out, clientPrivateKey,
						selectedCertChain, isDebug);
				System.out.println("File signing completed..");
				pki.setLabelMessage("File Signing completed");
				
				return true;
				
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			
			pki.setLabelResourceMessage("errors.sign.signatureProcess");
			
			return false;
		}
		
		return false;
	}
	
	/**
	 * Returns destFile on success and null otherwise. The nested signPDF calls
	 * isReadyToSignWithRights again, which returns at once because the key is already cached.
	 */
	public String signPDFFile(String sourceFile ,String destFile) {
		try {
			if (isReadyToSignWithRights()) {
				pki.setLabelMessage("Signing file , Please wait....");
				
				InputStream ins;
				
				ins = PrivilagedFunctions.getFileInputStream(sourceFile);
				
				OutputStream out = PrivilagedFunctions.getFileOutputStream(destFile);
					
				if (signPDF(ins, out)){
					pki.setLabelMessage("Signing PDF file completed.");
					return destFile;
				}
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			
			pki.setLabelResourceMessage("errors.sign.signatureProcess");
			return null;
		}
		return null;
	}
	
	/**
	 * Same as signPDFFile, but the source is read from a URL through PrivilagedFunctions.
	 */
	public String signPDFURL(String url,String destFile) {
		
		try {
			if (isReadyToSignWithRights()) {
				pki.setLabelMessage("Signing file , Please wait....");
				
				InputStream ins;
				
				ins = PrivilagedFunctions.getInputStreamFromURL(url);
				
				OutputStream out = PrivilagedFunctions.getFileOutputStream(destFile);
				
				if (signPDF(ins, out)){
					pki.setLabelMessage("Signing PDF file completed.");
					return destFile;
				}
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			
			pki.setLabelResourceMessage("errors.sign.signatureProcess");
			return null;
		}
		return null;
	}
	
	/**
	 * The output keeps the source's file name inside java.io.tmpdir, for example "/home/u/a.pdf"
	 * goes to "<tmpdir>/a.pdf"; an existing file of that name is reused as the target.
	 */
	public String signPDFToTmp(String filePath) {
		try {
			if (isReadyToSignWithRights()) {
				pki.setLabelMessage("Signing file , Please wait....");
				File f = new File(filePath);
				
				String tmpFileName = createTmpFileGetFilePath(f.getName());
				
				
				InputStream ins;
				
				
				ins = PrivilagedFunctions.getFileInputStream(filePath);
				
				OutputStream out =  PrivilagedFunctions.getFileOutputStream(tmpFileName);
				if (signPDF(ins, out)){
					pki.setLabelMessage("Signing PDF file completed.");
					return tmpFileName;
				}
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			pki.setLabelResourceMessage("errors.sign.signatureProcess");
			return null;
		}
		return null;
	}
	
	/**
	 * destFileName names the file in java.io.tmpdir; unlike the other variants this one sets no
	 * completion message.
	 */
	public String signPDFURLToTmp(String url,String destFileName) {
		
		try {
			if (isReadyToSignWithRights()) {
				pki.setLabelMessage("Signing file , Please wait....");
				
				String tmpFileName = createTmpFileGetFilePath(destFileName);
				
				InputStream ins;
				
				ins = PrivilagedFunctions.getInputStreamFromURL(url);
				
				OutputStream out = PrivilagedFunctions.getFileOutputStream(tmpFileName);
				if (signPDF(ins, out)){
					return tmpFileName;
				}
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			pki.setLabelResourceMessage("errors.sign.signatureProcess");
			return null;
		}
		return null;
		
	}
	
	/**
	 * The destination comes from a save dialog that opens only after a certificate is ready.
	 */
	public String signPDFToLocal(String filePath) {
		try {
			if (isReadyToSignWithRights()) {
				System.out.println("Signing file , Please wait....");
				pki.setLabelMessage("Signing file , Please wait....");
				String destFilePath = openSaveDialogGetFilePath();
				InputStream ins;
				
				ins = PrivilagedFunctions.getFileInputStream(filePath);
				
				OutputStream out = PrivilagedFunctions.getFileOutputStream(destFilePath);
				
				if (signPDF(ins, out)){
					return destFilePath;
				}
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			
			pki.setLabelResourceMessage("errors.sign.signatureProcess");
			return null;
		}
		return null;
		
	}
	
	/**
	 * Everything runs in one privileged block; it returns the output path on success, "" when
	 * signing fails or throws, and null when no certificate is ready.
	 */
	public String signPDFToLocal(final String filePath, final String inputSignatureRect) {
		
		return (String) AccessController.doPrivileged(
				new PrivilegedAction() {
				
					public Object run() {
						try {
							if (isReadyToSignWithRights()) {
								System.out.println("Signing PDF file , Please wait....");
								pki.setLabelMessage("Signing PDF file , Please wait....");
								
								// lastLocation is the index of the last dot, so "/tmp/my_pdf.pdf"
								// produces "/tmp/my_pdfSigned.pdf".
								int lastLocation =  filePath.lastIndexOf(".");
								
								// signed copy is written next to the source as <name>Signed.<ext>
								String output =  filePath.substring(0, lastLocation) + "Signed" + filePath.subSequence(lastLocation, filePath.length());
								
								InputStream ins;
								ins = PrivilagedFunctions.getFileInputStream(filePath);
								OutputStream out = PrivilagedFunctions.getFileOutputStream(output);
								// The caller's rectangle goes to the three-argument overload,
								// which also applies pdfReason and pdfLocation.
								if (signPDF(ins, out,inputSignatureRect)){
									pki.setLabelMessage("Signing file completed successfully");
									return output;
								}
								return "";
							}
						} catch (Exception e) {
							
							System.out.println("Somthing went wrong while signing PDF file");
							pki.setLabelMessage("Somthing went wrong while signing PDF file");
							System.out.println("Exception ==>" + e);
							e.printStackTrace();
							
							return "";
						}
						
						return null;
					}
				});
	}
	
	public String signPDFURLToLocal(String url,String destFileName) {
		
		try {
			if (isReadyToSignWithRights()) {
				pki.setLabelMessage("Signing file , Please wait....");
				// the signed file takes the page's name, in the folder of the file chosen
				String destFilePath = new File(openSaveDialogGetFilePath()).getParent() + File.separator;
				destFilePath+=destFileName;
				
				InputStream ins;
				ins = PrivilagedFunctions.getInputStreamFromURL(url);
				
				OutputStream out = PrivilagedFunctions.getFileOutputStream(destFilePath);
				if (signPDF(ins, out)){
					return destFilePath;
				}
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			pki.setLabelResourceMessage("errors.sign.signatureProcess");
			return null;
		}
		return null;
		
	}

	/**
	 * PrivilegedAction.run cannot throw checked exceptions, so a failure's message is collected in
	 * sb and rethrown as a CertificateException after the block. A failure whose message is null
	 * still appends "null", which is non-empty, so it is rethrown as well.
	 */
	private boolean isReadyToSignWithRights() throws CertificateException  {
		functionName = "isReadyToSignWithRights():";
		Boolean result;
		final StringBuffer sb = new StringBuffer();

		result = (Boolean) AccessController.doPrivileged(
				new PrivilegedAction() {
				
					public Object run() {
						try {
							return isReadyToSign();
						} catch (Exception e) {
							sb.append(e.getMessage());
							e.printStackTrace(System.out);
							return false;
						}
						
					}
				});

		if(sb.toString() != null && sb.toString().trim().length() > 0)
			throw new CertificateException(sb.toString());
		
	return	result;
	}

	/**
	 * Returns true at once when a key is cached. Otherwise it opens a modal CertDialog1 filtered
	 * by the expiry flag, CA names, certificate classes and the preferred serial number and
	 * thumbprint, then caches the key, chain and derived strings from the chosen certificate.
	 */
	private boolean isReadyToSign() throws ParseException, KeyStoreException, NoSuchAlgorithmException, CertificateEncodingException, UnsupportedEncodingException, UnrecoverableKeyException {
		functionName = "isReadyToSign():";

		CertDialog1 certDialog = null;
		debug("In Ready to sign");
		
		if (!isComponentValid) {
			pki.setLabelMessage("Validity Expired.");
			debug("Validity Expired");
			return false;
		}

		// Because of this shortcut, changes to filters or preferences take effect only after
		// clearCertSelection.
		if (clientPrivateKey != null) {
			return true;
		}
		
		debug("In Ready to sign");
		
		debug("CHECK POINT 5");
		certDialog = new CertDialog1(true, pki, server_date);
		
		certDialog.setExpiryStatus(isExpiredOn);
		certDialog.setAllowedCANames(allowedCANamesList);
		certDialog.setAllowedCertClasses(allowedCertClassesList);
		
		certDialog.setPreferedCertData(serialNo, thumbPrint,showDialog);
		
		certDialog.selectCertificateForSigning();
		
		// Copied even when the user picks no certificate.
		isCRLAccessible = certDialog.isCRLAccessible();
		
		preferedCert = certDialog.getReturnCertObject();
		debug("preferedCert:" + preferedCert);
		
		if (preferedCert != null) {
			this.clientPrivateKey = certDialog.getReturnPrivateKey();
			this.selectedCertChain = certDialog.getReturnCertChain();
			debug("clientPrivateKey:" + (clientPrivateKey != null ? clientPrivateKey.getAlgorithm() : null));
			// Public key and certificate are Base64-encoded so the page can read them back through
			// the getters below.
			this.clientPublicKey = Base64Service.encode(preferedCert
					.getPublicKey().getEncoded());
			
			this.clientCertStr = Base64Service.encode(preferedCert.getEncoded());
			debug("clientPublicKey:" + clientPublicKey);
			
			// getCertParams returns a map whose "srNo" and "thumbPrint" entries feed the fields;
			// the FromCertStr getters read its other entries.
			Map certParam = CertVerificationService.getCertParams(preferedCert);
			
			this.clientCertSrNo = (String) certParam.get("srNo");
			this.clientCertThumbPrint = (String) certParam.get("thumbPrint");
			this.clientCertAlias = certDialog.getReturnCertAlias();
			
			debug("set to hidden field");

			return true;
		} else {
			pki.setLabelResourceMessage("message.run.nocertificate");
			debug("No valid certificate selected.");
			
			return false;
		}
	}
	
	/**
	 * Returns the chosen file, or null when the dialog is cancelled or closed.
	 */
	private File openSaveDialogGetFile() { // save dialog
		return (File) AccessController.doPrivileged(
				new PrivilegedAction() {
				
					public Object run() {
						JFileChooser fSelector = new JFileChooser();
						int answer = fSelector.showSaveDialog(pki);
						return answer == JFileChooser.APPROVE_OPTION ? fSelector.getSelectedFile() : null;
					}
				});
	}
	
	private String openSaveDialogGetFilePath() { // save dialog
		File f = openSaveDialogGetFile();
		
		if (f != null)
			return f.getAbsolutePath();
		else
			return null;
	}
	
	//to show open dialog and get selected file.
	private File openFileDialogGetFile() {
		
		return (File) AccessController.doPrivileged(
				new PrivilegedAction() {
				
					public Object run() {
						JFileChooser fSelector = new JFileChooser();
						int answer = fSelector.showOpenDialog(pki);
						
						return answer == JFileChooser.APPROVE_OPTION ? fSelector.getSelectedFile() : null;
					}
				});
		
	}
	
	//to show open dialog and get selected file path.
	private String openFileDialogGetFilePath() { 
		File f = openFileDialogGetFile();
		
		if (f != null)
			return f.getAbsolutePath();
		else
			return null;
	}
	
	//to create tempfile in java.io.tmpdir path and get temp file class object.
	private File createTempFile(final String fileName) {
		
		return (File) AccessController.doPrivileged(
				new PrivilegedAction() {
				
					public Object run() {
						String dir = System.getProperty("java.io.tmpdir");
						File f = null;
						
						try {
							 f = new File(dir, fileName);
							 // createNewFile returns false when the file already exists, and the
							 // existing file is still returned; only an IOException turns the
							 // result into null.
							 f.createNewFile();
						} catch (IOException ioe) {
							debug(ioe.getMessage());
							f = null;
						}
						return f;
					}
				});
	}
	
	//to create tempfile in java.io.tmpdir path and get temp file path.
	private String createTmpFileGetFilePath(String fileName) { // full path
		File f = createTempFile(fileName);
		
		if (f != null)
			return f.getAbsolutePath();
		else
			return null;
	}
	
	/**
	 * SHA-1 of the string's bytes in the platform default charset, Base64-encoded; the 20-byte
	 * digest becomes 28 characters. Any failure, including null input, returns null.
	 */
	public String generateMDHash(String inSrt) {
		
		MessageDigest md = null;
		
		try {
			md = MessageDigest.getInstance("SHA1");
			byte bt[] = md.digest(inSrt.getBytes());
			return Base64Service.encode(bt);
			
		} catch (Exception e) {
			return null;
		}
		
	}
	
	
	
	/**
	 * Reflects the most recent certificate selection and stays false until one has run.
	 */
	public boolean isCRLAccessible(){
		return this.isCRLAccessible;
	}
	
	 
	/**
	 *  Get Server Date
	 * */
	
	public String getServerDate(){
		return this.server_date;
	}
		
	/**get String Representation of public key of certificate selected for signing. */
	public String getClientPublicKeyString(){
		functionName = "getClientPublicKeyString():";
		return clientPublicKey;
	}
	
	/**
	 * get Base64 String representation clients Certificate
	 */
	public String getClientCertString(){
		functionName = "getClientCertString():";
		return clientCertStr;
	}
	
	/**
	 * get serial number of clients certificate
	 */
	public String getClientCertSrNo(){
		functionName = "getClientCertSrNo():";
		return clientCertSrNo;
	}
	
	/**
	 * get client's thumbprint
	 */
	public String getClientThumbPrint(){
		functionName = "getClientThumbPrint():";
		return clientCertThumbPrint;
	}
	
	/**
	 * get Alias of clients certificate
	 */
	public String getClientCertAlias(){
		functionName = "getClientCertAlias():";
		return clientCertAlias;
	}

	
	
	/**
	 * Get Certificate information from certificate string.
	 */
	
	public String getSrNoFromCertStr(String certStr) throws CertificateException, IOException, NoSuchAlgorithmException {
		// Each FromCertStr getter decodes the Base64 certificate afresh and reads one value from
		// it, so one bad string makes only that call throw.
		X509Certificate cert = CertificateService
				.loadCertificateFromBase64(certStr);
		Map params = CertVerificationService.getCertParams(cert);
		return (String) params.get("srNo");
	}
	
	
	public String getThumbprintFromCertStr(String certStr) throws CertificateException, IOException, NoSuchAlgorithmException {
		X509Certificate cert = CertificateService
		.loadCertificateFromBase64(certStr);
		Map params = CertVerificationService.getCertParams(cert);
		return (String) params.get("thumbPrint");
	}
		
	public String getSubjectDNFromCertStr(String certStr) throws CertificateException, IOException, NoSuchAlgorithmException{
		X509Certificate cert = CertificateService.loadCertificateFromBase64(certStr);
		return cert.getSubjectDN().getName();
	}
	
	public String getIssuerDNFromCertStr(String certStr) throws CertificateException, IOException, NoSuchAlgorithmException{
		X509Certificate cert = CertificateService.loadCertificateFromBase64(certStr);
		return cert.getIssuerDN().getName();
	}
	
	public String getIssueDateFromCertStr(String certStr) throws CertificateException, IOException, NoSuchAlgorithmException{
		X509Certificate cert = CertificateService.loadCertificateFromBase64(certStr);
		Date issueDate = cert.getNotBefore();
		// Formats the notBefore date with the fixed pattern day/month/four-digit year.
		return DateUtility.getDateStringFromDate(issueDate,"dd/MM/yyyy");
	}
	
	public String getFormattedIssueDateFromCertStr(String certStr, String format) throws CertificateException, IOException, NoSuchAlgorithmException{
		X509Certificate cert = CertificateService.loadCertificateFromBase64(certStr);
		Date issueDate = cert.getNotBefore();
		return DateUtility.getDateStringFromDate(issueDate,format);
	}
	
	public String getExpiryDateFromCertStr(String certStr) throws CertificateException, IOException, NoSuchAlgorithmException, ParseException{
		X509Certificate cert = CertificateService
				.loadCertificateFromBase64(certStr);
		Map params = CertVerificationService.getCertParams(cert);
		Date expDate = (Date) params.get("expDate");
		
		// Formatting to the medium US date and parsing it back gives midnight of the same calendar
		// day in the default time zone, so the dd/MM/yyyy result is that local day.
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
		String formatted = df.format(expDate);
		Date date1 = df.parse(formatted);
		return DateUtility.getDateStringFromDate(date1,"dd/MM/yyyy")	;
	}
	
	public String getFormattedExpiryDateFromCertStr(String certStr, String format) throws CertificateException, IOException, NoSuchAlgorithmException{
		X509Certificate cert = CertificateService
				.loadCertificateFromBase64(certStr);
		Map params = CertVerificationService.getCertParams(cert);
		Date expDate = (Date) params.get("expDate");

		return DateUtility.getDateStringFromDate(expDate,format);
	}	
	
	public String getAkiFromCertStr(String certStr) throws CertificateException, IOException, NoSuchAlgorithmException  {
		X509Certificate cert = CertificateService
				.loadCertificateFromBase64(certStr);
		Map params = CertVerificationService.getCertParams(cert);
		return (String) params.get("aki");
	}
	
	public String getSkiFromCertStr(String certStr) throws CertificateException, IOException, NoSuchAlgorithmException  {
		X509Certificate cert = CertificateService
				.loadCertificateFromBase64(certStr);
		Map params = CertVerificationService.getCertParams(cert);
		return (String) params.get("ski");
	}
	
	public String getClassFromCertStr(String certStr) throws CertificateException, IOException, NoSuchAlgorithmException {
		X509Certificate cert = CertificateService
				.loadCertificateFromBase64(certStr);
		Map params = CertVerificationService.getCertParams(cert);
		return (String) params.get("certClass");
	}
		
	public String getPublicKeyStrFromCertStr(String certStr) throws NoSuchAlgorithmException, CertificateException, IOException {
		X509Certificate cert = CertificateService
				.loadCertificateFromBase64(certStr);
		Map params = CertVerificationService.getCertParams(cert);
		PublicKey tmpKey = (PublicKey)params.get("publicKey");
		// Base64 of the encoded key, the same form loadPublicKeyFromString and verifyTextSHA2
		// expect.
		return Base64Service.encode(tmpKey.getEncoded());
	}
	
	/**
	 * Methods to display certificate information dialog
	 */

	public void displayCertInfo(String certStr) {
		
		// A blank string returns before the validity check, so nothing is shown on the panel.
		if (certStr ==null || certStr.trim().length() ==0) {
			debug("Certificate String supplied cannot be null Or blank.");
			return;
		}
		
		if (!isComponentValid) {
			pki.setLabelMessage("Validity Expired.");
			debug("Validity Expired");
			return;
		}
		
		// The modal dialog blocks this call until the user closes it; load or display errors are
		// only logged.
		VerifyDialog2 vd = new VerifyDialog2(true);
		try {
			vd.loadAndDisplayCertificateInfo(certStr);
		} catch (Exception e) {
			debug("Unable to display certificate info, Error:"+e.getMessage());
		}
	}
	
	
	public String selectFile(){
		// Returns null when the user cancels.
		return openFileDialogGetFilePath();
	}
	
	public String selectFileToSave(){
		return openSaveDialogGetFilePath();
	}
	
	
	/**
	 * For XML signing
	 */
	
	
	public boolean doXMLSignatureInSameFile(String fileNamePath){
		InputStream inStream = null;
		
		functionName = "doXMLSignatureInSameFile(String fileNamePath)";
		
		if (!isComponentValid) {
			pki.setLabelMessage("Validity Expired.");
			debug("Validity Expired");
			return false;
		}
				
		if (!isSignAllow()) {
			return false;
		}
		
		
		try {
			if (isReadyToSignWithRights()) {

				// The extension test is case-insensitive, so "data.XML" passes; any other file
				// returns false after a certificate has already been chosen.
				if (fileNamePath.toLowerCase().endsWith(".xml")) {
					
					
					// The file is opened twice because the first stream is consumed by the
					// already-signed check, so signing needs a fresh one.
					inStream = PrivilagedFunctions.getFileInputStream(fileNamePath);
					
					if(XMLSignatureService.isXMLAlreadySigned(inStream))
					{
						pki.setLabelMessage("XML file already signed");
						inStream.close();
						return false;
					}
					inStream.close();
					
					// sign with certificate
					inStream = PrivilagedFunctions.getFileInputStream(fileNamePath);
					
					Document doc = XMLSignatureService.doXMLSignature(inStream, preferedCert, clientPrivateKey);
					inStream.close();
														
					// Writes the signed document over the source path, which is why the input
					// stream is closed before this point.
					FileOutputStream fous = PrivilagedFunctions.getFileOutputStream(fileNamePath);
					TransformerFactory tf = TransformerFactory.newInstance();
					Transformer trans = tf.newTransformer();
					trans.transform(new DOMSource(doc), new StreamResult(fous));
					fous.flush();
					fous.close();
					return true;
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			pki.setLabelResourceMessage("errors.sign.signatureProcess");
			
			return false;
		}
		
		return false;
	}

	/**
	 * Checks for an existing signature before any certificate prompt, then calls
	 * clearCertSelection so that each call makes the user choose a certificate again.
	 */
	public boolean doXMLSignatureInAnotherFile(String fileNamePath){
		
		if (!isComponentValid) {
			pki.setLabelMessage("Validity Expired.");
			debug("Validity Expired");
			return false;
		}
		
		pki.setLabelMessage("Signing XML file, Please wait....");
		InputStream inStream = null;
		
		try {
			inStream = PrivilagedFunctions.getFileInputStream(fileNamePath);
			
			if(XMLSignatureService.isXMLAlreadySigned(inStream))
			{
				pki.setLabelMessage("XML file already signed");
				inStream.close();
				return false;
			}
			
			inStream.close();
		} catch (Exception e) {
			e.printStackTrace(System.out);
			pki.setLabelResourceMessage("errors.sign.signatureProcess");
			return false;
		}
		
		clearCertSelection();
		functionName = "doXMLSignatureInAnotherFile(String fileNamePath)";
		String hash = null;
		if (!isSignAllow()) {
			return false;
		}
		
		
		try {
			if (isReadyToSignWithRights()) {

				// Only the exact suffixes ".xml" and ".XML" pass, so "a.Xml" returns false.
				if (fileNamePath.endsWith(".xml")||fileNamePath.endsWith(".XML")) {
					inStream = PrivilagedFunctions.getFileInputStream(fileNamePath);
					
					Document doc = XMLSignatureService.doXMLSignature(inStream, preferedCert, clientPrivateKey);
					inStream.close();
														
					// The signed document goes to a path chosen in a save dialog, and the source
					// file is left unchanged.
					String outFileNamePath = openSaveDialogGetFilePath();
					FileOutputStream fous = PrivilagedFunctions.getFileOutputStream(outFileNamePath);
					TransformerFactory tf = TransformerFactory.newInstance();
					Transformer trans = tf.newTransformer();
					trans.transform(new DOMSource(doc), new StreamResult(fous));
					fous.flush();
					fous.close();
					return true;
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			pki.setLabelResourceMessage("errors.sign.signatureProcess");
			return false;
		}
		
		return false;
		
	}

	
	/**
	 * For verification of signed xml file
	 */
	
	public boolean vlidateSignedXml(String fileNamePath){
		
		// Needs no certificate and does not test isComponentValid; it returns
		// XMLSignatureService's verdict and shows it on the panel.
		try {
			pki.setLabelMessage("validating XML file, Please wait....");
			
			InputStream inStream = PrivilagedFunctions.getFileInputStream(fileNamePath);
			
			boolean result = XMLSignatureService.validateSignedXml(inStream);
			
			if(result){
				pki.setLabelMessage("XML Validated Sucessfully");
			}else{
				pki.setLabelMessage("Invalid XML Signature");
			}
			
			inStream.close();
			return result;
		} catch (Exception e) {
			e.printStackTrace(System.out);
			
			pki.setLabelResourceMessage("errors.sign.signatureProcess");
			return false;
		}
	
	}
	
	/**
	 * Certificate Laoding From Url
	 */
	 
	public String loadCrertificateFromUrl(String url){
		

		if (!isComponentValid) {
			pki.setLabelMessage("Validity Expired.");
			debug("Validity Expired");
			return null;
		}
		
		try{
		
		
		byte bytes[] = new byte[5120];
		
		InputStream inStream ;
		
		inStream = PrivilagedFunctions.getInputStreamFromURL(url);
		// the URL's whole data, as PrivilagedFunctions reads it all
		bytes = new byte[inStream.available()];
		inStream.read(bytes);
		inStream.close();
		
		X509Certificate cert = CertificateService.loadCertificateFromBytes(bytes);
		
		// getEncoded yields DER, so the result has the same Base64 form as getClientCertString.
		return Base64Service.encode(cert.getEncoded());
		
		}catch(Exception e){
			e.printStackTrace(System.out);
			pki.setLabelMessage("Loading Certifcate fails");
			
		}
		
		return null;
		
	}

	
	/**
	 * For signing simple text strings.
	 */
	
	public String signTextSHA2(String data){
		functionName = "signText(orgText):";

		if (!isComponentValid) {
			pki.setLabelMessage("Validity Expired.");
			debug("Validity Expired");
			return null;
		}
		
		debug("SIGN CHECK 1 data:" + data);
		
		String hash = null;
		debug("isSignAllow():" + isSignAllow());
		if (!isSignAllow()) {
			return null;
		}
		
		try {
			if (isReadyToSignWithRights()) { 
				if(clientPrivateKey==null){
					debug("ClientPrivateKey IS NULL");
				}
				
				debug("SIGN CHECK 3 Data to sign:" + data);
				
				// hash actually holds the Base64 signature, which verifyTextSHA2 later accepts
				// back as its hash argument.
				hash = Base64Service.encode(SigningServiceSHA2.signStringSHA2(clientPrivateKey,data));

				debug("SIGN CHECK 3 hash:" + hash);
				
				return hash;
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			pki.setLabelResourceMessage("errors.sign.signatureProcess");
			return null;
		}
		
		return null;
		
		
	}
	
	
	/**
	 * For verifying text
	 */
	public boolean verifyTextSHA2(String text, String hash, String tmppubKey){
		functionName = "verifyTextSHA2(orgText,hash,pubkey):";
		
		
		if (!isComponentValid) {
			pki.setLabelMessage("Validity Expired.");
			debug("Validity Expired");
			return false;
		}
		
		boolean result = false;
		
		// Any blank argument returns false without changing the panel message.
		if (text == null || text.trim().length() == 0) {
			debug("Verify: text value missing");
			return false;
		} else if (hash == null || hash.trim().length() == 0) {
			debug("Verify: text value missing");
			return false;
		} else if (tmppubKey == null || tmppubKey.trim().length() == 0) {
			debug("Verify: text value missing");
			return false;
		}
		
		try {
		// The key string has the form given by getClientPublicKeyString; a bad key gives null from
		// loadPublicKeyFromString rather than an exception.
		PublicKey tempPublicKey = loadPublicKeyFromString(tmppubKey);
		result = SigningServiceSHA2.verifyStringSHA2(tempPublicKey,hash,text);
		
		debug("result:" + result);
		
		} catch (Exception e) {
		 debug(e);
			
			result = false;
		}
		
		if (result) {
			pki.setLabelMessage("verified  successfully");
		}else{
			pki.setLabelMessage("verification failed.");
		}
		
		return result;
		
		
	}
	
	/**
	 * Decodes the data, asks for a save path and writes the bytes there; it returns that path, or
	 * "" on any failure, which includes a cancelled dialog because FileOutputStream rejects a null
	 * name.
	 */
	public String getbase64StringToFile(final String base64String) throws Exception {
		
		return (String) AccessController.doPrivileged(
				new PrivilegedAction() {
				
					public Object run() {
						try{
							
							byte[] data = Base64Service.decode(base64String);
							String Filepah = selectFileToSave();
							FileOutputStream fileOuputStream = new FileOutputStream(Filepah);
					        fileOuputStream.write(data);
					        fileOuputStream.close();
					        return Filepah;
						
						}catch(Exception ex){
							ex.printStackTrace();
							return "";
							}
						}
					});
	}
	
	
	/**
	 * Reads the chosen file in 4096-byte chunks and returns it as Base64; a cancelled dialog or
	 * any read error gives "".
	 */
	public String getFilebase64String() throws Exception {
		
		return (String) AccessController.doPrivileged(
				new PrivilegedAction() {
				
					public Object run() {
						try{
							String filePAth = selectFile();
					        ByteArrayOutputStream ous = null;
					        InputStream ios = null;
					        byte[] buffer = new byte[4096];
					        ous = new ByteArrayOutputStream();
					        ios = new FileInputStream(filePAth);
					        int read = 0;
					        while( (read = ios.read(buffer)) != -1 ) {
							  ous.write(buffer, 0, read);
							}
						    ous.close();
		    				ios.close();
		    				return Base64Service.encode(ous.toByteArray());
						}catch(Exception ex){
							ex.printStackTrace();
							return "";
						}
					}
				});
	}
				
	
	/**
	 * Writes the decoded PDF to my_pdf.pdf in java.io.tmpdir, signs it through signPDFToLocal into
	 * my_pdfSigned.pdf next to it, and returns that file as Base64. It returns null when the
	 * temporary write fails or when no certificate is ready.
	 */
	public String signPDFTobase64String(final String base64String,final String inputSignatureRect) throws Exception {
		
		final File pdfFile = new File(createTmpFileGetFilePath("my_pdf.pdf"));
		
		Boolean result = (Boolean) AccessController.doPrivileged(
				new PrivilegedAction() {
				
					public Object run() {
						try{
							
				            FileOutputStream fos = new FileOutputStream(pdfFile);
					        fos.write(Base64Service.decode(base64String));
					        fos.flush();
					        fos.close();
							return true;
						}catch(Exception e){
							e.printStackTrace(System.out);
						}
						return false;
					}
				});
		
		System.out.println("Result ==> "+ result);
		if (!result.booleanValue())
			return null;
			
	    	
	    	final String out = signPDFToLocal(pdfFile.getCanonicalPath(),inputSignatureRect);
			String base64PdfFile = null;
			
	        // signPDFToLocal returns null only when no certificate was ready, so the signed file
	        // is read back in every other case.
	        if(out != null){
	        	base64PdfFile = (String) AccessController.doPrivileged(
	    				new PrivilegedAction() {
	    				
	    					public Object run() {
	    						try{
	    							
	    							FileInputStream fileInputStream=null;
	    							
	    							File signedFile = new File(out);
	    							
	    							byte[] bFile = new byte[(int) signedFile.length()];
	    					           
	    					        //convert file into array of bytes
	    							fileInputStream = new FileInputStream(signedFile);
	    							fileInputStream.read(bFile);
	    							fileInputStream.close();
	    					 
	    							String base64PdfFile = Base64Service.encode(bFile);
	    							System.out.println("base64PdfFile ==>" + base64PdfFile);
	    						
	    						return base64PdfFile;
	    						
	    						}catch(Exception e){
	    							e.printStackTrace(System.out);
	    						}
	    						return null;
	    					}
	    				});
	        	
	        }	
		return base64PdfFile;
	}
	
		
	/**
	 * Runs outside a browser: init is not called, so no page parameters are read and only the
	 * server date is set directly before a file is picked, encoded and signed with a fixed
	 * rectangle.
	 */
	public static void main(String args[]) throws MalformedURLException, Exception{
		
		PKICtrl ctrl = new PKICtrl();
		ctrl.server_date = "16/11/2016 15:38 +0530";
		String a = ctrl.getFilebase64String();
		System.out.println("a ==> " + a);
		ctrl.signPDFTobase64String(a, "100,100,200,250");
		System.exit(0);
	}

}
