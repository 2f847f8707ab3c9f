/*
 * Runs a service's downloads in order, one at a time: start commands are queued, each file is
 * fetched to a temporary file and renamed, and progress goes to a DownloadProgressListener. A
 * per-file lock keeps a file from being queued twice, and only the command that finds the queue
 * empty starts a thread. Later tasks wait in the queue, read through getNextDownElement and
 * removeDownElement.
 */
package com.mellario.freesky.plug.action;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.mellario.freesky.basic.BasicUtil;
import com.mellario.freesky.basic.DownParce;
import com.mellario.freesky.basic.FsSdkLog;
import com.mellario.freesky.common.FileUtils;
import com.mellario.fsutil.cmmn.FileUtil;
import com.mellario.fsutil.cmmn.ProgressState;
import com.mellario.fsutil.http.HttpGetRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.channels.FileLock;
import java.util.LinkedList;

/**
 * <p>下载服务的实现: 下载任务排队, 一次只下载一个, 带通知栏进度, 完成后安装</p>
 */
public class FsSdkServiceAct {

	static final String LOG_TAG = FsSdkServiceAct.class.getName();

	/**
	 * Static, so notification indexes stay unique across instances.
	 */
	private static int lastIndex = 0;

	Service service;
	Handler mHandler;
	Notification mNotification;
	NotificationManager mNotificationManager;

	private final LinkedList<DownloadTask> queue = new LinkedList<DownloadTask>();

	public void onCreate(Service service) {
		this.service = service;
		mHandler = new Handler(Looper.getMainLooper());
		mNotificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// Shared notification object, built once per service start.
		mNotification = new Notification(android.R.drawable.stat_sys_download, "", System.currentTimeMillis());
	}

	/** queues the DownParce of a start intent; a file already locked is already downloading */
	public void onStartCommand(Intent intent) {
		DownParce dp = intent == null ? null : (DownParce) intent.getParcelableExtra("SERVICE_DOWNLOAD");
		if (dp == null || dp.downURL == null || dp.downName == null) {
			return;
		}
		// A caller-supplied index is kept; 0 gets the next number, starting at 1.
		if (dp.downIndex == 0) {
			dp.downIndex = nextIndex();
		}
		FileUtil.createDir(BasicUtil.UPDATE_DIR_PATH);
		// Lock file named after the download; a null lock means another holder is already fetching
		// that name.
		FileLock lock = FileUtils.tryFileLock(BasicUtil.UPDATE_DIR_PATH + dp.downName + ".lck");
		if (lock == null) {
			FsSdkLog.w(LOG_TAG, dp.downName + " is already downloading");
			return;
		}
		boolean idle;
		synchronized (queue) {
			// Checking for an empty queue and adding under the same lock means exactly one of two
			// racing commands sees it empty and starts the thread.
			idle = queue.isEmpty();
			queue.add(new DownloadTask(this, dp, lock));
		}
		FsSdkLog.i(LOG_TAG, "queued " + dp.downURL + " as " + dp.downIndex);
		if (idle) {
			doDownloadThread(dp);
		}
	}

	private static synchronized int nextIndex() {
		// synchronized on the class, so two callers never get the same number.
		return ++lastIndex;
	}

	DownloadTask removeDownElement(DownParce dp) {
		synchronized (queue) {
			for (DownloadTask task : queue) {
				// Matched by identity, not by URL; returning straight after remove avoids a
				// concurrent-modification error from the loop.
				if (task.downParce == dp) {
					queue.remove(task);
					return task;
				}
			}
		}
		return null;
	}

	DownParce getNextDownElement() {
		synchronized (queue) {
			return queue.isEmpty() ? null : queue.getFirst().downParce;
		}
	}

	void doDownloadThread(DownParce dp) {
		if (dp != null) {
			new DownloadThread(this, dp).start();
		}
	}

	/** fetches downURL into UPDATE_DIR_PATH + downName, reporting to a DownloadProgressListener */
	void doDownload(DownParce dp) {
		DownloadProgressListener listener = new DownloadProgressListener(this, dp);
		listener.onProgress(ProgressState.Prog_Start, 0, 0);
		File tmp = new File(BasicUtil.UPDATE_DIR_PATH + dp.downName + ".tmp");
		HttpGetRequest request = new HttpGetRequest(dp.downURL);
		try {
			request.execute();
			if (request.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + request.getResponseCode());
			}
			// A missing length (-1) or one past int range turns off running progress; the file is
			// still saved.
			int total = (int) request.getContentLength();
			InputStream is = request.getInputStream();
			OutputStream os = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[16384];
				int done = 0;
				int percent = -1;
				int r;
				while ((r = is.read(buf)) != -1) {
					os.write(buf, 0, r);
					done += r;
					// 100L makes the product a long, so it cannot overflow past about 21 MB;
					// progress is reported only when the whole percentage changes, e.g. with total
					// 200000, the first 16384 bytes give 8%.
					if (total > 0 && done * 100L / total != percent) {
						percent = (int) (done * 100L / total);
						listener.onProgress(ProgressState.Prog_Running, done, total);
					}
				}
			} finally {
				os.close();
			}
			File dest = new File(BasicUtil.UPDATE_DIR_PATH + dp.downName);
			// The old file is removed first, because renameTo can fail when the target exists.
			dest.delete();
			// Writing to .tmp and then renaming means the target name only ever holds a whole
			// file.
			if (!tmp.renameTo(dest)) {
				throw new Exception("cannot write " + dest);
			}
		} catch (Exception e) {
			FsSdkLog.e(LOG_TAG, "download " + dp.downURL + " failed: " + e);
			// A failed download leaves no .tmp behind and reports Prog_Error; the return skips
			// Prog_Finish.
			tmp.delete();
			listener.onProgress(ProgressState.Prog_Error, 0, 0);
			return;
		} finally {
			// Runs on both success and failure.
			request.close();
		}
		listener.onProgress(ProgressState.Prog_Finish, 0, 0);
	}

	void autoInstall(Uri uri) {
		AppUpdater.installApk(service, uri);
	}
}
