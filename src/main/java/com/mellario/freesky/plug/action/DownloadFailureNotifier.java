package com.mellario.freesky.plug.action;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.widget.Toast;

/**
 * 下载失败通知代码块体
 */
final class DownloadFailureNotifier implements Runnable {

    private DownloadProgressListener host;
    private final DownloadTask task;

    DownloadFailureNotifier(DownloadProgressListener host, DownloadTask task) {
        this.host = host;
        this.task = task;
    }

    /**
     * Runs on the service handler, posted by DownloadProgressListener on Prog_Error. The intent
     * carries the failed task's DownParce, so tapping the notice hands that download back to
     * FsSdkServiceAct.
     */
    public final void run() {
        // 失败代码块
        Intent faildintent = new Intent(this.host.service.service, FsSdkServiceAct.class);
        faildintent.putExtra("SERVICE_DOWNLOAD", this.task.downParce);
        PendingIntent faildpedingIntent = PendingIntent.getService(
                this.host.service.service, this.host.downParce.downIndex, faildintent, 0x08000000);
        // This mutates the Notification shared on the service, so icon and flags stay set for
        // whatever uses it next.
        this.host.service.mNotification.icon = android.R.drawable.stat_sys_warning;
        this.host.service.mNotification.flags = Notification.FLAG_AUTO_CANCEL;
        this.host.service.mNotification.setLatestEventInfo(this.host.service.service,
                "下载失败,请稍候再试!", this.host.downParce.downName, faildpedingIntent);
        // Keyed by downIndex, so each download has one notification slot and a later notify with
        // the same index replaces this one.
        this.host.service.mNotificationManager.notify(
                this.host.downParce.downIndex, this.host.service.mNotification);

        Toast.makeText(this.host.service.service, this.host.downParce.downName + "下载失败,请稍候再试!",
                Toast.LENGTH_SHORT).show();
    }
}
