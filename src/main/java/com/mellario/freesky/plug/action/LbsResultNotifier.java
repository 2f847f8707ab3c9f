package com.mellario.freesky.plug.action;

/**
 * Posted to LbsUtil.mainHandler so the listener runs on that handler's thread, not the request
 * thread.
 */
final class LbsResultNotifier implements Runnable {
    
    private GoogleLbsRequest task = null;
    
    LbsResultNotifier(GoogleLbsRequest task) {
        this.task = task;
    }
    
    @Override
    public final void run() {
        task.listener.onLbsResult(task.lbs);
    }
}
