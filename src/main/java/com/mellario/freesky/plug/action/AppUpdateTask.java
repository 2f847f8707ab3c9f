package com.mellario.freesky.plug.action;

import com.mellario.freesky.BasicAppUpdateInfo;
import com.mellario.freesky.IFreeSkyAppUpdate;

/**
 * Wraps onAppUpdate with a fixed info object so the call can be handed to another thread or
 * handler.
 */
final class AppUpdateTask implements Runnable {
	
	private final IFreeSkyAppUpdate updater;
	private final BasicAppUpdateInfo info;
	private AppUpdater owner;
    
    AppUpdateTask(AppUpdater owner, IFreeSkyAppUpdate updater, BasicAppUpdateInfo info) {
    	this.updater = updater;
    	this.info = info;
    }
    
    @Override
    public final void run() {
    	updater.onAppUpdate(info);
    }
}
