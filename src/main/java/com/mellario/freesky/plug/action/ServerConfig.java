/*
 * Builds every server endpoint URL from a base host and an update host. Both start as built-in
 * defaults and may be overridden from a config file in the SDK directory. A plain JSON URLManager
 * file takes precedence. Otherwise an encoded sdkconfig file is decoded and checked before its
 * hosts are used. Both hosts then get a trailing slash, and each endpoint is a host plus a fixed
 * path. The instance comes from ServerConfigHolder, so the files are read when that holder
 * initializes.
 */
package com.mellario.freesky.plug.action;

import com.mellario.freesky.basic.BasicUtil;
import com.mellario.freesky.basic.FsSdkLog;
import com.mellario.fsutil.cmmn.FileUtil;

import it.sauronsoftware.base64.Base64;

import java.io.File;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置信息
 */
public final class ServerConfig {
	/**单例模式*/
	private static ServerConfig instance = null;
	/**客户端版本*/
	private static int clientVersion = 1004;
	/**服务端版本*/
	private static int serverVersion = 1004;

    private static final String LOG_TAG = "basic.plug.BasicConst";

    private static final String DEFAULT_HOST = "http://sdk.example/";
    private static final String DEFAULT_UPDATE_HOST = "http://update.example/";
    private static final String HOST_KEY = "REQ_SDK_HOST";
    private static final String UPDATE_HOST_KEY = "REQ_SDK_UPDATE_HOST";
    
    private static final String PROTOCOL_VER_KEY = "protocolVer";
    private static final String PRO_VER_KEY = "proVer";
    private static final String CHN_ID_KEY = "chnId";
    private static final String APP_ID_KEY = "appId";
    private static final String P_CHN_ID_KEY = "pChnId";
    private static final String P_APP_ID_KEY = "pAppId";
    private static final String APP_VER_KEY = "appVer";
    private static final String AFID_KEY = "afid";
    private static final String MID_KEY = "mid";
    private static final String NET_TYPE_KEY = "netType";
    private static final String ASSET_KEY = "asset";
	
	/**
	 * 基础请求链接
	 */
    private String baseUrl;

	/**
	 * 基础主机请求连接
	 */
	private String host;
	
	/**
     * 更新URL主机
     */
    private String updateHost;
	
	/**
	 * 可用更新up链接
	 */
	public String plugUpdateUrl;
	
    /**
     * 上传激活数据
     */
    public String activationUrl;

    /**
     * 上传成功数据
     */
    public String successUrl;

	/**
     * lbs上传
     */
    public String lbsUrl;
    /**
     * mid 服务
     */
    public String midServiceUrl;

    /**
     * 数据点上传
     */
    public String actUrl;
    
    /**
     * 增量更新
     */
    public String updateUrl;
	
