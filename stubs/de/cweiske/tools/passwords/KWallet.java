package de.cweiske.tools.passwords;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Stand-in for the KDE wallet access library: keeps the wallet's entries in a properties file
 * in the user's home (~/.kwallet-standin.properties). An entry never written reads as "".
 */
public class KWallet {
	private final File file = new File(System.getProperty("user.home"), ".kwallet-standin.properties");
	private final Properties entries = new Properties();

	public void open() {
		if (!file.exists())
			return;
		try (FileInputStream in = new FileInputStream(file)) {
			entries.load(in);
		} catch (IOException e) {
			System.err.println("KWallet: " + e.getMessage());
		}
	}

	public String readPassword(String key) {
		return entries.getProperty(key, "");
	}

	public void writePassword(String key, String password) {
		entries.setProperty(key, password);
		try (FileOutputStream out = new FileOutputStream(file)) {
			entries.store(out, null);
		} catch (IOException e) {
			System.err.println("KWallet: " + e.getMessage());
		}
	}

	/**
	 * Nothing is held open between calls, so there is nothing to close.
	 */
	public void close(boolean force) {
	}
}
