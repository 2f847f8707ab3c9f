/*
 * Builds the SDK's folder paths on external storage and reads single values out of JSON text.
 */
package com.mellario.freesky.basic;

import android.os.Environment;

import org.json.JSONObject;

/**
 * <p>SDK路径及通用方法</p>
 */
public final class BasicUtil {

	/**
	 * Computed once, when the class is loaded, so the external storage directory must already be
	 * in place; the other paths are built on this one.
	 */
	public static final String FREESKY_DIR_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/freesky/";
	public static final String PLUGINS_DIR_PATH = FREESKY_DIR_PATH + "plugins/";
	public static final String UPDATE_DIR_PATH = FREESKY_DIR_PATH + "update/";
	public static final String CRASH_DIR_PATH = FREESKY_DIR_PATH + "crash/";

	private BasicUtil() {
	}

	/** the string value of key in json, or null */
	public static String getJsonValue(String json, String key) {
		try {
			JSONObject obj = new JSONObject(json);
			// Invalid JSON and a missing key both give null rather than an exception.
			return obj.has(key) ? obj.getString(key) : null;
		} catch (Exception e) {
			return null;
		}
	}
}
