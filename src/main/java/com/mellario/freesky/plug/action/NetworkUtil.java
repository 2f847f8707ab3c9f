/*
 * Maps the active connection to a small code, as listed above.
 */
package com.mellario.freesky.plug.action;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * <p>网络类型: -1 无网络或未知, 0 WIFI, 1 GSM系, 2 CDMA, 3 1xRTT, 4 EVDO, 5 EHRPD</p>
 */
final class NetworkUtil {

	private NetworkUtil() {
	}

	static int getNetType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null) {
			return -1;
		}
		// Wi-Fi is checked first, because its subtype carries no radio type.
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 0;
		}
		// Any other connection type falls through to its subtype; an unlisted subtype gives -1.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		// LTE is grouped with the GSM-family codes as 1.
		case TelephonyManager.NETWORK_TYPE_LTE:
			return 1;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			return 2;
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			return 3;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			return 4;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			return 5;
		default:
			return -1;
		}
	}
}
