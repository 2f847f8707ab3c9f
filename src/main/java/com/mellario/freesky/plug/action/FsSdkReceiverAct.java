/*
 * Spreads mid updates by broadcast and dispatches the intents it receives. A mid broadcast
 * triggers BasicMid's callbacks, and a connectivity change is passed on to CmmnNet.
 */
package com.mellario.freesky.plug.action;

import android.content.Context;
import android.content.Intent;

import com.mellario.freesky.basic.FsSdkBasic;
import com.mellario.freesky.basic.FsSdkLog;
import com.mellario.fsutil.cmmn.CmmnNet;

public class FsSdkReceiverAct {

	private static final String LOG_TAG = FsSdkReceiverAct.class.getName();

	public static final String ACTION_MID_CHANGED = "FREESKY_SDK_MID_BROADCAST";
	public static final String EXTRA_KEY_MID = "FREESKY_SDK_MID";

	public final static String ACTION_NETCONN_CHANGED = "android.net.conn.CONNECTIVITY_CHANGE";
	/**
	 * Sends through FsSdkBasic.getActivity(), so that activity must be available before this is
	 * called.
	 */
	public static void boardcastMid(int mid) {
		Intent i = new Intent(ACTION_MID_CHANGED);
		i.putExtra(EXTRA_KEY_MID, mid);
		FsSdkBasic.getActivity().sendBroadcast(i);
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_MID_CHANGED.equals(action)) {
			// A missing extra reads as 0. The pid in the log shows which process received the
			// broadcast.
			int mid = intent.getIntExtra(EXTRA_KEY_MID, 0);
			FsSdkLog.i(LOG_TAG, "pid:" + android.os.Process.myPid()
					+ " receive mid broadcast, mid = " + mid + ".");
			BasicMid.getInstance().notifyCallbacks(mid);
		} else if (ACTION_NETCONN_CHANGED.equals(action)){
			CmmnNet.onNetChanged(context);
		}
	}
}
