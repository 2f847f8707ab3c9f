/*
 * Holds a volatile running flag that other threads can set and read; nothing here changes it on
 * its own.
 */
package com.mellario.fsutil.cmmn;

public class TaskBase {

	private volatile boolean running = false;

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}
}
