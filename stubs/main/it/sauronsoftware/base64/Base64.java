/*
 * Stand-in for it.sauronsoftware.base64.Base64 (a library not served by Maven Central): only the
 * two calls the plug-in makes, handing on to java.util.Base64. Strings are read and written as
 * UTF-8; line breaks in the input are ignored.
 */
package it.sauronsoftware.base64;

import java.nio.charset.StandardCharsets;

public class Base64 {

	public static String encode(String text) {
		return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String decode(String text) {
		return new String(java.util.Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
	}
}
