package com.mellario.freesky.plug.action;

/**
 * Wraps a reportWithMid call with a fixed index so it can be handed to another thread.
 */
final class LbsReportTask implements Runnable {

    private BasicLBSReport report;
    private final int reportIndex;
    
    LbsReportTask(BasicLBSReport report, int reportIndex) {
        this.report = report;
        this.reportIndex = reportIndex;
    }
    
    @Override
    public final void run() {
        report.reportWithMid(reportIndex);
    }

}
