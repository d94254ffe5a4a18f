/*
 * Shows one certificate's subject, issuer, serial, validity dates and thumbprint, and can check a
 * signature hash against data using that certificate's public key. A caller either calls
 * loadAndDisplayCertificateInfo just to show a certificate, or first calls one of the six set
 * methods to store the certificate, hash, source and form and then calls verify(). showCertificate
 * fills the labels and returns the public key, which verify() hands to SigningService or
 * SigningServiceSHA2 according to the stored source type and isSHA2 flag. display() packs, centres
 * and shows the dialog.
 */
package com.dalsadex.ctrl.pki;

import com.dalsadex.pki.util.CertVerificationService;
import com.dalsadex.pki.util.CertificateService;
import com.dalsadex.pki.util.DateUtility;
import com.dalsadex.pki.util.SigningService;
import com.dalsadex.pki.util.SigningServiceSHA2;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows a certificate's details and, for verify(), the result of verifying a signature hash of
 * text, a local file or URL data with the certificate's public key (SHA1 or SHA2 forms).
 */
public class VerifyDialog2 extends javax.swing.JDialog {

	/**
	 * Source kinds stored by the setters. verify() compares sourceType against these, and a
	 * sourceType left at 0 matches none of them, so result stays false.
	 */
	private static final int DATA = 1;
	private static final int FILE = 2;
	private static final int URL = 3;

	/**
	 * Inputs kept between a setter and verify(). Depending on sourceType, source holds the text
	 * itself, a file path or a URL.
	 */
	private String base64Cert;
	private String hash;
	private String source;
	private int sourceType;
	private boolean isSHA2;

	private JLabel lblSubject = new JLabel();
	private JLabel lblIssuer = new JLabel();
	private JLabel lblSerial = new JLabel();
	private JLabel lblValidFrom = new JLabel();
	private JLabel lblValidTo = new JLabel();
	private JLabel lblThumbPrint = new JLabel();
	private JLabel lblResult = new JLabel(" ");

	/**
	 * The owner is null, so the dialog has no parent frame. When the window is closed,
	 * DISPOSE_ON_CLOSE releases it just as the OK button does.
	 */
	public VerifyDialog2(boolean modal) {
		super((Frame) null, modal);
		setTitle("Certificate Information");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// A GridLayout with zero rows and two columns adds a row for each pair, so the add order
		// must stay label then value.
		JPanel info = new JPanel(new GridLayout(0, 2, 5, 5));
		info.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		info.add(new JLabel("Subject:"));
		info.add(lblSubject);
		info.add(new JLabel("Issuer:"));
		info.add(lblIssuer);
		info.add(new JLabel("Serial No:"));
		info.add(lblSerial);
		info.add(new JLabel("Valid From:"));
		info.add(lblValidFrom);
		info.add(new JLabel("Valid To:"));
		info.add(lblValidTo);
		info.add(new JLabel("Thumbprint:"));
		info.add(lblThumbPrint);

		JButton cmdOK = new JButton("OK");
		// Hiding the dialog ends a modal display() in which a caller such as verify() is blocked
		// in setVisible(true).
		cmdOK.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				setVisible(false);
				dispose();
			}
		});
		JPanel bottom = new JPanel(new BorderLayout());
		bottom.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
		bottom.add(lblResult, BorderLayout.CENTER);
		bottom.add(cmdOK, BorderLayout.EAST);

		getContentPane().add(info, BorderLayout.CENTER);
		getContentPane().add(bottom, BorderLayout.SOUTH);
	}

	public void loadAndDisplayCertificateInfo(String base64Cert) throws CertificateException, NoSuchAlgorithmException {
		showCertificate(base64Cert);
		display();
	}

	public void setDataVerificationInfo(String base64Cert, String hash, String text) {
		setVerificationInfo(base64Cert, hash, text, DATA, false);
	}

	public void setDataVerificationInfoSHA2(String base64Cert, String hash, String text) {
		setVerificationInfo(base64Cert, hash, text, DATA, true);
	}

	public void setLocalFileVerificationInfo(String base64Cert, String hash, String file) {
		setVerificationInfo(base64Cert, hash, file, FILE, false);
	}

	public void setLocalFileVerificationInfoSHA2(String base64Cert, String hash, String file) {
		setVerificationInfo(base64Cert, hash, file, FILE, true);
	}

	public void setURLVerificationInfo(String base64Cert, String hash, String url) {
		setVerificationInfo(base64Cert, hash, url, URL, false);
	}

	public void setURLVerificationInfoSHA2(String base64Cert, String hash, String url) {
		setVerificationInfo(base64Cert, hash, url, URL, true);
	}

	/**
	 * This only stores the values; nothing is decoded or checked until verify() runs.
	 */
	private void setVerificationInfo(String base64Cert, String hash, String source, int sourceType, boolean isSHA2) {
		this.base64Cert = base64Cert;
		this.hash = hash;
		this.source = source;
		this.sourceType = sourceType;
		this.isSHA2 = isSHA2;
	}

	/**
	 * Verifies the hash set before, shows the certificate and the result, and returns the result
	 * once the dialog is closed.
	 */
	public boolean verify() {
		// Any exception is printed and counted as failure, from decoding the certificate to
		// reading the file or URL, so the dialog still opens with the failed message.
		boolean result = false;
		try {
			// The labels are filled before verification, so they still show when one of the verify
			// calls throws.
			PublicKey key = showCertificate(base64Cert);
			if (sourceType == DATA) {
				result = isSHA2 ? SigningServiceSHA2.verifyStringSHA2(key, hash, source)
						: SigningService.verifyString(key, hash, source);
			} else if (sourceType == FILE) {
				result = isSHA2 ? SigningServiceSHA2.verifyFileSHA2(key, hash, source)
						: SigningService.verifyFile(key, hash, source);
			} else if (sourceType == URL) {
				result = isSHA2 ? SigningServiceSHA2.verifyDataFromHttpURLSHA2(key, hash, source)
						: SigningService.verifyDataFromHttpURL(key, hash, source);
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			result = false;
		}
		setTitle("Signature Verification");
		lblResult.setText(result ? "Signature verified successfully." : "Signature verification failed.");
		display();
		return result;
	}

	/**
	 * Serial and thumbprint come from getCertParams as uppercase hex, e.g. serial 4660 shows as
	 * 1234. The thumbprint is the SHA-1 of the encoded certificate.
	 */
	private PublicKey showCertificate(String base64Cert) throws CertificateException, NoSuchAlgorithmException {
		X509Certificate cert = CertificateService.loadCertificateFromBase64(base64Cert);
		Map params = CertVerificationService.getCertParams(cert);
		lblSubject.setText(cert.getSubjectDN().getName());
		lblIssuer.setText(cert.getIssuerDN().getName());
		lblSerial.setText((String) params.get("srNo"));
		// SimpleDateFormat formats in the JVM's default time zone, so the times shown follow the
		// local zone.
		lblValidFrom.setText(DateUtility.getDateStringFromDate(cert.getNotBefore(), "dd/MM/yyyy HH:mm"));
		lblValidTo.setText(DateUtility.getDateStringFromDate(cert.getNotAfter(), "dd/MM/yyyy HH:mm"));
		lblThumbPrint.setText((String) params.get("thumbPrint"));
		return (PublicKey) params.get("publicKey");
	}

	/**
	 * pack() must run first so the size is known when setLocationRelativeTo(null) centres the
	 * dialog on screen.
	 */
	private void display() {
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
