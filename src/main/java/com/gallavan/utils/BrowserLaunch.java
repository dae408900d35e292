package com.gallavan.utils;

import com.gallavan.foot.FootConfig;
import com.gallavan.foot.translation.TransBundle;

import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

/**
 * <b>BrowserLaunch</b> is a class that opens a URL on the local machine.
 */
public class BrowserLaunch {
	/**
	 * Opens the specified web page in a browser, via the applet context
	 * when running as an applet.
	 * 
	 * @param url A web address (URL) of a web page (ex: "http://www.google.com/")
	 */
	public static void openURL( String url ) {
		JApplet applet = FootConfig.APPLET;
		try {
			if ( applet == null ) {
				ApplicationBrowserLaunch.openURL(url);
			}  else {
				applet.getAppletContext().showDocument(new URL(url), "_blank");
			}
		} catch ( Exception e ) {
			JOptionPane.showMessageDialog( null,
					TransBundle.getString( "client.error.browser" ) + ":\n" + e.getLocalizedMessage() );
		}
	}
}
