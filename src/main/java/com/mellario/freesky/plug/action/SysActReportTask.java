package com.mellario.freesky.plug.action;

/**
 * Wraps a reportWithMid call with a fixed index so it can be handed to another thread.
 */
final class SysActReportTask implements Runnable {

	private BasicSysActReport report = null;
	private final int reportIndex;

	SysActReportTask(BasicSysActReport report, int reportIndex) {
		this.report = report;
		this.reportIndex = reportIndex;
	}

	@Override
	public final void run() {
		report.reportWithMid(reportIndex);
	}

}
