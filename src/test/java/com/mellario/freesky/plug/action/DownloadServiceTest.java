package com.mellario.freesky.plug.action;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.mellario.freesky.basic.BasicUtil;
import com.mellario.freesky.basic.DownParce;
import com.mellario.freesky.common.FileUtils;
import com.mellario.freesky.service.FsSdkService;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	private final FsSdkBasicActProxy proxy = new FsSdkBasicActProxy();
	private Activity activity;
	private FsSdkService service;
	private String apps;

	@Before
	public void setUp() throws Exception {
		activity = TestHost.start();
		apps = TestHost.server().baseUrl() + "apps/";
		new File(TestHost.serverData, "apps").mkdirs();
	}

	/** as the host: the SDK starts the service, which gets the start intent */
	private DownParce send(String url, String name) {
		DownParce dp = new DownParce();
		dp.downURL = url;
		dp.downName = name;
		proxy.startDownloadService(dp);
		Intent intent = shadowOf(activity).getNextStartedService();
		if (service == null) {
			service = Robolectric.buildService(FsSdkService.class, intent).create().get();
		}
		service.onStartCommand(intent, 0, 1); // not the controller's, which idles the looper
		return intent.getParcelableExtra("SERVICE_DOWNLOAD");
	}

	private static String path(String name) {
		return BasicUtil.UPDATE_DIR_PATH + name;
	}

	private static Notification notice(int id) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(id);
	}

	/** runs the main looper task by task until the installer starts or a toast shows; notes notice id's texts */
	private static Intent runUntilEnd(int id, List<String> texts) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 20000;
		Intent started = null;
		while (started == null && ShadowToast.shownToastCount() == 0 && System.currentTimeMillis() < end) {
			if (looper.isIdle()) {
				Thread.sleep(10);
				continue;
			}
			looper.runOneTask();
			Notification n = notice(id);
			String text = n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
			if (text != null && (texts.isEmpty() || !text.equals(texts.get(texts.size() - 1)))) {
				texts.add(text);
			}
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		return started;
	}

	@Test
	public void downloadsWithNoticesThenInstalls() throws Exception {
		proxy.startDownloadService(null);
		assertNull(shadowOf(activity).getNextStartedService());
		byte[] apk = new byte[100000];
		Files.write(new File(TestHost.serverData, "apps/a.apk").toPath(), apk);
		DownParce dp = send(apps + "a.apk", "a.apk");
		List<String> texts = new ArrayList<String>();
		Intent install = runUntilEnd(dp.downIndex, texts);
		assertEquals("准备下载: 0%", texts.get(0));
		assertEquals("正在下载: 100%", texts.get(texts.size() - 1));
		assertNull(notice(dp.downIndex));
		assertFalse(new File(path("a.apk.lck")).exists());
		assertEquals(Uri.fromFile(new File(path("a.apk"))), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(path("a.apk")).toPath()));
	}

	@Test
	public void queuedDownloadWaitsForFailedOneAndSameFileRunsOnce() throws Exception {
		ServerSocket hold = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		hold.setSoTimeout(20000);
		String held = "http://127.0.0.1:" + hold.getLocalPort() + "/q1.apk";
		send(held, "q1.apk");
		Socket first = hold.accept(); // q1 now waits for an answer
		assertNull(FileUtils.tryFileLock(path("q1.apk.lck")));
		send(held, "q1.apk");
		Files.write(new File(TestHost.serverData, "apps/q2.apk").toPath(), new byte[10]);
		send(apps + "q2.apk", "q2.apk");
		assertFalse(TestHost.loopUntil(500, () -> new File(path("q2.apk")).exists()));
		hold.close();
		first.close(); // q1 fails: no server
		assertTrue(TestHost.loopUntil(20000, () -> shadowOf(RuntimeEnvironment.getApplication())
				.peekNextStartedActivity() != null));
		assertEquals(Uri.fromFile(new File(path("q2.apk"))),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void failedDownloadGivesNoticeCarryingItsParceAndToast() throws Exception {
		DownParce dp = send(apps + "missing.apk", "missing.apk");
		runUntilEnd(dp.downIndex, new ArrayList<String>());
		Notification n = notice(dp.downIndex);
		assertEquals("下载失败,请稍候再试!", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		DownParce back = shadowOf(n.contentIntent).getSavedIntent().getParcelableExtra("SERVICE_DOWNLOAD");
		assertEquals(apps + "missing.apk", back.downURL);
		assertEquals("missing.apk下载失败,请稍候再试!", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(path("missing.apk.lck")).exists());
		assertFalse(new File(path("missing.apk")).exists());

		PendingIntent first = n.contentIntent;
		send(apps + "missing2.apk", "missing2.apk");
		assertTrue(TestHost.loopUntil(20000, () -> ShadowToast.shownToastCount() == 2));
		back = shadowOf(first).getSavedIntent().getParcelableExtra("SERVICE_DOWNLOAD");
		assertEquals(apps + "missing.apk", back.downURL); // the first notice still retries its own
	}
}
