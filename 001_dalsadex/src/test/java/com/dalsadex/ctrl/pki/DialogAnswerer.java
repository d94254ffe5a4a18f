package com.dalsadex.ctrl.pki;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Plays the user for a test: answers each JOptionPane that shows (types the PIN into its
 * password field, presses OK or Cancel) and keeps its message; clicks the file named by pin in a
 * file chooser, then OK or Cancel; notes a CertDialog1 that shows and
 * hides it once loaded. Interrupt it when the test ends.
 */
class DialogAnswerer extends Thread {

    final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
    volatile boolean certDialogShown = false;
    private final String pin;
    private final boolean ok;
    private final Set<JOptionPane> answered = Collections.newSetFromMap(new IdentityHashMap<JOptionPane, Boolean>());

    DialogAnswerer(String pin, boolean ok) {
        this.pin = pin;
        this.ok = ok;
        setDaemon(true);
        start();
    }

    public void run() {
        try {
            while (!isInterrupted()) {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        answer();
                    }
                });
                Thread.sleep(100);
            }
        } catch (Exception ex) {
            // interrupted: the test is over
        }
    }

    private void answer() {
        for (Window w : Window.getWindows()) {
            if (!w.isShowing()) {
                continue;
            }
            if (w instanceof CertDialog1) {
                certDialogShown = true;
                // as a user does, it closes the dialog once the list has loaded and the buttons work
                if (findAll((Container) w, JButton.class).get(0).isEnabled()) {
                    w.setVisible(false);
                }
                continue;
            }
            JFileChooser chooser = find(w, JFileChooser.class);
            if (chooser != null) {
                // a file clicked in the list, then OK or Cancel
                chooser.setSelectedFile(new File(pin));
                if (ok) {
                    chooser.approveSelection();
                } else {
                    chooser.cancelSelection();
                }
                continue;
            }
            JOptionPane pane = find(w, JOptionPane.class);
            if (pane == null || !answered.add(pane)) {
                continue;
            }
            Object m = pane.getMessage();
            messages.add(String.valueOf(m instanceof Object[] ? ((Object[]) m)[0] : m));
            JPasswordField field = find(pane, JPasswordField.class);
            if (field != null) {
                field.setText(pin);
            }
            String text = UIManager.getString(ok ? "OptionPane.okButtonText" : "OptionPane.cancelButtonText");
            for (JButton b : findAll(pane, JButton.class)) {
                if (text.equals(b.getText())) {
                    b.doClick();
                }
            }
        }
    }

    private static <T> T find(Container c, Class<T> type) {
        List<T> all = findAll(c, type);
        return all.isEmpty() ? null : all.get(0);
    }

    private static <T> List<T> findAll(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(findAll((Container) child, type));
            }
        }
        return found;
    }
}
