package com.dalsadex.pki.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * File and network access run inside AccessController.doPrivileged, so that a page's script
 * calling the signed applet gets the applet's own rights.
 */
public class PrivilagedFunctions {

    public static FileInputStream getFileInputStream(final String filePath) throws FileNotFoundException {
        try {
            return (FileInputStream)AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws FileNotFoundException {
                    return new FileInputStream(filePath);
                }
            });
        }
        catch (PrivilegedActionException ex) {
            throw (FileNotFoundException)ex.getException();
        }
    }

    public static FileOutputStream getFileOutputStream(final String filePath) throws FileNotFoundException {
        try {
            return (FileOutputStream)AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws FileNotFoundException {
                    return new FileOutputStream(filePath);
                }
            });
        }
        catch (PrivilegedActionException ex) {
            throw (FileNotFoundException)ex.getException();
        }
    }

    /**
     * The URL's whole data, read before it is handed on: callers take available() as the size
     * of the data, which a network stream only gives for what has arrived so far.
     */
    public static InputStream getInputStreamFromURL(final String url) throws IOException {
        try {
            return (InputStream)AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws IOException {
                    return readWhole(new URL(url).openStream());
                }
            });
        }
        catch (PrivilegedActionException ex) {
            throw (IOException)ex.getException();
        }
    }

    /**
     * The stream's whole data, as a stream whose available() is its size; the stream is closed.
     */
    static InputStream readWhole(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n = in.read(buf); n != -1; n = in.read(buf)) {
            data.write(buf, 0, n);
        }
        in.close();
        return new ByteArrayInputStream(data.toByteArray());
    }

    /**
     * A file of the given name in java.io.tmpdir, created if it is not there.
     */
    public static File createTempFile(final String fileName) throws IOException {
        try {
            return (File)AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws IOException {
                    File f = new File(System.getProperty("java.io.tmpdir"), fileName);
                    f.createNewFile();
                    return f;
                }
            });
        }
        catch (PrivilegedActionException ex) {
            throw (IOException)ex.getException();
        }
    }
}
