/*
 * Completes BasicPlugin's reporting setup once a MID arrives, repeating init's known-MID branch.
 * It creates the reporter, starts it when a network is active, and uploads any saved crash logs.
 */
package com.mellario.freesky.plug.action;

import android.app.Activity;

import com.mellario.freesky.basic.IFsSdkMidCb;
import com.mellario.fsutil.cmmn.CmmnNet;

/**
 * <p> 获取mid 设置一个回调参数</p>
 */
final class MidCallback implements IFsSdkMidCb {
	private BasicPlugin plugin;
	private final Activity activity;
	
	MidCallback(final BasicPlugin plugin, final Activity activity) {
		this.plugin = plugin;
		this.activity = activity;
	}
	
	/**
	 * The received mid value is not read here.
	 */
	@Override
	public void onReceiveMid(int mid) {
		// 获取成功 回调进行工作
		this.plugin.reporter = new DataPointReporter(this.activity);
		// 正常的处理数据 不在进行判断
		boolean isNetworkActive = CmmnNet.isNetworkActive(this.activity);
		if(isNetworkActive) {
			this.plugin.reporter.startReport();
		}
		// 上报本地log crash
		CrashLogUploader clu = new CrashLogUploader();
		clu.uploadCrashLogs();
	}
}
