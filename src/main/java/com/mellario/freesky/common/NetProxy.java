/*
 * Finds the HTTP proxy of the active mobile (APN) connection, for use when opening connections.
 */
package com.mellario.freesky.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * <p>移动网络(APN)代理</p>
 */
public final class NetProxy {

	private NetProxy() {
	}

	/** the active mobile network's APN proxy when it has one, else null */
	@SuppressWarnings("deprecation")
	public static Proxy getProxy(Context context) {
		if (context == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// Wi-Fi and every non-mobile connection use no proxy.
		if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return null;
		}
		String host = android.net.Proxy.getDefaultHost();
		int port = android.net.Proxy.getDefaultPort();
		if (host == null || host.length() == 0 || port <= 0) {
			return null;
		}
		// createUnresolved leaves the host name for the proxy path to resolve instead of doing a
		// DNS lookup here.
		return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port));
	}
}
