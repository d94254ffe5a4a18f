package com.dalsadex.pki.crl;

public class Utilities {

    /**
     * True for a dotted IPv4 address such as 10.0.65.65 or a bracketed IPv6 address; host names
     * give false.
     */
    public static boolean isIpAddress(String address) {
        if (address.startsWith("[")) {
            return true;
        }
        return address.matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)(:\\d+)?");
    }
}
