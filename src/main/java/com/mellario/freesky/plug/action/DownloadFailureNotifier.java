/*
 * Runs on the service's handler to report a failed download. It posts a warning notification,
 * under the download's index, whose tap restarts the service with the failed task's DownParce. It
 * then shows a short toast.
 */
package com.mellario.freesky.plug.action;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.widget.Toast;

/**
 * 下载失败通知代码块体
 */
final class DownloadFailureNotifier implements Runnable {

    private DownloadProgressListener listener;
    private final DownloadTask task;

    DownloadFailureNotifier(DownloadProgressListener listener, DownloadTask task) {
        this.listener = listener;
        this.task = task;
    }

    public final void run() {
        // 失败代码块
        Intent failedIntent = new Intent(this.listener.service.service, FsSdkServiceAct.class);
        failedIntent.putExtra("SERVICE_DOWNLOAD", this.task.downParce);
        // The request code and the notification id both use downIndex. A new failure for the same
        // index replaces the earlier notification, and FLAG_UPDATE_CURRENT refreshes the extra in
        // any existing PendingIntent.
        PendingIntent failedPendingIntent = PendingIntent.getService(
                this.listener.service.service, this.listener.downParce.downIndex, failedIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        this.listener.service.mNotification.icon = android.R.drawable.stat_sys_warning;
        this.listener.service.mNotification.flags = Notification.FLAG_AUTO_CANCEL;
        this.listener.service.mNotification.setLatestEventInfo(this.listener.service.service,
                "下载失败,请稍候再试!", this.listener.downParce.downName, failedPendingIntent);
        this.listener.service.mNotificationManager.notify(
                this.listener.downParce.downIndex, this.listener.service.mNotification);

        Toast.makeText(this.listener.service.service, this.listener.downParce.downName + "下载失败,请稍候再试!",
                Toast.LENGTH_SHORT).show();
    }
}
