/*
 * Queries the update service on a worker thread and acts on the answer. The request JSON is
 * XOR-encoded with FsSdkToolsAct.encode, and its MD5 and the current time in seconds go in the
 * "mellario" and "postchk" headers. The answer fills a BasicAppUpdateInfo, stored in
 * AppUpdater.info, and is passed to the update callback. For result 0 or 1 the update dialog is
 * posted to the owner's handler. The finally step always clears the owner's running flag, whatever
 * failed.
 */
package com.mellario.freesky.plug.action;

import android.app.Activity;

import com.mellario.freesky.BasicAppUpdateInfo;
import com.mellario.freesky.basic.BasicUtil;
import com.mellario.freesky.basic.FsSdkApk;
import com.mellario.freesky.basic.FsSdkBasic;
import com.mellario.freesky.basic.FsSdkLog;
import com.mellario.freesky.plug.deltaupdata.DeltaUpdate;
import com.mellario.fsutil.cmmn.StreamUtil;
import com.mellario.fsutil.cmmn.UrlUtil;
import com.mellario.fsutil.http.HttpRequest;

import java.io.File;

import org.json.JSONObject;

/**
 * <p>向更新服务查询新版本, 结果交给回调并弹出更新对话框</p>
 */
final class UpdateTask implements Runnable {

	private final AppUpdater owner;

	UpdateTask(AppUpdater owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		try {
			final Activity activity = FsSdkBasic.getAppActivity();
			FsSdkApk app = BasicPlugin.getInstance().getAppInfo();
			JSONObject jo = new JSONObject();
			jo.put("proVer", 1004);
			jo.put("appId", app.appId);
			jo.put("chnId", app.chnId);
			jo.put("mid", BasicMid.getCachedMid());
			jo.put("packName", activity.getPackageName());
			jo.put("verCode", activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);
			// The body sent is the ASCII hex of the XOR-encoded JSON, not the JSON itself.
			byte[] body = FsSdkToolsAct.encode(jo.toString().getBytes()).getBytes();

			HttpRequest request = new HttpRequest(ServerConfig.getInstance().updateUrl);
			// The signature covers the encoded body, so any change to the body after this point
			// breaks it.
			request.addHeader("mellario", FsSdkToolsAct.sign(body));
			request.addHeader("postchk", "" + FsSdkToolsAct.getPostCheck());
			request.setBody(body);
			String answer;
			try {
				request.execute();
				// Reads exactly the content length, so a missing length (-1) depends on how
				// StreamUtil.readBytes treats it.
				answer = new String(StreamUtil.readBytes(request.getInputStream(), (int) request.getContentLength()), "UTF-8");
			} finally {
				request.close();
			}
			FsSdkLog.i(AppUpdater.TAG, "update answer: " + answer);

			JSONObject data = new JSONObject(answer);
			final BasicAppUpdateInfo info = new BasicAppUpdateInfo();
			// A missing result counts as -1, already the latest, so no dialog is shown.
			info.result = data.optInt("result", -1);
			info.appName = data.optString("appName");
			info.appUrl = data.optString("appUrl");
			info.appSize = data.optLong("appSize");
			info.deltaSize = data.optLong("deltaSize");
			info.appUpdateNote = data.optString("appUpdateNote");
			info.isForceUpdate = data.optBoolean("isForceUpdate");
			AppUpdater.info = info;
			// Kept on the owner for later use, such as a retry through applyUpdate.
			owner.apkFileName = info.appName;
			if (info.result == 0) {
				File patch = new File(BasicUtil.UPDATE_DIR_PATH + UrlUtil.getFileName(info.appUrl));
				// A patch already in the update folder is measured, giving 0 when none exists.
				info.tmpfileSize = patch.exists() ? patch.length() : 0;
				owner.plug = new DeltaUpdate(info.appUrl);
			}
			owner.notifyUpdateAvailable(owner.updateCallback, info);
			if (info.result == 0 || info.result == 1) {
				// The dialog is posted to the handler rather than shown from this worker thread.
				owner.handler.post(new Runnable() {
					public void run() {
						owner.showUpdateDialog(activity, info);
					}
				});
			}
		} catch (Exception e) {
			// Any failure, network and JSON errors included, is only logged; the callback and
			// dialog are then skipped.
			FsSdkLog.e(AppUpdater.TAG, "update check failed: " + e);
		} finally {
			owner.setRunning(false);
		}
	}
}
