/*
 * Contract between host and basic plug-in: activity lifecycle forwarding, device and app info,
 * data points and reports, the four byte transforms, downloads, update checks and loading plug-in
 * jars by key name, whose outcome comes back through ClassLoadNotify.
 */
package com.mellario.freesky.basic;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.mellario.freesky.IFreeSkyAppUpdate;
import com.mellario.freesky.dynamicload.ClassLoadNotify;

import dalvik.system.DexClassLoader;

/**
 * <p>基础插件接口, 宿主通过它驱动插件</p>
 */
public interface IFsSdkBasic {
	void loadPlugJar(String keyName, String className, ClassLoadNotify notify, int model);

	/**
	 * ExampleHost calls this with a callback and again with null, reading the returned value.
	 */
	int getMID(IFsSdkMidCb cb);

	FsSdkDevice getDeviceInfo();

	void init(Activity activity);

	void onCreate();

	void onResume();

	void onPause();

	void onDestroy();

	void onConfigurationChanged(Configuration conf);

	void setDataPoint(Context context, String event, String ext1, String ext2, String ext3);

	FsSdkApk getAppInfo();

	String getUsrField(String key);

	String fsToolsA(byte[] data);

	String fsToolsB(byte[] data);

	String fsToolsC(byte[] data);

	String fsToolsD(byte[] data);

	void recyle();

	void startDownloadService(DownParce para);

	void checkUpdate(IFreeSkyAppUpdate cb);

	void dataSubmit(Context context, String event, String ext1, String ext2, String ext3, IDataSubmitCb cb);

	void updateOnly(String keyName, long version);

	void sysReportActive();

	void userReportActive();

	void sysReportLBS();

	DexClassLoader getDexClassLoader(String keyName);
}
