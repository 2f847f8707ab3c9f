/*
 * Updates a download's notification to show its current percentage, using the shared notification
 * object of the listener's service.
 */
package com.mellario.freesky.plug.action;

import android.app.PendingIntent;
import android.content.Intent;

/** 
 * <p> 下载进度通知</p> 
 */
final class ProgressNotice implements Runnable {
	
	private DownloadProgressListener listener;
	private final int progress;
	
	ProgressNotice(DownloadProgressListener listener, int progress) {
		this.listener = listener;
		this.progress = progress;
	}
	
	@Override
	public void run() {
		Intent intent = new Intent(listener.service.service, FsSdkServiceAct.class);
		PendingIntent contentIntent = PendingIntent.getActivity(
			listener.service.service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Switches to the system download icon, which the prepare notice does not set.
		listener.service.mNotification.icon = android.R.drawable.stat_sys_download;
		listener.service.mNotification.setLatestEventInfo(listener.service.service, 
			listener.downParce.downName, "正在下载: " + progress + "%", contentIntent);
		// The same downIndex is reused, so each update replaces the previous one in place instead
		// of stacking.
		listener.service.mNotificationManager.notify(listener.downParce.downIndex, listener.service.mNotification);
	}
}
