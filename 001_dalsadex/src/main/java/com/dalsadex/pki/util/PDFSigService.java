package com.dalsadex.pki.util;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfEncryptor;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfTemplate;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.cert.Certificate;

/**
 * Class PDFSigService.java
 * 
 * Utility class to sign the PDF files. 
 */
public class PDFSigService {

    private static int top = 100;

    private static int left = 100;

    private static int width = 200;

    private static int height = 200;

    private static String rectCords = "0,0,200,100";

    private static String pagesToShowSign = null;

    private static boolean isSignVisible = false;

    private static String pdfReason;

    private static String pdfLocation;

    /**
     * Set the Signature rectangle co-ordinates in format top, left, height, width e.g. 0,0,200,200
     * 
     * @param rectData
     */
    public static void setSignatureRect(String rectData) {
        rectCords = rectData;
        readRectCoOrdinates();
    }

    /**
     * Set the Reason for the PDF to sign by this method
     * @param pdfReason the pdfReason to set
     */
    public static void pdfReason(String pdfReason) {
        PDFSigService.pdfReason = pdfReason;
    }

    /**
     * Set the location infprmation where file is sent to sign
     * @param pdfLocation the pdfLocation to set
     */
    public static void pdfLocation(String pdfLocation) {
        PDFSigService.pdfLocation = pdfLocation;
    }

    /**
     * Set the pages which have to be signed, This method should be called before sign method
     * 
     * "F" for first page
     * "L" for last page
     * "A" for all pages
     * "2,5,8" for 2nd ,5th and 8th pages
     * 
     * @param pagesToSign
     */
    public static void showSignOnPages(String pagesToSign) {
        PDFSigService.pagesToShowSign = pagesToSign;
    }

    /**
     * Show the signature in a PDF document on pages specified in showSignOnPages(); method
     * @param show
     */
    public static void showSignature(boolean show) {
        isSignVisible = show;
    }

    /**
     * Read Rectangle co-ordinates
     */
    private static void readRectCoOrdinates() {
        String[] rectSplit = null;
        if (rectCords == null || rectCords.trim().length() == 0)
            return;
        rectSplit = rectCords.split(",");
        if (rectSplit.length != 4)
            return;
        try {
            top = Integer.parseInt(rectSplit[0].trim());
            left = Integer.parseInt(rectSplit[1].trim());
            height = Integer.parseInt(rectSplit[2].trim());
            width = Integer.parseInt(rectSplit[3].trim());
        }
        catch (NumberFormatException ne) {
            top = 0;
            left = 0;
            height = 100;
            width = 200;
        }
    }

    /**
     * What pages to show sign in the PDF document
     * 
     * @return
     */
    private static int[] getPagesToShowSign(int totPages) {
        int[] pages = null;
        String[] strPages = null;
        if (pagesToShowSign == null || pagesToShowSign.trim().length() == 0) {
            pages = new int[1];
            pages[0] = 1;
            return pages;
        }
        if (pagesToShowSign.trim().equals("-1")) {
            pages = new int[totPages];
            for (int i = 0; i < totPages; i++) {
                pages[i] = (i + 1);
            }
        }
        else {
            strPages = pagesToShowSign.trim().split(",");
            pages = new int[strPages.length];
            for (int i = 0; i < strPages.length; i++) {
                try {
                    pages[i] = Integer.parseInt(strPages[i].trim());
                }
                catch (NumberFormatException nex) {
                    pages[i] = 0;
                }
            }
        }
        return pages;
    }

