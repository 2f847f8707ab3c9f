/*
 * Downloads a patch from patchUrl into BasicUtil.UPDATE_DIR_PATH, then applies it to the source
 * APK with jbsdiff's Patch to write the destination APK. doUpdate runs the whole flow on the
 * calling thread. It reports Prog_Start, one Prog_Running per buffer, Prog_Finish and, on success,
 * Prog_Install to the callback. The volatile stopped flag is the only state shared with other
 * threads: stop sets it, and doUpdate checks it during and after the download and after patching.
 * Every exit returns one of the RESULT_ codes, and the HTTP request is closed in a finally before
 * patching starts.
 */
package com.mellario.freesky.plug.deltaupdata;

import com.mellario.freesky.basic.BasicUtil;
import com.mellario.freesky.basic.FsSdkLog;
import com.mellario.fsutil.cmmn.FileUtil;
import com.mellario.fsutil.cmmn.SdCardUtil;
import com.mellario.fsutil.cmmn.StreamUtil;
import com.mellario.fsutil.cmmn.UrlUtil;
import com.mellario.fsutil.http.HttpGetRequest;

import io.sigpipe.jbsdiff.Patch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * <p>增量更新: 下载补丁, 应用到已安装的APK上生成新APK</p>
 * <p>doUpdate 返回 0 成功, 1 下载失败, 2 合成失败, 7 已停止, 11 SD卡已满, 12 SD卡不存在</p>
 */
public class DeltaUpdate {

	private static final String TAG = "DeltaUpdate";

	public static final int RESULT_OK = 0;
	public static final int RESULT_DOWNLOAD_FAILED = 1;
	public static final int RESULT_PATCH_FAILED = 2;
	public static final int RESULT_STOPPED = 7;
	public static final int RESULT_SD_FULL = 11;
	public static final int RESULT_NO_SD = 12;

	private final String patchUrl;
	/**
	 * Written by stop from another thread and read by doUpdate, hence volatile so the downloading
	 * thread sees the change without locking.
	 */
	private volatile boolean stopped = false;

	public DeltaUpdate(String patchUrl) {
		this.patchUrl = patchUrl;
	}

	/** makes a running doUpdate end without installing */
	public void stop() {
		stopped = true;
	}

	public int doUpdate(String srcApk, String destApk, UpdateProgressCallback cb) {
		// Cleared at the start of each run, so a stop made before doUpdate begins has no effect on
		// it.
		stopped = false;
		if (!SdCardUtil.isMounted()) {
			return RESULT_NO_SD;
		}
		cb.onProgress(UpdateProgressState.Prog_Start, 0, 0);
		FileUtil.createDir(BasicUtil.UPDATE_DIR_PATH);
		// The patch is stored under the URL's last path segment with any query cut off, e.g.
		// .../p.patch?v=2 is saved as p.patch.
		File patchFile = new File(BasicUtil.UPDATE_DIR_PATH + UrlUtil.getFileName(patchUrl));
		HttpGetRequest request = new HttpGetRequest(patchUrl);
		try {
			request.execute();
			if (request.getResponseCode() != HttpURLConnection.HTTP_OK) {
				FsSdkLog.e(TAG, "patch download: HTTP " + request.getResponseCode());
				return RESULT_DOWNLOAD_FAILED;
			}
			// getContentLength gives -1 when the server sends no length; the size check below and
			// the progress total then fall back.
			int total = (int) request.getContentLength();
			// The space check runs only for a known length: 5,000,000 declared bytes against
			// 4,000,000 free returns RESULT_SD_FULL before any byte is written.
			if (total > 0 && SdCardUtil.getAvailableSize() < total) {
				return RESULT_SD_FULL;
			}
			InputStream is = request.getInputStream();
			OutputStream os = new FileOutputStream(patchFile);
			try {
				byte[] buf = new byte[16384];
				int done = 0;
				int r;
				while ((r = is.read(buf)) != -1) {
					// Checked after each read and before its write, so a stop during a blocked
					// read takes effect once the next buffer arrives; the inner finally closes the
					// file and the outer one the request.
					if (stopped) {
						return RESULT_STOPPED;
					}
					os.write(buf, 0, r);
					done += r;
					// With no declared length the total equals done, so a listener sees e.g. 16384
					// of 16384, then 32768 of 32768.
					cb.onProgress(UpdateProgressState.Prog_Running, done, total > 0 ? total : done);
				}
			} finally {
				os.close();
			}
		} catch (Exception e) {
			FsSdkLog.e(TAG, "patch download failed: " + e);
			return RESULT_DOWNLOAD_FAILED;
		} finally {
			request.close();
		}
		// A stop after the last read, which the loop cannot see, is caught here before the patch
		// is applied.
		if (stopped) {
			return RESULT_STOPPED;
		}
		cb.onProgress(UpdateProgressState.Prog_Finish, 0, 0);
		try {
			OutputStream out = new FileOutputStream(destApk);
			try {
				// Both the installed APK and the patch are read fully into memory before Patch
				// writes the output.
				Patch.patch(readAll(new File(srcApk)), readAll(patchFile), out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			FsSdkLog.e(TAG, "patch failed: " + e);
			// A failed patch can leave a partial destination file, so it is deleted; the
			// downloaded patch stays in place.
			new File(destApk).delete();
			return RESULT_PATCH_FAILED;
		}
		// The patch file is removed only after a successful patch.
		patchFile.delete();
		// Checked once more so a stop during patching still ends without Prog_Install.
		if (stopped) {
			return RESULT_STOPPED;
		}
		cb.onProgress(UpdateProgressState.Prog_Install, 0, 0);
		return RESULT_OK;
	}

	/**
	 * Reads file.length() bytes, or fewer if the stream ends early; a 0-byte file gives an empty
	 * array because readBytes reads nothing for length 0.
	 */
	private static byte[] readAll(File file) throws Exception {
		InputStream is = new FileInputStream(file);
		try {
			return StreamUtil.readBytes(is, (int) file.length());
		} finally {
			is.close();
		}
	}
}
