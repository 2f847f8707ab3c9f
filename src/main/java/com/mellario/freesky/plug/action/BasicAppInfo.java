package com.mellario.freesky.plug.action;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.mellario.freesky.basic.FsSdkApk;
import com.mellario.freesky.basic.FsSdkLog;
import com.mellario.fsutil.cmmn.AssetUtil;

import java.io.File;

public final class BasicAppInfo {
	private static final String TAG = "BasicAppInfo";
	
	private static String assetName = "freesky";
	private static FsSdkApk cachedApk;
	
	/**
	 * If the asset read returns null, doAsset is skipped and the getters run without parsed asset
	 * data.
	 */
	private BasicAppInfo(Context context) {
		String assetText = AssetUtil.readAsset(context.getAssets(), assetName);
		if (assetText != null) {
			doAsset(assetText);
		}
	}
	
	/**
	 * Built once and cached for the process; later calls return the same object and ignore the
	 * context passed in.
	 */
	public static FsSdkApk getAppInfo(Context context) {
		FsSdkApk basicApk;
		if (cachedApk != null) {
			basicApk = cachedApk;
		}
		else {
			basicApk = new FsSdkApk();
			// A null context gives an empty object that is not cached. Otherwise it is cached
			// before it is filled, so a NameNotFoundException leaves a partly filled one cached.
			if (context == null) {
				return basicApk;
			}
			cachedApk = basicApk;
			
			BasicAppInfo appInfo = new BasicAppInfo(context);
			basicApk.A = appInfo.getA();
			basicApk.B = appInfo.getB();
			basicApk.C = appInfo.getC();
			basicApk.D = appInfo.getD();
			basicApk.E = appInfo.getE();
			basicApk.chnId = basicApk.channelId = basicApk.A;
			basicApk.appId = basicApk.B;
			basicApk.pChnId = basicApk.C;
			basicApk.pAppId = basicApk.D;
			basicApk.afid = basicApk.E;
			// Example: package com.example gives /data/data/com.example/ on the usual data
			// directory.
			basicApk.mPrivateDir = Environment.getDataDirectory().getAbsolutePath() + File.separator + "data" + File.separator 
					+ context.getPackageName() + File.separator;
			PackageManager manager = context.getPackageManager();
			try {
				ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(),
						PackageManager.GET_META_DATA);
				
				basicApk.mAppVer = 1000;
				basicApk.versionId = basicApk.mAppVer;
				basicApk.mPackName = context.getPackageName();
				if (manager.getApplicationLabel(info) != null) {
					basicApk.mAppName = manager.getApplicationLabel(info).toString();
				}
				FsSdkLog.i(TAG, "get appInfo suc, \n" + basicApk.toString());
			}
			catch (PackageManager.NameNotFoundException e) {
				FsSdkLog.e(TAG, "error to get package manager, " + e.getMessage());
			}
			return basicApk;
		}
		return basicApk;
	}
	
	public final native void doAsset(String assetText);
	
	public final native int getA();
	
	public final native int getB();
	
	public final native int getC();
	
	public final native int getD();
	
	public final native int getE();
	
	public final native String getUsrField(String key);
}
