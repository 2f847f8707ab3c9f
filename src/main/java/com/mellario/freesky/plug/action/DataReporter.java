/*
 * Sends one event report on a background thread. run builds a JSON body from app info, the cached
 * mid and the event fields, then embeds a checksum and encodes the result. It posts the body with
 * a second checksum and a submit time as headers. The optional callback gets 0 for HTTP 200 and -1
 * for any other status or any exception. Each instance holds one event's fields, set once by the
 * constructor.
 */
package com.mellario.freesky.plug.action;

import android.content.Context;

import com.mellario.freesky.basic.FsSdkApk;
import com.mellario.freesky.basic.FsSdkLog;
import com.mellario.freesky.basic.IDataSubmitCb;
import com.mellario.freesky.common.NetProxy;

import java.net.Proxy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据点上传
 */
public class DataReporter implements Runnable {

	/**
	 * Callers run one instance per report through start, which gives it its own thread.
	 */
	private static final String TAG = DataReporter.class.getName();

	/**
	 * Used only to look up the network proxy before the request.
	 */
	private Context context = null;
	private String eventId = "";
	private String ext1 = "";
	private String ext2 = "";
	private String ext3 = "";
	/**
	 * May be null, in which case notifyResult does nothing.
	 */
	private IDataSubmitCb callback;

	public DataReporter(Context context, String eventId, String ext1, String ext2, String ext3,
			IDataSubmitCb callback) {
		this.context = context;
		this.callback = callback;
		this.eventId = eventId;
		this.ext1 = ext1;
		this.ext2 = ext2;
		this.ext3 = ext3;
	}

	/**
	 * MD5摘要
	 */
	private static String md5Hex(byte[] msg) {
		byte[] temp = null;
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(msg);
			temp = md.digest();
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
		}

		String ret = "";
		try {
			// Each byte is masked to 0..255 and ORed with 0xFFFFFF00, so toHexString gives eight
			// digits and substring(6) keeps the last two. For example, 0x0A becomes "ffffff0a" and
			// then "0a", so leading zeros are kept.
			for (int i = 0; i < temp.length; i++) {
				String binary = Integer.toHexString((temp[i]) & 0x000000FF | 0xFFFFFF00).substring(
						6);
				ret += binary;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	private void notifyResult(int ret) {
		if (null != callback) {
			callback.submitResult(ret);
		}
	}

	/**
	 * Each call starts a new thread, so run, and with it the callback, executes off the caller's
	 * thread.
	 */
	public final void start() {
		Thread thread = new Thread(this);
		thread.start();
	}

	public void run() {
		JSONObject dataObject = new JSONObject();
		JSONObject paramObject = new JSONObject();
		FsSdkApk fsSdkApkInfo = BasicPlugin.getInstance().getAppInfo();
		// 本地系统时间
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		// Formatted in the fixed time zone set above, not the device's own zone.
		String localNow = dateFormat.format(new Date());

		try {
			dataObject.put("count", 1);
			paramObject.put("mid", BasicMid.getCachedMid());
			paramObject.put("channelid", fsSdkApkInfo.channelId);
			paramObject.put("appid", fsSdkApkInfo.appId);
			paramObject.put("verid", fsSdkApkInfo.versionId);
			paramObject.put("eventtime", localNow);
			paramObject.put("eventid", this.eventId);
			paramObject.put("ext1", this.ext1);
			paramObject.put("ext2", this.ext2);
			paramObject.put("ext3", this.ext3);
			dataObject.put("1", paramObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String params = dataObject.toString();
		// keyParams drops the outer braces and appends a fixed key field, and its checksum goes
		// into "md5". For example, {"count":1,"1":{...}} yields keyParams
		// "count":1,"1":{...},"key":13579. The posted body becomes
		// {"count":1,"1":{...},"md5":<checksum>}, and the key field itself is not sent.
		String keyParams = params.substring(1, params.length() - 1) + ",\"key\":13579";
		params = params.substring(0, params.length() - 1) + ",\"md5\":"
				+ FsSdkToolsAct.checksum(keyParams.getBytes()) + "}";

		// Encoded after the md5 is embedded. The "mellario" header below is a checksum of these
		// encoded bytes.
		params = BasicPlugin.getInstance().fsToolsB(params.getBytes());

		// These encoded bytes are both the request entity and the input to the header checksum, so
		// the two must come from the same array.
		byte[] send = params.getBytes();
		ByteArrayEntity entity = new ByteArrayEntity(send);
		String checksum = FsSdkToolsAct.checksum(send);
		String subTime = String.valueOf(FsSdkToolsAct.submitTime());
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 4000); // 设置连接超时时间
		HttpConnectionParams.setSoTimeout(httpParams, 10000); // 设置请求超时时间
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192 * 2);
		Proxy proxy = NetProxy.getProxy(context);
		String url = ServerConfig.getInstance().actUrl;
		HttpClient client = new DefaultHttpClient(httpParams);
		HttpPost httpPost = new HttpPost(url);

		// 判断代理是否为空，不为空添加代理主机、端口，并配置WAP网络
		if (proxy != null) {
			HttpHost host = new HttpHost("10.0.0.172", 80);
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, host);

		}

		httpPost.addHeader("mellario", checksum);
		httpPost.addHeader("postchk", subTime);
		httpPost.setEntity(entity);
		try {
			HttpResponse response = client.execute(httpPost);
			int code = response.getStatusLine().getStatusCode(); // 返回码
			FsSdkLog.e(TAG, "ReportDataPoint Request  code = " + code);
			if (code == HttpStatus.SC_OK) {
				notifyResult(0); // 成功
			} else {
				notifyResult(-1);// 失败
			}
		} catch (Exception e) {
			// Unlike a non-200 status, an exception also notifies the plugin's reporter of a
			// failed request.
			notifyResult(-1);// 网络异常失败
			BasicPlugin.getInstance().reporter.onRequestFailed();
			FsSdkLog.e(TAG, "ReportDataPoint HttpResponse Exception：：" + e);
		} finally {
			// Runs in finally so connections are released after success, an error status or an
			// exception.
			client.getConnectionManager().shutdown();
		}
	}

}
