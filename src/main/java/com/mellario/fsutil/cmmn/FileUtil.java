/*
 * Static file helpers for directory creation, size, UTF-8 read and write, lock release and delete.
 * A failed read gives null. A failed writeFile or releaseLock is only printed, so the caller gets
 * nothing back on failure.
 */
package com.mellario.fsutil.cmmn;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileLock;

/**
 * <p>文件工具</p>
 */
public final class FileUtil {

	private FileUtil() {
	}

	public static boolean createDir(String path) {
		File dir = new File(path);
		// True when the directory already exists or mkdirs made it; a plain file at path gives
		// false.
		return dir.isDirectory() || dir.mkdirs();
	}

	public static long getFileSize(String path) {
		// A missing file gives 0, the same as an empty one.
		return new File(path).length();
	}

	public static long getSdFreeSize() {
		return SdCardUtil.getAvailableSize();
	}

	/** the whole file as UTF-8 text, or null when it cannot be read */
	public static String readFile(File file) {
		try {
			InputStream is = new FileInputStream(file);
			try {
				// The buffer is sized from file.length(); an empty file gives "" because readBytes
				// reads nothing when length is 0.
				return new String(StreamUtil.readBytes(is, (int) file.length()), "UTF-8");
			} finally {
				is.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Replaces any existing content; errors are printed and not passed to the caller.
	 */
	public static void writeFile(String path, String content) {
		try {
			OutputStream os = new FileOutputStream(path);
			try {
				os.write(content.getBytes("UTF-8"));
			} finally {
				os.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** releases the lock and closes its channel */
	public static void releaseLock(FileLock lock) {
		if (lock == null) {
			return;
		}
		try {
			lock.release();
			// The channel is closed after the release, so the lock's file handle is freed as well.
			lock.channel().close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean deleteFile(String path) {
		File file = new File(path);
		// False both for a missing file and for a failed delete.
		return file.exists() && file.delete();
	}
}
