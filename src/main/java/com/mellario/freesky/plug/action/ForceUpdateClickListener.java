package com.mellario.freesky.plug.action;

import android.content.DialogInterface;

final class ForceUpdateClickListener implements DialogInterface.OnClickListener {

	private UpdateHandler owner;

	ForceUpdateClickListener(UpdateHandler owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The button pressed is ignored; the shared update info's force-update flag is passed on
		// for every click.
		owner.owner.showStopDialog(AppUpdater.info.isForceUpdate);
	}
}
