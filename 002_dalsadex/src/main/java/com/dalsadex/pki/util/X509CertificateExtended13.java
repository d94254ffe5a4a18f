package com.dalsadex.pki.util;

import java.security.cert.X509Certificate;

public class X509CertificateExtended13 {

    private X509Certificate cert;

    public X509CertificateExtended13(X509Certificate cert) {
        this.cert = cert;
    }

    /**
     * @return the serial number in upper-case hex, as CertVerificationService gives srNo
     */
    public String getSrNoHEX() {
        return cert.getSerialNumber().toString(16).toUpperCase();
    }
}
