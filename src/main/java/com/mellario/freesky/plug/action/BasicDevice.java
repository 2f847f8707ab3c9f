package com.mellario.freesky.plug.action;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.mellario.freesky.basic.FsSdkBasic;
import com.mellario.freesky.basic.FsSdkDevice;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Singleton that gathers identity, screen, storage, memory and network details into one cached
 * FsSdkDevice.
 */
public final class BasicDevice {
	private static String TAG = "BasicDevice";
	private static BasicDevice instance;
	
	private static final int FLAG_FALSE = 0;
	private static final int FLAG_TRUE = 1;
	
	// Used by DeviceHolder to create the singleton
	BasicDevice() {
	}
	
	public static BasicDevice getInstance() {
		if (instance == null) {
			instance = DeviceHolder.instance;
		}
		return instance;
	}
	
	private FsSdkDevice cachedDeviceInfo;
	
	/**
	 * Refreshes the fields that can change at runtime; it runs again on every getDeviceInfo call
	 * after the first that has an activity.
	 */
	private static void fillDeviceInfo(Context context, FsSdkDevice deviceInfo) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		
		deviceInfo.IMSI = manager.getSubscriberId();
		deviceInfo.IMEI = manager.getDeviceId();
		deviceInfo.MAC  = wifiManager.getConnectionInfo().getMacAddress();
		// Null identifiers become "" so later string handling never sees null.
		if (deviceInfo.IMSI == null) {
			deviceInfo.IMSI = "";
		}
		if (deviceInfo.IMEI == null) {
			deviceInfo.IMEI = "";
		}
		if (deviceInfo.MAC == null) {
			deviceInfo.MAC = "";
		}
		
		// A nonzero Wi-Fi IP means Wi-Fi is connected, reported as net type 0; otherwise
		// NetworkUtil decides.
		if (wifiInfo.getIpAddress() != 0) {
			deviceInfo.netType = 0;
		}
		else {
			deviceInfo.netType = NetworkUtil.getNetType(context);
		}
		
		StorageInfo sdCardInfo = new StorageInfo();
		String sd = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sd)) {
			File sdCardDir = Environment.getExternalStorageDirectory();
			StatFs statFs = new StatFs(sdCardDir.getPath());
			
			long bSize = statFs.getBlockSize();
			long bCount = statFs.getBlockCount();
			long availableBlocks = statFs.getAvailableBlocks();
			
			// Bytes are block size times block count, e.g. 4096 × 1,000,000 = 4,096,000,000, which
			// needs the long arithmetic.
			sdCardInfo.totalSpace = String.valueOf(bSize * bCount);
			sdCardInfo.freeSpace = String.valueOf(availableBlocks * bSize);
		}
		else {
			sdCardInfo.totalSpace = "0";
			sdCardInfo.freeSpace = "0";
		}
		deviceInfo.mSdCardTotalSize = sdCardInfo.totalSpace;
		deviceInfo.mSdCardAvailSize = sdCardInfo.freeSpace;
		
		deviceInfo.mIpAddr = getLocalIpAddress();
		
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		deviceInfo.mPhoneNumber = tm.getLine1Number();
		// Unlike the identifiers above, a missing phone number becomes "0", not "".
		if (deviceInfo.mPhoneNumber == null) {
			deviceInfo.mPhoneNumber = "0";
		}
		
		deviceInfo.mMemoryTotal = DownloadTask.getTotalMemory();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(outInfo);
		deviceInfo.mMemoryAvail = String.valueOf(outInfo.availMem);
	}
	
	/**
	 * Returns the first non-loopback address of any interface, IPv4 or IPv6, in enumeration order;
	 * "" if there is none or a SocketException occurs.
	 */
	private static String getLocalIpAddress() {
		try {
			Enumeration en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface nif = (NetworkInterface) en.nextElement();
				Enumeration inet = nif.getInetAddresses();
				while (inet.hasMoreElements()) {
					InetAddress ip = (InetAddress) inet.nextElement();
					if (!ip.isLoopbackAddress()) {
						return ip.getHostAddress();
					}
				}
			}
		}
		catch (SocketException ex) {
			ex.printStackTrace();
		}
		return "";
	}
	
	private native boolean isA(FsSdkDevice deviceInfo);
	
	/**
	 * Build and screen fields are filled only on the first call; later calls refresh only through
	 * fillDeviceInfo. With no activity on that first call, only A is set and the cached object
	 * never gets the build and screen fields; a later call with no activity returns the cached
	 * object as it is.
	 */
	public final FsSdkDevice getDeviceInfo() {
		FsSdkDevice deviceInfo;
		Activity activity = FsSdkBasic.getActivity();
		if (cachedDeviceInfo != null) {
			if (activity != null) {
				fillDeviceInfo(activity, cachedDeviceInfo);
			}
			deviceInfo = cachedDeviceInfo;
		}
		else {
			deviceInfo = new FsSdkDevice();
			if (activity == null) {
				deviceInfo.A = FLAG_TRUE;
				cachedDeviceInfo = deviceInfo;
			}
			else {
				deviceInfo.sdkVersion = Build.VERSION.SDK_INT;
				deviceInfo.manufactory = Build.MANUFACTURER;
				deviceInfo.model = Build.MODEL;
				deviceInfo.mOsVer = Build.VERSION.RELEASE;
				if (deviceInfo.manufactory == null) {
					deviceInfo.manufactory = "";
				}
				if (deviceInfo.model == null) {
					deviceInfo.model = "";
				}
				if (deviceInfo.mOsVer == null) {
					deviceInfo.mOsVer = "";
				}

				DisplayMetrics dm = activity.getResources().getDisplayMetrics();
				// Width is always the shorter side, so the result does not depend on orientation;
				// e.g. 1920×1080 in landscape is stored as 1080×1920.
				if (dm.widthPixels < dm.heightPixels) {
					deviceInfo.screenW = (short) dm.widthPixels;
					deviceInfo.screenH = (short) dm.heightPixels;
				} else {
					deviceInfo.screenW = (short) dm.heightPixels;
					deviceInfo.screenH = (short) dm.widthPixels;
				}
				deviceInfo.mDensitydpi = dm.densityDpi;

				deviceInfo.A = isA(deviceInfo) ? FLAG_TRUE : FLAG_FALSE;
				deviceInfo.isEmulator = deviceInfo.A == FLAG_TRUE;
				deviceInfo.mCpuMaxFreq = CpuInfoListener.getCpuMaxFreq();
				deviceInfo.mCpuName = CpuInfoListener.getCpuModel();
				deviceInfo.mCpuCoresNum = CpuInfoListener.getCpuCount();

				// Cached before filling, so the cache and the returned value are the same object
				// that fillDeviceInfo updates.
				cachedDeviceInfo = deviceInfo;
				fillDeviceInfo(activity, cachedDeviceInfo);
			}
		}
		return deviceInfo;
	}
}
