/*
 * Sends a non-forced download to the background: it marks the updater hidden, closes the progress
 * dialog and shows a notification that later progress messages update.
 */
package com.mellario.freesky.plug.action;

import android.content.DialogInterface;

final class HideClickListener implements DialogInterface.OnClickListener {
	
	private UpdateHandler handler;

	HideClickListener(UpdateHandler handler) {
		this.handler = handler;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		handler.owner.hidden = true;
		handler.owner.progressDialog.dismiss();
		handler.owner.showDownloadNotification(AppUpdater.info);
	}
}
