package com.mellario.freesky.plug.action;

import com.mellario.freesky.basic.FsSdkLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class InsertDataPointTask implements Runnable {

	private DataPointReporter reporter;

	private final String event;
	private final String ext1;
	private final String ext2;
	private final String ext3;

	InsertDataPointTask(DataPointReporter reporter, String event, String ext1,
			String ext2, String ext3) {
		this.reporter = reporter;

		this.event = event;
		this.ext1 = ext1;
		this.ext2 = ext2;
		this.ext3 = ext3;
	}

	@Override
	public final void run() {
		EventRecord record = new EventRecord();

		record.mid = BasicMid.getInstance().getCachedMid();
		record.appId = reporter.appInfo.appId;
		record.chnId = reporter.appInfo.channelId;
		record.verId = reporter.appInfo.versionId;
		// The timestamp is fixed to Asia/Shanghai and "yyyy-MM-dd HH:mm:ss" whatever the device's
		// zone. This is the text the database age cleanup parses with strftime.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.CHINA);
		sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		record.time = sdf.format(new Date());

		record.event = this.event;
		record.ext1 = this.ext1;
		record.ext2 = this.ext2;
		record.ext3 = this.ext3;

		// Runs on the handler thread. insertEvent is synchronized.
		reporter.dbHelper.insertEvent(record);

		FsSdkLog.i(DataPointReporter.TAG, "insertDataPoint suc! "
				+ record.toString());
	}
}
