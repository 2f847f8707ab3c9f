/*
 * Posts the initial notification for a download under its downIndex, showing the file name and 0
 * percent.
 */
package com.mellario.freesky.plug.action;

import android.app.PendingIntent;
import android.content.Intent;

/** 
 * <p> 下载准备通知</p> 
 */
final class PrepareDownloadNotice implements Runnable {
	
	private DownloadProgressListener listener;
	
	PrepareDownloadNotice(DownloadProgressListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {
		// Tapping the notification opens FsSdkServiceAct. FLAG_UPDATE_CURRENT reuses any existing
		// matching PendingIntent and updates its extras instead of making a new one.
		Intent intent = new Intent(listener.service.service, FsSdkServiceAct.class);
		PendingIntent contentIntent = PendingIntent.getActivity(
			listener.service.service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	listener.service.mNotification.setLatestEventInfo(listener.service.service, 
				listener.downParce.downName, "准备下载: " + 0 + "%", contentIntent);
		// Posting under downIndex replaces any earlier notification for the same download.
		listener.service.mNotificationManager.notify(listener.downParce.downIndex, listener.service.mNotification);
	}
}