    /**
     * Sign the PDF document 
     * @param inFile
     * @param inPassword
     * @param fout
     * @param key
     * @param chain
     * @param debugAllow
     * @throws IOException
     * @throws DocumentException
     */
    public static void signPDFFile(InputStream inFile, String inPassword, OutputStream fout, PrivateKey key, Certificate[] chain,
            boolean debugAllow) throws IOException, DocumentException {

        int[] pages = null;
        PdfReader reader = null;
        final InputStream inFileInner = inFile;
        System.out.println("Before pdfReader infile" + inFile.toString());
        reader = (PdfReader)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                PdfReader reader = null;
                try {
                    reader = (inPassword != null && inPassword.trim().length() != 0) ? new PdfReader(inFileInner, inPassword.trim().getBytes()) : new PdfReader(inFileInner);
                }
                catch (Exception ex1) {
                    System.out.println("Problem with PDF reader");
                    System.out.println("Exception ==>" + ex1);
                    reader = null;
                }

                return reader;
            }
        });

        System.out.println("After pdfReader infile" + inFile.toString());
        System.out.println("Pdf reader " + reader.toString());
        byte[] inPassBytes = null;

        PdfStamper stp = PdfStamper.createSignature(reader, fout, '\0', null, true);
        System.out.println("pdf stamper ==>" + stp.toString());

        PdfSignatureAppearance sap = null;
        sap = stp.getSignatureAppearance();
        System.out.println("setting signature appriance" + sap.toString());
        sap.setCrypto(key, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
        System.out.println("set crypto");
        sap.setReason(pdfReason);
        System.err.println("pdfReason " + pdfReason);
        System.out.println("set reson");
        sap.setLocation(pdfLocation);
        System.err.println("pdfLocation " + pdfLocation);
        System.out.println("location");
        int totPages = reader.getNumberOfPages();
        System.out.println("total pages ==> " + totPages);
        pages = getPagesToShowSign(totPages, pagesToShowSign);
        System.out.println("pages to show sign ==>" + pages.length);
        Rectangle box = new Rectangle(left, top, width, height);
        System.out.println("rectangle " + box.toString());

        // The signature field's box is on the first valid page; its appearance is drawn at the same
        // place on the other pages.
        PdfTemplate app = null;
        for (int count = 0; count < pages.length; count++) {
            if (pages[count] > 0 && pages[count] <= totPages)
                if (isSignVisible && app != null) {
                    stp.getOverContent(pages[count]).addTemplate(app, sap.getPageRect().getLeft(), sap.getPageRect().getBottom());
                }
                else if (isSignVisible) {
                    System.out.println("setting signature before");
                    sap.setVisibleSignature(box, pages[count], null);
                    app = sap.getAppearance();
                    System.out.println("setting signature after");
                }
        }

        stp.close();
        System.out.println("close stp");
        fout.close();
        System.out.println("close fout");

        reader.close();
        System.out.println("close reader");

        inFile.close();
        System.out.println("close infile");

    }

    private static int[] getPagesToShowSign(int totPages, String pagesToShowSign) {
        int[] pages = null;
        String[] strPages = null;
        if (pagesToShowSign == null || pagesToShowSign.trim().length() == 0) {
            pages = new int[1];
            pages[0] = 1;
            return pages;
        }
        if (pagesToShowSign.trim().equalsIgnoreCase("A")) {
            System.out.println("Signing all pages in PDF");
            pages = new int[totPages];
            for (int i = 0; i < totPages; i++) {
                pages[i] = (i + 1);
            }
        }
        else if (pagesToShowSign.trim().equalsIgnoreCase("L")) {
            System.out.println("Signing last pages in PDF");
            pages = new int[1];
            pages[0] = totPages;
        }
        else if (pagesToShowSign.trim().equalsIgnoreCase("F")) {
            System.out.println("Signing first pages in PDF");
            pages = new int[1];
            pages[0] = 1;
        }
        else {
            strPages = pagesToShowSign.trim().split(",");
            pages = new int[strPages.length];
            for (int i = 0; i < strPages.length; i++) {
                try {
                    pages[i] = Integer.parseInt(strPages[i].trim());
                }
                catch (NumberFormatException nex) {
                    pages[i] = 0;
                }
            }
        }
        return pages;
    }

    /**
     * Sign a PDF document
     * @param inFile
     * @param fout
     * @param key
     * @param chain
     * @param debugAllow
     * @throws IOException
     * @throws DocumentException
     */
    public static void signPDFFile(InputStream inFile, OutputStream fout, PrivateKey key, Certificate[] chain, boolean debugAllow)
            throws IOException, DocumentException {
        signPDFFile(inFile, null, fout, key, chain, debugAllow);
    }

    /**
     * Sign the PDF file
     * 
     * @param inFile
     * @param outFile
     * @param key
     * @param chain
     * @param debugAllow
     * @throws IOException
     * @throws DocumentException
     */
    public static void signPDFFile(String inFile, String outFile, PrivateKey key, Certificate[] chain, boolean debugAllow)
            throws IOException, DocumentException {
        FileInputStream fin = PrivilagedFunctions.getFileInputStream(inFile);
        FileOutputStream fout = PrivilagedFunctions.getFileOutputStream(outFile);
        try {
            signPDFFile(fin, fout, key, chain, debugAllow);
        }
        finally {
            fin.close();
            fout.close();
        }
    }

    /**
     * Sign PDF file on a certain URL
     * 
     * @param url
     * @param outFile
     * @param key
     * @param chain
     * @param debugAllow
     * @throws IOException
     * @throws DocumentException
     */
    public static void signPDFOnURL(String url, String outFile, PrivateKey key, Certificate[] chain, boolean debugAllow)
            throws IOException, DocumentException {
        InputStream fin = PrivilagedFunctions.getInputStreamFromURL(url);
        FileOutputStream fout = PrivilagedFunctions.getFileOutputStream(outFile);
        try {
            signPDFFile(fin, fout, key, chain, debugAllow);
        }
        finally {
            fin.close();
            fout.close();
        }
    }

    /**
     * Sign PDF file on a certain URL
     * 
     * @param url
     * @param fout
     * @param key
     * @param chain
     * @param debugAllow
     * @throws IOException
     * @throws DocumentException
     */
    public static void signPDFOnURL(String url, OutputStream fout, PrivateKey key, Certificate[] chain, boolean debugAllow)
            throws IOException, DocumentException {
        InputStream fin = PrivilagedFunctions.getInputStreamFromURL(url);
        signPDFFile(fin, fout, key, chain, debugAllow);
    }

    /**
     * Encrypt a PDF file
     * 
     * @param inputPDF
     * @param inputPassword
     * @param out
     * @param outPassword
     * @param streangth128bit
     * @throws IOException
     * @throws DocumentException
     */
    public static void encryptPDF(InputStream inputPDF, String inputPassword, OutputStream out, String outPassword,
            boolean streangth128bit) throws IOException, DocumentException {

        PdfReader reader = null;
        byte[] inPassBytes = null;
        byte[] outPassBytes = null;

        int permissions = 3900;

        if (outPassword == null || outPassword.trim().length() == 0)
            throw new NullPointerException("Output file password must not be null or blank value.");
        outPassBytes = outPassword.trim().getBytes();

        if (inputPassword != null && inputPassword.trim().length() != 0) {
            inPassBytes = inputPassword.trim().getBytes();
            reader = new PdfReader(inputPDF, inPassBytes);
        }
        else
            reader = new PdfReader(inputPDF);

        PdfEncryptor.encrypt(reader, out, outPassBytes, outPassBytes, permissions, streangth128bit);
    }

    /**
     * Sign as well as encrypt the PDF file
     * 
     * @param inFile
     * @param inPassword
     * @param fout
     * @param key
     * @param chain
     * @param debugAllow
     * @param outPassword
     * @throws IOException
     * @throws DocumentException
     */
    public static void signAndEncryptPDFFile(InputStream inFile, String inPassword, OutputStream fout, PrivateKey key,
            Certificate[] chain, boolean debugAllow, String outPassword) throws IOException, DocumentException {

        int[] pages = null;
        PdfReader reader = null;
        byte[] inPassBytes = null;
        byte[] outPassBytes = null;
        int perm = 3900;

        if (outPassword == null || outPassword.trim().length() == 0)
            throw new NullPointerException("Output file password must not be null or blank value.");
        outPassBytes = outPassword.getBytes();

        if (inPassword != null && inPassword.trim().length() != 0) {
            inPassBytes = inPassword.trim().getBytes();
            reader = new PdfReader(inFile, inPassBytes);
        }
        else
            reader = new PdfReader(inFile);

        PdfStamper stp = PdfStamper.createSignature(reader, fout, '\0', null, false);
        // set before the appearance is drawn, which writes content
        if (stp != null)
            stp.setEncryption(outPassBytes, outPassBytes, perm, true);

        PdfSignatureAppearance sap = null;
        sap = stp.getSignatureAppearance();
        sap.setCrypto(key, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
        sap.setReason("Secure Document");
        sap.setLocation("India");
        int totPages = reader.getNumberOfPages();
        pages = getPagesToShowSign(totPages, pagesToShowSign);
        Rectangle box = new Rectangle(left, top, width, height);

        PdfTemplate app = null;
        for (int count = 0; count < pages.length; count++) {
            if (pages[count] > 0 && pages[count] <= totPages)
                if (isSignVisible && app != null) {
                    stp.getOverContent(pages[count]).addTemplate(app, sap.getPageRect().getLeft(), sap.getPageRect().getBottom());
                }
                else if (isSignVisible) {
                    sap.setVisibleSignature(box, pages[count], null);
                    app = sap.getAppearance();
                }
        }

        stp.close();
        fout.close();
        reader.close();
        inFile.close();

    }

    /**
     * Sign and encrypt the PDF file
     * 
     * @param inFile
     * @param inPassword
     * @param fileOut
     * @param key
     * @param chain
     * @param debugAllow
     * @param outPassword
     * @throws IOException
     * @throws DocumentException
     */
    public static void signAndEncryptPDFFile(String inFile, String inPassword, String fileOut, PrivateKey key,
            Certificate[] chain, boolean debugAllow, String outPassword) throws IOException, DocumentException {
        FileInputStream fin = new FileInputStream(inFile);
        FileOutputStream fo = new FileOutputStream(fileOut);
        try {
            signAndEncryptPDFFile(fin, inPassword, fo, key, chain, debugAllow, outPassword);
        }
        finally {
            fin.close();
            fo.close();
        }
    }

}
