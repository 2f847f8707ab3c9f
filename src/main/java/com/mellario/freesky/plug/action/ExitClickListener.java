/*
 * Closes the dialog and always ends the host Activity.
 */
package com.mellario.freesky.plug.action;

import android.content.DialogInterface;

import com.mellario.freesky.basic.FsSdkBasic;

/** 强制更新时的退出: 结束宿主Activity */
final class ExitClickListener implements DialogInterface.OnClickListener {

	private AppUpdater owner;

	ExitClickListener(AppUpdater owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		FsSdkBasic.getAppActivity().finish();
	}
}
