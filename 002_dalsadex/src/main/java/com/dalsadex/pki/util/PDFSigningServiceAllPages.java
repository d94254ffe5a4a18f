package com.dalsadex.pki.util;

import java.io.FileOutputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.DigestAlgorithms;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

/**
 * Signs a PDF (iText 5) with one signature whose box is shown on several pages.
 */
public class PDFSigningServiceAllPages {

    /**
     * The pages to show the signature on:
     * "F" for first page
     * "L" for last page
     * "A" for all pages
     * "2,5,8" for 2nd ,5th and 8th pages (a page that is not a number is 0, and is skipped)
     * null or empty: the first page
     */
    public static int[] getPagesToShowSign(int totPages, String pagesToShowSign) {
        int[] pages = null;
        String[] strPages = null;
        if (pagesToShowSign == null || pagesToShowSign.trim().length() == 0) {
            pages = new int[1];
            pages[0] = 1;
            return pages;
        }
        if (pagesToShowSign.trim().equalsIgnoreCase("A")) {
            pages = new int[totPages];
            for (int i = 0; i < totPages; i++) {
                pages[i] = (i + 1);
            }
        } else if (pagesToShowSign.trim().equalsIgnoreCase("L")) {
            pages = new int[1];
            pages[0] = totPages;
        } else if (pagesToShowSign.trim().equalsIgnoreCase("F")) {
            pages = new int[1];
            pages[0] = 1;
        } else {
            strPages = pagesToShowSign.trim().split(",");
            pages = new int[strPages.length];
            for (int i = 0; i < strPages.length; i++) {
                try {
                    pages[i] = Integer.parseInt(strPages[i].trim());
                } catch (NumberFormatException nex) {
                    pages[i] = 0;
                }
            }
        }
        return pages;
    }

    /**
     * Signs the PDF (SHA-256, CMS) with the key and chain. The signature field's box is on the
     * first valid page of pages; its appearance is drawn at the same place on the other valid
     * pages. Pages outside the document are skipped; with none left the signature is invisible.
     *
     * @return "success", or what went wrong
     */
    public String signPDFMultiplePage(PdfReader reader, FileOutputStream fos, String providerName, PrivateKey pk,
            Certificate[] chain, int[] pages, int llx, int lly, int urx, int ury, String reason, String location) {
        try {
            int totPages = reader.getNumberOfPages();
            PdfStamper stamper = PdfStamper.createSignature(reader, fos, '\0');
            PdfSignatureAppearance sap = stamper.getSignatureAppearance();
            sap.setReason(reason);
            sap.setLocation(location);
            sap.setCertificate(chain[0]);
            Rectangle box = new Rectangle(llx, lly, urx, ury);
            PdfTemplate app = null;
            for (int i = 0; i < pages.length; i++) {
                if (pages[i] < 1 || pages[i] > totPages) {
                    continue;
                }
                if (app == null) {
                    sap.setVisibleSignature(box, pages[i], null);
                    app = sap.getAppearance();
                } else {
                    stamper.getOverContent(pages[i]).addTemplate(app, sap.getPageRect().getLeft(), sap.getPageRect().getBottom());
                }
            }
            ExternalSignature es = new PrivateKeySignature(pk, DigestAlgorithms.SHA256, providerName);
            MakeSignature.signDetached(sap, new BouncyCastleDigest(), es, chain, null, null, null, 0, MakeSignature.CryptoStandard.CMS);
            return "success";
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            return ex.toString();
        } finally {
            try {
                fos.close();
            } catch (Exception ex) {
            }
        }
    }
}
