package com.mellario.freesky.plug.action;

import com.mellario.freesky.basic.BasicUtil;
import com.mellario.freesky.basic.FsSdkLog;
import com.mellario.freesky.common.FileUtils;
import com.mellario.fsutil.cmmn.FileHelper;
import com.mellario.fsutil.cmmn.StreamUtil;
import com.mellario.fsutil.exception.ServerException;
import com.mellario.fsutil.http.HttpRequest;

import java.io.IOException;

/**
 * Fetches the mid in up to three tries. When done, it publishes the result and clears the pending
 * state on the shared BasicMid.
 */
final class MidRequestTask implements Runnable {

	private BasicMid mid = null;
	private int retryCount = 0;

	public MidRequestTask(BasicMid basicMid) {
		this.mid = basicMid;
	}

	/**
	 * Do the real http request behavior, parse the response and transform to
	 * the integral mid number.
	 * 
	 * @param timeStamp value sent in the "postchk" header
	 * @return the result of mid.
	 */
	private int doRequest(String timeStamp) {
		HttpRequest client = null;
		int newMid = 0;

		// Without request data no request is made and 0 is returned, which run() counts as a
		// failed try.
		if (mid.requestData != null) {
			client = new HttpRequest(ServerConfig.getInstance().midServiceUrl);
			client.addHeader("mellario", mid.requestSign);
			client.addHeader("postchk", timeStamp);
			client.addHeader("proVer", "1004");
			client.setBody(mid.requestData.getBytes());

			try {
				client.execute();
				// The whole body is read as the declared content length.
				byte[] rBytes = StreamUtil.readBytes(client.getInputStream(), (int) client.getContentLength());
				String strMid = new String(rBytes);

				// set net bytes
				newMid = mid.j2nSetNetBytes(strMid);
			} catch (ServerException e) {
				FsSdkLog.e("BasicMid", "server exception error code: "
						+ e.getErrorCode());
			} catch (IOException e) {
				FsSdkLog.e("BasicMid", "read from http response stream erorr...");
			} finally {
				client.closeStream();
				client.disconnect();
			}
		}

		return newMid;
	}

	@Override
	public final void run() {
		FsSdkLog.i("BasicMid", "mid request thread start...");

		int newMid = 0;

		// The same timestamp is sent on every try.
		String timeStamp = "" + FsSdkToolsAct.getPostCheck();
		// 0 means no mid yet. retryCount is never reset, so the limit of three tries applies to
		// the instance, not to each run.
		while (++retryCount <= 3 && newMid == 0) {
			FsSdkLog.i("BasicMid", "try " + retryCount + " time to doRequest mid...");

			newMid = doRequest(timeStamp);

			if (newMid == 0) {
				try {
					Thread.sleep(2000L);
				} catch (InterruptedException e) {
				}
			}
		} // end of while

		// Everything below happens under the BasicMid lock, so readers see the flag, the cached
		// value and the pending reference change together.
		synchronized (mid) {
			mid.requestRunning = false;
			FsSdkLog.d("BasicMid", "mid request thread running finishing, mid=" + newMid);
			if (newMid == 0) {
				FsSdkLog.e("BasicMid", "Sorry I have try my best, but still can't get the right mid!");
			}

			// This is published even when it is 0, so callbacks also learn of a failure.
			BasicMid.cachedMid = newMid;
			mid.notifyCallbacks(BasicMid.cachedMid);

			// Only the shared-storage mode broadcasts the mid and holds a file lock. The lock is
			// released before its file is deleted.
			if (!mid.useInternalStorage) {
				FsSdkReceiverAct.boardcastMid(BasicMid.cachedMid);
				if (mid.midLock != null) {
					FileUtils.freeFileLock(mid.midLock);
					FileHelper.deleteFile(BasicUtil.FREESKY_DIR_PATH + "mid.lck");
					mid.midLock = null;
				}
			}

			// set the pending instance null
			mid.midPending = null;
		}

		FsSdkLog.d("BasicMid", "mid request thread running finished.");
	}

}
