package com.mellario.freesky.plug.action;

import java.util.TimerTask;

/**
 * Runs on the Timer thread and only hands the upload to the reporter's handler thread.
 */
final class ReportTimerTask extends TimerTask {

	private DataPointReporter reporter = null;
	
	ReportTimerTask(DataPointReporter reporter) {
		this.reporter = reporter;
	}

	@Override
	public final void run() {
		reporter.handler.post(reporter);
	}
}