	/**
	 * 供 ServerConfigHolder 创建单例
	 */
	ServerConfig() {
	    File sdkConfigFile = new File(BasicUtil.FREESKY_DIR_PATH + "sdkconfig");
	    // Checked first, and when present the sdkconfig file is ignored.
	    File urlManagerFile = new File(BasicUtil.FREESKY_DIR_PATH + "URLManager");
	    
	    this.host = DEFAULT_HOST;
	    this.updateHost = DEFAULT_UPDATE_HOST;
	    
	    if (urlManagerFile.exists()) {
	        try {
                // Any read or parse failure is swallowed and keeps the hosts set so far: the
                // defaults, or a base host already taken from the file.
                String jsonStr = FileUtil.readFile(urlManagerFile);
                String hostValue = BasicUtil.getJsonValue(jsonStr, HOST_KEY);
                if (hostValue != null) {
                    this.host = hostValue;
                }
                hostValue = BasicUtil.getJsonValue(jsonStr, UPDATE_HOST_KEY);
                if (hostValue != null) {
                    this.updateHost = hostValue;
                }
                FsSdkLog.i(LOG_TAG, "-------------network:" + this.host);
            } catch (Exception e) {
            }
	    } else if (sdkConfigFile.exists()) {
            try {
                String encodeStr = FileUtil.readFile(sdkConfigFile);
                // If decoding throws, the catch below keeps the default hosts.
                String jsonStr = decodeConfig(encodeStr);
                String hostValue = BasicUtil.getJsonValue(jsonStr, HOST_KEY);
                if (hostValue != null) {
                    this.host = hostValue;
                }
                hostValue = BasicUtil.getJsonValue(jsonStr, UPDATE_HOST_KEY);
                if (hostValue != null) {
                    this.updateHost = hostValue;
                }
                FsSdkLog.i(LOG_TAG, "-------------network:" + this.host);
            } catch (Exception e) {
            }
        } else {
            FsSdkLog.i(LOG_TAG, "-------------network:" + this.host);
        }
        // A host without a trailing slash gets one, so the paths appended below join as host/path.
        if (!this.host.endsWith("/")) {
            this.host += "/";
        }
        if (!this.updateHost.endsWith("/")) {
            this.updateHost += "/";
        }

		this.plugUpdateUrl = host+"newprocess/Api/plugUpdate";//添加更新链接
		this.activationUrl = host+"appactivationservice";
		this.successUrl = host+"appsuccessservice";
		this.lbsUrl = host+"lbs";
		this.midServiceUrl = host+"newprocess/Api/midService";
		this.actUrl = host+"uact";
        this.updateUrl = updateHost + "update";
	}

	/**
     * 获得单例模式
     * @return ServerConfig 单例
     */
    public static ServerConfig getInstance() {
    	// The first call copies the holder's instance into the field. Class initialization of the
    	// holder creates that instance at most once.
    	if (null == instance) {
            instance = ServerConfigHolder.instance;
        }
        return instance;
    }
    
    /**
     * Reverses saveEncodedConfig: Base64-decodes, applies fsToolsC and parses the JSON. It then
     * rebuilds every field except MD5 as a string, adds key 1217, and compares fsToolsA of the
     * rebuilt object with the stored MD5. It returns null on a mismatch and throws if parsing
     * fails or MD5 is absent.
     */
    private static String decodeConfig(String encodeStr) throws Exception {
        String decodeStr = Base64.decode(encodeStr);
        String decryptStr = BasicPlugin.getInstance().fsToolsC(decodeStr.getBytes());
        JSONObject jsonObj = new JSONObject(decryptStr);
        JSONObject jsonObjT = new JSONObject();
        String md5 = jsonObj.getString("MD5");
        for (Iterator<String> it = jsonObj.keys(); it.hasNext();) {
            String key = it.next();
            if (key.equals("MD5")) {
                continue;
            }
            jsonObjT.put(key, jsonObj.getString(key));
        }
        jsonObjT.put("key", 1217);
        encodeStr = jsonObjT.toString();
        decryptStr = BasicPlugin.getInstance().fsToolsA(encodeStr.getBytes());
        if (decryptStr.equals(md5)) {
            return jsonObjT.toString();
        } else {
            FsSdkLog.i(LOG_TAG, "MD5 Check Failed");
            return null;
        }
    }
    
    /**
     * Writes the format that decodeConfig reads. It adds the key field and an MD5 from fsToolsA of
     * the object, encodes with fsToolsB, then Base64-encodes the result into destPath.
     */
    private static boolean saveEncodedConfig(String sourcePath, String destPath) {
        try {
            File sourceConfig = new File(sourcePath);
            String jsonStr = FileUtil.readFile(sourceConfig);
            JSONObject jsonObj = new JSONObject(jsonStr);
            jsonObj.put("key", 1217);
            jsonObj.put("MD5",
                    BasicPlugin.getInstance().fsToolsA(jsonObj.toString().getBytes()));
            jsonStr = BasicPlugin.getInstance().fsToolsB(jsonObj.toString().getBytes());
            FileUtil.writeFile(destPath, Base64.encode(jsonStr));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }
    
    /** 当前SDK版本 */
    private static int getDefaultVersion() {
        return 1004;
    }
}
