/*
 * Checks which hosts ServerConfig ends up with: those in URLManager over those in the encoded
 * sdkconfig, the built-in defaults when neither file is usable, and a trailing slash added to a
 * host that lacks one. setUp removes both files before every test so no file left by one test
 * reaches the next. sdkconfig writes plain JSON to a scratch file h and has ServerConfig's own
 * private saveEncodedConfig encode it into sdkconfig, so the tests need not copy its encoding.
 */
package com.mellario.freesky.plug.action;

import static org.junit.Assert.assertEquals;

import com.mellario.freesky.basic.BasicUtil;

import it.sauronsoftware.base64.Base64;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {

	private static final String DIR = BasicUtil.FREESKY_DIR_PATH;

	@Before
	public void setUp() {
		// delete returns false when the file is absent; the result is ignored, so a first run with
		// no files starts the same as later ones.
		new File(DIR + "URLManager").delete();
		new File(DIR + "sdkconfig").delete();
	}

	private static String hosts(String host, String updateHost) {
		// Values are pasted in unescaped, so a host holding a quote or backslash would break the
		// JSON.
		return "{\"REQ_SDK_HOST\":\"" + host + "\",\"REQ_SDK_UPDATE_HOST\":\"" + updateHost + "\"}";
	}

	private static void sdkconfig(String json) throws Exception {
		TestHost.write(DIR + "h", json);
		Method save = ServerConfig.class.getDeclaredMethod("saveEncodedConfig", String.class, String.class);
		save.setAccessible(true);
		// The null receiver works only because saveEncodedConfig is static; it reads the scratch
		// file h and writes the encoded copy to sdkconfig.
		save.invoke(null, DIR + "h", DIR + "sdkconfig");
	}

	@Test
	public void hostsFromUrlManagerFirst() throws Exception {
		TestHost.write(DIR + "URLManager", hosts("http://u/", "http://uu/"));
		sdkconfig(hosts("http://c/", "http://cc/"));
		ServerConfig config = ServerConfig.getInstance();
		assertEquals("http://u/uact", config.actUrl);
		assertEquals("http://uu/update", config.updateUrl);
	}

	@Test
	public void hostsFromSdkconfigWithoutUrlManager() throws Exception {
		sdkconfig(hosts("http://c/", "http://cc/"));
		ServerConfig config = new ServerConfig();
		assertEquals("http://c/newprocess/Api/midService", config.midServiceUrl);
		assertEquals("http://cc/update", config.updateUrl);
	}

	@Test
	public void defaultHostsWithoutFilesOrWithABadMd5() throws Exception {
		assertEquals("http://sdk.example/lbs", new ServerConfig().lbsUrl);
		// Appends an MD5 field of "0" and encodes the text by hand (FsSdkToolsAct.B, then Base64)
		// instead of through saveEncodedConfig; the test expects ServerConfig to reject the file
		// and use the default update host.
		String bad = hosts("http://c/", "http://cc/").replace("}", ",\"MD5\":\"0\"}");
		TestHost.write(DIR + "sdkconfig", Base64.encode(FsSdkToolsAct.B(bad.getBytes())));
		assertEquals("http://update.example/update", new ServerConfig().updateUrl);
	}

	@Test
	public void slashAddedToHosts() throws Exception {
		TestHost.write(DIR + "URLManager", hosts("http://u", "http://uu"));
		ServerConfig config = new ServerConfig();
		assertEquals("http://u/appactivationservice", config.activationUrl);
		assertEquals("http://uu/update", config.updateUrl);
	}
}
