/*
 * Reads a stream into a byte array, up to a given count or to its end.
 */
package com.mellario.fsutil.cmmn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtil {

	private StreamUtil() {
	}

	/** reads length bytes, or to the end of the stream when length is below 0 */
	public static byte[] readBytes(InputStream is, int length) throws IOException {
		// A positive length presizes the output; 0 or below starts at 1024 and grows.
		ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? length : 1024);
		byte[] buf = new byte[8192];
		int left = length < 0 ? Integer.MAX_VALUE : length;
		int r;
		// Each read asks for at most the bytes still wanted: length 20000 reads up to 8192, 8192,
		// then 3616; length 0 reads nothing and returns an empty array.
		while (left > 0 && (r = is.read(buf, 0, Math.min(buf.length, left))) != -1) {
			out.write(buf, 0, r);
			left -= r;
		}
		return out.toByteArray();
	}
}
