/*
 * Wraps storage helpers: asset copying, free space, private folders, folder creation and exclusive
 * file locks.
 */
package com.mellario.freesky.common;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.mellario.fsutil.cmmn.FileUtil;
import com.mellario.fsutil.cmmn.SdCardUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * <p>文件及存储工具</p>
 */
public final class FileUtils {

	private FileUtils() {
	}

	/** copies the asset into dest; 0 when done, -1 otherwise */
	public static int assetToFile(Context context, String assetName, File dest) {
		// Any failure, opening the asset included, ends in the catch, which deletes dest so no
		// partial copy is left behind.
		try {
			InputStream is = context.getAssets().open(assetName);
			FileOutputStream os = new FileOutputStream(dest);
			try {
				byte[] buf = new byte[8192];
				int r;
				while ((r = is.read(buf)) != -1) {
					os.write(buf, 0, r);
				}
			} finally {
				is.close();
				os.close();
			}
			return 0;
		} catch (Exception e) {
			dest.delete();
			return -1;
		}
	}

	public static boolean isSDMounted() {
		return SdCardUtil.isMounted();
	}

	public static long getSDLeftSpace() {
		return SdCardUtil.getAvailableSize();
	}

	/** free bytes of internal storage */
	public static long getROMLeft() {
		StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
		// Cast to long before multiplying: 1,000,000 blocks of 4096 bytes is 4,096,000,000, beyond
		// int range.
		return (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
	}

	/** the app-private folder name, ending in "/" */
	public static String getDirPathInPrivate(Context context, String name) {
		// getDir creates the folder when missing; the trailing slash lets callers append a file
		// name directly.
		return context.getDir(name, Context.MODE_PRIVATE).getAbsolutePath() + "/";
	}

	public static boolean createDir(File dir) {
		return FileUtil.createDir(dir.getPath());
	}

	public static boolean createDir(String path) {
		return FileUtil.createDir(path);
	}

	/** the host's native library folder */
	public static String getSoPath(Activity activity) {
		return activity.getApplicationInfo().nativeLibraryDir;
	}

	/** an exclusive lock on the file at path, or null when another holder has it */
	public static FileLock tryFileLock(String path) {
		try {
			// The file is created if missing, because mode "rw" opens it for writing.
			FileChannel channel = new RandomAccessFile(path, "rw").getChannel();
			FileLock lock = null;
			try {
				// tryLock gives null when another process holds the lock and throws when this JVM
				// already holds one; both end as null below.
				lock = channel.tryLock();
			} catch (Exception e) {
			}
			if (lock == null) {
				// The channel is closed only when no lock was taken; a returned lock keeps it open
				// until released through freeFileLock.
				channel.close();
			}
			return lock;
		} catch (Exception e) {
			return null;
		}
	}

	public static void freeFileLock(FileLock lock) {
		FileUtil.releaseLock(lock);
	}
}
