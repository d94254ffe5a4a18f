package com.dalsadex.pki.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * L4: encrypt for a public key, decrypt with the private key.
 */
public class EncryptionServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void encryptsForTheCertificateAndOnlyItsKeyDecrypts() throws Exception {
        KeyStore.PrivateKeyEntry mine = TestKeys.make("CN=Receiver");
        KeyStore.PrivateKeyEntry other = TestKeys.make("CN=Other");

        byte[] enc = EncryptionService.encryptString("secret text", mine.getCertificate().getPublicKey());
        assertEquals(4 + 256 + 16 + 16, enc.length);
        assertEquals("secret text", EncryptionService.decryptString(enc, mine.getPrivateKey()));

        File src = tmp.newFile("plain.txt");
        Files.write(src.toPath(), "file to protect".getBytes("UTF-8"));
        File encFile = new File(tmp.getRoot(), "plain.enc");
        File decFile = new File(tmp.getRoot(), "plain.dec");
        EncryptionService.encryptAndWriteToFile(src.getPath(), mine.getCertificate().getPublicKey(), encFile.getPath());
        EncryptionService.decryptAndWriteToFile(encFile.getPath(), mine.getPrivateKey(), decFile.getPath());
        assertEquals("file to protect", new String(Files.readAllBytes(decFile.toPath()), "UTF-8"));

        try {
            EncryptionService.decryptBytes(enc, other.getPrivateKey());
            fail("another key must not decrypt");
        }
        catch (Exception expected) {
        }
        enc[0] = 0x7f;
        try {
            EncryptionService.decryptBytes(enc, mine.getPrivateKey());
            fail("a damaged key length must be refused");
        }
        catch (IOException expected) {
        }
    }
}
