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
	public void loadPlugJar(String jarPath, String optimizedDir,
			ClassLoadNotify clNotify, int pluginId) {
		BasicPlugin.getInstance().loadPlugJar(jarPath, optimizedDir, clNotify,
				pluginId);
	}

	@Override
	public int getMID(final IFsSdkMidCb cb) {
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
	public void setDataPoint(Context context, String action, String productID,
			String alias, String contentIDContentName) {
		BasicPlugin.getInstance().setDataPoint(context, action, productID,
				alias, contentIDContentName);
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
	public String fsToolsA(byte[] message) {
		return BasicPlugin.getInstance().fsToolsA(message);
	}

	@Override
	public String fsToolsB(byte[] message) {
		return BasicPlugin.getInstance().fsToolsB(message);
	}

	@Override
	public String fsToolsC(byte[] message) {
		return BasicPlugin.getInstance().fsToolsC(message);
	}

	@Override
	public String fsToolsD(byte[] message) {
		return BasicPlugin.getInstance().fsToolsD(message);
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
	public void dataSubmit(Context ctx, String key, String value, String key1,
			String value1, final IDataSubmitCb cb) {
		BasicPlugin.getInstance().dataSubmit(ctx, key, value, key1, value1, cb);
	}

	@Override
	public void updateOnly(String downloadUrl, long activId) {
		BasicPlugin.getInstance().updateOnly(downloadUrl, activId);
	}

	@Override
	public void sysReportActive() {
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
	public DexClassLoader getDexClassLoader(String arg0) {
		return BasicPlugin.getInstance().getDexClassLoader(arg0);
	}

}
