package com.mellario.freesky.plug.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.mellario.freesky.basic.FsSdkBasic;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** sysReportLBS: the network type decides the path, the stand-in records the cell fields. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc460-mnc1")
public class LbsReportTest {

	/** a new user's device on a network of that type and subtype with that cell; asks for the report */
	private static int report(int type, int subtype, CellLocation cell) throws Exception {
		TestHost.start();
		Context app = FsSdkBasic.getAppContext();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
						NetworkInfo.State.CONNECTED));
		int before = TestHost.records("lbs.log").size();
		new FsSdkBasicActProxy().sysReportLBS();
		return before;
	}

	/** the report the stand-in recorded whose cid is cid */
	private static JSONObject recorded(int cid) throws Exception {
		JSONObject[] found = new JSONObject[1];
		assertTrue(TestHost.loopUntil(30000, () -> {
			try {
				for (String line : TestHost.records("lbs.log")) {
					JSONObject o = new JSONObject(line);
					if (o.getInt("cid") == cid && o.getInt("mid") > 0) {
						found[0] = o;
					}
				}
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return found[0] != null;
		}));
		return found[0];
	}

	@Test
	public void gsmReportsTheCellWithTheConfigurationsMccMnc() throws Exception {
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(4321, 98765);
		report(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, cell);
		JSONObject lbs = recorded(98765);
		assertEquals(4321, lbs.getInt("lac"));
		assertEquals(460, lbs.getInt("mcc"));
		assertEquals(1, lbs.getInt("mnc"));
		assertEquals(1, lbs.getInt("netType"));
		assertEquals(0.0, lbs.getDouble("lat"), 0.0);
	}

	@Test
	public void cdmaReportsTheBaseStationsPosition() throws Exception {
		CdmaCellLocation cell = new CdmaCellLocation();
		cell.setCellLocationData(777, 432000, 1728000, 13, 55);
		report(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EVDO_A, cell);
		JSONObject lbs = recorded(55);
		assertEquals(777, lbs.getInt("lac"));
		assertEquals(30.0, lbs.getDouble("lat"), 1e-4);
		assertEquals(120.0, lbs.getDouble("lng"), 1e-4);
	}

	@Test
	public void unknownNetworkSendsNothing() throws Exception {
		int before = report(ConnectivityManager.TYPE_WIFI, 0, new GsmCellLocation());
		TestHost.loopUntil(2000, () -> false);
		assertEquals(before, TestHost.records("lbs.log").size());
		assertTrue(ShadowLog.getLogsForTag(BasicLBSReport.class.getName()).stream()
				.anyMatch(l -> l.msg.contains("网络类型未知")));
	}
}
