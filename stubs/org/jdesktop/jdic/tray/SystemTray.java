package org.jdesktop.jdic.tray;

import java.awt.AWTException;

/**
 * Stand-in for the JDIC tray library's SystemTray: hands on to java.awt.SystemTray. Where the
 * desktop has no tray it throws NoClassDefFoundError, as a missing JDIC does.
 */
public class SystemTray {
	private static SystemTray defaultTray;

	public static synchronized SystemTray getDefaultSystemTray() {
		if (!java.awt.SystemTray.isSupported())
			throw new NoClassDefFoundError("no system tray on this desktop");
		if (defaultTray == null)
			defaultTray = new SystemTray();
		return defaultTray;
	}

	public void addTrayIcon(TrayIcon trayIcon) {
		try {
			java.awt.SystemTray.getSystemTray().add(trayIcon.awtIcon);
		} catch (AWTException e) {
			throw new NoClassDefFoundError("no system tray on this desktop: " + e.getMessage());
		}
	}
}
