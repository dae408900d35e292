package com.gallavan.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {
	/**
	 * Returns the MD5 hash of the given string as a lowercase hex string.
	 */
	public static String getMD5(String noPass) {
		String tool;
		byte[] digest;
		int tempInt;
		StringBuffer MD5Tool = new StringBuffer();
		tool = noPass;
		digest = getKeyedDigest(tool.getBytes(), null);
		for (int i = 0; i < digest.length; i++) {
			tempInt = (int) digest[i] & 255;
			if (tempInt < 16)
				MD5Tool.append("0");
			MD5Tool.append(Integer.toHexString(tempInt));
		}
		return MD5Tool.toString();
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
