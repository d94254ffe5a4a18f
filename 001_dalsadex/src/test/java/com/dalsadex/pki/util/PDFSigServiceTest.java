package com.dalsadex.pki.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

/**
 * L5: sign, encrypt, sign and encrypt a PDF.
 */
public class PDFSigServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File pdf(int pages) throws Exception {
        File f = tmp.newFile();
        Document doc = new Document();
        PdfWriter.getInstance(doc, new FileOutputStream(f));
        doc.open();
        for (int i = 1; i <= pages; i++) {
            doc.add(new Paragraph("page " + i));
            doc.newPage();
        }
        doc.close();
        return f;
    }

    private static void assertSignedBy(PdfReader reader, String cn) throws Exception {
        AcroFields af = reader.getAcroFields();
        ArrayList names = af.getSignatureNames();
        assertEquals(1, names.size());
        assertTrue(af.verifySignature((String)names.get(0)).verify());
        assertTrue(af.verifySignature((String)names.get(0)).getSigningCertificate().getSubjectDN().getName().contains(cn));
    }

    @Test
    public void signsEncryptsAndSignsAndEncrypts() throws Exception {
        KeyStore.PrivateKeyEntry entry = TestKeys.make("CN=PDF Signer");
        File in = pdf(3);

        File signed = new File(tmp.getRoot(), "signed.pdf");
        PDFSigService.setSignatureRect("10,50,50,150");
        PDFSigService.showSignOnPages("L");
        PDFSigService.showSignature(true);
        PDFSigService.pdfReason("Approval");
        PDFSigService.pdfLocation("Office");
        PDFSigService.signPDFFile(in.getPath(), signed.getPath(), entry.getPrivateKey(), entry.getCertificateChain(), false);
        PdfReader reader = new PdfReader(signed.getPath());
        assertSignedBy(reader, "PDF Signer");
        assertEquals("Approval", reader.getAcroFields().verifySignature("Signature1").getReason());
        assertEquals(3, reader.getAcroFields().getFieldPositions("Signature1")[0], 0);

        File enc = new File(tmp.getRoot(), "enc.pdf");
        PDFSigService.encryptPDF(new FileInputStream(in), null, new FileOutputStream(enc), "pass1", true);
        try {
            new PdfReader(enc.getPath());
            fail("an encrypted PDF needs its password");
        }
        catch (Exception expected) {
        }
        assertEquals(3, new PdfReader(enc.getPath(), "pass1".getBytes()).getNumberOfPages());

        File both = new File(tmp.getRoot(), "both.pdf");
        PDFSigService.signAndEncryptPDFFile(in.getPath(), null, both.getPath(), entry.getPrivateKey(), entry.getCertificateChain(), false, "pass2");
        assertSignedBy(new PdfReader(both.getPath(), "pass2".getBytes()), "PDF Signer");
    }

    @Test
    public void signsOnEachChosenPageAndOpensAProtectedPdf() throws Exception {
        KeyStore.PrivateKeyEntry entry = TestKeys.make("CN=PDF Signer");
        File in = pdf(3);
        PDFSigService.setSignatureRect("10,50,50,150");
        PDFSigService.showSignature(true);

        // the box stands on every page, the field on the first
        File all = new File(tmp.getRoot(), "all.pdf");
        PDFSigService.showSignOnPages("A");
        PDFSigService.signPDFFile(in.getPath(), all.getPath(), entry.getPrivateKey(), entry.getCertificateChain(), false);
        PdfReader reader = new PdfReader(all.getPath());
        assertSignedBy(reader, "PDF Signer");
        assertEquals(1, reader.getAcroFields().getFieldPositions("Signature1")[0], 0);
        assertTrue(hasXObject(reader, 2) && hasXObject(reader, 3));

        // sign and encrypt reads the same page codes
        File last = new File(tmp.getRoot(), "last.pdf");
        PDFSigService.showSignOnPages("L");
        PDFSigService.signAndEncryptPDFFile(in.getPath(), null, last.getPath(), entry.getPrivateKey(), entry.getCertificateChain(), false, "pass");
        assertEquals(3, new PdfReader(last.getPath(), "pass".getBytes()).getAcroFields().getFieldPositions("Signature1")[0], 0);

        // a protected PDF is opened with the password given
        File enc = new File(tmp.getRoot(), "enc.pdf");
        PDFSigService.encryptPDF(new FileInputStream(in), null, new FileOutputStream(enc), "pass1", true);
        File signed = new File(tmp.getRoot(), "signedEnc.pdf");
        PDFSigService.signPDFFile(new FileInputStream(enc), "pass1", new FileOutputStream(signed), entry.getPrivateKey(), entry.getCertificateChain(), false);
        assertSignedBy(new PdfReader(signed.getPath(), "pass1".getBytes()), "PDF Signer");
    }

    private static boolean hasXObject(PdfReader reader, int page) {
        PdfDictionary res = reader.getPageN(page).getAsDict(PdfName.RESOURCES);
        return res != null && res.getAsDict(PdfName.XOBJECT) != null;
    }
}
