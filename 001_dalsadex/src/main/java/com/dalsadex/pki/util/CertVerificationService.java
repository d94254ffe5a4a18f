package com.dalsadex.pki.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Reads the details of a certificate that the dialogs, the applet and the service show and
 * compare, and tells from its key usage what it may be used for.
 */
public class CertVerificationService {

    /**
     * Certificate policy arc of the Indian PKI whose last number is the class of the certificate:
     * 2.16.356.100.2.N, DER encoded without its last byte.
     */
    private static final byte[] CLASS_POLICY_OID = { 0x06, 0x06, 0x60, (byte)0x82, 0x64, 0x64, 0x02 };

    public static Map getCertParams(X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {
        Map params = new HashMap();
        params.put("srNo", cert.getSerialNumber().toString(16).toUpperCase());
        params.put("thumbPrint", toHex(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())));
        params.put("expDate", cert.getNotAfter());
        // AuthorityKeyIdentifier ::= SEQUENCE { [0] keyIdentifier, ... }
        params.put("aki", toHex(readValue(readValue(readValue(cert.getExtensionValue("2.5.29.35"))))));
        // SubjectKeyIdentifier ::= OCTET STRING
        params.put("ski", toHex(readValue(readValue(cert.getExtensionValue("2.5.29.14")))));
        String certClass = getCertClass(cert.getExtensionValue("2.5.29.32"));
        params.put("certClass", certClass);
        params.put("certClassType", isEncryptionAllowed(cert) && !isSigningAllowed(cert) ? "Encryption" : "Signing");
        Map subDNMap = new HashMap();
        try {
            List rdns = new LdapName(cert.getSubjectX500Principal().getName()).getRdns();
            for (int i = 0; i < rdns.size(); i++) {
                Rdn rdn = (Rdn)rdns.get(i);
                subDNMap.put(rdn.getType().toUpperCase(), String.valueOf(rdn.getValue()));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        params.put("SubDNMap", subDNMap);
        params.put("OUstr", subDNMap.get("OU"));
        boolean[] keyUsage = cert.getKeyUsage();
        params.put("NONREP", String.valueOf(keyUsage != null && keyUsage[1]));
        params.put("publicKey", cert.getPublicKey());
        return params;
    }

    /**
     * digitalSignature; a certificate without key usage may be used for anything.
     */
    public static boolean isSigningAllowed(X509Certificate cert) {
        boolean[] keyUsage = cert.getKeyUsage();
        return keyUsage == null || keyUsage[0];
    }

    /**
     * keyEncipherment or dataEncipherment.
     */
    public static boolean isEncryptionAllowed(X509Certificate cert) {
        boolean[] keyUsage = cert.getKeyUsage();
        return keyUsage == null || keyUsage[2] || keyUsage[3];
    }

    /**
     * nonRepudiation, which documents signed for their content need.
     */
    public static boolean isDOCSigAllowed(X509Certificate cert) {
        boolean[] keyUsage = cert.getKeyUsage();
        return keyUsage == null || keyUsage[1];
    }

    private static String getCertClass(byte[] policies) {
        if (policies == null) {
            return null;
        }
        for (int i = 0; i + CLASS_POLICY_OID.length < policies.length; i++) {
            int j = 0;
            while (j < CLASS_POLICY_OID.length && policies[i + j] == CLASS_POLICY_OID[j]) {
                j++;
            }
            if (j == CLASS_POLICY_OID.length) {
                return "Class " + policies[i + j];
            }
        }
        return null;
    }

    /**
     * The contents of the first DER element in der, or null.
     */
    private static byte[] readValue(byte[] der) {
        if (der == null || der.length < 2) {
            return null;
        }
        int len = der[1] & 0xff;
        int off = 2;
        if (len > 0x80) {
            int n = len & 0x7f;
            len = 0;
            for (int i = 0; i < n; i++) {
                len = (len << 8) | (der[off++] & 0xff);
            }
        }
        byte[] value = new byte[Math.min(len, der.length - off)];
        System.arraycopy(der, off, value, 0, value.length);
        return value;
    }

    private static String toHex(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            sb.append(String.format("%02X", data[i] & 0xff));
        }
        return sb.toString();
    }
}
