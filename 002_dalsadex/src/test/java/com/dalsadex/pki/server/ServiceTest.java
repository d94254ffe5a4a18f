/*
 * Starts the HTTP service once for the class on a free port and calls it the way a browser page
 * would. The calls are a GET health check, a JSON POST to signdata and a CORS preflight. The
 * Origin or Referer header carries the page address that the service checks before doing anything
 * else. The server is shut down after all tests.
 */
package com.dalsadex.pki.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Date;

import org.glassfish.grizzly.http.server.HttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dalsadex.pki.util.DateUtility;

/**
 * The started service as a page on this machine calls it.
 */
public class ServiceTest {

    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // lets the test send Origin and the preflight's headers as a browser does
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
        // Port 0 asks the system for a free port. The socket is closed right away so Main.start
        // can bind that same port.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        server = Main.start(port);
        // All paths below are relative to /signservice/.
        base = "http://127.0.0.1:" + port + "/signservice/";
    }

    @AfterClass
    public static void stop() {
        server.shutdownNow();
    }

    /**
     * The header is optional, and one name/value pair is enough for each call here. The 20-second
     * read timeout makes a stalled service fail the test instead of hanging it.
     */
    private static HttpURLConnection open(String method, String path, String header, String value) throws Exception {
        HttpURLConnection con = (HttpURLConnection)new URL(base + path).openConnection();
        con.setRequestMethod(method);
        con.setReadTimeout(20000);
        if (header != null) {
            con.setRequestProperty(header, value);
        }
        return con;
    }

    private static String read(HttpURLConnection con) throws Exception {
        // HttpURLConnection throws here for status codes of 400 and above, so callers get a body
        // only on success.
        InputStream in = con.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) != -1) {
            out.write(b, 0, n);
        }
        return out.toString("UTF-8");
    }

    /**
     * The header argument picks Origin or Referer, and page is the address sent in it.
     */
    private static String post(String header, String page) throws Exception {
        HttpURLConnection con = open("POST", "signdata", header, page);
        con.setRequestProperty("Content-Type", "application/json");
        con.setDoOutput(true);
        String today = DateUtility.getDateStringFromDate(new Date(), "dd/MM/yyyy HH:mm Z");
        // The body names the method and the server date in the same format the other tests use. It
        // is written before read() sends the request.
        con.getOutputStream().write(("{\"methodName\":\"mapSigningDSC\",\"ServerDate\":\"" + today + "\"}").getBytes("UTF-8"));
        return read(con);
    }

    @Test
    public void ncodeAnswersThatTheServiceIsUp() throws Exception {
        assertEquals("Success! it is working", read(open("GET", "ncode", null, null)));
    }

    @Test
    public void signdataChecksThePageAndTheDateFirst() throws Exception {
        // A localhost page passes the URL check and then stops at the expiry check. An unknown
        // origin stops at the URL check. Neither needs a key store.
        assertTrue(post("Referer", "http://localhost/sign.html").contains("\"msg\":\"Validity Expired\""));
        assertTrue(post("Origin", "http://pages.example").contains("\"msg\":\"URL Invalid\""));
    }

    @Test
    public void preflightLetsThePageReadTheAnswer() throws Exception {
        HttpURLConnection con = open("OPTIONS", "signdata", "Origin", "http://localhost");
        con.setRequestProperty("Access-Control-Request-Method", "POST");
        // The header is requested in lower case, while the answer lists "Content-Type"; the test
        // only checks that the answer contains it.
        con.setRequestProperty("Access-Control-Request-Headers", "content-type");
        assertEquals(200, con.getResponseCode());
        assertEquals("*", con.getHeaderField("Access-Control-Allow-Origin"));
        assertTrue(con.getHeaderField("Access-Control-Allow-Methods").contains("POST"));
        assertTrue(con.getHeaderField("Access-Control-Allow-Headers").contains("Content-Type"));
    }
}
