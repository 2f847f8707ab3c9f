package com.mellario.freesky.plug.action;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.mellario.freesky.basic.BasicUtil;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.FreeSkyServer;

/** the mid server cannot be reached: three tries, then 0; a reconnect asks again */
@RunWith(RobolectricTestRunner.class)
public class MidNoServerTest {

	@Test
	public void unreachableServerGivesZeroThenReconnectAsksAgain() throws Exception {
		Activity activity = TestHost.start();
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		String url = "http://127.0.0.1:" + port + "/";
		TestHost.write(BasicUtil.FREESKY_DIR_PATH + "URLManager", "{\"REQ_SDK_HOST\":\"" + url + "\"}");
		List<Integer> told = new CopyOnWriteArrayList<Integer>();
		FsSdkBasicActProxy sdk = new FsSdkBasicActProxy();
		long start = System.currentTimeMillis();
		assertEquals(-1, sdk.getMID(told::add));
		assertTrue(TestHost.loopUntil(30000, () -> !told.isEmpty()));
		// each of the three tries waits 2 s after failing
		assertTrue(System.currentTimeMillis() - start >= 5000);
		assertEquals("[0]", told.toString());

		FreeSkyServer server = new FreeSkyServer(TestHost.serverData, port);
		server.start();
		new FsSdkReceiverAct().onReceive(activity, new Intent(FsSdkReceiverAct.ACTION_NETCONN_CHANGED));
		assertTrue(TestHost.loopUntil(20000, () -> BasicMid.getCachedMid() > 0));
		assertEquals(BasicMid.getCachedMid(), sdk.getMID(null));
		assertEquals("[0]", told.toString());
		server.stop();
	}
}
