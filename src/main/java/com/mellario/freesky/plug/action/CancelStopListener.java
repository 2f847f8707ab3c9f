/*
 * Handles backing out of stopping an update: the stop dialog closes and the progress dialog
 * returns.
 */
package com.mellario.freesky.plug.action;

import android.content.DialogInterface;

/** 取消停止: 关闭停止对话框, 未隐藏时重新显示进度 */
final class CancelStopListener implements DialogInterface.OnClickListener {

	private final AppUpdater owner;

	CancelStopListener(AppUpdater owner) {
		this.owner = owner;
	}

	static void resume(AppUpdater owner, DialogInterface dialog) {
		dialog.dismiss();
		// The progress dialog comes back only when it was not hidden and was ever created.
		if (!owner.hidden && owner.progressDialog != null) {
			owner.progressDialog.show();
		}
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		resume(owner, dialog);
	}
}
