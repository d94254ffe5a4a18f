package com.dalsadex.ctrl.pki;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The applet's face: an icon and the message of the last step.
 */
public class PKICtrlPanel extends JPanel {

    private JLabel lblIcon = new JLabel();
    private JLabel lblMessage = new JLabel();

    public PKICtrlPanel() {
        setLayout(new BorderLayout());
        add(lblIcon, BorderLayout.WEST);
        add(lblMessage, BorderLayout.CENTER);
    }

    /**
     * An image shipped beside this class, e.g. "ncoin.png".
     */
    public void setLabelIcon(String imageName) {
        lblIcon.setIcon(new ImageIcon(getClass().getResource(imageName)));
    }

    public void setLabelMessage(String message) {
        lblMessage.setText(message);
    }

    /**
     * The message of that key in messages.properties beside this class.
     */
    public void setLabelResourceMessage(String key) {
        setLabelMessage(ResourceBundle.getBundle("com.dalsadex.ctrl.pki.messages").getString(key));
    }
}
