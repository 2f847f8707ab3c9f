/*
 * Sends one report to a server on its own thread, retrying on error responses. A subclass first
 * fills url, payload and payloadSign, usually from buildReportBody and a signature, then calls
 * reportWithMid, which logs app and device details and starts the thread. run then calls doReport
 * up to three times. When no mid is ready yet, subclasses wait for onReceiveMid and post their
 * work through handler.
 */
package com.mellario.freesky.plug.action;

import android.os.Handler;

import com.mellario.freesky.basic.FsSdkApk;
import com.mellario.freesky.basic.FsSdkDevice;
import com.mellario.freesky.basic.FsSdkLog;
import com.mellario.freesky.basic.IFsSdkMidCb;
import com.mellario.fsutil.cmmn.CmmnThread;
import com.mellario.fsutil.exception.ResponseException;
import com.mellario.fsutil.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasicReport extends CmmnThread implements
		IFsSdkMidCb {

	private static final String LOG_TAG = BasicReport.class.getName();
	/**
	 * Set by a subclass before reportWithMid. doReport reads them on the report thread and sends
	 * the signature and a check value as request headers.
	 */
	protected String url = null;

	protected byte[] payload = null;

	protected String payloadSign = null;

	protected Handler handler = null;

	/**
	 * new Handler() binds to the Looper of the thread that builds the report, so a report must be
	 * created on a thread that has one; tasks posted from onReceiveMid run there.
	 */
	protected BasicReport() {
		handler = new Handler();
	}

	private String reportTag;

	private static void logReportInfo(BasicReport report, FsSdkApk fsSdkApk,
			FsSdkDevice fsSdkDevice) {
		String reportName;
		if (report instanceof BasicSysActReport) {
			reportName = "系统激活上报:";
		} else if (report instanceof BasicLBSReport) {
			reportName = "LBS上报:";
		} else if (report instanceof BasicUsrActReport) {
			reportName = "用户激活上报:";
		} else {
			return;
		}
		FsSdkLog.i(LOG_TAG, "Report Str = " + reportName + "渠道号：" + fsSdkApk.chnId
				+ " " + "应用号：" + fsSdkApk.appId + " " + "网络类型："
				+ fsSdkDevice.netType + " " + "是否模拟器：" + fsSdkDevice.isEmulator
				+ " ");
	}

	private void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public abstract void reportNow();

	/**
	 * The started flag is checked and set before start(), so a second call on the same object does
	 * not start the thread again. mid is not read here; subclasses use it to build the payload
	 * before calling up.
	 */
	public void reportWithMid(int mid) {
		if (!isStarted()) {
			setStarted(true);

			FsSdkApk fsSdkApk = BasicPlugin.getInstance().getAppInfo();
			FsSdkDevice fsSdkDevice = BasicPlugin.getInstance().getDeviceInfo();

			if (this instanceof BasicSysActReport) {
				FsSdkLog.i(LOG_TAG, "Report Str = " + "系统激活上报:" + "渠道号：" + fsSdkApk.chnId + " " + "应用号："
						+ fsSdkApk.appId + " " + "网络类型：" + fsSdkDevice.netType + " "
						+ "是否模拟器：" + fsSdkDevice.isEmulator + " ");

			} else if (this instanceof BasicLBSReport) {
				FsSdkLog.i(LOG_TAG, "Report Str = " + "LBS上报:" + "渠道号：" + fsSdkApk.chnId + " " + "应用号："
						+ fsSdkApk.appId + " " + "网络类型：" + fsSdkDevice.netType + " "
						+ "是否模拟器：" + fsSdkDevice.isEmulator + " ");

			} else if (this instanceof BasicUsrActReport) {
				FsSdkLog.i(LOG_TAG, "Report Str = " + "用户激活上报:" + "渠道号：" + fsSdkApk.chnId + " "
						+ "应用号：" + fsSdkApk.appId + " " + "网络类型："
						+ fsSdkDevice.netType + " " + "是否模拟器："
						+ fsSdkDevice.isEmulator + " ");

			}

			this.start();
		}
	}

	/**
	 * Puts a fixed proVer of 1004, the app and channel ids, the mid and the network type into a
	 * JSON object, then returns the bytes of its encoded string. A failed put only prints a trace,
	 * and the fields added before it are still sent.
	 */
	protected static byte[] buildReportBody(int mid, FsSdkApk app,
			FsSdkDevice device) {

		// jSon格式的串
		JSONObject jSonObject = new JSONObject();
		try {

			jSonObject.put("proVer", 1004);
			jSonObject.put("chnId", app.chnId);
			jSonObject.put("appId", app.appId);
			jSonObject.put("pChnId", app.pChnId);
			jSonObject.put("pAppId", app.pAppId);
			jSonObject.put("afid", app.afid);
			jSonObject.put("mid", mid);
			jSonObject.put("netType", device.netType);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String strJSon = jSonObject.toString();

		FsSdkLog.i(LOG_TAG, "ReportString = " + strJSon);

		return FsSdkToolsAct.encode(strJSon.getBytes()).getBytes();
	}

	@Override
	public void run() {
		// Passes run with count 1, 2 and 3, and the loop stops when count reaches 4 or once
		// doReport returns false. Every pass, the last one included, ends with a 10 second sleep;
		// an interrupt only ends that sleep early.
		int count = 0;
		boolean keepTrying = true;

		// Made once, so every retry sends the same check value.
		String postChk = FsSdkToolsAct.createPostCheck() + "";

		while (keepTrying && ++count <= 3) {
			FsSdkLog.i(LOG_TAG, "try the " + count + " times to doReport.");
			keepTrying = doReport(postChk);
			try {
				Thread.sleep(1000 * 10);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Returns true only when execute throws ResponseException, which makes run try again;
	 * otherwise it logs the success line for the report type. The client is closed in finally on
	 * either path.
	 */
	private boolean doReport(String postChk) {
		FsSdkLog.e(LOG_TAG, "doReportRuns,url = " + this.url);
		boolean retry = false;
		HttpRequest client = new HttpRequest(this.url);

		client.setBody(payload);
		client.addHeader("mellario", payloadSign);
		client.addHeader("postchk", postChk);
		try {
			try {
				client.execute();
			} catch (ResponseException e) {
				FsSdkLog.e(this.getClass().getName(),
						"report response error... code: " + e.getCode());
				retry = true;
			}
		} finally {
			// 收到错误响应时不打印成功日志
			if (!retry) {
				if (this instanceof BasicSysActReport) {
					FsSdkLog.i(LOG_TAG, "系统激活成功");
				} else if (this instanceof BasicUsrActReport) {
					FsSdkLog.i(LOG_TAG, "用户激活成功");
				} else if (this instanceof BasicLBSReport) {
					FsSdkLog.i(LOG_TAG, "LBS上报成功");
				} else {
					FsSdkLog.i(LOG_TAG, "上报成功");
				}
			}
			client.close();
		}

		return retry;
	}

	public static BasicReport newSysActReport() {
		FsSdkLog.e(LOG_TAG, "getBasicSysActReport");
		return new BasicSysActReport();
	}

	public static BasicReport newUsrActReport() {
		FsSdkLog.e(LOG_TAG, "getBasicUsrActReport");
		return new BasicUsrActReport();
	}

	public static BasicReport newLbsReport() {
		FsSdkLog.e(LOG_TAG, "getBasicLBSReport");
		return new BasicLBSReport();
	}
}
