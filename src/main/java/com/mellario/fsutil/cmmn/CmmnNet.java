/*
 * Keeps a static list of listeners and, when told the network changed, pushes CONNECTED or
 * DISCONNECTED to each one based on the active network. registerNotifier adds without duplicates.
 * onNetChanged runs the listeners on the caller's thread, and both methods lock the same list so
 * they can be called from different threads.
 */
package com.mellario.fsutil.cmmn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>网络状态: 网络变化时通知已注册的监听者</p>
 */
public final class CmmnNet {

	public interface CmmnNetChangeListener {
		void cmmnNetOnChange(NetworkInfo.State state);
	}

	/**
	 * Shared by all callers and guarded by its own monitor; CmmnNet never removes entries.
	 */
	private static final List<CmmnNetChangeListener> listeners = new ArrayList<CmmnNetChangeListener>();

	private CmmnNet() {
	}

	public static void registerNotifier(CmmnNetChangeListener listener) {
		synchronized (listeners) {
			// contains uses equals, so registering the same listener twice keeps one entry and it
			// is called once per change.
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public static boolean isNetworkActive(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and no active network both count as disconnected.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** tells every listener CONNECTED or DISCONNECTED, from the active network */
	public static void onNetChanged(Context context) {
		NetworkInfo.State state = isNetworkActive(context) ? NetworkInfo.State.CONNECTED
				: NetworkInfo.State.DISCONNECTED;
		List<CmmnNetChangeListener> copy;
		synchronized (listeners) {
			// Callbacks run on a snapshot outside the lock, so a listener may register another
			// without a ConcurrentModificationException; one added meanwhile is first told at the
			// next change.
			copy = new ArrayList<CmmnNetChangeListener>(listeners);
		}
		for (CmmnNetChangeListener listener : copy) {
			listener.cmmnNetOnChange(state);
		}
	}
}
