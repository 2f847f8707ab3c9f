/*
 * Retries the update after an error, off the UI thread.
 */
package com.mellario.freesky.plug.action;

import android.content.DialogInterface;

import com.mellario.freesky.basic.FsSdkLog;

/** 更新失败后重试: 在新线程中再次执行增量更新 */
final class RetryClickListener implements DialogInterface.OnClickListener {

	private final AppUpdater owner;
	private final int code;

	RetryClickListener(AppUpdater owner, int code) {
		this.owner = owner;
		this.code = code;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		FsSdkLog.i(AppUpdater.TAG, "retry update after error " + code);
		// The dialog click arrives on the UI thread, so applyUpdate runs on a new thread to keep
		// network and file work off it; code is only logged.
		new Thread(new Runnable() {
			public void run() {
				owner.applyUpdate(owner.apkFileName);
			}
		}).start();
	}
}
