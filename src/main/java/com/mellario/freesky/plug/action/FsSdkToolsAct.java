/*
 * Byte-to-text transforms used for request bodies and headers: MD5 as hex, a repeating-key XOR as
 * hex and its inverse, plain hex, and the current time in seconds. The named wrappers further down
 * only forward to these.
 */
package com.mellario.freesky.plug.action;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * <p>数据变换工具: A 为MD5摘要, B/C 为报文编码及其逆变换, D 为十六进制</p>
 */
public final class FsSdkToolsAct {

	private static final byte[] KEY = "freesky".getBytes(StandardCharsets.US_ASCII);

	private FsSdkToolsAct() {
	}

	/** MD5 of the bytes, 32 lowercase hex digits */
	public static String A(byte[] data) {
		try {
			// A 16-byte digest gives 32 hex characters.
			return D(MessageDigest.getInstance("MD5").digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** each byte XOR the repeating key, then D */
	public static String B(byte[] data) {
		// The 7-byte key repeats, so byte i uses KEY[i % 7]; 'a' (0x61) at position 0 XOR 'f'
		// (0x66) gives 0x07, written "07".
		return D(xor(data));
	}

	/** inverse of B: un-hex, XOR with the key, read as UTF-8 */
	public static String C(byte[] data) {
		String hex = new String(data, StandardCharsets.US_ASCII).trim();
		// Length / 2 drops an odd last character; any non-hex pair throws NumberFormatException.
		byte[] raw = new byte[hex.length() / 2];
		for (int i = 0; i < raw.length; i++) {
			raw[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(xor(raw), StandardCharsets.UTF_8);
	}

	/** the bytes as lowercase hex */
	public static String D(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// Masking with 0xf keeps each nibble in 0..15 for negative bytes too, so (byte) 0xAB
			// becomes "ab", always two digits per byte.
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	private static byte[] xor(byte[] data) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			out[i] = (byte) (data[i] ^ KEY[i % KEY.length]);
		}
		return out;
	}

	public static String md5(byte[] data) {
		// md5, checksum and sign all give the same MD5 hex as A.
		return A(data);
	}

	public static String checksum(byte[] data) {
		return A(data);
	}

	public static String sign(byte[] data) {
		return A(data);
	}

	public static String encode(byte[] data) {
		// encode and encodeData both give B's result.
		return B(data);
	}

	public static String encodeData(byte[] data) {
		return B(data);
	}

	/** current time in seconds, sent as the "postchk" header */
	public static long getPostCheck() {
		return System.currentTimeMillis() / 1000L;
	}

	public static long createPostCheck() {
		// createPostCheck and submitTime give the same seconds as getPostCheck.
		return getPostCheck();
	}

	public static long submitTime() {
		return getPostCheck();
	}
}
