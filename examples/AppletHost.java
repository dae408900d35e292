/*
 * Runs FootApplet as a desktop program by acting as both its AppletStub and its AppletContext.
 * Parameters are parsed from the command-line arguments, and the applet is given this host as
 * stub, initialised, placed in a frame and started. Browser, image, sound and status requests go
 * to desktop equivalents, while the applet lookup and stream calls do nothing or return empty
 * results.
 */
import com.gallavan.foot.FootApplet;
import com.gallavan.utils.ApplicationBrowserLaunch;
import com.gallavan.utils.Params;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JFrame;

/**
 * Does an applet host's part for FootApplet, as a browser plug-in did: the applet parameters come
 * from the command line (NAME=value), showDocument opens the desktop's browser, and the applet is
 * shown in a frame.
 *
 *   java -cp target/cookie-craft.jar examples/AppletHost.java GAMESERVER_HOST=localhost GAMESERVER_PORT=12345
 */
public class AppletHost implements AppletStub, AppletContext {
	/**
	 * Parsed once from the arguments; getParameter reads from it for the applet's whole life.
	 */
	private final Params params;

	AppletHost(String[] args) {
		params = new Params(args);
	}

	public static void main(String[] args) throws Exception {
		AppletHost host = new AppletHost(args);
		FootApplet applet = new FootApplet();
		// The stub is set before init, so parameter lookups made during init already reach the
		// command-line values.
		applet.setStub(host);
		applet.init();
		JFrame frame = new JFrame("FootApplet");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(applet);
		frame.setSize(480, 520);
		frame.setVisible(true);
		applet.start();
	}

	// AppletStub
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return getCodeBase(); }
	/**
	 * Code base and document base are both the working folder as a file URL, so relative lookups
	 * resolve against the folder the program was started in. The checked exception is rethrown
	 * unchecked because the AppletStub signature cannot declare it.
	 */
	public URL getCodeBase() {
		try {
			return new File(".").toURI().toURL();
		} catch (java.net.MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}
	public String getParameter(String name) { return params.getValueFor(name); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) {}

	// AppletContext
	public void showDocument(URL url) { showDocument(url, "_blank"); }
	/**
	 * The target is ignored, so every target opens the URL in the desktop browser. A failure is
	 * only printed to standard error, so the applet keeps running.
	 */
	public void showDocument(URL url, String target) {
		try {
			ApplicationBrowserLaunch.openURL(url.toString());
		} catch (Exception e) {
			System.err.println("no browser for " + url + ": " + e);
		}
	}
	public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
	public Image getImage(URL url) { return java.awt.Toolkit.getDefaultToolkit().getImage(url); }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
	public void showStatus(String status) { System.out.println(status); }
	public void setStream(String key, InputStream stream) {}
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
