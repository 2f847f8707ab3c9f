/*
 * Implements IFsSdkBasic by forwarding every call unchanged to the BasicPlugin singleton and
 * returning its result as is. The proxy holds no state of its own, so any number of instances
 * behave the same and all share the plugin's state. Any order the calls must come in is whatever
 * BasicPlugin requires, not something this class checks.
 */
package com.mellario.freesky.plug.action;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.mellario.freesky.IFreeSkyAppUpdate;
import com.mellario.freesky.basic.DownParce;
import com.mellario.freesky.basic.FsSdkApk;
import com.mellario.freesky.basic.FsSdkDevice;
import com.mellario.freesky.basic.IDataSubmitCb;
import com.mellario.freesky.basic.IFsSdkBasic;
import com.mellario.freesky.basic.IFsSdkMidCb;
import com.mellario.freesky.dynamicload.ClassLoadNotify;

import dalvik.system.DexClassLoader;

// 代理类。
public class FsSdkBasicActProxy implements IFsSdkBasic {

	@Override
	public void loadPlugJar(String keyName, String className,
			ClassLoadNotify notify, int model) {
		// keyName, className, notify and model are passed through untouched; notify is handed to
		// the plugin and never called here.
		BasicPlugin.getInstance().loadPlugJar(keyName, className, notify,
				model);
	}

	@Override
	public int getMID(final IFsSdkMidCb cb) {
		// Returns the plugin's immediate answer; cb is passed on for the plugin to call.
		return BasicPlugin.getInstance().getMID(cb);
	}

	@Override
	public FsSdkDevice getDeviceInfo() {
		return BasicPlugin.getInstance().getDeviceInfo();
	}

	@Override
	public void init(Activity mainActivity) {
		BasicPlugin.getInstance().init(mainActivity);
	}

	@Override
	public void onCreate() {
		BasicPlugin.getInstance().onCreate();
	}

	@Override
	public void onResume() {
		BasicPlugin.getInstance().onResume();
	}

	@Override
	public void onPause() {
		BasicPlugin.getInstance().onPause();
	}

	@Override
	public void onDestroy() {
		BasicPlugin.getInstance().onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		BasicPlugin.getInstance().onConfigurationChanged(newConfig);
	}

	@Override
	public void setDataPoint(Context context, String event, String ext1,
			String ext2, String ext3) {
		BasicPlugin.getInstance().setDataPoint(context, event, ext1,
				ext2, ext3);
	}

	@Override
	public FsSdkApk getAppInfo() {
		return BasicPlugin.getInstance().getAppInfo();
	}

	@Override
	public String getUsrField(String field) {
		return BasicPlugin.getInstance().getUsrField(field);
	}

	@Override
	public String fsToolsA(byte[] data) {
		// Like fsToolsB to fsToolsD, this forwards the raw byte array and returns the plugin's
		// string unchanged.
		return BasicPlugin.getInstance().fsToolsA(data);
	}

	@Override
	public String fsToolsB(byte[] data) {
		return BasicPlugin.getInstance().fsToolsB(data);
	}

	@Override
	public String fsToolsC(byte[] data) {
		return BasicPlugin.getInstance().fsToolsC(data);
	}

	@Override
	public String fsToolsD(byte[] data) {
		return BasicPlugin.getInstance().fsToolsD(data);
	}

	@Override
	public void recyle() {
		BasicPlugin.getInstance().recyle();
	}

	@Override
	public void startDownloadService(DownParce dp) {
		BasicPlugin.getInstance().startDownloadService(dp);
	}

	@Override
	public void checkUpdate(IFreeSkyAppUpdate fsSdkUpdate) {
		BasicPlugin.getInstance().checkUpdate(fsSdkUpdate);
	}

	@Override
	public void dataSubmit(Context context, String event, String ext1, String ext2,
			String ext3, final IDataSubmitCb cb) {
		BasicPlugin.getInstance().dataSubmit(context, event, ext1, ext2, ext3, cb);
	}

	@Override
	public void updateOnly(String keyName, long version) {
		BasicPlugin.getInstance().updateOnly(keyName, version);
	}

	@Override
	public void sysReportActive() {
		// sysReportActive, userReportActive and sysReportLBS take no arguments; which report is
		// built and sent is decided inside BasicPlugin.
		BasicPlugin.getInstance().sysReportActive();
	}

	@Override
	public void userReportActive() {
		BasicPlugin.getInstance().userReportActive();
	}

	@Override
	public void sysReportLBS() {
		BasicPlugin.getInstance().sysReportLBS();
	}

	@Override
	public DexClassLoader getDexClassLoader(String keyName) {
		// Returns whatever class loader the plugin keeps under keyName.
		return BasicPlugin.getInstance().getDexClassLoader(keyName);
	}

}
