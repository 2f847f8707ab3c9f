package com.mellario.freesky.plug.action;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;

import com.mellario.freesky.basic.FsSdkApk;
import com.mellario.freesky.basic.FsSdkLog;
import com.mellario.freesky.common.NetProxy;
import com.mellario.fsutil.cmmn.CmmnNet;
import com.mellario.fsutil.cmmn.CmmnNet.CmmnNetChangeListener;

import java.io.ByteArrayOutputStream;
import java.net.Proxy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.zip.Deflater;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

/**
 * Queues inserts and uploads on one handler thread so they never run at the same time. The timer
 * only schedules uploads; the network listener stops reporting and restarts it.
 */
public class DataPointReporter implements
		CmmnNetChangeListener, Runnable {
	/** 
	 * Log tag 
	 * */
	static final String TAG = DataPointReporter.class.getName();

	/**
	 * Report period in milli-seconds
	 */
	private static final long REPORT_PERIOD_MS = 5000;

	/**
	 * Report delay in milli-seconds
	 */
	private static final long REPORT_DELAY_MS = 100;

	/**
	 * Retry interval in milli-seconds
	 */
	private static final long RETRY_INTERVAL_MS = 60000;

	/** 
	 * How many chances will this class do the report 
	 * */
	private static final int MAX_RETRY = 10;

	/** 
	 * The only non-static context 
	 * */
	private Context context;

	/** 
	 * Application description 
	 * */
	FsSdkApk appInfo;

	/** 
	 * Data process 
	 * */
	DataPointDbHelper dbHelper;

	/** 
	 * Timer use to do the timing task 
	 * */
	private Timer timer;

	/**
	 * Thread from which the handler runs
	 */
	private HandlerThread handlerThread;

	/**
	 * Handler of the handler thread, need to be accessed from outside of this class
	 */
	Handler handler;

	/**
	 * Counts failed uploads. startReport refuses to start once this reaches MAX_RETRY, and a
	 * CONNECTED network event resets it to 0.
	 */
	private int retryCount = 0;

	/**
	 * Constructor
	 * @param context
	 */
	public DataPointReporter(Context context) {
		this.context = context;
		// set the application info
		appInfo = BasicPlugin.getInstance().getAppInfo();

		dbHelper = new DataPointDbHelper(context);

		// register network listener
		CmmnNet.registerNotifier(this);
	}

	/**
	 * MD5 digest of the byte array as a hex string
	 */
	private static String md5Hex(byte[] bytes) {
		MessageDigest md = null;
		byte[] res = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(bytes);
			res = md.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		String str = "";
		try {
			for (int i = 0; i < res.length; i++) {
				// The OR sets the upper 24 bits, so the hex string is always 8 characters and the
				// last two are the byte with zero padding. For example, 0x0a gives "ffffff0a",
				// which becomes "0a".
				int b = 0xff & res[i];
				int high = b | 0xffffff00;
				String hex = Integer.toHexString(high);
				str += hex.substring(6);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return str;
	}

	/**
	 * Start new handler thread
	 */
	private void startHandlerThread() {
		handlerThread = new HandlerThread("BasicReportDataPoint thread");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
	}

	/**
	 * Start the repeat task
	 */
	public final void startReport() {
		// Once the retry limit is hit, calls have no effect until a reconnect resets retryCount.
		if (retryCount >= MAX_RETRY) {
			FsSdkLog.w(TAG, "retry times out of max, please do not call me any more this time!");
			return;
		}

		FsSdkLog.i(TAG, "startReport");

		if (handlerThread == null) {
			startHandlerThread();
		}

		// start the report cycle
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new ReportTimerTask(this), REPORT_DELAY_MS, REPORT_PERIOD_MS);
		}
	}

	/**
	 * Insert a data point
	 */
	public final void insertDataPoint(String event, String ext1, String ext2, String ext3) {
		// Events without a name are dropped; the eventid column is NOT NULL.
		if (event == null) {
			return;
		}

		if (handlerThread == null) {
			startHandlerThread();
		}
		
		// The insert runs on the handler thread, in order with uploads.
		handler.post(new InsertDataPointTask(this, event, ext1, ext2, ext3));
	}

	/** 
	 * Stop the repeat task 
	 * */
	public final void stopReport() {
		FsSdkLog.i(TAG, "stopReport");
		if (timer != null) {
			// Timer and thread are set to null so a later startReport builds fresh ones.
			timer.purge();
			timer.cancel();
			timer = null;
		}
		// stop the handler thread
		if (handlerThread != null) {
			handlerThread.quit();
			handlerThread = null;
		}
	}

	/**
	 * Counts a failed request made outside the timer (DataReporter); past MAX_RETRY the reporter
	 * stops, as after failed uploads.
	 */
	final void onRequestFailed() {
		if (retryCount < MAX_RETRY) {
			retryCount++;
		} else {
			FsSdkLog.i(TAG, "retry times out of max, stop report!");
			stopReport();
		}
	}

	@Override
	public void cmmnNetOnChange(NetworkInfo.State status) {
		if (status == NetworkInfo.State.DISCONNECTED) {
			stopReport();
		} else if (status == NetworkInfo.State.CONNECTED) {
			retryCount = 0;
			startReport();
		}
	}

	@Override
	public void run() {
		// to get data point information
		JSONObject dataPoint = null;
		try {
			dataPoint = dbHelper.queryEvents();
		} catch (Exception e) {
		}

		if (dataPoint == null) {
			return;
		}

		FsSdkLog.i(TAG, "getDataPoint suc, start upload...");

		// pack the data point
		String mainStr = dataPoint.toString();
		// The outer braces are stripped and the key field is appended; the MD5 is taken over that
		// text. For example, {"count":1} is hashed as "count":1,"key":13579.
		String tmp = mainStr.substring(1, mainStr.length() - 1);
		tmp = tmp + ",\"key\":" + "13579";
		byte[] mainbin = tmp.getBytes();
		// The key is not sent. The body is the original object with the md5 field added before its
		// closing brace.
		tmp = mainStr.substring(0, mainStr.length() - 1) + ",\"md5\":" + FsSdkToolsAct.md5(mainbin) + "}";

		mainbin = FsSdkToolsAct.encode(tmp.getBytes()).getBytes();

		ByteArrayEntity bae;
		// Only bodies over 4096 bytes are compressed. deflate may return 0 before it is finished (the
		// first call after setLevel only applies the level), so the loop runs until finished().
		if (mainbin.length > 4096) {
			Deflater deflater = new Deflater();
			deflater.setLevel(Deflater.BEST_COMPRESSION);
			deflater.setInput(mainbin);
			deflater.finish();
			byte[] data = new byte[4096];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int cmpbyt = 0;
			cmpbyt = deflater.deflate(data);
			while (cmpbyt > 0 || !deflater.finished()) {
				baos.write(data, 0, cmpbyt);
				cmpbyt = deflater.deflate(data);
			}
			deflater.end();
			mainbin = baos.toByteArray();

			bae = new ByteArrayEntity(mainbin);
			bae.setContentType("gzip");
		} else {
			bae = new ByteArrayEntity(mainbin);
		}

		// Hashes the final bytes, after any compression, so the header matches what is sent.
		String bodyMd5 = md5Hex(mainbin);
		String postchk = "" + FsSdkToolsAct.getPostCheck();

		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 4000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		HttpConnectionParams.setSocketBufferSize(httpParams, 16384);

		Proxy proxy = NetProxy.getProxy(context);

		HttpClient httpCli = new DefaultHttpClient(httpParams);

		HttpPost httpPost = new HttpPost(ServerConfig.getInstance().actUrl);
		if (null != proxy) {
			HttpHost hostProxy = new HttpHost("10.0.0.172", 80);
			httpCli.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, hostProxy);
		}
		httpPost.addHeader("mellario", bodyMd5);
		httpPost.addHeader("postchk", postchk);

		httpPost.setEntity(bae);

		try {
			HttpResponse response = httpCli.execute(httpPost);
			int httpCode = response.getStatusLine().getStatusCode();

			// Only a 200 response deletes the uploaded rows. Anything else leaves them to be sent
			// again next cycle.
			if (httpCode == HttpStatus.SC_OK) {
				dbHelper.deleteReported();
				FsSdkLog.i(TAG, "dataPoint upload suc, size=" + bae.getContentLength());
				return;
			} else {
				FsSdkLog.e(TAG, "dataPoint upload fail, httpCode=" + httpCode);
			}
		} catch (Exception e) {
			FsSdkLog.e(TAG, "dataPoint upload ERROR! Exception:" + e);
		} finally {
			httpCli.getConnectionManager().shutdown();
		}

		try {
			// This sleep blocks the handler thread for a minute. Timer posts and inserts queue up
			// behind it.
			Thread.sleep(RETRY_INTERVAL_MS);
			if (retryCount < MAX_RETRY) {
				retryCount++;
			} else {
				FsSdkLog.i(TAG, "retry times out of max, stop report!");
				stopReport();
			}
		} catch (InterruptedException e1) {
		}
	}

}
