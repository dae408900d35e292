package com.gallavan.utils;

import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] readBytesFromInputStream(InputStream in) throws IOException {
		try (in) {
			return in.readAllBytes();
		}
	}

	/**
	 * Reads a UTF-8 XML stream to its end as text.
	 */
	public static String readXmlStream(InputStream in) throws IOException {
		return new String(readBytesFromInputStream(in), "UTF-8");
	}
}
