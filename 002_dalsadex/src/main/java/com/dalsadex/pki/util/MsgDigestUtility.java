package com.dalsadex.pki.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MsgDigestUtility {

    /**
     * @return the Base64 SHA-1 digest of the text's bytes
     */
    public static String generateSHA1Hash(String text) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA1");
        return Base64Service.encode(md.digest(text.getBytes()));
    }
}
