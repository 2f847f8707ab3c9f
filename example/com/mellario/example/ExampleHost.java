/*
 * The start: an example host game that does only the host's part, under Robolectric (the device).
 * README's start command runs it with the server stand-in of stubs/ on 127.0.0.1 (port from the
 * system property freesky.port, data folder from freesky.data). Not a test: it asserts nothing,
 * the SDK's log (android.util.Log) goes to stdout.
 */
package com.mellario.example;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.mellario.freesky.basic.BasicUtil;
import com.mellario.freesky.basic.FsSdkBasic;
import com.mellario.freesky.basic.IFsSdkMidCb;
import com.mellario.freesky.plug.action.FsSdkBasicActProxy;
import com.mellario.freesky.plug.action.FsSdkReceiverAct;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import stubs.server.FreeSkyServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

	/**
	 * Runs only the run method through JUnitCore, so the RobolectricTestRunner builds the Android
	 * environment; every failure's stack trace is printed and the process exits 0 on success, 1
	 * otherwise.
	 */
	public static void main(String[] args) {
		Result result = new JUnitCore().run(Request.method(ExampleHost.class, "run"));
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** lets the main looper run until done says so, or the time is up */
	static void loopUntil(long millis, java.util.function.BooleanSupplier done) throws InterruptedException {
		// The deadline is fixed once, so the wait never exceeds millis plus one sleep and one
		// idle.
		long end = System.currentTimeMillis() + millis;
		// done is checked before the clock, so a condition that already holds returns at once,
		// after only the final idle.
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			// Robolectric's main looper runs posted work only when idled, so without this no
			// handler post or main-thread callback from the SDK would ever run.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Drains work posted during the last sleep; on timeout loopUntil just returns and never
		// throws, so the caller cannot tell a timeout from success.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws Exception {
		// Sends android.util.Log output, and with it FsSdkLog's, to stdout.
		ShadowLog.stream = System.out;
		// Defaults to target/server-data when freesky.data is not set.
		final File data = new File(System.getProperty("freesky.data", "target/server-data"));
		// records that earlier runs left stay: wait for the ones this run adds
		final long act = new File(data, "appactivationservice.log").length(), lbs = new File(data, "lbs.log").length(),
				uact = new File(data, "uact.log").length();
		// Integer.getInteger gives 18004 when freesky.port is absent or not a number.
		FreeSkyServer server = new FreeSkyServer(data, Integer.getInteger("freesky.port", 18004));
		server.start();

		// the device: an SD card with room
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 1<<20 blocks in total with 1<<19 free and 1<<19 available, so free-space checks on the
		// external storage see room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		// FREESKY_DIR_PATH is built from the shadowed external storage directory when BasicUtil is
		// first loaded; the folder must exist before URLManager is written into it.
		new File(BasicUtil.FREESKY_DIR_PATH).mkdirs();
		FileWriter urls = new FileWriter(BasicUtil.FREESKY_DIR_PATH + "URLManager");
		// Points both REQ_SDK_HOST and REQ_SDK_UPDATE_HOST at the local server's base URL.
		urls.write("{\"REQ_SDK_HOST\":\"" + server.baseUrl() + "\",\"REQ_SDK_UPDATE_HOST\":\"" + server.baseUrl() + "\"}");
		urls.close();

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Must come before sdk.init, as FsSdkBasic requires.
		FsSdkBasic.setActivity(activity);
		final FsSdkReceiverAct receiver = new FsSdkReceiverAct();
		IntentFilter filter = new IntentFilter(FsSdkReceiverAct.ACTION_NETCONN_CHANGED);
		filter.addAction(FsSdkReceiverAct.ACTION_MID_CHANGED);
		// The anonymous receiver only forwards each network-change or MID-change broadcast to the
		// one FsSdkReceiverAct.
		activity.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				receiver.onReceive(context, intent);
			}
		}, filter);

		FsSdkBasicActProxy sdk = new FsSdkBasicActProxy();
		// init, onCreate and onResume are called in the order an activity's lifecycle would call
		// them.
		sdk.init(activity);
		sdk.onCreate();
		sdk.onResume();

		// Stays -1 until the callback fires; the wait below ends once it turns positive, or after
		// 15 seconds.
		final AtomicInteger mid = new AtomicInteger(-1);
		sdk.getMID(new IFsSdkMidCb() {
			public void onReceiveMid(int m) {
				mid.set(m);
			}
		});
		loopUntil(15000, () -> mid.get() > 0);
		// Calls getMID again with a null callback just to print the value it returns now.
		System.out.println("[host] mid = " + sdk.getMID(null));
		sdk.setDataPoint(activity, "GAME_START", "level1", "hero", "demo");
		// Waits up to 30 seconds for all three log files to grow beyond the lengths recorded at
		// the start.
		loopUntil(30000, () -> new File(data, "appactivationservice.log").length() > act
				&& new File(data, "lbs.log").length() > lbs && new File(data, "uact.log").length() > uact);

		// Teardown mirrors the start-up order; the server stops last, so requests still in flight
		// can reach it.
		activity.finish();
		sdk.onPause();
		sdk.onDestroy();
		sdk.recyle();
		server.stop();
		System.out.println("[host] done; the server stand-in's records are in " + data.getAbsolutePath() + ":");
		// data.list() gives bare file names, one printed per line.
		for (String name : data.list()) {
			System.out.println("[host]   " + name);
		}
	}
}
