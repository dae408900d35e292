/*
 * Puts a server icon in the system tray through JDIC; clicking it asks for confirmation and then
 * ends the whole process. The icon is kept in a static field shared by every instance, so init
 * must have returned true before displayMessage is called.
 */
package com.gallavan.foot.gui;

import com.gallavan.foot.FootConfig;
import com.gallavan.foot.messages.Debug;
import com.gallavan.foot.translation.TransBundle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.jdesktop.jdic.tray.SystemTray;
import org.jdesktop.jdic.tray.TrayIcon;

public class ServerTray {
    /**
     * Stays null until init gets past creating the icon; displayMessage uses it without a check.
     */
    protected static TrayIcon trayIcon = null;


    /**
     * Returns false when the JDIC tray classes or native library are missing or the icon cannot be
     * read. The caller then goes on without a tray.
     */
    public boolean init() {
        try {
            SystemTray systemTray = SystemTray.getDefaultSystemTray();
            ImageIcon iconNormal = new ImageIcon(FootConfig.getImage("com/gallavan/foot/tray/icon_normal.png"));
            trayIcon = new TrayIcon(iconNormal, TransBundle.getString("servertray.title"));
            systemTray.addTrayIcon(trayIcon);
            trayIcon.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // ask before shutting the server down
                        if (JOptionPane.showConfirmDialog(null, TransBundle.getString("servertray.msg.reallyclose"), TransBundle.getString("servertray.title"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                            // Exit status 0; any answer other than Yes, including closing the
                            // dialog, leaves the server running.
                            System.exit(0);
                        }
                    }
                });
            return true;
        }
        catch (NoClassDefFoundError | UnsatisfiedLinkError jdicNotAvailable) {
            Debug.println("servertray-error: tray not available");
            return false;
        }
        catch (IOException e) {
            Debug.error("servertray-error: com/gallavan/foot/tray/icon_normal.png not found!");
            return false;
        }
    }


    public void displayMessage(String message) {
        trayIcon.displayMessage(TransBundle.getString("servertray.title"), message, 0);
    }

}
