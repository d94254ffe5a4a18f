/*
 * Signs a parsed XML document with an enveloped RSA-SHA256 signature and checks such signatures
 * with the public key of the certificate carried inside the signature. parse builds a
 * namespace-aware DOM, which every Signature lookup by namespace relies on. doXMLSignature adds
 * the Signature element to the root element and returns that same Document for the caller to
 * serialise. validateSignedXml checks only the first Signature element, taking its key from
 * X509KeySelector, which reads the certificate placed in KeyInfo at signing.
 */
package com.dalsadex.pki.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Iterator;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Enveloped XML signatures (RSA-SHA256) carrying the signer's certificate in KeyInfo/X509Data.
 */
public class XMLSignatureService {

	private static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

	/**
	 * Without namespace awareness, getElementsByTagNameNS would not find the XML-DSig Signature
	 * element.
	 */
	private static Document parse(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(in);
	}

	public static Document doXMLSignature(InputStream in, X509Certificate cert, PrivateKey key)
			throws ParserConfigurationException, SAXException, IOException, NoSuchAlgorithmException,
			InvalidAlgorithmParameterException, MarshalException, XMLSignatureException {

		Document doc = parse(in);
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

		// The empty URI refers to the whole document. The enveloped transform leaves the Signature
		// element out of the SHA-256 digest, so inserting it does not change what was signed.
		Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
				Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
				null, null);
		// CanonicalizationMethod.INCLUSIVE is inclusive C14N without comments, applied to
		// SignedInfo before signing.
		SignedInfo si = fac.newSignedInfo(
				fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod(RSA_SHA256, null), Collections.singletonList(ref));

		// Only the certificate goes into KeyInfo, and it is what X509KeySelector reads back during
		// validation.
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		X509Data xd = kif.newX509Data(Collections.singletonList(cert));
		KeyInfo ki = kif.newKeyInfo(Collections.singletonList(xd));

		XMLSignature signature = fac.newXMLSignature(si, ki);
		// The signature becomes the last child of the root element. The private key must suit
		// RSA_SHA256 for sign to succeed.
		signature.sign(new DOMSignContext(key, doc.getDocumentElement()));
		return doc;
	}

	/**
	 * This parses and consumes the stream, so signing the same data afterwards needs a fresh
	 * stream. A Signature element anywhere in the document, even a nested one, counts.
	 */
	public static boolean isXMLAlreadySigned(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		Document doc = parse(in);
		return doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").getLength() > 0;
	}

	public static boolean validateSignedXml(InputStream in) throws ParserConfigurationException, SAXException, IOException,
			MarshalException, XMLSignatureException {

		Document doc = parse(in);
		NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		// A missing signature is reported as an exception rather than false, so callers can tell
		// unsigned input from an invalid signature.
		if (nl.getLength() == 0) {
			throw new XMLSignatureException("Cannot find Signature element");
		}
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		DOMValidateContext valContext = new DOMValidateContext(new X509KeySelector(), nl.item(0));
		XMLSignature signature = fac.unmarshalXMLSignature(valContext);
		// validate checks the signature value over SignedInfo and the digest of each reference.
		return signature.validate(valContext);
	}

	/**
	 * Gives the public key of the certificate found in the signature's KeyInfo/X509Data.
	 */
	private static class X509KeySelector extends KeySelector {
		/**
		 * Returns the public key of the first X509Certificate found in the first X509Data entry
		 * that holds one. Other KeyInfo content is skipped, and the purpose, method and context
		 * are not used.
		 */
		public KeySelectorResult select(KeyInfo keyInfo, KeySelector.Purpose purpose, AlgorithmMethod method,
				XMLCryptoContext context) throws KeySelectorException {
			if (keyInfo != null) {
				Iterator ki = keyInfo.getContent().iterator();
				while (ki.hasNext()) {
					Object info = ki.next();
					if (!(info instanceof X509Data)) {
						continue;
					}
					Iterator xi = ((X509Data) info).getContent().iterator();
					while (xi.hasNext()) {
						Object o = xi.next();
						if (o instanceof X509Certificate) {
							final Key key = ((X509Certificate) o).getPublicKey();
							return new KeySelectorResult() {
								public Key getKey() {
									return key;
								}
							};
						}
					}
				}
			}
			// This is reached when KeyInfo is null or holds no certificate. validate then reports
			// the failure as an XMLSignatureException.
			throw new KeySelectorException("No certificate found in KeyInfo");
		}
	}
}
