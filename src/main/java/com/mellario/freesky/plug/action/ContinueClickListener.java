/*
 * Continue gives the same outcome as cancelling the stop dialog, through the shared resume step.
 */
package com.mellario.freesky.plug.action;

import android.content.DialogInterface;

/** 继续更新: 关闭停止对话框, 未隐藏时重新显示进度 */
final class ContinueClickListener implements DialogInterface.OnClickListener {

	private final AppUpdater owner;
	private final boolean force;

	ContinueClickListener(AppUpdater owner, boolean force) {
		this.owner = owner;
		this.force = force;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		CancelStopListener.resume(owner, dialog);
	}
}
