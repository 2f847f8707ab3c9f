/*
 * Reads an asset from an AssetManager into a UTF-8 string, returning null on any failure.
 */
package com.mellario.fsutil.cmmn;

import android.content.res.AssetManager;

import java.io.InputStream;

public final class AssetUtil {

	private AssetUtil() {
	}

	/** the asset as UTF-8 text, or null when it cannot be read */
	public static String readAsset(AssetManager am, String name) {
		try {
			InputStream is = am.open(name);
			try {
				// -1 makes readBytes read until the stream ends, since the asset's size is not
				// taken here.
				return new String(StreamUtil.readBytes(is, -1), "UTF-8");
			} finally {
				is.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
