package com.mellario.freesky.plug.action;

/**
 * Wraps a reportWithMid call with a fixed mid so it can be handed to another thread.
 */
final class SysActReportTask implements Runnable {

	private BasicSysActReport report = null;
	private final int mid;

	SysActReportTask(BasicSysActReport report, int mid) {
		this.report = report;
		this.mid = mid;
	}

	@Override
	public final void run() {
		report.reportWithMid(mid);
	}

}
