/*
 * Drives an in-app update: it shows the prompt dialog, starts the download on its own thread or
 * through FsSdkService, patches the installed APK with a delta file, and then launches the package
 * installer. Worker code reports back by sending numbered messages to uiHandler, whose
 * UpdateHandler makes every dialog and notification change. The static info field holds the
 * current update description and is shared with that handler and the click listeners. Fields such
 * as progressDialog, notification and hidden are instance state that those classes read and write
 * directly.
 */
package com.mellario.freesky.plug.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;

import com.mellario.freesky.BasicAppUpdateInfo;
import com.mellario.freesky.IFreeSkyAppUpdate;
import com.mellario.freesky.basic.BasicUtil;
import com.mellario.freesky.basic.DownParce;
import com.mellario.freesky.basic.FsSdkBasic;
import com.mellario.freesky.basic.FsSdkLog;
import com.mellario.freesky.plug.deltaupdata.DeltaUpdate;
import com.mellario.freesky.service.FsSdkService;
import com.mellario.fsutil.cmmn.FileUtil;
import com.mellario.fsutil.cmmn.TaskBase;
import com.mellario.fsutil.cmmn.UrlUtil;

import java.io.File;

final class AppUpdater extends TaskBase
{		
	static final int NOTIFICATION_ID = 10001;

	static String TAG = AppUpdater.class.getName();
	
	static BasicAppUpdateInfo info = null;
	
	/**
	 * Set when the user sends a non-forced download to the background; progress then goes to the
	 * notification instead of the dialog, and the file-creation spinner is skipped.
	 */
	boolean hidden		= false;
	/**
	 * Both handlers are built without a Looper argument, so they bind to the thread that
	 * constructs AppUpdater, which must have a Looper.
	 */
	Handler handler		= new Handler();
	IFreeSkyAppUpdate updateCallback= null;
	ProgressDialog progressDialog	= null;
	ProgressDialog fileDialog		= null;	
	PendingIntent pendingIntent	= null;
	Notification notification	= null;
	NotificationManager nm		= null;
	String apkFileName			= null;
	DeltaUpdate plug			= null;
	final Handler uiHandler		= new UpdateHandler(this);
	
	public AppUpdater(IFreeSkyAppUpdate callback)
	{
		updateCallback = callback;		
		// Created up front because every APK and delta path below is built by appending a file
		// name to this directory.
		FileUtil.createDir(BasicUtil.UPDATE_DIR_PATH);
	}
	
	void showUpdateDialog(Activity activity, BasicAppUpdateInfo info) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("更新提示");
		builder.setCancelable(false);
		
		// A note longer than 100 characters is cut to 97 plus three dots, so 150 characters become
		// exactly 100; this rewrites the note on the passed info object.
		if (info.appUpdateNote.length() > 100) {
			info.appUpdateNote = info.appUpdateNote.substring(0, 97) + "...";
		}
		
		File apkFile = new File(BasicUtil.UPDATE_DIR_PATH + apkFileName);
		if (apkFile.exists()) {
			builder.setMessage("当前有新版本，是否立即安装？");
		} else {
			// A result of 0 selects the delta path: with deltaSize 5000000 and tmpfileSize 2000000
			// the dialog shows the remaining 3000000 bytes.
			if (info.result == 0) {
				//增量
				if (info.tmpfileSize > 0) {
					builder.setMessage(info.appUpdateNote + "\n\n" + "剩余文件大小: "+Formatter.formatFileSize(activity, info.deltaSize-info.tmpfileSize));	
				} else {
					builder.setMessage(info.appUpdateNote + "\n\n" + "更新文件大小: "+Formatter.formatFileSize(activity, info.deltaSize));
				}
			} else  {
				
				// For a full download, a partial file already in the update directory is
				// subtracted from appSize to show what is left to fetch.
				String filePath = BasicUtil.UPDATE_DIR_PATH + UrlUtil.getFileName(info.appUrl);
				File file = new File(filePath);
				
				if (file.exists())
				{
					long size = FileUtil.getFileSize(filePath);
					builder.setMessage(info.appUpdateNote + "\n\n" + "更新文件大小: "+Formatter.formatFileSize(activity, info.appSize-size));					
				}
				else
				{
					builder.setMessage(info.appUpdateNote + "\n\n" + "更新文件大小: "+Formatter.formatFileSize(activity, info.appSize));	
				}
				
			}
		}
		
		builder.setPositiveButton("确认", new InstallClickListener(this, apkFile, info, activity));
		
