/*
 * Gives the platform the host app's channel number, app number and user-defined key values through
 * IFreeSkyAppInfo. The app info is fetched once from BasicPlugin when the singleton is built. Each
 * getter then reads its field from that cached object into a static copy.
 */
package com.mellario.freesky.plug.action;

import com.mellario.freesky.IFreeSkyAppInfo;
import com.mellario.freesky.basic.FsSdkApk;

/**
 * <p> 派发给平台的应用信息接口</p>
 */
public final class AppInfoProvider implements IFreeSkyAppInfo {
	
	private static FsSdkApk appInfo;
	private static int channelId;
	private static int appId;
	private static AppInfoProvider instance;
	
	private AppInfoProvider() {
		appInfo = BasicPlugin.getInstance().getAppInfo();
	}
	
	private static AppInfoProvider getInstance() {
		if(instance == null) {
			instance = new AppInfoProvider();
		}
		return instance;
	}

	/** 
	 * <p>获取用户配置的渠道号</p>
	 * @return 渠道号
	 */
	public int getChannelId() {
		// Reads field A of the cached FsSdkApk on every call and overwrites the static copy each
		// time.
		channelId = appInfo.A;
		return channelId;
	}
	
	/** 
	 * <p>获取用户配置的应用编号</p>
	 * @return 应用编号
	 */
	public int getAppId() {
		appId = appInfo.B;
		return appId;
	}

	/**
	 * <p>获取用户自定义的key value串对</p>
	 * @param key
	 * @return value
	 */
	public String getUserValue(String key) {
		// Delegates to BasicPlugin, which reopens and decodes the bundled asset on every call.
		return BasicPlugin.getInstance().getUsrField(key);
	}
}
