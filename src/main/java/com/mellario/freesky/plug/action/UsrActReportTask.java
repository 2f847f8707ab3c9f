package com.mellario.freesky.plug.action;

/**
 * Wraps a reportWithMid call with a fixed index so it can be handed to another thread.
 */
final class UsrActReportTask implements Runnable {

	private BasicUsrActReport report = null;
	private final int reportIndex;

	UsrActReportTask(BasicUsrActReport report, int reportIndex) {
		this.report = report;
		this.reportIndex = reportIndex;
	}

	@Override
	public final void run() {
		report.reportWithMid(reportIndex);
	}

}
