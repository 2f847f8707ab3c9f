/*
 * Handles giving up after a failed update: the dialog closes and, for a forced update, the host
 * Activity ends.
 */
package com.mellario.freesky.plug.action;

import android.content.DialogInterface;

import com.mellario.freesky.basic.FsSdkBasic;

/** 放弃重试: 关闭对话框, 强制更新时结束宿主Activity */
final class AbortRetryListener implements DialogInterface.OnClickListener {

	private AppUpdater owner;
	private final boolean force;

	AbortRetryListener(AppUpdater owner, boolean force) {
		this.owner = owner;
		this.force = force;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// A non-forced update only closes the dialog and lets the host go on.
		if (force) {
			FsSdkBasic.getAppActivity().finish();
		}
	}
}
