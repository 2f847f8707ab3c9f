package com.mellario.freesky.plug.action;

import android.app.PendingIntent;
import android.content.Intent;

/** 
 * <p> 下载进度通知</p> 
 */
final class ProgressNotice implements Runnable {
	
	private DownloadProgressListener context;
	private final int progress;
	
	ProgressNotice(DownloadProgressListener listener, int progress) {
		this.context = listener;
		this.progress = progress;
	}
	
	@Override
	public void run() {
		Intent intent = new Intent(context.service.service, FsSdkServiceAct.class);
		PendingIntent contentIntent = PendingIntent.getActivity(
			context.service.service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		context.service.mNotification.icon = android.R.drawable.stat_sys_download;
		context.service.mNotification.setLatestEventInfo(context.service.service, 
			context.downParce.downName, "正在下载: " + progress + "%", contentIntent);
		context.service.mNotificationManager.notify(context.downParce.downIndex, context.service.mNotification);
	}
}
