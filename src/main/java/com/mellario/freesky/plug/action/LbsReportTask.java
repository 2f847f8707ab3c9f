package com.mellario.freesky.plug.action;

/**
 * Wraps a reportWithMid call with a fixed mid so it can be handed to another thread.
 */
final class LbsReportTask implements Runnable {

    private BasicLBSReport report;
    private final int mid;
    
    LbsReportTask(BasicLBSReport report, int mid) {
        this.report = report;
        this.mid = mid;
    }
    
    @Override
    public final void run() {
        report.reportWithMid(mid);
    }

}
