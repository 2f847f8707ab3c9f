/*
 * Shows the crash message from a background thread while the crashing thread waits.
 */
package com.mellario.freesky.plug.action;

import android.os.Looper;
import android.widget.Toast;

/**
 * <p>Toast输出线程</p>
 */
final class ToastThread extends Thread {
	
	private CrashHandler crashHandler;
	
	ToastThread(CrashHandler crashHandler) {
		this.crashHandler = crashHandler;
	}
	
	@Override
	public void run() {
		// Looper.prepare lets a Toast be created off the main thread, and Looper.loop keeps this
		// thread running until the process is killed.
		Looper.prepare();
		Toast.makeText(crashHandler.context, "很抱歉，程序出现异常，即将退出。", Toast.LENGTH_LONG).show();
		Looper.loop();
	}
}
