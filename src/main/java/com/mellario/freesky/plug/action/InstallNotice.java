/*
 * Removes a finished download's notification and asks the service to install the file from the
 * update directory.
 */
package com.mellario.freesky.plug.action;

import android.net.Uri;

import com.mellario.freesky.basic.BasicUtil;

import java.io.File;

/** 
 * <p> 取消下载通知并安装</p> 
 */
final class InstallNotice implements Runnable {
	
	private DownloadProgressListener listener;
	
	InstallNotice(DownloadProgressListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {
		if(listener.service.mNotificationManager != null) {
			// Cancels using downIndex, the same ID under which the prepare and progress notices
			// were posted.
			listener.service.mNotificationManager.cancel(listener.downParce.downIndex);
		}
		// The install path is the update directory joined directly to downName.
		listener.service.autoInstall(Uri.fromFile(new File(BasicUtil.UPDATE_DIR_PATH + listener.downParce.downName)));
	}
}
