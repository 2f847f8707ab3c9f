/*
 * Android service that passes its creation and every start intent to one FsSdkServiceAct, which
 * does the work.
 */
package com.mellario.freesky.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mellario.freesky.plug.action.FsSdkServiceAct;

/**
 * <p>下载服务: 把自身及每个启动Intent交给 FsSdkServiceAct</p>
 */
public class FsSdkService extends Service {

	private final FsSdkServiceAct act = new FsSdkServiceAct();

	@Override
	public void onCreate() {
		super.onCreate();
		act.onCreate(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		act.onStartCommand(intent);
		// If the process is killed, the system does not recreate the service until a new start
		// call arrives.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
