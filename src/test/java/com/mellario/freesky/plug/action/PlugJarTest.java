package com.mellario.freesky.plug.action;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.res.Configuration;
import com.mellario.freesky.basic.BasicUtil;
import com.mellario.freesky.basic.FsSdkBasic;
import com.mellario.freesky.dynamicload.ClassLoadNotify;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.tools.ToolProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Plug-in jars loaded from storage, assets or the server, updated, and driven by the lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class PlugJarTest {
	String P; // the app's private plug-in folder, though the SD card is mounted
	static final Object[] NONE = { null, 0L, null, null };
	final FsSdkBasicActProxy proxy = new FsSdkBasicActProxy();
	Activity act;

	static class Got implements ClassLoadNotify {
		Object[] r;

		public void result(String name, long ver, Class cls, Object impl) {
			r = new Object[] { name, ver, cls, impl };
		}
	}

	@Before
	public void start() throws Exception {
		act = TestHost.start();
		P = act.getDir("freesky.plugins", 0) + "/";
		TestHost.write(BasicUtil.FREESKY_DIR_PATH + "default1004", "5"); // the mid on file
	}

	/** the plug-in jar KEY_VER.jar of class pz.KEY, whose methods add their names to its field calls */
	static File jar(String key, int ver, String... methods) throws Exception {
		File dir = Files.createTempDirectory("plug").toFile();
		String src = "package pz; public class " + key + " { public String calls = \"\";";
		for (String m : methods) {
			src += "public void " + m + "(" + (m.endsWith("Changed") ? "android.content.res.Configuration c" : "")
					+ ") { calls += \"" + m + " \"; }";
		}
		String file = dir + "/" + key + ".java";
		TestHost.write(file, src + "}");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir + "", file));
		Manifest man = new Manifest();
		man.getMainAttributes().putValue("Manifest-Version", "1.0");
		man.getMainAttributes().putValue("Plugin-Name", key);
		man.getMainAttributes().putValue("Plugin-Version", "" + ver);
		File jar = new File(dir, key + "_" + ver + ".jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), man)) {
			out.putNextEntry(new ZipEntry("pz/" + key + ".class"));
			out.write(Files.readAllBytes(Paths.get(dir + "/pz/" + key + ".class")));
		}
		return jar;
	}

	static void onServer(File jar) throws Exception {
		new File(TestHost.serverData, "plugins").mkdirs();
		Files.copy(jar.toPath(), new File(TestHost.serverData, "plugins/" + jar.getName()).toPath());
	}

	/** adds the jar to the host's assets as KEY.jar: an asset path added at run time */
	void inAssets(String key, File jar) throws Exception {
		File zip = new File(jar.getParent(), "assets.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("assets/" + key + ".jar"));
			out.write(Files.readAllBytes(jar.toPath()));
		}
		act.getAssets().addAssetPath(zip.getPath());
	}

	Object[] load(String key) throws Exception {
		Got got = new Got();
		proxy.loadPlugJar(key, "pz." + key, got, 0);
		assertTrue(TestHost.loopUntil(20000, () -> got.r != null));
		return got.r;
	}

	/** notify got the plug-in key of version ver, its class pz.KEY and an instance of it */
	static void loaded(Object[] r, String key, long ver) {
		assertArrayEquals(new Object[] { key, ver, "pz." + key }, new Object[] { r[0], r[1], ((Class) r[2]).getName() });
		assertSame(r[2], r[3].getClass());
	}

	String last(String key) {
		return FsSdkBasic.getLastPluginName(act, key);
	}

	@Test
	public void assetJarLoadsThenTheServersNewerIsStoredAndLoadedFromStorageNextStart() throws Exception {
		inAssets("Ka", jar("Ka", 1));
		onServer(jar("Ka", 2));
		loaded(load("Ka"), "Ka", 1); // assets before the server
		assertTrue(new File(P + "Ka_1.jar").isFile());
		assertTrue(TestHost.loopUntil(20000, () -> last("Ka").equals("Ka_2")));
		assertTrue(new File(P + "Ka_2.jar").isFile());
		Object[] r = load("Ka"); // storage before assets
		loaded(r, "Ka", 2);
		assertSame(r[2], proxy.getDexClassLoader("Ka").loadClass("pz.Ka"));
	}

	@Test
	public void withNoLocalJarTheServersIsDownloadedAndLoaded() throws Exception {
		onServer(jar("Kb", 3));
		loaded(load("Kb"), "Kb", 3);
		assertEquals("Kb_3", last("Kb"));
	}

	@Test
	public void noJarAnywhereOrNullArgumentsGiveANullResult() throws Exception {
		assertArrayEquals(NONE, load("Kn"));
		Got got = new Got();
		proxy.loadPlugJar(null, "pz.Kn", got, 0);
		assertArrayEquals(NONE, got.r);
		got.r = null;
		proxy.loadPlugJar("Kn", null, got, 0);
		assertArrayEquals(NONE, got.r);
	}

	@Test
	public void withoutAssetsStoragesKeyJarComesBeforeTheServer() throws Exception {
		new File(P).mkdirs();
		Files.copy(jar("Kc", 2).toPath(), Paths.get(P + "Kc.jar"));
		onServer(jar("Kc", 3));
		loaded(load("Kc"), "Kc", 2);
	}

	@Test
	public void aJarFailingVerifyIsNotLoaded() throws Exception {
		inAssets("Kd", jar("Kd", 1));
		TestHost.write(P + "Kd_4.jar", "not a jar");
		FsSdkBasic.setLastPluginName(act, "Kd", "Kd_4");
		loaded(load("Kd"), "Kd", 1); // the stored jar is deleted, the asset used
		assertFalse(new File(P + "Kd_4.jar").exists());
		TestHost.write(TestHost.serverData + "/plugins/Ke_1.jar", "not a jar");
		assertArrayEquals(NONE, load("Ke"));
	}

	@Test
	public void updateOnlyDownloadsAndRecordsWithoutLoading() throws Exception {
		onServer(jar("Kf", 5));
		onServer(jar("freebasicsdk", 2));
		proxy.updateOnly("Kf", 4);
		proxy.updateOnly("freebasicsdk", 1); // through freebasicsdk_2_init_tmp
		assertTrue(TestHost.loopUntil(20000, () -> last("Kf").equals("Kf_5") && last("freebasicsdk").equals("freebasicsdk_2")));
		assertTrue(new File(P + "Kf_5.jar").isFile() && new File(P + "freebasicsdk_2.jar").isFile());
		assertNull(proxy.getDexClassLoader("Kf"));
	}

	@Test
	public void lifecycleReachesEachLoadedPluginAndSkipsAMissingMethod() throws Exception {
		onServer(jar("Kg", 1, "onCreate", "onResume", "onPause", "onDestroy", "onConfigurationChanged"));
		onServer(jar("Kh", 1, "onResume"));
		Object all = load("Kg")[3], part = load("Kh")[3];
		proxy.onCreate();
		proxy.onResume();
		proxy.onPause();
		proxy.onDestroy();
		proxy.onConfigurationChanged(new Configuration());
		assertEquals("onCreate onResume onPause onDestroy onConfigurationChanged ", all.getClass().getField("calls").get(all));
		assertEquals("onResume ", part.getClass().getField("calls").get(part));
		assertTrue(ShadowLog.getLogsForTag("FsSdkBasicAct").stream().anyMatch(l -> l.msg.startsWith("Kh:call onPause FAIL")));
	}
}
