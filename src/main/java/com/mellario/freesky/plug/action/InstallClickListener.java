/*
 * Handles the update dialog's button. It closes the dialog, then installs the APK if the file is
 * already on disk; otherwise it hands the choice between applying and downloading to a
 * DownloadRunnable on a new thread.
 */
package com.mellario.freesky.plug.action;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;

import com.mellario.freesky.BasicAppUpdateInfo;
import com.mellario.freesky.basic.FsSdkBasic;

import java.io.File;

final class InstallClickListener implements DialogInterface.OnClickListener {

	private final File apkFile;
	private final BasicAppUpdateInfo updateInfo;
	private final Activity activity;

	/**
	 * Package-private because DownloadRunnable reaches it as parent.owner.
	 */
	AppUpdater owner;
	InstallClickListener(AppUpdater owner, File apkFile, BasicAppUpdateInfo updateInfo, Activity activity) {
		this.owner = owner;
		this.apkFile = apkFile;
		this.updateInfo = updateInfo;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (this.apkFile.exists()) {
			// 安装应用
			this.owner.installApk(FsSdkBasic.getAppActivity(),
					Uri.fromFile(this.apkFile));
		} else {
			// 下载新应用
			Thread dlThread = new Thread(new DownloadRunnable(this,
					updateInfo, activity));
			dlThread.start();
		}
	}
}
