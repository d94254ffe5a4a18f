/*
 * Signs a string and a file in the first attached format with SigningServiceAttachMode1 and reads
 * both back through PKICtrl. It checks that text containing a non-ASCII character round-trips,
 * that the signer certificate can be retrieved, and the file's byte layout. Finally it changes one
 * data byte and expects verification to fail.
 */
package com.dalsadex.pki.util;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalsadex.ctrl.pki.PKICtrl;

public class SigningServiceAttachMode1Test {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** P4: the first attached format, written by Mode1, read by Mode3 through 002's PKICtrl. */
    @Test
    public void firstFormatSignedByMode1IsReadByMode3() throws Exception {
        X509Certificate cert = TestCerts.cert();
        PrivateKey key = TestCerts.keyPair().getPrivate();
        PKICtrl ctrl = new PKICtrl();

        String signed = SigningServiceAttachMode1.signStringAttachedMode("attached text \u20b9", key, cert);
        assertEquals("attached text \u20b9", ctrl.verifyStringAttachedMode(signed));
        // The signer comes back as Base64 of the certificate's DER encoding.
        assertEquals(Base64Service.encode(cert.getEncoded()), SigningServiceAttachMode1.retrieveSigerFromAtModeFromBase64(signed));

        File in = tmp.newFile("in.txt");
        Files.write(in.toPath(), "file to sign".getBytes("UTF-8"));
        File out = new File(tmp.getRoot(), "in.txt.sig");
        File org = new File(tmp.getRoot(), "org.txt");
        assertTrue(SigningServiceAttachMode1.signFileAttachedMode(in.getPath(), key, cert, out.getPath()));
        // layout: certificate size, certificate, data size, data, signature size, signature
        DataInputStream din = new DataInputStream(new FileInputStream(out));
        // Lengths are big-endian ints. 12 is the UTF-8 byte count of "file to sign".
        assertEquals(cert.getEncoded().length, din.readInt());
        din.skipBytes(cert.getEncoded().length);
        assertEquals(12, din.readInt());
        din.close();
        // The 256 is the signature size of the 2048-bit RSA key from TestCerts: 2048 / 8 = 256
        // bytes.
        assertEquals(4 + cert.getEncoded().length + 4 + 12 + 4 + 256, out.length());

        assertTrue(ctrl.verifyFileAttachedMode(out.getPath(), org.getPath()));
        assertEquals("file to sign", new String(Files.readAllBytes(org.toPath()), "UTF-8"));
        assertEquals(Base64Service.encode(cert.getEncoded()), SigningServiceAttachMode1.retrieveSigerFromAtModeFile(out.getPath()));

        // a changed byte of the data fails the verification
        RandomAccessFile raf = new RandomAccessFile(out, "rw");
        // Seeks to the first data byte, past the certificate length, the certificate and the data
        // length.
        raf.seek(4 + cert.getEncoded().length + 4);
        // 'F' + 1 is 71, which is written as one byte. That differs from the stored first byte 'f'
        // (102).
        raf.write('F' + 1);
        raf.close();
        assertFalse(ctrl.verifyFileAttachedMode(out.getPath(), org.getPath()));
    }
}
