package com.dalsadex.pki.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class XMLSignatureServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A2: sign, write out as PKICtrl does, then "already signed", valid, and a tampered copy invalid. */
    @Test
    public void signedXmlValidatesAndTamperedXmlDoesNot() throws Exception {
        KeyStore.PrivateKeyEntry entry = TestKeys.make("CN=XML Signer, O=Test, C=IN");
        final byte[] xml = "<?xml version=\"1.0\"?><order id=\"7\"><item>10 apples</item></order>".getBytes("UTF-8");
        assertFalse(XMLSignatureService.isXMLAlreadySigned(new ByteArrayInputStream(xml)));

        Document doc = XMLSignatureService.doXMLSignature(new ByteArrayInputStream(xml),
                (X509Certificate) entry.getCertificate(), entry.getPrivateKey());
        File file = tmp.newFile("order.xml");
        FileOutputStream fous = new FileOutputStream(file);
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(fous));
        fous.close();
        byte[] signed = Files.readAllBytes(file.toPath());

        assertTrue(XMLSignatureService.isXMLAlreadySigned(new ByteArrayInputStream(signed)));
        assertTrue(XMLSignatureService.validateSignedXml(new ByteArrayInputStream(signed)));
        byte[] tampered = new String(signed, "UTF-8").replace("10 apples", "90 apples").getBytes("UTF-8");
        assertFalse(XMLSignatureService.validateSignedXml(new ByteArrayInputStream(tampered)));
        // an unsigned file is an error for the caller, not a valid signature
        assertThrows(Exception.class, new ThrowingRunnable() {
            public void run() throws Throwable {
                XMLSignatureService.validateSignedXml(new ByteArrayInputStream(xml));
            }
        });
    }
}
