package com.dalsadex.pki.util;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Makes an RSA key and a self-signed certificate for a test with the JDK's keytool.
 */
public class TestKeys {

    public static KeyStore.PrivateKeyEntry make(String dname, String... keytoolArgs) throws Exception {
        File dir = File.createTempFile("keys", "");
        dir.delete();
        dir.mkdirs();
        File store = new File(dir, "test.p12");
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "changeit",
                "-keypass", "changeit", "-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-dname", dname));
        cmd.addAll(Arrays.asList(keytoolArgs));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        byte[] out = new byte[8192];
        int n = p.getInputStream().read(out);
        if (p.waitFor() != 0) {
            throw new IllegalStateException(new String(out, 0, Math.max(n, 0)));
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(store);
        ks.load(in, "changeit".toCharArray());
        in.close();
        return (KeyStore.PrivateKeyEntry)ks.getEntry("test", new KeyStore.PasswordProtection("changeit".toCharArray()));
    }
}
