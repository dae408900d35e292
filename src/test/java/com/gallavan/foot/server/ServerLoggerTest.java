/*
 * Points the server logs at a folder that does not exist and calls all three logging methods; the
 * test passes if none of them throws.
 */
package com.gallavan.foot.server;

import com.gallavan.foot.FootConfig;

import java.nio.file.Files;

import org.junit.Test;

/** The server's logs where their folder can't be written. */
public class ServerLoggerTest {
	@Test
	public void aMissingLogFolderLeavesTheCommandLine() throws Exception {
		FootConfig.LOG_DIRECTORY_SERVER = Files.createTempDirectory("cookie-craft") + "/missing/logs/";
		ServerLogger.println("started");
		ServerLogger.error("an error");
		ServerLogger.printClientException("a client exception");
	}
}
