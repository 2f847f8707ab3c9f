/*
 * Simulates a restart by seeding, on the first @Before only, what an earlier run would leave
 * behind: the file default1004, a crash log written through CrashHandler's private saveCrashLog,
 * and two stored rows, one day and three days old. It then calls init once and waits up to 20 s
 * until sent reports both the crash event and the kept row. The static fields keep that state, so
 * later tests skip the seeding but still get a fresh activity from TestHost.start. sent returning
 * non-null is taken as the server having received an event of that name.
 */
package com.mellario.freesky.plug.action;

import static com.mellario.freesky.plug.action.DataPointTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;

import com.mellario.freesky.basic.BasicUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A start sends the last run's crash log and stored rows; onPause while finishing and recyle stop uploads. */
@RunWith(RobolectricTestRunner.class)
public class StartStopTest {

	/**
	 * A single proxy shared by every test, so init runs only once, inside the seeding block.
	 */
	static final FsSdkBasicActProxy sdk = new FsSdkBasicActProxy();
	static Activity act;
	static Activity home; // init's: the reporter's database is in its data folder
	/**
	 * The log file name returned by saveCrashLog; the tests compare it with the file on disk and
	 * with the uploaded report.
	 */
	static String crashLog;

	@Before
	public void start() throws Exception {
		act = TestHost.start();
		// home is null only before the first test, so this block runs once per test class.
		if (home == null) { // the last run left a mid, a crash log and rows
			home = act;
			TestHost.write(BasicUtil.FREESKY_DIR_PATH + "default1004", "7");
			// written as uncaughtException does before it ends the process
			CrashHandler.getInstance().context = act;
			Method save = CrashHandler.class.getDeclaredMethod("saveCrashLog", Throwable.class);
			save.setAccessible(true);
			// Invoked on the CrashHandler singleton; the returned name is kept for later
			// assertions.
			crashLog = (String) save.invoke(CrashHandler.getInstance(), new IllegalStateException("boom"));
			store("KEPT", 1);
			store("EXPIRED", 3); // last: a DataPointDbHelper drops expired rows when made
			sdk.init(act);
			assertTrue(TestHost.loopUntil(20000, () -> sent("BASIC_CRASH") != null && sent("KEPT") != null));
		}
	}

	static void store(String event, int daysAgo) {
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		EventRecord row = new EventRecord();
		row.event = event;
		// The L makes the product a long: 3 days gives 3 * 86400000 = 259200000 ms before now,
		// formatted in UTC as yyyy-MM-dd HH:mm:ss.
		row.time = utc.format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
		// Every row goes through home, the activity passed to init, so all rows land in the same
		// database file.
		new DataPointDbHelper(home).insertEvent(row);
	}

	@Test
	public void crashLogIsWrittenThenSentAtNextStart() {
		// The name must be "crash-" followed by digits and dashes, ending in ".log".
		assertTrue(crashLog, crashLog.matches("crash-[-0-9]+\\.log"));
		// The file is expected to be deleted once it has been sent.
		assertFalse(new File(BasicUtil.CRASH_DIR_PATH + crashLog).exists());
		// The doubled backslash-n is the two characters backslash and n, the JSON escape of a
		// newline in the recorded line, not a real line break.
		assertTrue(sent("BASIC_CRASH").contains("\"ext1\":\"FileName=" + crashLog
				+ "\\nPackageName=com.mellario.freesky\\njava.lang.IllegalStateException: boom\\n"));
	}

	@Test
	public void rowsOlderThanTwoDaysAreDroppedAtStart() {
		assertNull(sent("EXPIRED")); // KEPT went in the same upload
	}

	@Test
	public void onPauseWhileFinishingAndRecyleStopUploads() throws Exception {
		sdk.checkUpdate(null); // the update notice, shown as a hidden download shows it
		// AppUpdater.info is expected to be set once the update check's answer comes back.
		assertTrue(TestHost.loopUntil(20000, () -> AppUpdater.info != null));
		Field task = BasicPlugin.class.getDeclaredField("appUpdater");
		task.setAccessible(true);
		// appUpdater is private, so it is read from the BasicPlugin singleton by reflection.
		AppUpdater updater = (AppUpdater) task.get(BasicPlugin.getInstance());
		// hidden is set before the notification is shown, following the hidden-download path named
		// in the comment above.
		updater.hidden = true;
		updater.showDownloadNotification(AppUpdater.info);
		NotificationManager notices = act.getSystemService(NotificationManager.class);
		assertEquals(1, shadowOf(notices).size());

		act.finish();
		sdk.onPause();
		sdk.setDataPoint(act, "PAUSED", null, null, null);
		// loopUntil returns false only after the full 8 s pass without the event, which shows
		// uploads are held while finishing and paused.
		assertFalse(TestHost.loopUntil(8000, () -> sent("PAUSED") != null));
		sdk.onResume();
		// After onResume the held event is expected to arrive within 20 s.
		assertTrue(TestHost.loopUntil(20000, () -> sent("PAUSED") != null));

		sdk.recyle();
		// A row stored straight into the database after recyle must not be uploaded, and the
		// update notification is expected to be gone.
		store("RECYCLED", 0);
		assertFalse(TestHost.loopUntil(8000, () -> sent("RECYCLED") != null));
		assertEquals(0, shadowOf(notices).size());
	}
}
