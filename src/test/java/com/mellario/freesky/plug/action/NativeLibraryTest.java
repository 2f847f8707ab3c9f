package com.mellario.freesky.plug.action;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;

import com.mellario.freesky.basic.BasicUtil;
import com.mellario.freesky.basic.FsSdkApk;
import com.mellario.freesky.basic.FsSdkDevice;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** libFreeSky's natives as the SDK calls them (SD card mounted) */
@RunWith(RobolectricTestRunner.class)
public class NativeLibraryTest {

	private Activity activity;

	@Before
	public void setUp() throws Exception {
		activity = TestHost.start();
		BasicPlugin.getInstance(); // loads libFreeSky
	}

	@Test
	public void midIsRequestedKeptInItsFileAndReadBack() throws Exception {
		File file = new File(BasicUtil.FREESKY_DIR_PATH + "default1004");
		file.delete();
		BasicMid mid = BasicMid.getInstance();
		int[] got = {0};
		assertEquals(-1, mid.getMid(m -> got[0] = m)); // none yet
		JSONObject request = new JSONObject(mid.requestData);
		for (String key : new String[] {"imei", "imsi", "mac", "model", "manufactory", "sdkVersion"}) {
			assertTrue(key, request.has(key));
		}
		assertEquals(FsSdkToolsAct.A(mid.requestData.getBytes()), mid.requestSign);
		assertTrue(mid.requestRunning);
		assertTrue(TestHost.loopUntil(20000, () -> got[0] > 0)); // the stand-in's mid

		assertEquals(123, mid.j2nSetNetBytes("{\"mid\":123}"));
		assertEquals("123", new String(Files.readAllBytes(file.toPath())).trim());
		mid.requestData = null;
		Method get = BasicMid.class.getDeclaredMethod("j2nGetMID", FsSdkDevice.class, String.class);
		get.setAccessible(true);
		assertEquals(123, get.invoke(mid, new FsSdkDevice(), file.getPath()));
		assertNull(mid.requestData);

		file.delete();
		assertEquals(0, mid.j2nSetNetBytes("{\"result\":1}"));
		assertEquals(0, mid.j2nSetNetBytes("{\"mid\":0}"));
		assertFalse(file.exists());
	}

	@Test
	public void appInfoComesFromTheAsset() throws Exception {
		FsSdkApk apk = BasicAppInfo.getAppInfo(activity);
		assertEquals(1001, apk.chnId);
		assertEquals(1001, apk.channelId);
		assertEquals(2002, apk.appId);
		assertEquals(3003, apk.pChnId);
		assertEquals(4004, apk.pAppId);
		assertEquals(5005, apk.afid);

		Constructor<BasicAppInfo> ctor = BasicAppInfo.class.getDeclaredConstructor(Context.class);
		ctor.setAccessible(true);
		BasicAppInfo info = ctor.newInstance(activity); // a broken asset gives 0s
		info.doAsset("not base64 %%");
		assertEquals(0, info.getA() + info.getB() + info.getC() + info.getD() + info.getE());
	}

	@Test
	public void emulatorFollowsModelAndManufacturer() throws Exception {
		String[][] cases = {{"Android SDK built for x86", "Google", "1"}, {"Pixel", "GENERIC", "1"},
				{"my Emulator", "x", "1"}, {"Pixel 7", "Google", "0"}};
		Field cache = BasicDevice.class.getDeclaredField("cachedDeviceInfo");
		cache.setAccessible(true);
		for (String[] c : cases) {
			ShadowBuild.setModel(c[0]);
			ShadowBuild.setManufacturer(c[1]);
			cache.set(BasicDevice.getInstance(), null);
			FsSdkDevice device = BasicDevice.getInstance().getDeviceInfo();
			assertEquals(c[0], Integer.parseInt(c[2]), device.A);
			assertEquals(c[0], c[2].equals("1"), device.isEmulator);
		}
	}

	@Test
	public void lbsReportDecodesToItsJson() throws Exception {
		FsSdkDevice device = BasicDevice.getInstance().getDeviceInfo();
		BasicLBS lbs = new BasicLBS();
		lbs.mLOC = 1;
		lbs.mMCC = 460;
		lbs.mMNC = 2;
		lbs.mCID = 4;
		lbs.mLatit = 31.25f;
		lbs.mLongi = -121.5f;
		Method report = BasicLBSReport.class.getDeclaredMethod("j2nReport", int.class, FsSdkDevice.class, BasicLBS.class);
		report.setAccessible(true);
		for (BasicLBS l : new BasicLBS[] {lbs, null}) {
			String body = (String) report.invoke(new BasicLBSReport(), 7, device, l);
			JSONObject json = new JSONObject(FsSdkToolsAct.C(body.getBytes()));
			assertEquals(11, json.length());
			assertEquals(1004, json.getInt("proVer"));
			assertEquals(7, json.getInt("mid"));
			assertEquals(device.netType, json.getInt("netType"));
			assertEquals(device.IMEI, json.getString("imei"));
			assertEquals(device.IMSI, json.getString("imsi"));
			int k = l == null ? 0 : 1;
			assertEquals(1 * k, json.getInt("lac"));
			assertEquals(460 * k, json.getInt("mcc"));
			assertEquals(2 * k, json.getInt("mnc"));
			assertEquals(4 * k, json.getInt("cid"));
			assertEquals(31.25 * k, json.getDouble("lat"), 1e-6);
			assertEquals(-121.5 * k, json.getDouble("lng"), 1e-6);
		}
	}
}
