package com.dalsadex.pki.util;

/**
 * Standard Base64 for keys, certificates, signatures and files, and the hex form in which
 * serial numbers and digests are compared.
 */
public class Base64Service {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Line breaks, as pages and PEM text carry them, are skipped.
     */
    public static byte[] decode(String data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }

    /**
     * Each byte from index from on as a space and two lowercase hex digits, e.g. " 53 71 da aa".
     */
    public static String convertToString(byte[] bytes, int from) {
        StringBuffer sb = new StringBuffer();
        for (int i = from; i < bytes.length; i++) {
            sb.append(" ");
            sb.append(String.format("%02x", bytes[i] & 0xff));
        }
        return sb.toString();
    }
}
