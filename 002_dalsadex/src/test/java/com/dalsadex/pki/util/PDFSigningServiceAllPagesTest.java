/*
 * Checks PDFSigningServiceAllPages in two parts. One is how a page spec string becomes page
 * numbers. The other is signing a three-page PDF built with iText so that one signature shows a
 * box on each chosen page. The signed file is read back with AcroFields to check the signature,
 * its reason and position, and which pages carry appearance XObjects. An unknown provider name
 * must give an error string naming it instead of "success".
 */
package com.dalsadex.pki.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

public class PDFSigningServiceAllPagesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pagesToShowSign() {
        // "A" gives every page from 1 to the count, "f" the first page and "L" the last.
        assertArrayEquals(new int[] { 1, 2, 3 }, PDFSigningServiceAllPages.getPagesToShowSign(3, "A"));
        assertArrayEquals(new int[] { 1 }, PDFSigningServiceAllPages.getPagesToShowSign(3, "f"));
        assertArrayEquals(new int[] { 3 }, PDFSigningServiceAllPages.getPagesToShowSign(3, "L"));
        // Entries are trimmed, a non-number becomes 0 and out-of-range numbers stay in. An empty
        // spec falls back to page 1.
        assertArrayEquals(new int[] { 2, 0, 8 }, PDFSigningServiceAllPages.getPagesToShowSign(3, " 2, x ,8"));
        assertArrayEquals(new int[] { 1 }, PDFSigningServiceAllPages.getPagesToShowSign(3, ""));
    }

    /** S7: one signature, its box on each chosen page; pages outside the document are skipped. */
    @Test
    public void signsPdfWithBoxOnChosenPages() throws Exception {
        File src = threePagePdf();
        File dest = new File(tmp.getRoot(), "signed.pdf");
        PrivateKey key = TestCerts.keyPair().getPrivate();
        Certificate[] chain = { TestCerts.cert() };
        // Gives 2, 3 and 9 for a three-page file, so signing itself must drop page 9.
        int[] pages = PDFSigningServiceAllPages.getPagesToShowSign(3, "2,3,9");
        String res = new PDFSigningServiceAllPages().signPDFMultiplePage(new PdfReader(src.getPath()), new FileOutputStream(dest),
                "SunRsaSign", key, chain, pages, 100, 10, 200, 50, "Approval", "Office");
        assertEquals("success", res);

        // iText reads the certificates back with BouncyCastle, whose keys need its provider
        java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        PdfReader reader = new PdfReader(dest.getPath());
        AcroFields af = reader.getAcroFields();
        List<String> names = af.getSignatureNames();
        assertEquals(1, names.size());
        // The one signature must cover every byte of the output.
        assertTrue(af.signatureCoversWholeDocument(names.get(0)));
        assertTrue(af.verifySignature(names.get(0)).verify());
        assertEquals("Approval", af.verifySignature(names.get(0)).getReason());
        List<AcroFields.FieldPosition> pos = af.getFieldPositions(names.get(0));
        // The first field position is on page 2, the first chosen page.
        assertEquals(2, pos.get(0).page);
        assertEquals(100f, pos.get(0).position.getLeft(), 0.01f);
        assertEquals(50f, pos.get(0).position.getTop(), 0.01f);
        // Page 1 holds only text and was not chosen, so it has no XObject resources. Page 3 was
        // chosen and gets the appearance.
        assertFalse(hasXObject(reader, 1));
        assertTrue(hasXObject(reader, 3));
        reader.close();

        // a key the provider cannot use: the answer tells what went wrong
        res = new PDFSigningServiceAllPages().signPDFMultiplePage(new PdfReader(src.getPath()), new FileOutputStream(dest),
                "NoSuchProvider", key, chain, pages, 100, 10, 200, 50, "Approval", "Office");
        assertNotEquals("success", res);
        // The result string is also the assertion message, so a failure shows what the code
        // returned.
        assertTrue(res, res.contains("NoSuchProvider"));
    }

    /**
     * True when the page's resource dictionary has an XObject sub-dictionary.
     */
    private static boolean hasXObject(PdfReader reader, int page) {
        PdfDictionary res = reader.getPageN(page).getAsDict(PdfName.RESOURCES);
        return res != null && res.getAsDict(PdfName.XOBJECT) != null;
    }

    private File threePagePdf() throws Exception {
        File f = tmp.newFile("in.pdf");
        Document doc = new Document();
        PdfWriter.getInstance(doc, new FileOutputStream(f));
        doc.open();
        for (int i = 1; i <= 3; i++) {
            doc.add(new Paragraph("Page " + i));
            doc.newPage();
        }
        doc.close();
        return f;
    }
}
