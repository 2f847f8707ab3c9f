/*
 * Stand-in for Android's dex loading under Robolectric: a shadow of dalvik.system.BaseDexClassLoader
 * (and so of DexClassLoader) that reads a jar of JVM classes, which Robolectric's own cannot.
 * Registered in src/test/resources/robolectric.properties.
 */
package stubs;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BaseDexClassLoader.class)
public class ShadowBaseDexClassLoader {

	private URLClassLoader jarLoader;

	/**
	 * optimizedDirectory and librarySearchPath are ignored here; Android's loader searches
	 * librarySearchPath for native libraries.
	 */
	@Implementation
	protected void __constructor__(String dexPath, File optimizedDirectory, String librarySearchPath,
			ClassLoader parent) throws MalformedURLException {
		jarLoader = new URLClassLoader(new URL[] { new File(dexPath).toURI().toURL() }, parent);
	}

	@Implementation
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		return jarLoader.loadClass(name);
	}
}
