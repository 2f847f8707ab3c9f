package com.mellario.freesky.plug.action;

import android.content.Context;

import com.mellario.freesky.basic.FsSdkBasic;
import com.mellario.freesky.basic.FsSdkDevice;
import com.mellario.freesky.basic.FsSdkLog;

final class BasicLBSReport extends BasicReport implements LbsListener {
    private static final String TAG = BasicLBSReport.class.getName();

    private BasicLBS lbsInfo = null;

    private native String j2nReport(int mid, FsSdkDevice deviceInfo, BasicLBS lbs);

    @Override
    public final void reportNow() {
        // A location already known is reported at once; a fresh lookup still starts below either
        // way.
        if (lbsInfo != null) {
            if (BasicMid.getCachedMid() > 0) {
                reportWithMid(BasicMid.getCachedMid());
            } else {
                reportWithMid(-1);
            }
        }

        // 1: GSM-style lookup (async), 2: CDMA-style lookup (sync)
        int netType;
        Context context = FsSdkBasic.getAppContext();
        if(context != null) {
            int type = NetworkUtil.getNetType(context);
            // NetworkUtil type 1 goes to the GSM lookup and types 2 to 5 to the CDMA lookup; any
            // other type, or no context, only logs and reports nothing.
            if(type == 1) {
                netType = 1;
            } else if(type == 2 || type == 3 || type == 4 || type == 5) {
                netType = 2;
            } else {
                netType = -1;
            }
        } else {
            netType = -1;
        }
        
        // The GSM result arrives later through onLbsResult; the CDMA result is returned directly
        // and reported here.
        if (netType == 1) {
            LbsUtil.getGsmLbs(FsSdkBasic.getAppContext(), this);
        } else if (netType == 2) {
            lbsInfo = LbsUtil.getCdmaLbs(FsSdkBasic.getAppContext());
            if (BasicMid.getCachedMid() > 0) {
                reportWithMid(BasicMid.getCachedMid());
            } else {
                reportWithMid(-1);
            }
        } else {
            FsSdkLog.e(TAG, "LBS上报失败，网络类型未知");
        }
    }

    @Override
    public final void reportWithMid(int mid) {
        // -1 means no cached mid yet; getMid may start a request and queue this object, then
        // return a nonpositive value, so the report waits for onReceiveMid.
        if (mid == -1) {
            mid = BasicMid.getInstance().getMid(this);
        }

        if (mid > 0) {
            url = ServerConfig.getInstance().lbsUrl;
            payload = j2nReport(mid, BasicPlugin.getInstance().getDeviceInfo(), lbsInfo)
                    .getBytes();
            payloadSign = FsSdkToolsAct.A(payload);
            super.reportWithMid(mid);
        }
    }

    @Override
    public final void onLbsResult(BasicLBS lbs) {
        lbsInfo = lbs;

        if (BasicMid.getCachedMid() > 0) {
            reportWithMid(BasicMid.getCachedMid());
        } else {
            reportWithMid(-1);
        }
    }

    @Override
    public final void onReceiveMid(int mid) {
    	FsSdkLog.i("------------------", "BasicLBSReport onReceiveMid: " + mid);
        // The report is posted to the handler rather than sent on the thread that delivers the
        // mid.
        handler.post(new LbsReportTask(this, mid));
    }
}
