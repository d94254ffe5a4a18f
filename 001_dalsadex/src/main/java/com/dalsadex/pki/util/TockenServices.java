package com.dalsadex.pki.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * The user's token off Windows, read through the JDK's SunPKCS11 provider with the PKCS#11
 * library that the system property pkcs11.library names. The PIN is asked for each time the
 * token is opened and is kept only to unlock its keys.
 */
public class TockenServices {

	/**
	 * Configured once and registered, so the library's Signature.getInstance calls find the
	 * provider of the token's keys, also of keys opened earlier.
	 */
	private static Provider provider = null;
	private char[] pin = null;

	public char[] getPin() {
		return pin;
	}

	/**
	 * Returns null when the user cancels the PIN prompt.
	 */
	public KeyStore getTokenKeyStore() throws Exception {
		if (provider == null) {
			String conf = "name=Token\nlibrary=" + System.getProperty("pkcs11.library");
			try {
				provider = (Provider) Provider.class.getMethod("configure", String.class)
						.invoke(Security.getProvider("SunPKCS11"), "--" + conf);
			} catch (NoSuchMethodException ex) { // Java 8
				provider = (Provider) Class.forName("sun.security.pkcs11.SunPKCS11")
						.getConstructor(InputStream.class)
						.newInstance(new ByteArrayInputStream(conf.getBytes()));
			}
			Security.addProvider(provider);
		}
		JPasswordField pinField = new JPasswordField(15);
		JOptionPane pane = new JOptionPane(new Object[] { "Enter the PIN of your token:", pinField },
				JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		JDialog dialog = pane.createDialog("Token PIN");
		// The certificate dialog stays on top, so the prompt must too.
		dialog.setAlwaysOnTop(true);
		dialog.setVisible(true);
		dialog.dispose();
		if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue())) {
			return null;
		}
		pin = pinField.getPassword();
		// While the provider's session is logged in, load takes any PIN: log out first.
		((AuthProvider) provider).logout();
		KeyStore ks = KeyStore.getInstance("PKCS11", provider);
		ks.load(null, pin);
		return ks;
	}
}
