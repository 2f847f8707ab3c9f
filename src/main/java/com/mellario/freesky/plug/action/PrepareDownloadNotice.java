package com.mellario.freesky.plug.action;

import android.app.PendingIntent;
import android.content.Intent;

/** 
 * <p> 下载准备通知</p> 
 */
final class PrepareDownloadNotice implements Runnable {
	
	private DownloadProgressListener context;
	
	PrepareDownloadNotice(DownloadProgressListener listener) {
		this.context = listener;
	}
	
	@Override
	public void run() {
		Intent intent = new Intent(context.service.service, FsSdkServiceAct.class);
		PendingIntent contentIntent = PendingIntent.getActivity(
			context.service.service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	context.service.mNotification.setLatestEventInfo(context.service.service, 
				context.downParce.downName, "准备下载: " + 0 + "%", contentIntent);
		context.service.mNotificationManager.notify(context.downParce.downIndex, context.service.mNotification);
	}
}
