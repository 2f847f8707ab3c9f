/*
 * Plain holder of the host app's configuration ids, version and package details.
 */
package com.mellario.freesky.basic;

/**
 * <p>应用信息: A..E 为freesky配置中的 chnId, appId, pChnId, pAppId, afid</p>
 */
public class FsSdkApk {
	public int A;
	public int B;
	public int C;
	public int D;
	public int E;
	public int chnId;
	public int channelId;
	public int appId;
	public int pChnId;
	public int pAppId;
	public int afid;
	public int versionId;
	public int mAppVer;
	public String mPrivateDir;
	public String mPackName;
	public String mAppName;

	@Override
	public String toString() {
		// A..E, channelId and mAppVer are left out of the text.
		return "chnId=" + chnId + ", appId=" + appId + ", pChnId=" + pChnId + ", pAppId=" + pAppId
				+ ", afid=" + afid + ", versionId=" + versionId + ", packName=" + mPackName
				+ ", appName=" + mAppName + ", privateDir=" + mPrivateDir;
	}
}
