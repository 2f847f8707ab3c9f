package com.mellario.freesky.plug.action;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.mellario.freesky.basic.BasicUtil;

import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** another process holds mid.lck: the callback waits for its mid broadcast, and is told once */
@RunWith(RobolectricTestRunner.class)
public class MidBroadcastTest {

	@Test
	public void midBroadcastTellsQueuedCallbacksOnce() throws Exception {
		Activity activity = TestHost.start();
		new RandomAccessFile(BasicUtil.FREESKY_DIR_PATH + "mid.lck", "rw").getChannel().lock();
		List<Integer> told = new CopyOnWriteArrayList<Integer>();
		FsSdkBasicActProxy sdk = new FsSdkBasicActProxy();
		assertEquals(-1, sdk.getMID(told::add));
		assertTrue(told.isEmpty());

		Intent mid = new Intent(FsSdkReceiverAct.ACTION_MID_CHANGED).putExtra(FsSdkReceiverAct.EXTRA_KEY_MID, 77);
		new FsSdkReceiverAct().onReceive(activity, mid);
		new FsSdkReceiverAct().onReceive(activity, mid);
		assertEquals("[77]", told.toString());
		assertEquals(77, sdk.getMID(null));
		assertTrue(TestHost.records("mids.properties").isEmpty());
	}
}
