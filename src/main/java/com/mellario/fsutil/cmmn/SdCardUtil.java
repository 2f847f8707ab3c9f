/*
 * Checks whether external storage is mounted and how many bytes are free on it; the Sd-named
 * methods are aliases that return the same values.
 */
package com.mellario.fsutil.cmmn;

import android.os.Environment;
import android.os.StatFs;

/**
 * <p>SD卡状态及剩余空间(字节)</p>
 */
public final class SdCardUtil {

	private SdCardUtil() {
	}

	public static boolean isMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** free bytes on the SD card, 0 when it is not mounted */
	public static long getAvailableSize() {
		if (!isMounted()) {
			return 0;
		}
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// The cast to long comes before the multiply: 1,000,000 blocks of 4096 bytes is
		// 4,096,000,000, past the int range.
		return (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
	}

	public static boolean isSdMounted() {
		return isMounted();
	}

	public static long getSdLeftSpace() {
		return getAvailableSize();
	}
}
