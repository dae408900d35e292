package org.jdesktop.jdic.tray;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Stand-in for the JDIC tray library's TrayIcon: hands on to java.awt.TrayIcon.
 */
public class TrayIcon {
	final java.awt.TrayIcon awtIcon;

	public TrayIcon(Icon icon, String caption) {
		awtIcon = new java.awt.TrayIcon(((ImageIcon) icon).getImage(), caption);
		awtIcon.setImageAutoSize(true);
	}

	public void addActionListener(ActionListener listener) {
		// a click on the icon is the action, as with JDIC
		awtIcon.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent e) {
				if (e.getClickCount() == 1)
					listener.actionPerformed(new java.awt.event.ActionEvent(TrayIcon.this, e.getID(), null));
			}
		});
	}

	public void displayMessage(String caption, String text, int type) {
		awtIcon.displayMessage(caption, text, java.awt.TrayIcon.MessageType.INFO);
	}

	public void setIcon(Icon icon) {
		awtIcon.setImage(((ImageIcon) icon).getImage());
	}
}
