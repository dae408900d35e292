/*
 * Opens a URL with the Desktop browse action, falls back to xdg-open outside Windows, and throws
 * IOException on Windows without Desktop support.
 */
package com.gallavan.utils;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

/**
 * Opens a URL in the desktop's browser, outside an applet.
 */
public class ApplicationBrowserLaunch {
	public static void openURL(String url) throws Exception {
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			Desktop.getDesktop().browse(new URI(url));
		} else if (!SystemUtils.isWinOS()) {
			new ProcessBuilder("xdg-open", url).start();
		} else {
			throw new IOException("no browser");
		}
	}
}