		// The dialog is not cancelable, so one of the two buttons must be chosen; only the
		// negative one depends on isForceUpdate.
		if (info.isForceUpdate) {
			builder.setNegativeButton("退出", new ExitClickListener(this));
		} else {
			builder.setNegativeButton("取消", new DismissClickListener(this));			
		}		
		builder.create().show();
	}
	
	static void installApk(Context context, Uri src) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(src, "application/vnd.android.package-archive");		
		context.startActivity(intent);
	}
	
	/**
	 * Posting to handler runs AppUpdateTask on the thread that created this updater; a null
	 * callback posts nothing.
	 */
	void notifyUpdateAvailable(IFreeSkyAppUpdate callback, BasicAppUpdateInfo appUpdate) {
		if (callback != null) {
			AppUpdateTask appUpdateTask = new AppUpdateTask(this, callback, appUpdate);						
			handler.post(appUpdateTask);
		}
	}
	
	public final void startUpdate()
	{
		if (!isRunning()) {
			setRunning(true);
			new Thread(new UpdateTask(this)).start();
		}
	}
	
	void applyUpdate(String filename)
	{
		Context act = FsSdkBasic.getAppActivity();
		String src = null;
		if (FileUtil.getSdFreeSize() < 4194304L)
		{
			showToast("内存卡空间不足，请整理内存卡");
		}
		else
		{
			try 
			{
				// The installed APK's publicSourceDir is the base the delta is applied to; if it
				// can't be read, the update stops after logging.
				src = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).applicationInfo.publicSourceDir;
			} 
			catch (Exception e)
			{
				FsSdkLog.e(TAG, e.getMessage() + " Exception:" + e);
				return;
			}

			try 
			{
				// plug must be non-null here; doUpdate combines the base APK with the downloaded
				// delta and returns a result code.
				int plugResult = plug.doUpdate(src, BasicUtil.UPDATE_DIR_PATH+filename, new CpuInfoListener(this));
				FsSdkLog.e(TAG, "doupdate result:" + plugResult);		
				// Each code in the first group becomes message 5 with the code in arg1, which
				// UpdateHandler turns into a retry dialog carrying that code.
				switch (plugResult) 
				{
					case DeltaUpdate.RESULT_DOWNLOAD_FAILED:
					case 6:
					case 13:
					case 14:
					case DeltaUpdate.RESULT_PATCH_FAILED:
					case 3:
					case 4:
					case 5:
					{
						Message msg = new Message();
						msg.what = 5;
						msg.arg1 = plugResult;
						uiHandler.sendMessage(msg);
						break;
					}
					// The progress dialog is dismissed here because no message 5 follows, so
					// nothing else would close it.
					case DeltaUpdate.RESULT_SD_FULL:// SD卡已满，请清理文件
					{
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						showToast("SD卡已满，请清理文件。");
						break;
					}
					case DeltaUpdate.RESULT_NO_SD:
						showToast("SD不存在或者损坏，请确认是否已插入SD卡");
						break;
					default:
						break;
				}
				
			} catch (Exception e) 
			{
				// Any exception from doUpdate also ends in the retry dialog, with arg1 left at 0.
				uiHandler.sendEmptyMessage(5);
			} 
		}
	}
	
	static void startDownloadService(Activity activity, BasicAppUpdateInfo info){
		DownParce dp = new DownParce();
		dp.downURL	= info.appUrl;
		dp.downName	= info.appName;
		
		Intent intent = new Intent(activity, FsSdkService.class);
		intent.putExtra("SERVICE_DOWNLOAD", dp);
		activity.startService(intent);
	}
	
	void showDownloadNotification(BasicAppUpdateInfo info) {
		Activity activity = FsSdkBasic.getAppActivity();
		Intent intent = new Intent(activity, activity.getClass());
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// These flags and the launcher action make a tap on the notification bring the app's
		// existing task forward.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);		
		pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);		
		notification = new Notification(android.R.drawable.stat_sys_download, info.appName, System.currentTimeMillis());
		notification.contentIntent = pendingIntent;
		notification.setLatestEventInfo(activity, info.appName, "正在下载: 0%", pendingIntent);
		nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed NOTIFICATION_ID lets UpdateHandler replace this notification with progress
		// text and lets cancelNotification remove it.
		nm.notify(NOTIFICATION_ID, notification);
	}
	
	void showToast(final String msg)
	{
		// Skipped once the activity is finishing; runOnUiThread lets applyUpdate call this from
		// its worker thread.
		if (!FsSdkBasic.getAppActivity().isFinishing())
		{
			FsSdkBasic.getAppActivity().runOnUiThread(new ToastTask(this, msg));
		}
	}
	
	public final void showRetryDialog(int code, boolean isForceUpdate) {
		AlertDialog.Builder builder = new AlertDialog.Builder(FsSdkBasic.getAppActivity());
		builder.setTitle("提示");
		builder.setMessage("更新异常，是否重试？");
		builder.setCancelable(false);
		builder.setPositiveButton("是", new RetryClickListener(this, code));
		builder.setNegativeButton("否", new AbortRetryListener(this, isForceUpdate));
		builder.create().show();
	}
	
	public final void showStopDialog(boolean isForceUpdate) {
		AlertDialog.Builder builder = new AlertDialog.Builder(FsSdkBasic.getAppActivity());
		builder.setTitle("提示");
		builder.setCancelable(false);
		if (isForceUpdate) {
			builder.setMessage("是否停止更新并退出？");
		} else {
			builder.setMessage("是否停止更新？");
		}
		builder.setPositiveButton("取消", new ContinueClickListener(this, isForceUpdate));
		builder.setPositiveButton("确认", new StopClickListener(this, isForceUpdate));
		builder.setNegativeButton("取消", new CancelStopListener(this));
		builder.create().show();
	}
	
	private static BasicAppUpdateInfo getUpdateInfo() {
		return info;
	}
	
	public final void cancelNotification()
	{
		// showDownloadNotification runs only in the hidden or forced cases, so in any other state
		// there is nothing to cancel.
		if (info != null && (hidden || info.isForceUpdate) && (notification != null) && (nm != null))
		{
			nm.cancel(NOTIFICATION_ID);
		}
	}

	private static int lastError = 0;
	
	private static int STATE_PREPARING = 1;
	private static int STATE_DOWNLOADING = 2;
	private static int STATE_FINISHED = 3;
	private static int STATE_FAILED = 4;
	private static int STATE_CANCELLED = 5;
}
