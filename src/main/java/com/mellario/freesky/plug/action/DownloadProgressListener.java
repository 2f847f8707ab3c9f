/*
 * Receives progress for one download and posts the matching UI notices to the service handler. On
 * finish or error it also advances the service's download queue. In both end states it removes its
 * own task from the service, releases that task's file lock and passes getNextDownElement to
 * doDownloadThread. A static helper reports external storage sizes as strings.
 */
package com.mellario.freesky.plug.action;

import android.os.Environment;
import android.os.StatFs;

import com.mellario.freesky.basic.BasicUtil;
import com.mellario.freesky.basic.DownParce;
import com.mellario.freesky.basic.FsSdkLog;
import com.mellario.fsutil.cmmn.FileUtil;
import com.mellario.fsutil.cmmn.ProgressCallback;
import com.mellario.fsutil.cmmn.ProgressState;

import java.io.File;

/**
 * 下载进度的监听设计，三级层次 1.监控 2.保持在Handle适配器 3.在UI界面上表现
 */
class DownloadProgressListener implements ProgressCallback {

	/**
	 * Set by the public constructor and dereferenced by every handled state in onProgress.
	 */
	FsSdkServiceAct service;

	/**
	 * 下载业务要素
	 */
	DownParce         downParce = null;

	DownloadProgressListener() {
	}

	public DownloadProgressListener(FsSdkServiceAct service, DownParce downParce) {
		this.service = service;
		this.downParce = downParce;
	}

	public static StorageInfo getStorageInfo() {
		StorageInfo info = new StorageInfo();
		long blockSize = 0;
		long blockCounts = 0;
		long availableBlocks = 0;

		// When external storage is not mounted, both sizes are "0".
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File path = Environment.getExternalStorageDirectory();
			StatFs statfs = new StatFs(path.getPath());
			// 获取SDCard上BLOCK总数
			blockCounts = statfs.getBlockCount();
			// 获取SDCard上每个block的SIZE
			blockSize = statfs.getBlockSize();
			// 获取可供程序使用的Block的数量
			availableBlocks = statfs.getAvailableBlocks();
			// Sizes are block count times block size in bytes, computed in long. For example, 1000
			// blocks of 4096 bytes give "4096000".
			info.totalSpace = String.valueOf(blockCounts * blockSize);
			info.freeSpace = String.valueOf(availableBlocks * blockSize);
		} else {
			info.totalSpace = String.valueOf(0);
			info.freeSpace = String.valueOf(0);
		}
		return info;
	}

	@Override
	public void onProgress(ProgressState state, int arg1, int arg2) {
		switch (state) {
		case Prog_Start:
			FsSdkLog.i(FsSdkServiceAct.LOG_TAG, (Thread.currentThread().getId() + "::" + state
				+ "::" + downParce.downIndex));
			service.mHandler.post(new PrepareDownloadNotice(this));
			break;
		case Prog_Running:
			// Integer percent: multiplies by 100, then divides. arg2 must be nonzero; for example,
			// 512 of 2048 gives 25.
			int progress = (arg1 * 100) / arg2;
			service.mHandler.post(new ProgressNotice(this, progress));
			break;
		case Prog_Finish:
			FsSdkLog.i(FsSdkServiceAct.LOG_TAG, Thread.currentThread().getId() + "::" + state);
			// removeDownElement returns the task whose lock is released below. The lock file path
			// is the update directory plus downName plus ".lck".
			DownloadTask finishedTask = service.removeDownElement(this.downParce);
			service.mHandler.post(new InstallNotice(this));
			// 释放文件锁，并删除文件锁文件
			FileUtil.releaseLock(finishedTask.fileLock);
			FileUtil.deleteFile(BasicUtil.UPDATE_DIR_PATH + downParce.downName + ".lck");

			// 取得下一个下载要素
			DownParce nextParce = service.getNextDownElement();
			service.doDownloadThread(nextParce);
			break;
		case Prog_Error:
			FsSdkLog.i(FsSdkServiceAct.LOG_TAG, Thread.currentThread().getId() + "::" + state);
			DownloadTask failedTask = service.removeDownElement(this.downParce); // 删除现有下载要素
			service.mHandler.post(new DownloadFailureNotifier(this, failedTask)); // 通知错误信息
			// 释放文件锁，但保留文件锁文件作为镜像，不作删除
			FileUtil.releaseLock(failedTask.fileLock);
			// 获取下一个下载要素
			DownParce nextErrorParce = service.getNextDownElement();
			service.doDownloadThread(nextErrorParce);
			break;
		default:
			break;
		}
	}
}
