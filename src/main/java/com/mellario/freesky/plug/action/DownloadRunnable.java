/*
 * Runs on its own thread to either apply an update that is already prepared or start downloading a
 * new one, using the AppUpdater held by the InstallClickListener that created it.
 */
package com.mellario.freesky.plug.action;

import android.app.Activity;

import com.mellario.freesky.BasicAppUpdateInfo;

final class DownloadRunnable implements Runnable {
	private InstallClickListener parent;
	private final BasicAppUpdateInfo updateInfo;
	private final Activity activity;

	DownloadRunnable(InstallClickListener parent, BasicAppUpdateInfo updateInfo,
			Activity activity) {
		this.parent = parent;
		this.updateInfo = updateInfo;
		this.activity = activity;
	}

	@Override
	public final void run() {
		// result 0 applies owner.apkFileName; any other value starts the download service with
		// this update info and activity.
		if (this.updateInfo.result == 0) {
			parent.owner.applyUpdate(parent.owner.apkFileName);
		} else {
			parent.owner.startDownloadService(this.activity, this.updateInfo);
		}
	}
}
