package com.gallavan.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] readBytesFromInputStream(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Reads a UTF-8 XML stream to its end as text.
	 */
	public static String readXmlStream(InputStream in) throws IOException {
		return new String(readBytesFromInputStream(in), "UTF-8");
	}
}
