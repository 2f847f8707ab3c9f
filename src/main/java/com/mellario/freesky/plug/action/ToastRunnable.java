/*
 * Shows a short toast with the given message on the current host Activity. BasicPlugin posts it
 * through runOnUiThread, so it runs on the UI thread.
 */
package com.mellario.freesky.plug.action;

import android.widget.Toast;

import com.mellario.freesky.basic.FsSdkBasic;

/**
 * <p>Toast运行Runnale</p>
 */
final class ToastRunnable implements Runnable {
	
	private final String msg;
	private BasicPlugin plugin;

	ToastRunnable(final BasicPlugin plugin, final String msg) {
		this.msg = msg;
	}
	
	@Override
	public void run() {
		Toast.makeText(FsSdkBasic.getActivity(), msg, Toast.LENGTH_SHORT).show();
	}
}
