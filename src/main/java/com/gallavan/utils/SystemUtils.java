/*
 * Tells whether the JVM's os.name property begins with "windows", ignoring case.
 */
package com.gallavan.utils;

public class SystemUtils {
	public static boolean isWinOS() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}
}
