package com.mellario.freesky.plug.action;

import static org.junit.Assert.*;

import com.mellario.freesky.basic.BasicUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** a new process with the mid file present: the same mid, no request to the server */
@RunWith(RobolectricTestRunner.class)
public class MidFileTest {

	@Test
	public void midFileGivesTheMidAtOnce() throws Exception {
		TestHost.start();
		TestHost.write(BasicUtil.FREESKY_DIR_PATH + "default1004", "4242");
		FsSdkBasicActProxy sdk = new FsSdkBasicActProxy();
		assertEquals(4242, sdk.getMID(m -> fail("told " + m)));
		sdk.sysReportActive();
		assertTrue(TestHost.loopUntil(20000, () -> MidInitTest.got("appactivationservice.log", "4242")));
		assertEquals(4242, MidInitTest.record("appactivationservice.log").getInt("mid"));
		assertEquals(4242, sdk.getMID(null));
		assertTrue(TestHost.records("mids.properties").isEmpty());
	}
}
