/*
 * Holds the shared client and server settings as mutable static fields, which the applet,
 * command-line and dialog code set at startup, and loads data resources. getDataInputStream looks
 * up an id first on the class path, then under the server data directory, then as a URL under the
 * client data directory, and the audio loader follows the same order. Once ImageIO fails on a PNG,
 * image loading switches to a separate PNG decoder and remembers this, so later PNGs skip ImageIO.
 * The rendering quality setter also saves the value to user preferences.
 */
package com.gallavan.foot;

import com.gallavan.foot.gui.Util;
import com.gallavan.foot.messages.Debug;
import com.gallavan.foot.translation.TransBundle;
import com.gallavan.utils.StreamUtils;
import com.gallavan.utils.png.PNGImage;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.swing.JApplet;

public class FootConfig {
	
	/**
	 * Set by FootApplet.init when the game runs as an applet.
	 */
	public static JApplet APPLET = null;
	
//	 setting the common server/client attributes
	//------------------------------------------------
	// directory where all data files are stored //COMMON
	public static String DATA_DIRECTORY_SERVER = "./data/";
	// log directory //COMMON
	public static String LOG_DIRECTORY_SERVER = "./logs/";
	
	/*		identifiers for data files 	*/
	//--------------------------------------
	public static String USER_FILE = "users.foot";
	public static String USER_INACTIVE_FILE = "users_inactive.foot";
	public static String FIELDS_JARS_FILE = "fields_jars.foot";
	
	public static String REGISTRATION_URL = null;
	public static String PASSWORDCODE_URL = null;
	
	public static boolean SQL = false;
	public static String SQL_CLASS = "com.mysql.jdbc.Driver";
	public static String SQL_URL = "jdbc:mysql://localhost/cookie_craft?useLocalSessionState=true";
	public static String SQL_USER = null;
	public static String SQL_PWD = null;
		
	public static String STATISTICS_FILE = "statistics.xml";
		
	public static String SERVER_LOG_FILE = "server.out.log";
	public static String SERVER_ERROR_LOG_FILE = "server.error.log";
	public static String SERVER_CLIENT_EXCEPTION_LOG_FILE = "server.client_exception.log";
	

	
//	 setting the client attributes
	//--------------------------------------	
	//URL prefix to find all data files
	public static String DATA_DIRECTORY_CLIENT = "http://localhost/foot/data/";
	//URL prefix of the update web site that FootUpdater fetches the jars from
	public static String UPDATE_URL = "http://localhost/foot/update/";
	
	// Server to connect to
	public static String GAMESERVER_HOST = "server.footgame.example";
	// Client port. Client/Server has to be the same
	public static int GAMESERVER_PORT = 12345;
	
	/**
	 * Seconds per frame: 1/30 is about 0.0333 s, so 30 frames per second.
	 */
	public static double TIME_PER_FRAME = 1.0d/30.0d;
			
	public static final int QUALITY_FAST = 0;
	public static final int QUALITY_NORMAL = 1;
	public static final int QUALITY_BEST = 2;
	
	public static int renderingQuality = QUALITY_NORMAL;
		
	public static int nConnectionTimeout = 3000; //3 secs
	/**
	 * Milliseconds allowed both to connect and to read when probing for a local server.
	 */
	public static final int nTestConnectionTimeout = 100;
		
	
	/**
	 * Created lazily from the class loader of Util, so resources are looked up on the same class
	 * path as the game classes.
	 */
	private static ClassLoader classLoader;

	/**
	 * Set to true after ImageIO fails to read a PNG, and never reset. From then on, PNGs go
	 * straight to PNGImage.
	 */
	private static boolean jvmHasPNGBug;
	
