/*
 * Robolectric tests of getDeviceInfo. The first call fills a cached FsSdkDevice from Build, the
 * telephony, Wi-Fi and connectivity services, the screen and StatFs. Later calls return the same
 * object with the phone number and free SD space refreshed. Emulator detection and the no-activity
 * case are checked too.
 */
package com.mellario.freesky.plug.action;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.*;
import android.net.wifi.*;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.mellario.freesky.basic.*;

import java.lang.reflect.Field;
import java.net.InetAddress;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

/** a screen of 1200x720 pixels in landscape */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-hdpi")
public class DeviceInfoTest {

	private final FsSdkBasicActProxy sdk = new FsSdkBasicActProxy();
	private Activity activity;
	private ShadowTelephonyManager phone;
	/**
	 * One WifiInfo is handed to the Wi-Fi manager in setUp, so tests change it through its shadow.
	 */
	private WifiInfo wifi = ShadowWifiInfo.newInstance();

	@Before
	public void setUp() throws Exception {
		Field cache = BasicDevice.class.getDeclaredField("cachedDeviceInfo");
		cache.setAccessible(true);
		cache.set(BasicDevice.getInstance(), null); // each test makes the first call
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		FsSdkBasic.setActivity(activity);
		phone = shadowOf(activity.getSystemService(TelephonyManager.class));
		shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 100 blocks with 40 available; Robolectric's StatFs shadow uses 4096-byte blocks, giving
		// 409,600 bytes in total and 163,840 available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 40, 40);
	}

	@Test
	public void deviceInfoThenRefreshedFields() throws Exception {
		ShadowBuild.setModel("Pixel 7");
		ShadowBuild.setManufacturer("Google");
		phone.setDeviceId("imei");
		phone.setSubscriberId("imsi");
		phone.setLine1Number("138");
		shadowOf(wifi).setMacAddress("aa:bb");
		shadowOf(wifi).setInetAddress(InetAddress.getByAddress(new byte[] {10, 0, 0, 2}));
		FsSdkDevice d = sdk.getDeviceInfo();
		assertEquals("Pixel 7 Google 35", d.model + " " + d.manufactory + " " + d.sdkVersion);
		// 800dp by 480dp at hdpi's 1.5 scale is 1200 by 720 pixels; the short side is expected as
		// screenW and 240 as the density dpi.
		assertEquals("720x1200 240", d.screenW + "x" + d.screenH + " " + d.mDensitydpi);
		assertEquals(0, d.A);
		assertFalse(d.isEmulator);
		assertTrue(d.mCpuCoresNum >= 1 && d.mCpuName != null && d.mIpAddr != null);
		assertEquals("imei imsi aa:bb 138", d.IMEI + " " + d.IMSI + " " + d.MAC + " " + d.mPhoneNumber);
		assertEquals(0, d.netType);
		// 100 and 40 blocks times 4096.
		assertEquals("409600 163840", d.mSdCardTotalSize + " " + d.mSdCardAvailSize);
		assertTrue(Long.parseLong(d.mMemoryTotal) > 0 && d.mMemoryAvail != null);

		phone.setLine1Number("139");
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
		// Same object, but the line number and free space are read again: 10 blocks give 40960.
		assertSame(d, sdk.getDeviceInfo());
		assertEquals("139 40960", d.mPhoneNumber + " " + d.mSdCardAvailSize);
	}

	@Test
	public void withNoActivityEachCallGivesTheCachedAOnly() {
		// Without an activity the device fields stay unset, yet the object is still made and
		// cached.
		FsSdkBasic.setActivity(null);
		FsSdkDevice d = sdk.getDeviceInfo();
		assertSame(d, sdk.getDeviceInfo());
		assertEquals("1 null", d.A + " " + d.model);
	}

	@Test
	public void emulatorWithoutIdsOrWifi() {
		// This model name is expected to mark the device as an emulator.
		ShadowBuild.setModel("Android SDK built for x86");
		shadowOf(wifi).setMacAddress(null);
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
						TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
		FsSdkDevice d = sdk.getDeviceInfo();
		assertEquals(1, d.A);
		assertTrue(d.isEmulator);
		// IMEI, IMSI and MAC are expected empty rather than null, and the phone number 0.
		assertEquals("[][][]0", "[" + d.IMEI + "][" + d.IMSI + "][" + d.MAC + "]" + d.mPhoneNumber);
		assertEquals(1, d.netType); // NetworkUtil: LTE
	}
}
