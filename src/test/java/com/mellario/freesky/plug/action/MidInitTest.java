package com.mellario.freesky.plug.action;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mellario.freesky.basic.BasicUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** init with no mid yet: the mid from the server, the reports, the broadcast, net changes */
@RunWith(RobolectricTestRunner.class)
public class MidInitTest {

	static JSONObject record(String name) throws Exception {
		List<String> lines = TestHost.records(name);
		return lines.isEmpty() ? null : new JSONObject(lines.get(0));
	}

	static boolean got(String name, String text) {
		try {
			return TestHost.records(name).toString().contains(text);
		} catch (java.io.IOException e) {
			return false;
		}
	}

	@Test
	public void initGetsMidReportsAndFollowsTheNetwork() throws Exception {
		Activity activity = TestHost.start();
		TestHost.write(BasicUtil.CRASH_DIR_PATH + "crash-1.log", "boom");
		FsSdkBasicActProxy sdk = new FsSdkBasicActProxy();
		sdk.init(activity);
		sdk.userReportActive();

		assertTrue(TestHost.loopUntil(30000, () -> got("appsuccessservice.log", "{")
				&& got("appactivationservice.log", "{") && got("lbs.log", "{") && got("uact.log", "{")));
		// the mid file holds the server's answer; a known mid comes back at once
		int mid = Integer.parseInt(new String(Files.readAllBytes(new File(BasicUtil.FREESKY_DIR_PATH
				+ "default1004").toPath())).trim());
		assertEquals(mid, sdk.getMID(m -> fail("told " + m)));
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
		assertFalse(new File(BasicUtil.FREESKY_DIR_PATH + "mid.lck").exists());
		Intent sent = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(mid, sent.getIntExtra(FsSdkReceiverAct.EXTRA_KEY_MID, 0));
		assertEquals("BASIC_CRASH", record("uact.log").getString("eventid"));
		for (String name : new String[] { "appactivationservice.log", "appsuccessservice.log" }) {
			JSONObject report = record(name);
			assertEquals(1001, report.getInt("chnId"));
			assertEquals(2002, report.getInt("appId"));
			assertEquals(mid, report.getInt("mid"));
		}
		assertEquals(mid, record("lbs.log").getInt("mid"));

		// DISCONNECTED stops the data point reporter, CONNECTED starts it again
		FsSdkReceiverAct receiver = new FsSdkReceiverAct();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		final DataPointReporter reporter = BasicPlugin.getInstance().reporter;
		shadowOf(cm).setActiveNetworkInfo(null);
		receiver.onReceive(activity, new Intent(FsSdkReceiverAct.ACTION_NETCONN_CHANGED));
		assertTrue(TestHost.loopUntil(10000, () -> !reporter.handler.getLooper().getThread().isAlive()));
		shadowOf(cm).setActiveNetworkInfo(net);
		receiver.onReceive(activity, new Intent(FsSdkReceiverAct.ACTION_NETCONN_CHANGED));
		sdk.setDataPoint(activity, "NET_BACK", "a", "b", "c");
		assertTrue(TestHost.loopUntil(20000, () -> got("uact.log", "NET_BACK")));
	}
}
