/*
 * Drives checkUpdate end to end under Robolectric against TestHost's server. It covers full and
 * delta downloads, hiding and stopping the progress dialog, forced updates, a failed patch with
 * retry, and the no-update, no-SD and no-room cases. A static ProxySelector lets a test hold every
 * download except the /update check until it counts the gate down, so dialogs and notices can be
 * inspected mid-download. serve prepares the server's files and the installed package, check runs
 * checkUpdate and waits for its answer, and installs asserts the installer intent and the written
 * APK.
 */
package com.mellario.freesky.plug.action;

import static android.app.AlertDialog.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.*;

import com.mellario.freesky.BasicAppUpdateInfo;
import com.mellario.freesky.basic.BasicUtil;
import com.mellario.freesky.service.FsSdkService;

import java.io.File;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/** checkUpdate as a host calls it: the device runs version 3 (OLD), the stand-in holds 5 (NEW) */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
	/**
	 * FILE_DIALOG is the message shown while the new APK is being written; the leading tab is part
	 * of the expected text.
	 */
	static final String PACK = "com.mellario.freesky", FILE_DIALOG = "\t更新文件创建中，请稍候...";
	/**
	 * NEW holds 2000 zero bytes followed by all of OLD, so it can be rebuilt from OLD by a delta
	 * and compared byte for byte.
	 */
	static final byte[] OLD = new byte[30000], NEW = new byte[32000];
	/**
	 * A zero count lets downloads through; tests swap in a count of 1 to hold them, and release
	 * counts it down.
	 */
	static CountDownLatch gate = new CountDownLatch(0);
	/**
	 * The thread that last asked for a proxy, so release can wait for a held download to end.
	 */
	static volatile Thread held;
	static {
		// Seed 1 gives OLD the same bytes in every run.
		new Random(1).nextBytes(OLD);
		System.arraycopy(OLD, 0, NEW, 2000, OLD.length);
		ProxySelector.setDefault(new ProxySelector() { // downloads wait for the gate
			public List<Proxy> select(URI uri) {
				held = Thread.currentThread();
				try {
					// The /update check never waits, so checkUpdate can answer while the gate is
					// closed; a download's connect blocks here until the gate opens or the thread
					// is interrupted.
					if (!uri.getPath().equals("/update")) gate.await();
				} catch (InterruptedException e) {
				}
				return List.of(Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress sa, java.io.IOException e) {
			}
		});
	}
	final FsSdkBasicActProxy sdk = new FsSdkBasicActProxy();
	final List<BasicAppUpdateInfo> answers = new ArrayList<>();
	File installed, apk = new File(BasicUtil.UPDATE_DIR_PATH + PACK + "_5.apk");
	Activity act;
	PackageInfo pi;

	@After
	public void release() throws Exception {
		// Opens the gate so no download stays blocked into the next test, then waits up to 10 s
		// for that thread to end.
		gate.countDown();
		if (held != null) held.join(10000);
		TestHost.loopUntil(0, () -> false);
	}

	/** the stand-in holds NEW, and OLD when delta; the device has OLD installed */
	void serve(boolean delta, boolean force) throws Exception {
		act = TestHost.start();
		File apps = new File(TestHost.serverData, "apps");
		// Both the server's apps folder and the local update folder are emptied, so no APK or
		// patch from an earlier test is reused.
		for (File dir : new File[] {apps, apk.getParentFile()}) {
			dir.mkdirs();
			for (File f : dir.listFiles()) f.delete();
		}
		Files.write(new File(apps, PACK + "_5.apk").toPath(), NEW);
		// With delta, the server also holds the version 3 file, the version the device reports as
		// installed below.
		if (delta) Files.write(new File(apps, PACK + "_3.apk").toPath(), OLD);
		// An empty .force marker is enough; forcedUpdateExitsTheGame relies on it for the exit
		// button.
		if (force) new File(apps, PACK + ".force").createNewFile();
		TestHost.write(apps + "/" + PACK + ".note", "新关卡");
		installed = File.createTempFile("installed", ".apk");
		Files.write(installed.toPath(), OLD);
		// The package record is changed in place: checkUpdate sees versionCode 3, and
		// publicSourceDir points at the temp copy of OLD, the file failedPatchAsksToRetry deletes
		// to make the patch fail.
		pi = shadowOf(act.getPackageManager()).getInternalMutablePackageInfo(PACK);
		pi.versionCode = 3;
		pi.applicationInfo.publicSourceDir = installed.getPath();
	}

	/** checkUpdate; returns the update dialog */
	AlertDialog check() throws Exception {
		ShadowDialog.reset();
		// Answers seen before this call, so the wait below only accepts a new one.
		int n = answers.size();
		sdk.checkUpdate(info -> {
			// The callback must run on the main thread.
			assertSame(Looper.getMainLooper(), Looper.myLooper());
			answers.add(info);
		});
		// A negative result means no update and no dialog; otherwise the wait lasts until the
		// update dialog shows.
		until(() -> answers.size() > n
				&& (answers.get(n).result < 0 || ShadowAlertDialog.getLatestAlertDialog() != null));
		// Null when no dialog was shown, as for result -1.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void until(java.util.function.BooleanSupplier done) throws Exception {
		assertTrue(TestHost.loopUntil(10000, done));
	}

	static String message(Dialog d) {
		// "" for no dialog, so callers can use contains without a null check.
		return d == null ? "" : "" + ((ShadowAlertDialog) Shadow.extract(d)).getMessage();
	}

	static List<String> shown() {
		List<String> shown = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) shown.add(message(d));
		return shown;
	}

	AlertDialog await(String text) throws Exception {
		// Waits until the newest dialog's message contains text, and returns that dialog.
		assertTrue(text, TestHost.loopUntil(10000, () -> message(ShadowDialog.getLatestDialog()).contains(text)));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	int notices() {
		return shadowOf(act.getSystemService(NotificationManager.class)).size();
	}

	/** the installer intent for the new APK, equal to the stand-in's */
	void installs() throws Exception {
		// The installer starts only after the APK is written, so its start marks the end of the
		// update.
		until(() -> shadowOf(act).peekNextStartedActivity() != null);
		Intent intent = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(apk.getPath(), intent.getData().getPath());
		// The written APK must equal NEW byte for byte, whether downloaded whole or patched from
		// OLD.
		assertArrayEquals(NEW, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void fullUpdateDownloadsThenInstalls() throws Exception {
		serve(false, false);
		AlertDialog dialog = check();
		// 1 is expected for a full update, 0 for a delta and -1 for none.
		assertEquals(1, answers.get(0).result);
		assertEquals("更新提示", shadowOf(dialog).getTitle());
		// NEW's 32000 bytes appear as 32.00 kB after the note text.
		assertEquals("新关卡\n\n更新文件大小: 32.00 kB", message(dialog));
		dialog.getButton(BUTTON_POSITIVE).performClick();
		// Robolectric does not run a started service, so the test waits for the start request and
		// builds FsSdkService from it.
		until(() -> shadowOf(act).peekNextStartedService() != null);
		// Closed before the service is created, so the download blocks and the notice can be
		// counted.
		gate = new CountDownLatch(1);
		Robolectric.buildService(FsSdkService.class, shadowOf(act).getNextStartedService()).create().startCommand(0, 1);
		until(() -> notices() == 1);
		release();
		installs();
		// The notice is removed once the install starts.
		assertEquals(0, notices());

		// A second check finds the APK already in the update folder and offers to install it
		// without downloading.
		dialog = check();
		assertEquals("当前有新版本，是否立即安装？", message(dialog));
		dialog.getButton(BUTTON_POSITIVE).performClick();
		installs();
	}

	@Test
	public void deltaUpdatePatchesTheInstalledApk() throws Exception {
		serve(true, false);
		AlertDialog dialog = check();
		assertEquals(0, answers.get(0).result);
		// The delta size depends on the patch, so only the prefix is checked.
		assertTrue(message(dialog).startsWith("新关卡\n\n更新文件大小: "));
		dialog.getButton(BUTTON_POSITIVE).performClick();
		installs();
		// With the gate open, both the progress dialog and the file-creation dialog must have been
		// shown.
		assertTrue(shown().containsAll(List.of("正在更新中...", FILE_DIALOG)));
	}

	/** confirms a delta update held at its download; returns the progress dialog */
	AlertDialog confirmHeld(boolean force) throws Exception {
		serve(true, force);
		// Set before the click, so the download waits and the progress dialog stays up.
		gate = new CountDownLatch(1);
		check().getButton(BUTTON_POSITIVE).performClick();
		return await("正在更新中...");
	}

	@Test
	public void hideMovesProgressToTheNotice() throws Exception {
		// Hiding leaves the download running and shows a notice instead of the dialog.
		confirmHeld(false).getButton(BUTTON_POSITIVE).performClick(); // 隐藏
		until(() -> notices() == 1);
		release();
		installs();
		assertEquals(0, notices());
		// A hidden update installs without showing the file-creation dialog.
		assertFalse(shown().contains(FILE_DIALOG));
	}

	@Test
	public void stopEndsTheDeltaUpdateWithoutInstall() throws Exception {
		AlertDialog progress = confirmHeld(false);
		progress.getButton(BUTTON_NEGATIVE).performClick(); // 取消
		await("是否停止更新？").getButton(BUTTON_NEGATIVE).performClick(); // 取消: go on
		// Choosing to go on brings the progress dialog back with the download still held.
		await("正在更新中...").getButton(BUTTON_NEGATIVE).performClick();
		await("是否停止更新？").getButton(BUTTON_POSITIVE).performClick(); // 确认
		// The stop is set while the download is held in connect, so once released doUpdate returns
		// before patching: no installer starts and no APK is written.
		TestHost.loopUntil(0, () -> false);
		release();
		assertNull(shadowOf(act).getNextStartedActivity());
		assertFalse(apk.exists());
	}

	@Test
	public void forcedUpdateExitsTheGame() throws Exception {
		serve(false, true);
		// The forced update's negative button is 退出 and finishes the activity.
		check().getButton(BUTTON_NEGATIVE).performClick(); // 退出
		until(act::isFinishing);

		// In forced mode the progress dialog's positive button is the cancel, and a notice is
		// already shown for the held download.
		confirmHeld(true).getButton(BUTTON_POSITIVE).performClick(); // 取消
		assertEquals(1, notices());
		await("是否停止更新并退出？").getButton(BUTTON_POSITIVE).performClick();
		until(act::isFinishing);
		// Exiting also removes the notice.
		assertEquals(0, notices());
	}

	@Test
	public void failedPatchAsksToRetry() throws Exception {
		serve(true, false);
		// Without the installed file the patch cannot read its source, so the update fails and
		// offers a retry.
		installed.delete();
		check().getButton(BUTTON_POSITIVE).performClick();
		AlertDialog retry = await("更新异常，是否重试？");
		retry.getButton(BUTTON_NEGATIVE).performClick(); // 否
		until(() -> !retry.isShowing());
		check().getButton(BUTTON_POSITIVE).performClick();
		AlertDialog again = await("更新异常，是否重试？");
		// Restoring OLD before 是 lets the retried patch succeed.
		Files.write(installed.toPath(), OLD);
		again.getButton(BUTTON_POSITIVE).performClick(); // 是
		installs();
		// A retry that succeeds must not exit the game.
		assertFalse(act.isFinishing());
	}

	@Test
	public void upToDateOrCancelledDoesNothing() throws Exception {
		serve(false, false);
		// The same version as the server's newest: checkUpdate answers -1 with no dialog.
		pi.versionCode = 5;
		assertNull(check());
		assertEquals(-1, answers.get(0).result);
		pi.versionCode = 3;
		AlertDialog dialog = check();
		dialog.getButton(BUTTON_NEGATIVE).performClick(); // 取消
		until(() -> !dialog.isShowing());
		// Cancelling starts no download service and does not exit.
		assertNull(shadowOf(act).getNextStartedService());
		assertFalse(act.isFinishing());
	}

	@Test
	public void noSdCardOrNoRoomToasts() throws Exception {
		TestHost.start();
		// Unmounted storage is reported by a toast before any dialog.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		sdk.checkUpdate(answers::add);
		assertEquals("内存卡不存在，无法更新应用", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 1000 available blocks of Robolectric's 4096 bytes is 4,096,000 bytes, which the test
		// expects to be reported as too little room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1000, 1000);
		sdk.checkUpdate(answers::add);
		assertEquals("内存卡空间不足，请整理内存卡", ShadowToast.getTextOfLatestToast());
	}
}
