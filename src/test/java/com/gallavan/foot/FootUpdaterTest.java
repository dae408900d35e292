/*
 * Tests FootUpdater against an in-process HTTP server on localhost that serves only
 * cookie-craft.jar. It answers 404 for other paths, 304 when If-Modified-Since is not older than a
 * fixed site time, and otherwise the bytes with a Last-Modified header. One test replaces an older
 * local jar, checks its date, then expects a second run to change nothing; the other points the
 * update URL at a closed port and expects startUpdate to return false.
 */
package com.gallavan.foot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

/** FootUpdater against a small update site on localhost, as a static web server answers. */
public class FootUpdaterTest {
	/**
	 * Site date in epoch milliseconds. HTTP dates carry whole seconds, and this value is a
	 * multiple of 1000, so it survives the header round trip exactly.
	 */
	private static final long SITE_TIME = 1700000000000L;

	/** Serves cookie-craft.jar with its date, and 304 when the asker's copy is not older. */
	private static HttpServer site(byte[] jar) throws Exception {
		HttpServer site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		site.createContext("/", exchange -> {
			String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
			try {
				if (!exchange.getRequestURI().getPath().equals("/cookie-craft.jar")) {
					exchange.sendResponseHeaders(404, -1);
				} else if (since != null && http.parse(since).getTime() >= SITE_TIME) {
					exchange.sendResponseHeaders(304, -1);
				} else {
					exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(SITE_TIME)));
					exchange.sendResponseHeaders(200, jar.length);
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(jar);
					}
				}
			} catch (java.text.ParseException e) {
				exchange.sendResponseHeaders(400, -1);
			}
			exchange.close();
		});
		site.start();
		// The server binds port 0, so the real port is read back and written into the shared
		// FootConfig.UPDATE_URL before any updater runs.
		FootConfig.UPDATE_URL = "http://localhost:" + site.getAddress().getPort() + "/";
		return site;
	}

	private static FootUpdater updater(File folder) {
		FootUpdater updater = new FootUpdater();
		updater.folder = folder;
		return updater;
	}

	@Test
	public void newerJarIsFetchedAndAnUpToDateOneLeftAlone() throws Exception {
		File folder = Files.createTempDirectory("update").toFile();
		File local = new File(folder, "cookie-craft.jar");
		Files.write(local.toPath(), new byte[] { 1 });
		// One minute older than the site, so the first request's If-Modified-Since falls below
		// SITE_TIME and gets 200.
		local.setLastModified(SITE_TIME - 60000);
		HttpServer site = site(new byte[] { 7, 7 });

		FootUpdater first = updater(folder);
		assertTrue(first.startUpdate(false));
		assertTrue(first.wasUpdateNeeded());
		assertArrayEquals(new byte[] { 7, 7 }, Files.readAllBytes(local.toPath()));
		// updateJar copies Last-Modified onto the file, so the second run sends exactly SITE_TIME
		// and gets 304.
		assertEquals(SITE_TIME, local.lastModified());
		assertFalse(new File(folder, "data1.jar").exists());

		FootUpdater second = updater(folder);
		assertTrue(second.startUpdate(false));
		assertFalse(second.wasUpdateNeeded());
		site.stop(0);
	}

	@Test
	public void unreachableSiteEndsUnfinished() throws Exception {
		// The socket is closed on leaving the block, so nothing listens on that port and the
		// connection fails.
		try (ServerSocket free = new ServerSocket(0)) {
			FootConfig.UPDATE_URL = "http://localhost:" + free.getLocalPort() + "/";
		}
		File folder = Files.createTempDirectory("update").toFile();
		FootUpdater updater = updater(folder);
		// the error dialog is closed as a user would
		new javax.swing.Timer(1500, e -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				w.dispose();
		}).start();
		assertFalse(updater.startUpdate(false));
		assertFalse(updater.wasUpdateNeeded());
	}
}
