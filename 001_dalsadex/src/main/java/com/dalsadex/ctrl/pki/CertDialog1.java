/*
 * Shows a modal Swing dialog that lists certificates from a platform keystore, lets the user pick
 * one, checks it with CertValidator against a server-supplied date, and then exposes the chosen
 * alias, certificate, private key and chain. Callers set filters and preferred serial/thumbprint
 * data first, then call a select method; selectCertificate may resolve a preferred certificate
 * without any dialog, otherwise it starts a worker thread whose run() loads the keystore, fills
 * the table and re-enables the buttons while the modal dialog blocks the caller. The OK handler
 * validates the chosen row for whichever purpose flag the calling wrapper set, and cancel or
 * closing leaves an empty alias.
 */
package com.dalsadex.ctrl.pki;

import com.dalsadex.pki.util.Base64Service;
import com.dalsadex.pki.util.CertVerificationService;
import com.dalsadex.pki.util.CertificateService;
import com.dalsadex.pki.util.DateUtility;
import com.dalsadex.pki.util.PDFSigService;
import com.dalsadex.pki.util.SystemCheck;
import com.dalsadex.pki.util.TockenServices;
import com.dalsadex.pkiconf.parser.PKIConfParser;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

class CertDialog1 extends javax.swing.JDialog implements Runnable
{

	/**
	 * Alias-to-X509Certificate map from loadCertificateMap; populateTable casts its values to
	 * X509Certificate and getPreferredCertificate walks its keys.
	 */
	private Map dataMap;
	/**
	 * Alias of the chosen certificate: null when none was resolved or the OK check failed, empty
	 * string after cancel or window close.
	 */
	private String returnCert;
	/**
	 * Worker started before the modal dialog is shown, because a modal setVisible(true) blocks the
	 * caller until the dialog is hidden.
	 */
	private Thread th = null;
	/**
	 * Parsed by DateUtility for both keystore filtering and validation, so certificates are judged
	 * against this date rather than the local clock.
	 */
	private String server_date = null;
	private Container con;
	/**
	 * Row the OK handler reads; set by the selection listener or by the preselection in
	 * populateTable, and 0 by default so OK without a click takes the first row.
	 */
	private int selectedRow = 0;
	/**
	 * Static, so shared by every dialog; when false the table forbids row selection and
	 * selectedRow keeps its default or preselected value.
	 */
	private static boolean ALLOW_ROW_SELECTION = true;
	private boolean isDebug = true;
	private PKICtrlPanel pki = null;

	/**
	 * Both preferred values are stored only when both are non-blank; isSelectionValid then
	 * requires the OK'd certificate to match both.
	 */
	private String preferedSrNo = null;
	private String preferedThumbPrint = null;
	private String selectedCertSrno = null;
	private KeyStore keyStore = null;
	/**
	 * When false and a valid preferred certificate is found, selectCertificate returns without
	 * showing the dialog.
	 */
	private boolean showDialog = true;
	private boolean lookForPreferedCert = false;
	/**
	 * Created only on the non-Windows path; supplies the PIN for reading the private key, and
	 * stays null for the Windows store.
	 */
	private TockenServices ts = null;
	/**
	 * Passed with the CA names and certificate classes to CertificateService, so these filters
	 * take effect at the next keystore load.
	 */
	private boolean expiryStatus = true;
	private String[] allowedCANames = null;
	private String[] allowedCertClasses = null;
	/**
	 * Purpose flags set by the selectCertificateFor... wrappers; they choose which rows
	 * populateTable lists and which CertValidator check the OK handler runs.
	 */
	private boolean checkForSigning = false;
	private boolean checkForEncryption = false;
	private boolean checkForDocSigning = false;
	/**
	 * Overwritten from CertValidator after each validation attempt.
	 */
	private boolean isCRLAccessible = true; // by default assume it is
											// accessible

	private static Map params;
	private static X509Certificate cert;

	public String getReturnCertAlias() {
		return returnCert;
	}
	
	public boolean isCRLAccessible() {
		return isCRLAccessible;
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}

