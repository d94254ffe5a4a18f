package com.dalsadex.ctrl.pki;

import com.dalsadex.pki.crl.Test;
import com.dalsadex.pki.util.CertVerificationService;
import com.dalsadex.pki.util.PrivilagedFunctions;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Checks the certificate chosen in CertDialog1 at the server date: its validity, its key usage
 * for the purpose, and that the CRL it names does not list it. A refusal is told to the user
 * with a message over the dialog.
 */
class CertValidator {

	private CertDialog1 parent;
	private X509Certificate cert;
	private Date date;
	/**
	 * Stays true when the certificate names no CRL. When no CRL it names can be read the
	 * certificate is still accepted and this turns false, which the dialog and the applet pass
	 * on to the page.
	 */
	private boolean crlAccessible = true;

	public CertValidator(CertDialog1 parent, KeyStore ks, String alias, Date date)
			throws KeyStoreException {
		this.parent = parent;
		this.cert = (X509Certificate) ks.getCertificate(alias);
		this.date = date;
	}

	public boolean isCRLAccissible() {
		return crlAccessible;
	}

	public boolean validateCert() {
		try {
			cert.checkValidity(date);
		} catch (CertificateExpiredException ex) {
			JOptionPane.showMessageDialog(parent, "The certificate has expired.");
			return false;
		} catch (CertificateNotYetValidException ex) {
			JOptionPane.showMessageDialog(parent, "The certificate is not yet valid.");
			return false;
		}
		if (isRevoked()) {
			JOptionPane.showMessageDialog(parent, "The certificate has been revoked.");
			return false;
		}
		return true;
	}

	public boolean validateCertForSigning() {
		if (!CertVerificationService.isSigningAllowed(cert)) {
			JOptionPane.showMessageDialog(parent, "The certificate is not meant for signing.");
			return false;
		}
		return validateCert();
	}

	public boolean validateCertForEncryption() {
		if (!CertVerificationService.isEncryptionAllowed(cert)) {
			JOptionPane.showMessageDialog(parent, "The certificate is not meant for encryption.");
			return false;
		}
		return validateCert();
	}

	public boolean validateCertForDocSigning() {
		if (!CertVerificationService.isDOCSigAllowed(cert)) {
			JOptionPane.showMessageDialog(parent, "The certificate is not meant for document signing.");
			return false;
		}
		return validateCert();
	}

	/**
	 * The CRL addresses are read from the CRL Distribution Points extension, whose URIs stand in
	 * its bytes as plain text. The first CRL that can be read decides.
	 */
	private boolean isRevoked() {
		byte[] crlDP = cert.getExtensionValue("2.5.29.31");
		if (crlDP == null) {
			return false;
		}
		List urls = Test.getCRLURL(new String(crlDP, java.nio.charset.StandardCharsets.ISO_8859_1));
		for (int i = 0; i < urls.size(); i++) {
			try {
				InputStream in = PrivilagedFunctions.getInputStreamFromURL((String) urls.get(i));
				X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
				in.close();
				crlAccessible = true;
				return crl.isRevoked(cert);
			} catch (Exception ex) {
				System.out.println("CRL not readable: " + urls.get(i));
				crlAccessible = false;
			}
		}
		return false;
	}
}
