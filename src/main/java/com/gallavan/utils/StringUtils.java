package com.gallavan.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {
	/**
	 * Returns the MD5 hash of the given string as a lowercase hex string.
	 */
	public static String getMD5(String text) {
		StringBuffer md5Hex = new StringBuffer();
		byte[] digest = getKeyedDigest(text.getBytes(), null);
		for (int i = 0; i < digest.length; i++) {
			int value = digest[i] & 255;
			if (value < 16)
				md5Hex.append("0");
			md5Hex.append(Integer.toHexString(value));
		}
		return md5Hex.toString();
	}

	/**
	 * Returns the MD5 digest of the buffer; the key is not used.
	 */
	public static byte[] getKeyedDigest(byte[] buffer, byte[] key) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(buffer);
			return md5.digest();
		} catch (NoSuchAlgorithmException ex) {
			return null;
		}
	}

	public static String stripBuildNumber(String version) {
		int dotIndex = version.lastIndexOf('.');
		// no build version
		if (dotIndex == -1)
			return version;
		else
			return version.substring(0, dotIndex);
	}
	
	public static String concat(String[] messages, String sep) {
		StringBuffer result = new StringBuffer(messages.length * 10);
		for (String s : messages) {
		  result.append(s + sep);
		}
		return result.toString();
	}
	
}
