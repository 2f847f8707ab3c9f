/*
 * Closes the dialog and does nothing else.
 */
package com.mellario.freesky.plug.action;

import android.content.DialogInterface;

/** 非强制更新时的取消: 关闭对话框 */
final class DismissClickListener implements DialogInterface.OnClickListener {

	private AppUpdater owner;

	DismissClickListener(AppUpdater owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
