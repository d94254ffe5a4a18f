package com.dalsadex.pki.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * L1 SigningService, L2 SigningServiceSHA2, L3 SigningServiceAttachMode3.
 */
public class SigningServicesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static PrivateKey key;
    private static X509Certificate cert;
    private static PublicKey pub;

    @BeforeClass
    public static void makeKey() throws Exception {
        KeyStore.PrivateKeyEntry entry = TestKeys.make("CN=Signer, O=Test");
        key = entry.getPrivateKey();
        cert = (X509Certificate)entry.getCertificate();
        pub = cert.getPublicKey();
    }

    private File file(String name, String content) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void sha1SignsAndVerifiesTextFilesAndUrls() throws Exception {
        String hash = Base64Service.encode(SigningService.signString(key, "pay 100"));
        assertTrue(SigningService.verifyString(pub, hash, "pay 100"));
        assertFalse(SigningService.verifyString(pub, hash, "pay 900"));
        assertFalse("a hash with a space is refused", SigningService.verifyString(pub, hash.substring(0, 4) + " " + hash.substring(4), "pay 100"));

        File f = file("data.txt", "file content");
        String fileHash = Base64Service.encode(SigningService.signFileAsStream(key, f.getPath()));
        assertTrue(SigningService.verifyFile(pub, fileHash, f.getPath()));
        assertTrue(SigningService.verifyDataFromHttpURL(pub, fileHash, f.toURI().toString()));
        assertEquals(fileHash, Base64Service.encode(SigningService.signDataFromURL(key, f.toURI().toString())));
    }

    @Test
    public void ssigFileCarriesDataSignatureAndCertificate() throws Exception {
        File f = file("doc.txt", "attached content");
        assertTrue(SigningService.signFileInAttachedMode(f.getPath(), key, cert));
        File ssig = new File(f.getPath() + ".SSIG");
        assertArrayEquals("attached content".getBytes("UTF-8"), SigningService.verifyFileSignedInAttachedMode(ssig.getPath()));

        RandomAccessFile raf = new RandomAccessFile(ssig, "rw");
        raf.seek(4);
        raf.write('A');
        raf.close();
        assertNull("changed data no longer verifies", SigningService.verifyFileSignedInAttachedMode(ssig.getPath()));
    }

    @Test
    public void sha2SignsTheDigestAndVerifiesTextAndFiles() throws Exception {
        String hash = Base64Service.encode(SigningServiceSHA2.signStringSHA2(key, "form data"));
        assertTrue(SigningServiceSHA2.verifyStringSHA2(pub, hash, "form data"));
        assertFalse(SigningServiceSHA2.verifyStringSHA2(pub, hash, "form date"));
        assertFalse("the SHA2 form is not the plain SHA1 signature", SigningService.verifyString(pub, hash, "form data"));

        File f = file("big.txt", "file for sha2");
        String fileHash = Base64Service.encode(SigningServiceSHA2.signFileAsStreamSHA2(key, f.getPath()));
        assertTrue(SigningServiceSHA2.verifyFileSHA2(pub, fileHash, f.getPath()));
        assertTrue(SigningServiceSHA2.verifyDataFromHttpURLSHA2(pub, fileHash, f.toURI().toString()));
        assertEquals(hash, Base64Service.encode(SigningServiceSHA2.signSHA2(key, "form data".getBytes())));
    }

    @Test
    public void attachedModeThreeCarriesSignerTimestampAndData() throws Exception {
        Date when = new Date();
        File f = file("in.xml", "<a>attached</a>");
        File signed = new File(tmp.getRoot(), "in.sig");
        File out = new File(tmp.getRoot(), "out.xml");
        assertTrue(SigningServiceAttachMode3.signFileAttachedMode(f.getPath(), key, cert, signed.getPath(), "SHA1withRSA", when));
        assertTrue(SigningServiceAttachMode3.verifyFileAttachedMode(signed.getPath(), out.getPath()));
        assertEquals("<a>attached</a>", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
        assertEquals(Base64Service.encode(cert.getEncoded()), SigningServiceAttachMode3.retrieveSigerFromAtModeFile(signed.getPath()));
        assertEquals(when, SigningServiceAttachMode3.retrieveTimestampFromAtModeFile(signed.getPath()));

        String signedText = SigningServiceAttachMode3.signStringAttachedMode("text to sign", key, cert, "SHA1withRSA", when);
        assertEquals("text to sign", SigningServiceAttachMode3.verifyStringAttachedMode(signedText));
        byte[] raw = Base64Service.decode(signedText);
        raw[raw.length - 262] ^= 1;
        assertNull("a changed byte fails", SigningServiceAttachMode3.verifyStringAttachedMode(Base64Service.encode(raw)));
    }

    @Test
    public void urlDataSentInPartsIsSignedAndReadBackWhole() throws Exception {
        byte[] data = new byte[100000];
        new Random(1).nextBytes(data);
        final File f = tmp.newFile("data.bin");
        Files.write(f.toPath(), data);
        final File signed = new File(tmp.getRoot(), "data.sig");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) {
                try {
                    byte[] body = Files.readAllBytes(new File(tmp.getRoot(), ex.getRequestURI().getPath()).toPath());
                    ex.sendResponseHeaders(200, 0);
                    OutputStream out = ex.getResponseBody();
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    Thread.sleep(300);
                    out.write(body, body.length / 2, body.length - body.length / 2);
                    out.close();
                } catch (Exception e) {
                    ex.close();
                }
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            assertTrue(SigningServiceAttachMode3.signURLAttachedMode(base + f.getName(), key, cert, signed.getPath(), "SHA1withRSA", new Date()));
            File out = new File(tmp.getRoot(), "out.bin");
            assertTrue(SigningServiceAttachMode3.verifyURLAttachedMode(base + signed.getName(), out.getPath()));
            assertArrayEquals(data, Files.readAllBytes(out.toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void attachedModeThreeTakesStreamsThatArriveInParts() throws Exception {
        byte[] signed = Base64Service.decode(SigningServiceAttachMode3.signStringAttachedMode("in parts", key, cert, "SHA1withRSA", new Date()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(SigningServiceAttachMode3.verifyStreamAttachedMode(parts(signed, 100), out));
        assertEquals("in parts", out.toString("UTF-8"));
        assertEquals(Base64Service.encode(cert.getEncoded()), SigningServiceAttachMode3.retrieveSigerFromAtModeStream(parts(signed, 100)));

        out = new ByteArrayOutputStream();
        assertTrue(SigningServiceAttachMode3.signStreamAttachedMode(parts("in parts".getBytes("UTF-8"), 3), key, cert, out, "SHA1withRSA", new Date()));
        assertEquals("in parts", SigningServiceAttachMode3.verifyStringAttachedMode(Base64Service.encode(out.toByteArray())));
    }

    private static InputStream parts(byte[] data, int at) {
        return new SequenceInputStream(new ByteArrayInputStream(data, 0, at), new ByteArrayInputStream(data, at, data.length - at));
    }
}
