/*
 * Robolectric tests of the data-point reporter against TestHost's server, whose uact.log records
 * each received event as a JSON line. setDataPoint rows go into freesky_events.db and leave only
 * when the reporter uploads them, while dataSubmit sends at once and calls back. One activity and
 * one init are shared by all tests through static fields. Before each test the upload URL is
 * restored and a network change is signalled.
 */
package com.mellario.freesky.plug.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.mellario.freesky.basic.BasicUtil;
import com.mellario.fsutil.cmmn.CmmnNet;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Data points (stored, then sent by the reporter's timer) and data submit (sent at once) reach uact. */
@RunWith(RobolectricTestRunner.class)
public class DataPointTest {

	/**
	 * Static because init runs once for the class and later tests use the same SDK state.
	 */
	static final FsSdkBasicActProxy sdk = new FsSdkBasicActProxy();
	static Activity act;
	static String uact;

	@Before
	public void start() throws Exception {
		// Only the first test starts the host and inits the SDK; later ones reuse them.
		if (act == null) {
			act = TestHost.start();
			TestHost.write(BasicUtil.FREESKY_DIR_PATH + "default1004", "7"); // the mid is known
			sdk.init(act);
			// The real upload URL, kept so tests that point actUrl elsewhere can be undone.
			uact = ServerConfig.getInstance().actUrl;
		}
		ServerConfig.getInstance().actUrl = uact;
		CmmnNet.onNetChanged(act); // a reconnect: no failure counted, the reporter runs
	}

	/** the stand-in's record of event, or null */
	static String sent(String event) {
		try {
			// Only the first matching line is returned, so a repeated event counts once.
			return TestHost.records("uact.log").stream().filter(l -> l.contains("\"eventid\":\"" + event + "\""))
					.findFirst().orElse(null);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** the rows waiting in freesky_events.db */
	static long rows() {
		SQLiteDatabase db = new DataPointDbHelper(act).getReadableDatabase();
		try {
			return DatabaseUtils.queryNumEntries(db, "freesky_events");
		} finally {
			db.close();
		}
	}

	/** the reporter's log from the time it stored event */
	static Matcher logAfter(String event, String regex) {
		// DOTALL and the lazy .*? let the match span later log lines but stop at the first regex
		// hit after the event was stored.
		Matcher m = Pattern.compile("event=" + event + ",.*?" + regex, Pattern.DOTALL).matcher(
				String.join("\n", ShadowLog.getLogsForTag(DataPointReporter.TAG).stream().map(l -> l.msg).toList()));
		return m.find() ? m : null;
	}

	@Test
	public void setDataPointIsStoredThenUploaded() throws Exception {
		sdk.setDataPoint(act, "LEVEL_UP", "3", "hero", "forest");
		sdk.setDataPoint(act, null, "NO_EVENT", null, null); // dropped
		// Sent and no rows left shows the row was uploaded, then deleted.
		assertTrue(TestHost.loopUntil(20000, () -> sent("LEVEL_UP") != null && rows() == 0));
		String line = sent("LEVEL_UP");
		// mid 7 comes from the file written in start; channelid, appid and verid match the values
		// AppInfoTest reads from the asset.
		assertTrue(line, line.startsWith("{\"mid\":7,\"channelid\":1001,\"appid\":2002,\"verid\":1000,")
				&& line.endsWith(",\"eventid\":\"LEVEL_UP\",\"ext1\":\"3\",\"ext2\":\"hero\",\"ext3\":\"forest\"}"));
		assertFalse(TestHost.records("uact.log").toString().contains("NO_EVENT"));
	}

	@Test
	public void dataSubmitSendsAtOnceAndCallsBack() throws Exception {
		AtomicInteger results = new AtomicInteger();
		// dataSubmit bypasses the table, so only the callback and the server record are awaited.
		sdk.dataSubmit(act, "PAY", "6", "coins", "shop", r -> results.incrementAndGet());
		assertTrue(TestHost.loopUntil(20000, () -> results.get() == 1 && sent("PAY") != null));
		assertTrue(sent("PAY").endsWith(",\"eventid\":\"PAY\",\"ext1\":\"6\",\"ext2\":\"coins\",\"ext3\":\"shop\"}"));
	}

	@Test
	public void refusedRowsStayAndGoAgainNextCycle() throws Exception {
		ServerConfig.getInstance().actUrl = uact + "-closed"; // the stand-in refuses: 404
		sdk.setDataPoint(act, "REFUSED", null, null, null);
		// The 404 must be logged as an upload failure after the event was stored.
		assertTrue(TestHost.loopUntil(20000, () -> logAfter("REFUSED", "upload fail") != null));
		assertNull(sent("REFUSED"));
		// A refused upload keeps its rows for the next cycle.
		assertTrue(rows() > 0);
		ServerConfig.getInstance().actUrl = uact;
		// cuts short the minute the reporter waits after a failure
		BasicPlugin.getInstance().reporter.handler.getLooper().getThread().interrupt();
		assertTrue(TestHost.loopUntil(20000, () -> sent("REFUSED") != null && rows() == 0));
	}

	@Test
	public void bodyOver4096BytesIsDeflated() throws Exception {
		String big = "a".repeat(3000); // over 6000 bytes encoded
		sdk.setDataPoint(act, "BIG", big, null, null);
		// The logged size is the body as sent.
		assertTrue(TestHost.loopUntil(20000, () -> logAfter("BIG", "upload suc, size=(\\d+)") != null));
		assertTrue(sent("BIG").contains(big));
		// Sent under 4096 bytes yet recorded with all 3000 characters, so the body was compressed
		// on the way and expanded on arrival.
		assertTrue(Integer.parseInt(logAfter("BIG", "upload suc, size=(\\d+)").group(1)) < 4096);
	}

	@Test
	public void unreachableServerCountsFailuresUntilReporterStops() throws Exception {
		// Binding port 0 picks a free port, and closing it leaves nothing listening, so each
		// connect is refused at once.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		ServerConfig.getInstance().actUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/uact";
		AtomicInteger results = new AtomicInteger();
		for (int i = 1; i <= 11; i++) { // the failure after MAX_RETRY (10) counted ones stops the reporter
			sdk.dataSubmit(act, "LOST", null, null, null, r -> results.incrementAndGet());
			int n = i;
			// Each callback is awaited before the next submit, so the failures are counted one by
			// one.
			assertTrue(TestHost.loopUntil(10000, () -> results.get() == n));
		}
		ServerConfig.getInstance().actUrl = uact;
		sdk.onResume(); // refused past the limit
		sdk.setDataPoint(act, "LATE", null, null, null);
		// Within 8 s the stopped reporter sends nothing, even with the right URL back.
		assertFalse(TestHost.loopUntil(8000, () -> sent("LATE") != null));
	}
}
