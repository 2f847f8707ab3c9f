/*
 * Downloads the plugin jar from the loader's jarURL on a background thread and has
 * JarLoader.saveJarFile store the body. It then reports the outcome to the loader's handler as
 * exactly one message.
 */
package com.mellario.freesky.plug.dynamicload;

import android.os.Message;

import com.mellario.freesky.basic.FsSdkLog;
import com.mellario.fsutil.http.HttpGetRequest;

import java.net.HttpURLConnection;

final class JarDownloadThread extends Thread {

	private JarLoader jarLoader;

	JarDownloadThread(JarLoader loader) {
		jarLoader = loader;
	}

	@Override
	public final void run() {
		// The message starts as a failure and is switched only after the jar is saved, so every
		// other path, exceptions included, still posts DOWNLOAD_PLUGIN_FAILURE.
		Message ret = jarLoader.handler.obtainMessage();
		ret.what = JarLoader.DOWNLOAD_PLUGIN_FAILURE;
		try {
			// Download jar bag from jarURL.
			HttpGetRequest httpGet = new HttpGetRequest(jarLoader.jarURL);
			httpGet.execute();
			long httpStatusCode = httpGet.getResponseCode();
			if (HttpURLConnection.HTTP_OK == httpStatusCode) {
				// Only a 200 response is saved; the content length is passed on as the denominator
				// of the progress percentage.
				if (jarLoader.saveJarFile(httpGet.getInputStream(), httpGet.getContentLength())) {
					ret.what = JarLoader.DOWNLOAD_PLUGIN_SUCCESS;
				}
			} else {
				FsSdkLog.e(jarLoader.LOG_TAG, "downloadJarFile::httpGet.getHttpResponseCode = " + httpStatusCode);
			}
		} catch (Exception e) {
			FsSdkLog.e(jarLoader.LOG_TAG, "downloadJarFile::httpGet ERROR, " + e.getMessage());
		}

		// Who started me, who will be informed.
		ret.sendToTarget();
	}

	
}
