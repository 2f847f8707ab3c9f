/*
 * Thread subclass with a volatile started flag that callers set and read themselves; start() does
 * not touch it.
 */
package com.mellario.fsutil.cmmn;

public class CmmnThread extends Thread {

	private volatile boolean started = false;

	public boolean isStarted() {
		return started;
	}

	public void setStarted(boolean started) {
		this.started = started;
	}
}
