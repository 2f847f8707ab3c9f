/*
 * Runs one download off the calling thread by handing its DownParce to the service's doDownload.
 */
package com.mellario.freesky.plug.action;

import com.mellario.freesky.basic.DownParce;

/** 
 * <p> 下载线程</p> 
 */
final class DownloadThread extends Thread {

	private final DownParce parce;
	
	private FsSdkServiceAct service;
	
	DownloadThread(FsSdkServiceAct service, DownParce parce) {
		this.service = service;
		this.parce = parce; 
	}
	
	@Override
	public void run() {
		// Occupies this thread for the whole download and finishes when doDownload returns.
		service.doDownload(this.parce);
	}
}
