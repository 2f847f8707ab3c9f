package com.mellario.freesky.plug.action;

import com.mellario.freesky.basic.FsSdkBasic;
import com.mellario.freesky.basic.FsSdkLog;
import com.mellario.freesky.common.NetProxy;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Proxy;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Access google maps' loc json.
 * <p /><code>POST</code>
 * <p /><code>http://www.google.com/loc/json</code>
 */
final class GoogleLbsRequest implements Runnable {
    
    /**
     * The same object handed back by getGsmLbs. run() writes the coordinates into it in place.
     */
    BasicLBS lbs = null;
    LbsListener listener = null;
    
    public GoogleLbsRequest(BasicLBS lbs, LbsListener listener) {
        this.lbs = lbs;
        this.listener = listener;
    }
    
    @Override
    public final void run() {
        // The proxy only decides whether to route through one. Its address is not used; the fixed
        // host below is used instead.
        Proxy proxy = NetProxy.getProxy(FsSdkBasic.getAppActivity());

        HttpClient httpCli = new DefaultHttpClient();

        HttpPost httpPost = new HttpPost("http://www.google.com/loc/json");
        if (null != proxy) {
            HttpHost hostProxy = new HttpHost("10.0.0.172", 80);
            httpCli.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, hostProxy);
        }
        
        try {
            // The request always declares a gsm radio and one tower, built from the fields set in
            // getGsmLbs.
            JSONObject jo = new JSONObject();
            jo.put("version", "1.1.0");
            jo.put("host", "maps.google.com");
            jo.put("address_language", "zh_CN");
            jo.put("request_address", true);
            jo.put("radio_type", "gsm");
            jo.put("carrier", "HTC");
            
            JSONArray ja = new JSONArray();
            JSONObject jo2 = new JSONObject();
            jo2.put("mobile_country_code", lbs.mMCC);
            jo2.put("mobile_network_code", lbs.mMNC);
            jo2.put("cell_id", lbs.mCID);
            jo2.put("location_area_code", lbs.mLOC);
            ja.put(jo2);
            jo.put("cell_towers", ja);
            
            httpPost.setEntity(new StringEntity(jo.toString()));
            
            // Execute HTTP Post Request
            HttpResponse response = httpCli.execute(httpPost);
            
            // Get hold of the response entity
            HttpEntity entity = response.getEntity();
            BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
            StringBuffer buffer = new StringBuffer();
            String line = "";
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            // Lines are joined without separators, which is fine for a JSON body.
            JSONObject respObj = new JSONObject(buffer.toString());
            // Expects {"location":{"latitude":..,"longitude":..}}. A missing key throws, the
            // exception is caught, and the coordinates stay unchanged.
            JSONObject locObj = new JSONObject(respObj.getString("location"));
            
            lbs.mLatit = (float) Double.parseDouble(locObj.getString("latitude"));
            lbs.mLongi = (float) Double.parseDouble(locObj.getString("longitude"));
            
            FsSdkLog.i(LbsUtil.TAG, "get gsm lbs, latit: " + lbs.mLatit + ", longi: " + lbs.mLongi);
            
        } catch (Exception e) {
            FsSdkLog.e(LbsUtil.TAG, "try to get gsm lbs from google failed...");
        } finally {
            // Runs on success and on every failure, so the listener is always called exactly once
            // per request.
            httpPost.abort();
            LbsUtil.mainHandler.post(new LbsResultNotifier(this));
        }
    }
}
