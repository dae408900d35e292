package com.gallavan.foot.gui;

import com.gallavan.foot.FootConfig;
import com.gallavan.foot.messages.Debug;
import com.gallavan.foot.translation.TransBundle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.ImageIcon;

import org.jdesktop.jdic.tray.SystemTray;
import org.jdesktop.jdic.tray.TrayIcon;

/**
 * Client tray icon, all static. It switches to iconJoin when a player joins and back to iconNormal
 * when clicked.
 */
public class Tray {
    private static TrayIcon trayIcon = null;
    //icons
    private static ImageIcon iconNormal;
    private static ImageIcon iconJoin;


    /**
     * Both icons are loaded before the TrayIcon is created. A missing image therefore leaves
     * trayIcon null, and joinMessage then returns false. A missing JDIC class or native library
     * also returns false.
     */
    public static boolean init() {
        try {
            SystemTray systemTray = SystemTray.getDefaultSystemTray();
            iconNormal = new ImageIcon(FootConfig.getImage("com/gallavan/foot/tray/icon_normal.png"));
            iconJoin = new ImageIcon(FootConfig.getImage("com/gallavan/foot/tray/icon_join.png"));
            trayIcon = new TrayIcon(iconNormal,TransBundle.getString("client.title"));
            systemTray.addTrayIcon(trayIcon);
            trayIcon.addActionListener(
                    new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            // Clicking the icon resets it, acknowledging the join notice.
                            trayIcon.setIcon(iconNormal);
                        }
                    });
            return true;
        }
        catch (NoClassDefFoundError jdicNoClassDefFound) {
            Debug.error(jdicNoClassDefFound);
            return false;
        }
        catch (UnsatisfiedLinkError jdicUnsatisfiedLinkError) {
            Debug.error(jdicUnsatisfiedLinkError);
            return false;
        }
        catch (IOException e) {
            Debug.error("tray-error:com/gallavan/foot/tray/icon_normal.png or com/gallavan/foot/tray/icon_join.png not found!");
            return false;
        }
    }

    /**
     * Shows a message that playername has joined.
     * Returns true if the tray is available, in which case the message is displayed.
     * Returns false if the tray is not available. So should always be called if it seems a message is
     * to be shown.
     * @param playername the player joined
     * @return tray succes?
     */
    public static boolean joinMessage(String playername) {
        // trayIcon is null when init() failed or was never called.
        if (trayIcon == null) return false;
        // Every "{0}" in the text is replaced by the name, taken literally.
        trayIcon.displayMessage(TransBundle.getString("client.title"), TransBundle.getString("tray.joined").replace("{0}", playername), 0);
        trayIcon.setIcon(iconJoin);
        return true;
    }

}