	/**
	 * The certificate with this serial number is the selected row when the table is filled.
	 */
	public void setSelectedCertSrno(String srNo) {
		selectedCertSrno = srNo;
	}

	/**
	 * Looks the certificate up in the loaded keystore under returnCert, so it only has meaning
	 * after a select method has loaded the keystore.
	 */
	public X509Certificate getReturnCertObject() throws KeyStoreException {
		if (keyStore == null && !keyStore.isCertificateEntry(returnCert)) {
			return null;
		}
		return (X509Certificate) keyStore.getCertificate(returnCert);
	}

	/**
	 * The key is read with a null password for the Windows store and with the token PIN when the
	 * keystore came from TockenServices.
	 */
	public PrivateKey getReturnPrivateKey() throws KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException {
		if (keyStore == null && !keyStore.isCertificateEntry(returnCert)) {
			return null;
		}
		if(ts == null)
		{
			return (PrivateKey) keyStore.getKey(returnCert, null);
		}else
		{
			return (PrivateKey) keyStore.getKey(returnCert, ts.getPin());
		}
	}

	/**
	 * Returns the chain stored under the same alias, which main passes to PDF signing together
	 * with the private key.
	 */
	public Certificate[] getReturnCertChain() throws KeyStoreException {
		if (keyStore == null && !keyStore.isCertificateEntry(returnCert)) {
			return null;
		}
		return keyStore.getCertificateChain(returnCert);
	}

	/**
	 * Prints only when debugging is on and the object is non-null; the three-argument constructor
	 * turns debugging off.
	 */
	private void debug(Object obj) {
		if (isDebug && obj != null) {
			System.out.println(obj);
		}
	}

	/**
	 * initComponents runs after setModal and itself calls setModal(true), so the dialog ends up
	 * modal whichever value is passed.
	 */
	public CertDialog1(boolean modal, boolean debug, PKICtrlPanel pki,
			String server_date) {
		super.setModal(modal);
		isDebug = debug;
		this.server_date = server_date;
		this.pki = pki;
		initComponents();
	}

	public CertDialog1(boolean modal, PKICtrlPanel pki, String server_date) {
		this(modal, false, pki, server_date);
	}

	/**
	 * Null or blank arguments are ignored entirely, leaving earlier preferred data and the earlier
	 * showDialog value in place.
	 */
	public void setPreferedCertData(String psrNo, String thmbPrn,
			boolean showDialogIfNotFound) throws NullPointerException {
		if (psrNo != null && thmbPrn != null && psrNo.trim().length() > 0
				&& thmbPrn.trim().length() > 0) {
			preferedSrNo = psrNo;
			preferedThumbPrint = thmbPrn;
			showDialog = showDialogIfNotFound;
			lookForPreferedCert = true;
		}
	}

	/**
	 * Both buttons stay disabled until run() has loaded and listed the certificates, so OK cannot
	 * be pressed on an empty table.
	 */
	public void selectCertificate() throws ParseException, KeyStoreException,
			NoSuchAlgorithmException, CertificateEncodingException,
			UnsupportedEncodingException {
		// It will first look for prefered certificate
		cmdOK.setEnabled(false);
		cmdcancel.setEnabled(false);
		// Silent path: the keystore is loaded on the calling thread and the preferred alias looked
		// up; a failed lookup leaves returnCert null, which falls through to the dialog.
		if (lookForPreferedCert && !showDialog) {
			dataMap = loadCertificateMap();
			returnCert = getPreferredCertificate(preferedSrNo,
					preferedThumbPrint, dataMap);
			if (returnCert != null) {
				// If found in the list then validate it
				boolean valid = false;
				// The silent path runs the general validateCert check whatever purpose flag is
				// set.
				try {
					CertValidator val = new CertValidator(this, keyStore,
							returnCert, DateUtility
									.getDateFromString(server_date));
					valid = val.validateCert();
					isCRLAccessible = val.isCRLAccissible();
					System.out.println("this.isCRLAccessible  ::->" +isCRLAccessible);
				} catch (Exception ex) {
					valid = false;
					debug("Error while validating selected certificate.");
					ex.printStackTrace();
				}
				// A preferred certificate that fails validation is dropped and the preferred
				// lookup ends, so the code below falls back to the dialog.
				if (!valid) {
					returnCert = null;
					lookForPreferedCert = false;
				}
			}
		}
		// The worker fills the table while setVisible(true) blocks here until OK or cancel hides
		// the dialog.
		if (returnCert == null || showDialog) {
			th = new Thread(this);
			th.start();
			// show dialog for user to select certificate manually and validate
			// it before returning
			setVisible(true);

		}
	}
	
