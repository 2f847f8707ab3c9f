/*
 * Confirms stopping an update: the delta update stops, the notification is removed and, when
 * forced, the host Activity ends.
 */
package com.mellario.freesky.plug.action;

import android.content.DialogInterface;

import com.mellario.freesky.basic.FsSdkBasic;

/** 确认停止更新: 停止增量更新并取消通知, 强制更新时结束宿主Activity */
final class StopClickListener implements DialogInterface.OnClickListener {

	private final AppUpdater owner;
	private final boolean force;

	StopClickListener(AppUpdater owner, boolean force) {
		this.owner = owner;
		this.force = force;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// plug is set only when a check answered with a delta update, so it can be null here.
		if (owner.plug != null) {
			owner.plug.stop();
		}
		owner.cancelNotification();
		if (force) {
			FsSdkBasic.getAppActivity().finish();
		}
	}
}
