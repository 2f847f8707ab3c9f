/*
 * Reports a user activation to ServerConfig's successUrl once a positive mid is known, taken from
 * the cache or delivered later through onReceiveMid.
 */
package com.mellario.freesky.plug.action;

import com.mellario.freesky.basic.FsSdkApk;
import com.mellario.freesky.basic.FsSdkDevice;
import com.mellario.freesky.basic.FsSdkLog;

final class BasicUsrActReport extends BasicReport {

	private static final String LOG_TAG = null;

	@Override
	public final void reportNow() {
		if (BasicMid.getCachedMid() > 0) {
			this.reportWithMid(BasicMid.getCachedMid());
		} else {
			this.reportWithMid(-1);
		}
	}

	@Override
	public final void reportWithMid(int mid) {
		// With -1, BasicMid.getMid(this) supplies the mid. A result of zero or less sends nothing
		// now. url, payload and signature must be set before super.reportWithMid starts the
		// sending thread.
		if (mid == -1) {
			mid = BasicMid.getInstance().getMid(this);
		}

		if (mid > 0) {
			this.url = ServerConfig.getInstance().successUrl;
			this.payload = buildReportBody(mid, BasicPlugin.getInstance()
					.getAppInfo(), BasicPlugin.getInstance().getDeviceInfo());
			this.payloadSign = FsSdkToolsAct.sign(payload);

			super.reportWithMid(mid);
		}
	}

	@Override
	public final void onReceiveMid(final int mid) {
		FsSdkLog.i("------------------", "BasicUsrActReport onReceiveMid: "
				+ mid);
		handler.post(new UsrActReportTask(this, mid));
	}

	private native String j2nReport(int mid, FsSdkApk app, FsSdkDevice device);
}
