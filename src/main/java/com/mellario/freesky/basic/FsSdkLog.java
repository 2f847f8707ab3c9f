/*
 * Thin wrappers over android.util.Log, plus a screen log that also appears as a toast when the
 * host is debuggable.
 */
package com.mellario.freesky.basic;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

/**
 * <p>SDK日志</p>
 */
public final class FsSdkLog {

	private FsSdkLog() {
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	/** logs msg and, in test mode, also shows it as a toast on the UI thread */
	public static void showScreenLog(final String msg) {
		Log.i("FsSdkScreenLog", msg);
		final Activity activity = FsSdkBasic.getActivity();
		// runOnUiThread lets callers on any thread show the toast, which needs the UI thread.
		if (activity != null && FsSdkBasic.isTest()) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
