/*
 * Shows a small dialog with a text area and a send button for feeding a message to PrintClient by
 * hand. On a click, the text is URL-decoded as UTF-8 and passed to PrintClient.ls.dispatch when ls
 * is set.
 */
package com.pelvivo;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class DebugClient extends JFrame implements ActionListener {
    private static final JDesktopPane DESKTOP_PANE = new JDesktopPane();

    JButton sendButton = new JButton("送出");
    JTextArea textArea = new JTextArea("");


    public DebugClient() {

        // The dialog, not this frame, holds the controls and is the window made visible below.
        JDialog dialog = new JDialog(this, "dialog");

        FlowLayout layout = new FlowLayout(FlowLayout.RIGHT, 10, 10);
        JPanel panel = new JPanel();

        panel.setLayout(layout);
        dialog.getContentPane().add(panel);
        JScrollPane scrollPane = new JScrollPane(textArea);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        scrollPane.setPreferredSize(new Dimension(200, 200));

        panel.add(scrollPane);
        panel.add(sendButton);

        sendButton.setActionCommand("sendText");
        sendButton.addActionListener(this);

        dialog.pack();
        dialog.setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // The cast holds because sendButton is the only component that registers this listener.
        JButton s = (JButton) e.getSource();
        String resive = null;
        if (s == sendButton) {

            try {
                // URL decoding turns "+" into a space and %-escapes into characters, e.g.
                // "a%20b+c" becomes "a b c", so literal plus signs typed in the area are lost.
                resive = URLDecoder.decode(textArea.getText(), "UTF-8");
                // Nothing is dispatched while PrintClient.ls is unset.
                if (PrintClient.ls != null) {
                    PrintClient.ls.dispatch(resive);
                }
            } catch (UnsupportedEncodingException unsupportedEncodingException) {
                unsupportedEncodingException.printStackTrace();
            }


        }
    }
}
