/*
 * Robolectric tests of FsSdkBasicActProxy's app info, user fields and byte tools against a freshly
 * built activity. The expected ids, package and app names come from the test app's asset and
 * package, and getAppInfo must return one cached FsSdkApk.
 */
package com.mellario.freesky.plug.action;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.app.Activity;

import com.mellario.freesky.basic.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {

	private final FsSdkBasicActProxy sdk = new FsSdkBasicActProxy();

	public AppInfoTest() {
		// JUnit runs the constructor for each test method, so every test sees its own activity.
		FsSdkBasic.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
	}

	@Test
	public void appInfoFromTheAssetAndPackage() {
		FsSdkApk apk = sdk.getAppInfo();
		// Seven ids joined in one string, so a failure shows all of them at once.
		assertEquals("1001 1001 2002 3003 4004 5005 1000", apk.chnId + " " + apk.channelId + " " + apk.appId + " "
				+ apk.pChnId + " " + apk.pAppId + " " + apk.afid + " " + apk.versionId);
		assertEquals("com.mellario.freesky", apk.mPackName);
		assertEquals("FreeSky", apk.mAppName);
		assertTrue(apk.mPrivateDir, apk.mPrivateDir.endsWith("/data/com.mellario.freesky/"));
		// A second call must return the same instance, not a rebuilt one.
		assertSame(apk, sdk.getAppInfo());
	}

	@Test
	public void userFieldOrNull() {
		assertEquals("FreeSky Demo", sdk.getUsrField("gameName"));
		assertNull(sdk.getUsrField("noSuchField"));
	}

	@Test
	public void tools() {
		// fsToolsA of the bytes of "abc" is expected as this 32-character lowercase hex string.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", sdk.fsToolsA("abc".getBytes(UTF_8)));
		// B XORs with the key "freesky": the key itself gives zeros
		assertEquals("00000000000000", sdk.fsToolsB("freesky".getBytes(UTF_8)));
		String text = "天空 FreeSky 1004";
		// fsToolsC must undo fsToolsB, including the multi-byte UTF-8 characters at the start of
		// the text.
		assertEquals(text, sdk.fsToolsC(sdk.fsToolsB(text.getBytes(UTF_8)).getBytes(UTF_8)));
		// Each byte prints as two lowercase hex digits, with -1 as ff, so signed bytes are read
		// unsigned.
		assertEquals("00ff7f", sdk.fsToolsD(new byte[] {0, -1, 127}));
	}
}