	/**
	 * Because selectCertificate blocks until the dialog is hidden, the flag is still set when the
	 * OK handler runs, and it is cleared only after selection ends.
	 */
	public void selectCertificateForSigning() throws ParseException, KeyStoreException,
	NoSuchAlgorithmException, CertificateEncodingException,
	UnsupportedEncodingException {
		checkForSigning = true;
		checkForEncryption = false;
		checkForDocSigning = false;
		selectCertificate();
		checkForSigning = false;
	}
	
	public void selectCertificateForEncryption() throws ParseException, KeyStoreException,
	NoSuchAlgorithmException, CertificateEncodingException,
	UnsupportedEncodingException {
		checkForSigning = false;
		checkForEncryption = true;
		checkForDocSigning = false;
		selectCertificate();
		checkForEncryption = false;
	}
	
	public void selectCertificateForDocSigning() throws ParseException, KeyStoreException,
	NoSuchAlgorithmException, CertificateEncodingException,
	UnsupportedEncodingException {
		checkForSigning = false;
		checkForEncryption = false;
		checkForDocSigning = true;
		selectCertificate();
		checkForDocSigning = false;
	}
	
	/**
	 * Skips any preferred-certificate lookup and always shows the dialog, using whatever purpose
	 * flags are currently set.
	 */
	public void selectCertificateFromPopup() {
		cmdOK.setEnabled(false);
		cmdcancel.setEnabled(false);
		th = new Thread(this);
		th.start();
		setVisible(true);
	}

	/**
	 * With preferred data stored, the chosen certificate must match both serial number and
	 * thumbprint ignoring case; without it any certificate found in the keystore passes, and any
	 * exception counts as invalid.
	 */
	private boolean isSelectionValid() {
		X509Certificate tmpCert = null;
		boolean isValid = false;
		try {
			tmpCert = getReturnCertObject();
			if (tmpCert == null) {
				return false;
			}
			if (preferedSrNo != null && preferedSrNo.trim().length() > 0
					&& preferedThumbPrint != null
					&& preferedThumbPrint.trim().length() > 0) {
				Map tmpParams = CertVerificationService.getCertParams(tmpCert);
				String tmpSrNo = (String) tmpParams.get("srNo");
				String tmpThmb = (String) tmpParams.get("thumbPrint");
				if (preferedSrNo.equalsIgnoreCase(tmpSrNo)
						&& preferedThumbPrint.equalsIgnoreCase(tmpThmb)) {
					isValid = true;
				}
			} else if (tmpCert != null) {
				isValid = true;

			}
		} catch (Exception ex) {
			isValid = false;
		}
		return isValid;
	}

	/**
	 * Resolves the preferred alias on the calling thread without showing the dialog or running
	 * CertValidator; returnCert is null when nothing matches, and blank arguments keep earlier
	 * stored values.
	 */
	public void selectPreferedCertificate(String psrNo, String thmbPrn)
			throws ParseException, KeyStoreException,
			NoSuchAlgorithmException, CertificateEncodingException,
			UnsupportedEncodingException {
		if (psrNo != null && thmbPrn != null && psrNo.trim().length() > 0
				&& thmbPrn.trim().length() > 0) {
			preferedSrNo = psrNo;
			preferedThumbPrint = thmbPrn;
			lookForPreferedCert = true;
		}
		dataMap = loadCertificateMap();
		returnCert = getPreferredCertificate(preferedSrNo, preferedThumbPrint,
				dataMap);
	}

