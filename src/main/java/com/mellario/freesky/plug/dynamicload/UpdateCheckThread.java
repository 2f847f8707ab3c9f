/*
 * Asks the plugin update server, on a background thread, whether a newer jar exists for the
 * loader's keyName and version. It sends an encoded JSON body by HTTP PUT, through the system
 * proxy when NetProxy returns one. On a 200 reply it copies isNew, updateUrl, savePath and
 * fileName into the JarLoader fields that handleMessage and saveJarFile read later. Exactly one
 * message, CHECK_UPDATE_SUCCESS or CHECK_UPDATE_FAILURE, is posted to the loader's handler.
 */
package com.mellario.freesky.plug.dynamicload;

import android.os.Message;

import com.mellario.freesky.basic.FsSdkApk;
import com.mellario.freesky.basic.FsSdkBasic;
import com.mellario.freesky.basic.FsSdkLog;
import com.mellario.freesky.common.NetProxy;
import com.mellario.freesky.plug.action.BasicMid;
import com.mellario.freesky.plug.action.BasicPlugin;
import com.mellario.freesky.plug.action.FsSdkToolsAct;
import com.mellario.freesky.plug.action.ServerConfig;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

final class UpdateCheckThread extends Thread {

	private JarLoader jarLoader;

	UpdateCheckThread(JarLoader loader) {
		jarLoader = loader;
	}

	@Override
	public final void run() {
		HttpResponse resp;
		StringBuilder log = new StringBuilder();
		log.append("updateReq(").append(jarLoader.keyName).append(",").append(jarLoader.version).append(") ");
		Message ret = jarLoader.handler.obtainMessage();
		
		// The message stays a failure unless a 200 reply with an acceptable fileName is fully
		// parsed.
		ret.what = JarLoader.CHECK_UPDATE_FAILURE;
		JSONObject jo = new JSONObject();
		HttpClient httpClient = new DefaultHttpClient();
		try {
			FsSdkApk appInfo = BasicPlugin.getInstance().getAppInfo();
			jo.put("appId", appInfo.appId);
			jo.put("chnId", appInfo.channelId);
			jo.put("mid", BasicMid.getCachedMid());
			jo.put("plugName", jarLoader.keyName);
			jo.put("plugVer", jarLoader.version);
			// The protocol value 1004 is sent both in the body and as a header; the two should be
			// kept equal.
			jo.put("proVer", 1004);
			
			HttpPut httpPut = new HttpPut(ServerConfig.getInstance().plugUpdateUrl);
			// 是否通过代理......
			Proxy prox = NetProxy.getProxy(FsSdkBasic.getActivity());
			if (null != prox) {
				InetSocketAddress addr = (InetSocketAddress) prox.address();
				HttpHost proxy = new HttpHost(addr.getHostName(), addr.getPort());
				httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}

			httpPut.addHeader("proVer", "1004");
			// The JSON text is passed through FsSdkToolsAct.encodeData before it becomes the
			// request body.
			httpPut.setEntity(new StringEntity(FsSdkToolsAct.encodeData(jo.toString().getBytes())));

			resp = httpClient.execute(httpPut);

			// 处理返回数据
			int statusCode = resp.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {

				String content = EntityUtils.toString(resp.getEntity());
				JSONObject data = new JSONObject(content);
				String fileName = data.getString("fileName");
				// fileName becomes saveName and is joined onto storage directories, so a name with
				// directory parts is rejected as a failed check.
				if (isPlainFileName(fileName)) {
					// A missing key throws and posts failure, but fields assigned before that key
					// keep their new values.
					jarLoader.isNew = data.getBoolean("isNew");
					jarLoader.jarURL = data.getString("updateUrl");
					jarLoader.savePath = data.getString("savePath");
					jarLoader.saveName = fileName;
					ret.what = JarLoader.CHECK_UPDATE_SUCCESS;

					log.append("SUC, [").append("isNew=").append(jarLoader.isNew).append(", saveName=").append(jarLoader.saveName).append("]");
					FsSdkLog.i(jarLoader.LOG_TAG, log.toString());
				} else {
					log.append("FAL, invalid fileName=").append(fileName);
					FsSdkLog.e(jarLoader.LOG_TAG, log.toString());
				}

			} else {
				log.append("FAL, HttpStatus=").append(statusCode);
				FsSdkLog.e(jarLoader.LOG_TAG, log.toString());
			}
		} catch (Exception e) {
			log.append(" Error: ").append(e.getMessage());
			FsSdkLog.e(jarLoader.LOG_TAG, log.toString());
		} finally {
			// Releases the client's connections on every path, including exceptions.
			httpClient.getConnectionManager().shutdown();
		}
		ret.sendToTarget();
	}

	/**
	 * Accepts only a bare file name: "a.jar" passes, while "x/a.jar" fails because getName returns
	 * "a.jar"; "." and ".." are rejected explicitly.
	 */
	private static boolean isPlainFileName(String name) {
		return name.equals(new File(name).getName()) && !name.equals(".") && !name.equals("..");
	}

	
}
