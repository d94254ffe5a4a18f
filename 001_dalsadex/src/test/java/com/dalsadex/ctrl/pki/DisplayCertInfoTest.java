package com.dalsadex.ctrl.pki;

import static org.junit.Assert.assertTrue;

import com.dalsadex.pki.util.Base64Service;
import com.dalsadex.pki.util.TestKeys;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.security.KeyStore;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class DisplayCertInfoTest {

    /** A4: displayCertInfo shows the certificate's details and returns once the dialog is closed. */
    @Test(timeout = 60000)
    public void displayCertInfoShowsSubjectAndReturnsWhenClosed() throws Exception {
        KeyStore.PrivateKeyEntry entry = TestKeys.make("CN=Display Tester, O=Test, C=IN");
        String base64Cert = Base64Service.encode(entry.getCertificate().getEncoded());
        final StringBuilder shown = new StringBuilder();
        Thread closer = new Thread() {
            public void run() {
                try {
                    while (true) {
                        for (final Window w : Window.getWindows()) {
                            if (w instanceof VerifyDialog2 && w.isShowing()) {
                                SwingUtilities.invokeAndWait(new Runnable() {
                                    public void run() {
                                        collectLabels(w, shown);
                                        w.dispose();
                                    }
                                });
                                return;
                            }
                        }
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        closer.start();
        new PKICtrl().displayCertInfo(base64Cert);
        closer.join();
        assertTrue(shown.toString(), shown.toString().contains("CN=Display Tester"));
    }

    private static void collectLabels(Container c, StringBuilder sb) {
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel) {
                sb.append(((JLabel) child).getText()).append('\n');
            } else if (child instanceof Container) {
                collectLabels((Container) child, sb);
            }
        }
    }
}
