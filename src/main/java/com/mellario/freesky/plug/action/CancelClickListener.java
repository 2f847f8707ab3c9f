/*
 * Handles the progress dialog's cancel button in forced mode by asking the owning updater to show
 * its stop-confirmation dialog.
 */
package com.mellario.freesky.plug.action;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
	private UpdateHandler handler;
	
	CancelClickListener(UpdateHandler handler) {
		this.handler = handler;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		handler.owner.showStopDialog(AppUpdater.info.isForceUpdate);
	}
}
