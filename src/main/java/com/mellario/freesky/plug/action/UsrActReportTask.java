/*
 * Pairs a report with a mid fixed at construction; run calls reportWithMid(mid) on whichever
 * thread executes the task.
 */
package com.mellario.freesky.plug.action;

/**
 * Wraps a reportWithMid call with a fixed mid so it can be handed to another thread.
 */
final class UsrActReportTask implements Runnable {

	private BasicUsrActReport report = null;
	private final int mid;

	UsrActReportTask(BasicUsrActReport report, int mid) {
		this.report = report;
		this.mid = mid;
	}

	@Override
	public final void run() {
		report.reportWithMid(mid);
	}

}
