/*
 * Receives an activity's lifecycle calls and only logs them. The exception is onCreate, which also
 * stores the activity for subclasses and shows a screen log.
 */
package com.mellario.freesky.plug.action;

import android.app.Activity;
import android.os.Bundle;

import com.mellario.freesky.basic.FsSdkLog;

public class FsSdkActivityAct {

	protected Activity activity;
	private static String LOG_TAG = FsSdkActivityAct.class.getName();

	/**
	 * Must run before subclasses use activity, because the field stays null until this call.
	 */
	public void onCreate(Bundle savedInstanceState, Activity activity) {
		this.activity = activity;
		FsSdkLog.showScreenLog("FsSdkActivity onCreate");
		FsSdkLog.i(LOG_TAG, "FsSdkActivity onCreate");
	}

	public void onStart() {
		FsSdkLog.i(LOG_TAG, "FsSdkActivity onStart");
	}

	public void onRestart() {
		FsSdkLog.i(LOG_TAG, "FsSdkActivity onRestart");
	}

	public void onResume() {
		FsSdkLog.i(LOG_TAG, "FsSdkActivity onResume");
	}

	public void onPause() {
		FsSdkLog.i(LOG_TAG, "FsSdkActivity onPause");
	}

	public void onStop() {
		FsSdkLog.i(LOG_TAG, "FsSdkActivity onStop");
	}

	public void onDestroy() {
		FsSdkLog.i(LOG_TAG, "FsSdkActivity onDestroy");
	}

}
