/*
 * Keeps the host Activity in one static field that the rest of the SDK reads, and stores last
 * plug-in names in private shared preferences.
 */
package com.mellario.freesky.basic;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * <p>SDK宿主环境: 宿主在 FsSdkBasicActProxy.init 之前调用 setActivity</p>
 */
public final class FsSdkBasic {

	private static final String PREFS_NAME = "freesky_plugins";

	/**
	 * Null until setActivity; the getters and isTest depend on it.
	 */
	private static Activity activity;

	private FsSdkBasic() {
	}

	public static void setActivity(Activity act) {
		activity = act;
	}

	public static Activity getActivity() {
		return activity;
	}

	public static Activity getAppActivity() {
		return activity;
	}

	public static Context getAppContext() {
		// Null before setActivity rather than an exception.
		return activity == null ? null : activity.getApplicationContext();
	}

	/** test mode: the host app is debuggable */
	public static boolean isTest() {
		// False before setActivity; otherwise true only when the host app is built with the
		// debuggable flag.
		return activity != null
				&& (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static String getLastPluginName(Context context, String key) {
		// Gives "" when the key has never been stored.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void setLastPluginName(Context context, String key, String name) {
		// commit writes synchronously, so a read right after sees the new name.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, name).commit();
	}
}
