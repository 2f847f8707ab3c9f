/*
 * Derives a file name from a URL.
 */
package com.mellario.fsutil.cmmn;

public final class UrlUtil {

	private UrlUtil() {
	}

	/** the last path segment of url, without query */
	public static String getFileName(String url) {
		String path = url;
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
