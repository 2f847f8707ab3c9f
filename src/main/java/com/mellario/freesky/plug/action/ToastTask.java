/*
 * Shows message as a short toast on FsSdkBasic's app activity. Run it on the main thread, since
 * Toast needs a Looper.
 */
package com.mellario.freesky.plug.action;

import android.widget.Toast;

import com.mellario.freesky.basic.FsSdkBasic;

final class ToastTask implements Runnable {
	private final String message;

	private AppUpdater host;

	ToastTask(AppUpdater host, String message) {
		this.message = message;
	}

	@Override
	public final void run() {
		Toast.makeText(FsSdkBasic.getAppActivity(), this.message,
				Toast.LENGTH_SHORT).show();
	}
}
