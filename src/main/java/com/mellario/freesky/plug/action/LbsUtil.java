package com.mellario.freesky.plug.action;

import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.mellario.freesky.basic.FsSdkLog;

final class LbsUtil {
    static final String TAG = LbsUtil.class.getName();
    
    static Handler mainHandler = new Handler();
    
    /**
     * Runs on the caller's thread. A non-CDMA phone makes the cast fail; that is caught and the
     * returned object keeps its defaults.
     */
    public static BasicLBS getCdmaLbs(Context c) {
        BasicLBS lbs = new BasicLBS();
        
        if (null != c) {
            TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                CdmaCellLocation cdmaLocation = (CdmaCellLocation) tm.getCellLocation();
                if (null != cdmaLocation) {
                    // The network ID goes into mCID and the base station ID into mLOC, so these
                    // fields mean something different than in getGsmLbs.
                    lbs.mCID = cdmaLocation.getNetworkId();
                    lbs.mLOC = cdmaLocation.getBaseStationId();
                    
                    // Base station coordinates come in quarter arc-seconds, and 4 * 3600 = 14400
                    // per degree. For example, 432000 / 14400 = 30.0 degrees.
                    lbs.mLatit = (float) cdmaLocation.getBaseStationLatitude()/14400;
                    lbs.mLongi = (float) cdmaLocation.getBaseStationLongitude()/14400;
                }
                
                FsSdkLog.i(TAG, "get cdma lbs, latit: " + lbs.mLatit + ", longi: " + lbs.mLongi);
            } catch (Exception e) {
                FsSdkLog.e(TAG, "catch class cast exception: CdmaCellLocation");
            }
        }
        
        return lbs;
    }
    
    /**
     * The returned object has only the cell fields. Latitude and longitude are filled in later on
     * a background thread, and then the listener is called through mainHandler. When c is null, no
     * request starts and the listener is never called.
     */
    public static BasicLBS getGsmLbs(Context c, LbsListener listener) {
        BasicLBS lbs = new BasicLBS();
        
        if (null != c) {
            // basic info
            TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                GsmCellLocation gsmLocation = (GsmCellLocation) tm.getCellLocation();
                if (null != gsmLocation) {
                    lbs.mCID = gsmLocation.getCid();
                    lbs.mLOC = gsmLocation.getLac();
                    lbs.mMCC = c.getResources().getConfiguration().mcc;
                    lbs.mMNC = c.getResources().getConfiguration().mnc;
                }
            } catch (Exception e) {
                FsSdkLog.e(TAG, "catch class cast exception: GsmCellLocation");
            }
            
            // request google loc server
            new Thread(new GoogleLbsRequest(lbs, listener)).start();
        }
        
        return lbs;
    }
}