	/**
	 * The keystore is loaded inside doPrivileged so the load runs with this code's own permissions
	 * rather than those of its callers.
	 */
	public Map loadCertificateMap() throws ParseException, KeyStoreException,
			NoSuchAlgorithmException, CertificateEncodingException,
			UnsupportedEncodingException {

		String rootSki = null;
		Map certMap = null;
		Map tmpCAMap = null;
		PKIConfParser parser = null;
		Date curDate = new java.util.Date();

		curDate = DateUtility.getDateFromString(server_date);

		System.out.println("Reading Configuration file");
		parser = new PKIConfParser();
		tmpCAMap = parser.getCAMap();
		rootSki = parser.getRootSki();

		keyStore = (KeyStore) java.security.AccessController
				.doPrivileged(new java.security.PrivilegedAction() {
					KeyStore defKs = null;

					public Object run() {
						try {
							System.out.println("Getting default keystore");
							// Windows uses the store from CertificateService; any other OS loads a
							// token keystore and keeps the TockenServices instance for its PIN.
							if (SystemCheck.isOSWindows()) {
								System.out.println("Loading Windows Keystore");
								defKs = CertificateService.getKeyStore();
							} else {
								ts = new TockenServices();
								System.out.println("Loading Linux Keystore");
								defKs = ts.getTokenKeyStore();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							return null;
						}

						return defKs;
					}
				});

		System.out.println("Getting default keystore");
		if (keyStore == null) {
			throw new KeyStoreException("Unable to load keystore");
		}

		System.out.println("Retriving certificate from keystore");
		System.out.println("camap" + tmpCAMap);
		System.out.println("curDate" + curDate);
		// CertificateService filters the entries by server date, expiry flag, allowed CA names and
		// allowed certificate classes, and returns the map the table is built from.
		certMap = CertificateService.getCertsFromKeystore(keyStore,
				DateUtility.getDateFromString(server_date), expiryStatus,
				allowedCANames, allowedCertClasses);
		return certMap;
	}

	public boolean validateSelectedCertificate() throws KeyStoreException {
		X509Certificate tmpCert = null;

		if (returnCert == null || returnCert.trim().length() == 0) {
			JOptionPane.showMessageDialog(this, "No certificate selected.");
			return false;
		}
		tmpCert = (X509Certificate) keyStore.getCertificate(returnCert);
		if (tmpCert == null) {
			JOptionPane.showMessageDialog(this,
					"Invalid certificate selection.");
			return false;
		}

		return true;
	}

	/**
	 * Scans aliases in map order and returns the first whose serial equals srNo trimmed, ignoring
	 * case, and whose thumbprint equals exactly; e.g. "1a2b " matches serial "1A2B" but thumbprint
	 * "ab" does not match "AB". The alias is reset after each miss, so no match returns null.
	 */
	private String getPreferredCertificate(String srNo, String thumbPrint,
			Map certMap) throws KeyStoreException, NoSuchAlgorithmException,
			UnsupportedEncodingException, CertificateEncodingException {
		Map certParam = null;
		X509Certificate preferedCert = null;
		Iterator it = certMap.keySet().iterator();
		String alias = null;
		while (it.hasNext()) {
			alias = (String) it.next();
			preferedCert = (X509Certificate) keyStore.getCertificate(alias);
			certParam = CertVerificationService.getCertParams(preferedCert);
			System.out.println(srNo);
			System.out.println(certParam.get("srNo"));
			if (srNo.trim().equalsIgnoreCase((String) certParam.get("srNo"))
					&& certParam.get("thumbPrint")
							.equals(thumbPrint)) {
				return alias;
			}
			alias = null;
		}
		return alias;
	}

	/**
	 * Close events go to formWindowClosing, which marks the selection as cancelled before the
	 * dialog is disposed.
	 */
	private void initComponents() // GEN-BEGIN:initComponents
	{
		jPanel1 = new JPanel();
		cmdcancel = new javax.swing.JButton();
		cmdOK = new javax.swing.JButton();
		lblHeading = new javax.swing.JLabel();
		jScrollPane1 = new javax.swing.JScrollPane();
		jTable1 = new javax.swing.JTable();
		jLabel1 = new javax.swing.JLabel();
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setAlwaysOnTop(true);
		setModal(true);
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				formWindowClosing(evt);
			}
		});
		// Cancel button

		cmdcancel.setText("Cancel");
		cmdcancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cmdcancelActionPerformed(evt);

			}
		});
		// OK button

		cmdOK.setText("OK");
		cmdOK.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cmdOKActionPerformed(evt);

			}
		});
		lblHeading.setBackground(new Color(255, 255, 255));
		lblHeading.setFont(new Font("Tahoma", Font.BOLD, 14)); // NOI18N
		lblHeading.setHorizontalAlignment(SwingConstants.CENTER);
		lblHeading.setText("Select Certificate");
		// Column 0 holds the alias that the OK handler reads back; column 1 holds the serial
		// compared with selectedCertSrno.
		jTable1.setModel(new DefaultTableModel(new Object[][] {

		}, new String[] { "Certificate Name", "Serial No", "Issuer Name",
				"Validity Date" }));

		jScrollPane1.setViewportView(jTable1);

		jLabel1.setIcon(new ImageIcon(getClass().getResource(
				"/com/dalsadex/ctrl/pki/token.jpg"))); // NOI18N

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout
				.setHorizontalGroup(jPanel1Layout
						.createParallelGroup(Alignment.LEADING)
						.addGroup(
								jPanel1Layout
										.createSequentialGroup()
										.addComponent(jLabel1)
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addGroup(
												jPanel1Layout
														.createParallelGroup(
																Alignment.LEADING,
																false)
														.addGroup(
																jPanel1Layout
																		.createSequentialGroup()
																		.addComponent(
																				cmdOK,
																				GroupLayout.PREFERRED_SIZE,
																				109,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(
																				ComponentPlacement.RELATED)
																		.addComponent(
																				cmdcancel,
																				GroupLayout.PREFERRED_SIZE,
																				108,
																				GroupLayout.PREFERRED_SIZE))
														.addComponent(
																lblHeading,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE)
														.addComponent(
																jScrollPane1,
																GroupLayout.DEFAULT_SIZE,
																446,
																Short.MAX_VALUE))
										.addContainerGap(
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)));
		jPanel1Layout
				.setVerticalGroup(jPanel1Layout
						.createParallelGroup(Alignment.LEADING)
						.addGroup(
								jPanel1Layout
										.createSequentialGroup()
										.addGroup(
												jPanel1Layout
														.createParallelGroup(
																Alignment.LEADING)
														.addGroup(
																jPanel1Layout
																		.createSequentialGroup()
																		.addComponent(
																				lblHeading)
																		.addPreferredGap(
																				ComponentPlacement.RELATED)
																		.addComponent(
																				jScrollPane1,
																				GroupLayout.PREFERRED_SIZE,
																				213,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(
																				ComponentPlacement.RELATED)
																		.addGroup(
																				jPanel1Layout
																						.createParallelGroup(
																								Alignment.BASELINE)
																						.addComponent(
																								cmdOK)
																						.addComponent(
																								cmdcancel)))
														.addComponent(jLabel1))
										.addContainerGap()));

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
				Alignment.LEADING).addComponent(jPanel1,
				GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
				GroupLayout.PREFERRED_SIZE));
		layout.setVerticalGroup(layout.createParallelGroup(
				Alignment.LEADING).addComponent(jPanel1,
				GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
				GroupLayout.PREFERRED_SIZE));
		pack();
	}

	/**
	 * With an empty table returnCert keeps its previous value and is checked as is.
	 */
	private void cmdOKActionPerformed(java.awt.event.ActionEvent evt) {
		if (jTable1.getRowCount() > 0) {
			returnCert = (String) (jTable1.getValueAt(selectedRow, 0));
		}

		System.out.println("Selected cert : " + returnCert);
		// A failed match shows a message and leaves the dialog open with returnCert null.
		if (!isSelectionValid()) {
			returnCert = "";
			JOptionPane.showMessageDialog(this,
					"Invalid certificate selection.");

			returnCert = null;
		} else {
			boolean valid = false;
			try {
				CertValidator val = new CertValidator(this, keyStore,
						returnCert, DateUtility.getDateFromString(server_date));
				// Only one purpose check runs, chosen by the flag the calling wrapper set; with no
				// flag the general check is used.
				if (checkForSigning) {
					valid = val.validateCertForSigning();
				} else if (checkForEncryption) {
					valid = val.validateCertForEncryption();
				} else if (checkForDocSigning) {
					valid = val.validateCertForDocSigning();
				} else {
					valid = val.validateCert();
				}
				isCRLAccessible = val.isCRLAccissible();
			} catch (Exception ex) {
				debug("Error while validating selected certificate.");
				ex.printStackTrace();
			}
			// The dialog is hidden, releasing the blocked caller, only when the check passes; a
			// failure or exception keeps it open for another choice.
			if (valid) {
				setVisible(false);
			}
		}
	}

	/**
	 * The empty alias tells callers the user cancelled; hiding the dialog releases the blocked
	 * modal call.
	 */
	private void cmdcancelActionPerformed(java.awt.event.ActionEvent evt) {
		returnCert = "";
		setVisible(false);
	}

	/**
	 * Marks the closing as a cancellation; the dialog is then disposed by DISPOSE_ON_CLOSE.
	 */
	private void formWindowClosing(java.awt.event.WindowEvent evt) {
		returnCert = "";
	}

	/**
	 * Manual run: selects a signing certificate, prints its subject and key, sets the signature
	 * rectangle and pages, signs a PDF with the key and chain, and always exits the JVM.
	 */
	public static void main(String args[]) 
	{
		try 
		{
			System.out.println("Hii...");
			CertDialog1 dialog = new CertDialog1(true, null, "23/11/2013");
			dialog.selectCertificateForSigning();
			X509Certificate cert1 = dialog.getReturnCertObject();
			System.out.println(cert1.getSubjectDN().getName());
			dialog.getReturnCertAlias();
			PrivateKey key = dialog.getReturnPrivateKey();
			System.out.println("Key :"+key.toString());
			PDFSigService
					.setSignatureRect("10, 50, 50, 150");
			PDFSigService
					.showSignOnPages("1");
			PDFSigService.showSignature(true);
			PDFSigService
					.signPDFFile("c:\\PKIV3.pdf","c:\\enc1234567.pdf", dialog.getReturnPrivateKey(), dialog.getReturnCertChain(), false);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		System.exit(0);
    }
	
	/**
	 * Removes row 0 repeatedly until the model is empty.
	 */
	public void clearTableData() {
		DefaultTableModel dtm = null;
		dtm = (DefaultTableModel) jTable1.getModel();
		while (dtm.getRowCount() > 0) {
			dtm.removeRow(0);
		}
	}

	/**
	 * Called from run() on the worker thread; fills the table from dataMap and then shows the
	 * dialog.
	 */
	public void populateTable() {
		DefaultTableModel dtm = null;
		dtm = (DefaultTableModel) jTable1.getModel();

		String alias = null;
		clearTableData();
		try {

			Iterator it = dataMap.keySet().iterator();
			jTable1.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			if (ALLOW_ROW_SELECTION) { // true by default
				ListSelectionModel rowSM = jTable1.getSelectionModel();
				rowSM.addListSelectionListener(new ListSelectionListener() {
					// Adjusting events are skipped so only the final selection is acted on; an
					// empty selection prompts the user, otherwise the lowest selected index is
					// kept.
					public void valueChanged(ListSelectionEvent e) {
						// Ignore extra messages.
						if (e.getValueIsAdjusting())
							return;

						ListSelectionModel lsm = (ListSelectionModel) e
								.getSource();
						if (lsm.isSelectionEmpty()) {
							JOptionPane.showMessageDialog(con,
									"SELECT CERTIFICATE!!!");
						} else {
							selectedRow = lsm.getMinSelectionIndex();
						}
					}
				});
			} else {
				jTable1.setRowSelectionAllowed(false);
			}

			while (it.hasNext()) {

				alias = (String) it.next();
				cert = (X509Certificate) dataMap.get(alias);
				params = CertVerificationService.getCertParams(cert);
				
				// only certificates with one of these serial numbers are listed
				String serialno  = Base64Service.convertToString(cert.getSerialNumber().toByteArray(), 0);
				System.out.println("serialno \n" +serialno  );
				List<String> l = new ArrayList<String>();
				l.add(" 53 71 da aa".trim());
				l.add(" 53 3e b1 49".trim());
				l.add(" 53 3e b2 0e".trim());
				l.add("\u200e53 3e b2 0e".trim());
				l.add(" \u200e53 3e b2 0e".trim());
				l.add(" 53 17 44 52".trim());
				
				if(l.contains(serialno.trim())){
					
				
					// With a purpose flag set, a certificate is listed only if it allows that use;
					// with no flag every certificate that passed the serial check is listed.
					if(checkForSigning && CertVerificationService.isSigningAllowed(cert)) {
						dtm.addRow(new Object[] { "" + alias, params.get("srNo"),
								cert.getIssuerDN(), params.get("expDate") });
					} else if(checkForEncryption && CertVerificationService.isEncryptionAllowed(cert)) {
						dtm.addRow(new Object[] { "" + alias, params.get("srNo"),
								cert.getIssuerDN(), params.get("expDate") });
					} else if(checkForDocSigning && CertVerificationService.isDOCSigAllowed(cert)) {
						dtm.addRow(new Object[] { "" + alias, params.get("srNo"),
								cert.getIssuerDN(), params.get("expDate") });
					} else if (!checkForSigning && !checkForEncryption && !checkForDocSigning){
						dtm.addRow(new Object[] { "" + alias, params.get("srNo"),
								cert.getIssuerDN(), params.get("expDate") });
					}
				}
				
			}
			// Preselects the row whose serial column equals selectedCertSrno ignoring case; if
			// several match the last wins, and a null selectedCertSrno matches none.
			for (int i = 0; i < dtm.getRowCount(); i++) {
				if (String.valueOf(dtm.getValueAt(i, 1)).equalsIgnoreCase(selectedCertSrno)) {
					selectedRow = i;
					jTable1.setRowSelectionInterval(i, i);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Adds a second closing listener with an empty body; the one from initComponents still
		// marks the selection as cancelled.
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent e) {

			}
		});

		setVisible(true);

	}

	/**
	 * Loads and lists the certificates, resolves the preferred alias in silent mode, then hides
	 * the dialog if one was found without a dialog being wanted.
	 */
	public void run() {
		try {
			dataMap = loadCertificateMap();
			populateTable();
			if (lookForPreferedCert && !showDialog) {
				returnCert = getPreferredCertificate(preferedSrNo,
						preferedThumbPrint, dataMap);
			}
			if (returnCert != null && !showDialog) {
				setVisible(false);
			} else {
				setVisible(true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Buttons are re-enabled even after an exception, so the user can still cancel the dialog.
		cmdOK.setEnabled(true);
		cmdcancel.setEnabled(true);
	}

	private javax.swing.JButton cmdcancel;
	private javax.swing.JButton cmdOK;
	private javax.swing.JLabel lblHeading;
	private javax.swing.JTable jTable1;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JLabel jLabel1;

	public boolean isExpiryStatus() {
		return expiryStatus;
	}

	/**
	 * Setters here only take effect at the next keystore load, so they must be called before a
	 * select method.
	 */
	public void setExpiryStatus(boolean expiryStatus) {
		this.expiryStatus = expiryStatus;
	}

	public String[] getAllowedCANames() {
		return allowedCANames;
	}

	public void setAllowedCANames(String[] allowedCANames) {
		this.allowedCANames = allowedCANames;
	}

	public String[] getAllowedCertClasses() {
		return allowedCertClasses;
	}

	public void setAllowedCertClasses(String[] allowedCertClasses) {
		this.allowedCertClasses = allowedCertClasses;
	}

}
