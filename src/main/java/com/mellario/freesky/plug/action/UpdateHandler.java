/*
 * Turns numbered messages into UI changes: 0 builds the progress dialog, 1 reports progress as
 * arg1 of arg2, 2 shows a spinner while the update file is built, 3 launches the installer, and 5
 * closes dialogs and offers a retry with the code in arg1.
 */
package com.mellario.freesky.plug.action;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.mellario.freesky.basic.BasicUtil;
import com.mellario.freesky.basic.FsSdkBasic;
import com.mellario.freesky.basic.FsSdkLog;

import java.io.File;

final class UpdateHandler extends Handler
{
	AppUpdater owner;
	
	UpdateHandler(AppUpdater owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void handleMessage(Message msg)
	{
		if (AppUpdater.info == null) {
			return;
		}
		// Once the activity is finishing no dialog is shown; only the notification is cleared.
		if (FsSdkBasic.getAppActivity().isFinishing())
		{
			owner.cancelNotification();
			return;
		}
		
		switch (msg.what) {
		case 0:
			owner.progressDialog = new ProgressDialog(FsSdkBasic.getAppActivity());
			owner.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			owner.progressDialog.setMessage("正在更新中...");
			owner.progressDialog.setCancelable(false);
			// Forced mode shows the notification at once and offers only cancel; otherwise the
			// user may also hide the dialog.
			if (AppUpdater.info.isForceUpdate) {
				owner.progressDialog.setButton("取消", new CancelClickListener(this));
				owner.showDownloadNotification(AppUpdater.info);
			} else {
				owner.progressDialog.setButton("隐藏", new HideClickListener(this));
				owner.progressDialog.setButton2("取消", new ForceUpdateClickListener(this));
			}
			// A background download builds the dialog but leaves it unshown.
			if (!owner.hidden)
			{
				owner.progressDialog.show();
			}
			break;
		case 1:
		{
			// Example: arg1 512 and arg2 2048 give 25.0, shown as 25%.
			double percent = ((double)msg.arg1/msg.arg2)*100;
			// Forced updates refresh both the notification and the dialog, hidden ones only the
			// notification, and visible ones only the dialog.
			if (AppUpdater.info.isForceUpdate) {
				if (owner.notification != null && owner.nm != null) {
					owner.notification.setLatestEventInfo(FsSdkBasic.getAppActivity(), AppUpdater.info.appName, "正在下载: "+ (int)percent +"%", owner.pendingIntent);
					owner.nm.notify(AppUpdater.NOTIFICATION_ID, owner.notification);
				}
				if (owner.progressDialog != null) {
					owner.progressDialog.setProgress((int) percent);
				}
			} else if (owner.hidden) {
				if (owner.notification != null && owner.nm != null) {
					owner.notification.setLatestEventInfo(FsSdkBasic.getAppActivity(), AppUpdater.info.appName, "正在下载: "+ (int)percent +"%", owner.pendingIntent);
					owner.nm.notify(AppUpdater.NOTIFICATION_ID, owner.notification);
				}
			} else {
				if (owner.progressDialog != null) {
					owner.progressDialog.setProgress((int) percent);
				}
			}
			FsSdkLog.i(AppUpdater.TAG, "progListener Prog_Runningfinished:"+msg.arg1+" | total:"+msg.arg2);
		}
		break;
	case 2:
	{
		if (owner.progressDialog != null) {
			owner.progressDialog.dismiss();
		}
		owner.cancelNotification();
		
		// No spinner is made when hidden, so cases 3 and 5 must allow a null fileDialog.
		if (!owner.hidden) {
			owner.fileDialog = new ProgressDialog(FsSdkBasic.getAppActivity());
			owner.fileDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			owner.fileDialog.setMessage("\t更新文件创建中，请稍候...");
			owner.fileDialog.setCancelable(false);
			owner.fileDialog.show();
		}
	}
	break;
	case 3:
	{
		// hidden is reset so that a later update shows its dialogs again.
		owner.hidden = false;
		if (owner.fileDialog != null) {
			owner.fileDialog.dismiss();
		}
		
		AppUpdater.installApk(FsSdkBasic.getAppActivity(), Uri.fromFile(new File(BasicUtil.UPDATE_DIR_PATH+owner.apkFileName)));
	}
	break;
	case 5:
	{
		if (owner.progressDialog != null) {
			owner.progressDialog.dismiss();
		}
		if (owner.fileDialog != null) {
			owner.fileDialog.dismiss();
		}
		owner.showRetryDialog(msg.arg1, AppUpdater.info.isForceUpdate);
	}
	break;	
	default:
		break;
	}
	}
}
