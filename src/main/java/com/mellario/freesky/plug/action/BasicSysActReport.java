/*
 * Reports a system activation to ServerConfig's activationUrl once a positive mid is known, taken
 * either from the cache or delivered later through onReceiveMid.
 */
package com.mellario.freesky.plug.action;

import com.mellario.freesky.basic.FsSdkApk;
import com.mellario.freesky.basic.FsSdkDevice;
import com.mellario.freesky.basic.FsSdkLog;

final class BasicSysActReport extends BasicReport {

	private static final String LOG_TAG = BasicSysActReport.class.getName();

	@Override
	public final void reportNow() {
		if ((BasicMid.getCachedMid() > 0)) {
			this.reportWithMid(BasicMid.getCachedMid());
		} else {
			this.reportWithMid(-1);
		}
	}

	@Override
	public final void reportWithMid(int mid) {
		// -1 means no mid yet, so BasicMid.getMid(this) is asked. If it gives no positive value,
		// nothing is sent on this call. The payload and its signature are built before
		// super.reportWithMid starts the thread that reads them.
		if (mid == -1) {
			mid = BasicMid.getInstance().getMid(this);
		}
		if (mid > 0) {
			this.url = ServerConfig.getInstance().activationUrl;
			this.payload = buildReportBody(mid, BasicPlugin.getInstance()
					.getAppInfo(), BasicPlugin.getInstance().getDeviceInfo());
			this.payloadSign = FsSdkToolsAct.sign(payload);
			super.reportWithMid(mid);
		}
	}

	@Override
	public final void onReceiveMid(final int mid) {
		FsSdkLog.i(LOG_TAG, "BasicSysActReport onReceiveMid: " + mid);
		handler.post(new SysActReportTask(this, mid));
	}

	private native String j2nReport(int mid, FsSdkApk app, FsSdkDevice device);
}