	public static InputStream getDataInputStream(String id) throws IOException {
		// options:
		// 1. classloader
		// 2. file system
		// 3. url
		if (classLoader == null) classLoader = new Util().getClass().getClassLoader();
		
		InputStream is;
		is = classLoader.getResourceAsStream(id);
		// A class path resource wins even when a file of the same name exists in the data
		// directory.
		if (is != null) return new BufferedInputStream(is);
		if (new File(DATA_DIRECTORY_SERVER + id).exists())
			return new FileInputStream(DATA_DIRECTORY_SERVER + id);
		
		// The id is appended directly, so DATA_DIRECTORY_CLIENT needs its trailing slash; an
		// unreachable URL throws IOException.
		URL url = new URL(DATA_DIRECTORY_CLIENT + id);		
		return url.openStream();
	}		
	
	public static Image getImage(String id) throws IOException {
		
		// Non-PNG ids always use ImageIO, and an IIOException for them is rethrown instead of
		// falling back.
		if (!jvmHasPNGBug || !id.endsWith(".png")) {
			try (InputStream in = getDataInputStream(id)) {
				// ImageIO.read returns null when no reader handles the format, and that null goes
				// straight back to the caller.
				return ImageIO.read(in);
			} catch (IIOException e) {
				if (!id.endsWith(".png")) throw e;
				// The try-with-resources has already closed the first stream, so the PNG path
				// below opens a new one.
				jvmHasPNGBug = true;
				
				Debug.error(TransBundle.getString("config.error.png1"));
				Debug.error(TransBundle.getString("config.error.png2"));
			}
		}
		
		byte[] data = StreamUtils.readBytesFromInputStream(getDataInputStream(id));
		PNGImage pngImage = new PNGImage(data);
		return pngImage.getImage();
	}
			
	public static BufferedImage getBufferedImage(String id) throws IOException {
		
		if (!jvmHasPNGBug || !id.endsWith(".png")) {
			try (InputStream in = getDataInputStream(id)) {
				return ImageIO.read(in);
			} catch (IIOException e) {
				if (!id.endsWith(".png")) throw e;
				jvmHasPNGBug = true;
				
				Debug.error(TransBundle.getString("config.error.png1"));
				Debug.error(TransBundle.getString("config.error.png2"));
			}
		}
		
		byte[] data = StreamUtils.readBytesFromInputStream(getDataInputStream(id));
		PNGImage pngImage = new PNGImage(data);
		Image image = pngImage.getImage();
		
		// field images are always drawn without alpha
		boolean alpha = pngImage.isAlpha() && id.indexOf("field")==-1;
		BufferedImage bimg = new BufferedImage(image.getWidth(null),
				image.getHeight(null),
				alpha ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR);
		
		// Copying the image into an opaque buffer type drops its alpha channel.
		bimg.createGraphics().drawImage(image, 0, 0, null);

		return bimg;
		
	}
	
	/**
	 * Uses the same lookup order as getDataInputStream but resolves a URL instead of opening a
	 * stream. The declared exception comes from building the file or client URL.
	 */
	public static AudioClip getAudioClip(String id) throws MalformedURLException {
		if (classLoader == null) classLoader = new Util().getClass().getClassLoader();
		URL url = classLoader.getResource(id);
		if (url != null) {
			return Applet.newAudioClip(url);
		}
		if (new File(DATA_DIRECTORY_SERVER + id).exists()) {
			return Applet.newAudioClip(new File(DATA_DIRECTORY_SERVER + id).toURL());
		}
		return Applet.newAudioClip(new URL(DATA_DIRECTORY_CLIENT + id));
	}

	public static int getRenderingQuality() {
		return renderingQuality;
	}
	
	public static void setRenderingQuality(int renderingQuality) {
		// An unchanged value returns early, so preferences are not written again.
		if (FootConfig.renderingQuality == renderingQuality) return;
		
		FootConfig.renderingQuality = renderingQuality;
		
		// With EmptyPreferences in use, this write is discarded.
		FootPreferences.getPrefs().putInt("renderingQuality", renderingQuality);
	}

}
