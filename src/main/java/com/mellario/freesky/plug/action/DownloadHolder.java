/*
 * Pairs a download's parameters with the file lock held for that download.
 */
package com.mellario.freesky.plug.action;

import com.mellario.freesky.basic.DownParce;

import java.nio.channels.FileLock;

/** 
 * <p> 下载管理的结构</p> 
 */
final class DownloadHolder {
	
	/** 下载时参数 */
	private DownParce parce = null;
	
	/** 文件锁 */
	private FileLock lock = null;
	
	private FsSdkServiceAct service;
	
	public DownloadHolder(FsSdkServiceAct service, DownParce para, FileLock lock) {
		this.parce = para;
		this.lock = lock;
	}
}
