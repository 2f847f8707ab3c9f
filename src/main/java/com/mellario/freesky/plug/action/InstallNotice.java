package com.mellario.freesky.plug.action;

import android.net.Uri;

import com.mellario.freesky.basic.BasicUtil;

import java.io.File;

/** 
 * <p> 取消下载通知并安装</p> 
 */
final class InstallNotice implements Runnable {
	
	private DownloadProgressListener context;
	
	InstallNotice(DownloadProgressListener listener) {
		this.context = listener;
	}
	
	@Override
	public void run() {
		if(context.service.mNotificationManager != null) {
			context.service.mNotificationManager.cancel(context.downParce.downIndex);
		}
		context.service.autoInstall(Uri.fromFile(new File(BasicUtil.UPDATE_DIR_PATH + context.downParce.downName)));
	}
}
