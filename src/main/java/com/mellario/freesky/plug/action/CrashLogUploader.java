/*
 * Sends each crash log left in the crash directory as a BASIC_CRASH data point, then deletes the
 * file. Only regular files whose names contain crash- are handled. Unreadable files stay for a
 * later run, and blank files are deleted without being sent.
 */
package com.mellario.freesky.plug.action;

import android.content.Context;

import com.mellario.freesky.basic.BasicUtil;
import com.mellario.freesky.basic.FsSdkBasic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * <p> 上传崩溃数据</p>
 */
public final class CrashLogUploader {
	
	private static String readFile(File file) {
		FileInputStream fis = null;
		ByteArrayOutputStream baos = null;
		try {
			fis = new FileInputStream(file);
			baos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int r = 0;
			// Reads in 1024-byte chunks until read returns -1, then decodes the bytes with the
			// platform default charset.
			for(;;) {
				r = fis.read(buf);
				if(r == -1) {
					break;
				}
				baos.write(buf, 0, r);
			}
			baos.flush();
			return baos.toString();
		} catch(Exception e) {
		} finally {
			try {
				fis.close();
			} catch(Exception e1) {}
			try {
				baos.close();
			} catch(Exception e2) {}
		}
		// Any read error gives null, which the uploader treats as "keep the file and retry later".
		return null;
	}
	
	/**
	 * <p>上传本地存在的崩溃日志文件</p>
	 */
	public void uploadCrashLogs() {
		Context context = FsSdkBasic.getAppContext();
		// Without an application context nothing is uploaded and every file is kept.
		if(context == null) {
			return;
		}
		File crashDir = new File(BasicUtil.CRASH_DIR_PATH);
		if(!crashDir.exists() || !crashDir.isDirectory()) {
			return;
		}
		File[] logs = crashDir.listFiles();
		if(logs != null) {
			for(int i = 0; i < logs.length; i++) {
				File log = logs[i];
				if(log.isDirectory()) {
					continue;
				}
				String fileName = log.getName();
				if(!fileName.contains("crash-")) {
					continue;
				}
				String crashInfo = readFile(log);
				if(crashInfo == null) {
					continue; // 读取失败: 保留日志, 下次再传
				}
				if(crashInfo.trim().length() == 0) {
					log.delete();
					continue;
				}
				// 以平台数据上报的形式上报异常统计数据
				BasicPlugin.getInstance().setDataPoint(context, "BASIC_CRASH", crashInfo, null, null);
				// 先发送 再删除
				if(crashInfo != null) {
					// The file is deleted as soon as setDataPoint returns. setDataPoint returns
					// nothing, so there is no delivery result to wait for.
					log.delete();
				}
			}
		}
	}
}
