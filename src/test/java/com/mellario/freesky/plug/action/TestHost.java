package com.mellario.freesky.plug.action;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.mellario.freesky.basic.BasicUtil;
import com.mellario.freesky.basic.FsSdkBasic;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubs.server.FreeSkyServer;

/**
 * The host's part for tests: the device (an SD card with room), the server stand-in (one per test
 * process, as ServerConfig reads its hosts once) and an activity handed to the SDK.
 */
final class TestHost {

	/**
	 * Created lazily; synchronized on TestHost so concurrent callers share one instance.
	 */
	private static FreeSkyServer server;
	static File serverData;

	private TestHost() {
	}

	static synchronized FreeSkyServer server() throws IOException {
		if (server == null) {
			// A new temporary folder per JVM, so server logs from earlier runs never show up in
			// records.
			serverData = Files.createTempDirectory("freesky-server").toFile();
			// Port 0 lets the OS pick a free port; baseUrl then reports the bound port, because
			// getPort reads it from the running server.
			server = new FreeSkyServer(serverData, 0);
			server.start();
		}
		return server;
	}

	/** mounts the SD card with room, points the SDK at the stand-in and gives it an activity */
	static Activity start() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 1 << 20 = 1048576 blocks in total and 1 << 19 = 524288 free and available, so free-space
		// checks on external storage pass.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		new File(BasicUtil.FREESKY_DIR_PATH).mkdirs();
		String url = server().baseUrl();
		write(BasicUtil.FREESKY_DIR_PATH + "URLManager",
				"{\"REQ_SDK_HOST\":\"" + url + "\",\"REQ_SDK_UPDATE_HOST\":\"" + url + "\"}");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FsSdkBasic.setActivity(activity);
		return activity;
	}

	/** lets the main looper run until done holds or the time is up; returns done */
	static boolean loopUntil(long millis, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked before each pass, so one that already holds ends the wait at
		// once.
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// A last idle runs tasks posted after the final check, and done is evaluated again
		// afterwards.
		shadowOf(Looper.getMainLooper()).idle();
		return done.getAsBoolean();
	}

	/** the lines the stand-in recorded in its data file name */
	static List<String> records(String name) throws IOException {
		File file = new File(serverData, name);
		// A log the server never wrote gives an empty list instead of an exception.
		return file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<String>();
	}

	static void write(String path, String text) throws IOException {
		new File(path).getParentFile().mkdirs();
		// Files.write with no options creates the file or overwrites it completely.
		Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
