package com.mellario.freesky.plug.action;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

import com.mellario.freesky.basic.FsSdkBasic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class FsSdkActivityActTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final FsSdkActivityAct act = new FsSdkActivityAct();

	@Test
	public void hooksLogAndOnCreateKeepsTheActivity() {
		FsSdkBasic.setActivity(activity);
		act.onCreate(null, activity);
		act.onStart();
		act.onRestart();
		act.onResume();
		act.onPause();
		act.onStop();
		act.onDestroy();
		assertSame(activity, act.activity);
		String logged = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(FsSdkActivityAct.class.getName())) {
			logged += item.msg.replace("FsSdkActivity ", " ");
		}
		assertEquals(" onCreate onStart onRestart onResume onPause onStop onDestroy", logged);
	}

	@Test
	public void screenLogToastOnlyInTestMode() {
		FsSdkBasic.setActivity(activity);
		activity.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
		act.onCreate(null, activity);
		assertNull(ShadowToast.getTextOfLatestToast());
		activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		act.onCreate(null, activity);
		assertEquals("FsSdkActivity onCreate", ShadowToast.getTextOfLatestToast());
	}
}
