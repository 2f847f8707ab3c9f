/*
 * Delegates deleteFile to FileUtil.deleteFile with the same result.
 */
package com.mellario.fsutil.cmmn;

public final class FileHelper {

	private FileHelper() {
	}

	public static boolean deleteFile(String path) {
		return FileUtil.deleteFile(path);
	}
}
