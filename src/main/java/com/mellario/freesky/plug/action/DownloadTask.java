/*
 * Pairs a download's DownParce with the FileLock held while it runs; the progress listener
 * releases that lock when the download ends. It also carries static readers for total and
 * available memory.
 */
package com.mellario.freesky.plug.action;

import android.app.ActivityManager;
import android.content.Context;

import com.mellario.freesky.basic.DownParce;
import com.mellario.freesky.basic.FsSdkLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileLock;

/**
 * 下载的任务实体
 */
class DownloadTask {

	/**
	 * FsSdkServiceAct 服务
	 */
	FsSdkServiceAct serviceAct;

	/**
	 * 下载要素
	 */
	public DownParce                   downParce    = null;

	/**
	 * 文件锁
	 */
	public FileLock                    fileLock     = null;

	@SuppressWarnings("unused")
	private DownloadTask() {
	}

	/**
	 * 获取两个关键数据，下载要素和文件锁
	 * 
	 * @param downParce 下载业务要素
	 * @param fileLock 正在下载的文件锁
	 */
	public DownloadTask(FsSdkServiceAct serviceAct, DownParce downParce, FileLock fileLock) {
		this.downParce = downParce;
		this.fileLock = fileLock;
	}

	/**
	 * 获取当前终端内存总量
	 * <p>
	 * 
	 * @return 返回总容量以字节表示
	 */
	public static String getTotalMemory() {
		long result = 0;
		try {
			FileReader fr = new FileReader("/proc/meminfo");
			BufferedReader bufferedReader = new BufferedReader(fr, 8192);
			// 首行为 MemTotal，单位 kB
			result = (long) Integer.valueOf(bufferedReader.readLine().split("\\s+")[1]).intValue() << 10;
			bufferedReader.close();
		} catch (IOException e) {
			FsSdkLog.i("BasicDevice", "getTotalMemory Failed");
		}
		return String.valueOf(result);
	}
    
	/**
	 * 获取当前终端可用内存量
	 */
	public static String getAvailableMemory(Context context) {
		// availMem is read from ActivityManager in bytes and returned as a decimal string.
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return String.valueOf(mi.availMem);
	}
}
