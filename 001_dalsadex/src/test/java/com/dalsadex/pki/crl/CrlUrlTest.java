package com.dalsadex.pki.crl;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;


/**
 * L7: CRL addresses from a certificate's text.
 */
public class CrlUrlTest {

    @org.junit.Test
    public void findsEachCrlUrlWithAHostName() {
        String crlDP = "[1]CRL Distribution PointDistribution Point Name:Full Name:URL=http://10.0.65.65/crl_2794.crl"
                + "[2]CRL Distribution PointDistribution Point Name:Full Name:URL=http://crl.example/crl_2794.crl"
                + "[3]URL=http://crl.example:8080/sub/ca.crl";
        assertEquals(Arrays.asList("http://crl.example/crl_2794.crl", "http://crl.example:8080/sub/ca.crl"), Test.getCRLURL(crlDP));
        assertEquals(0, Test.getCRLURL("no distribution point").size());
        assertEquals(Arrays.asList("http://crl.example/CA.CRL"), Test.getCRLURL("URL=http://crl.example/CA.CRL[2]URL=http://crl.example/ca.cer"));
    }
}
