/*
 * Checks that a file is a plug-in jar and reads its name and version from the manifest's main
 * attributes.
 */
package com.mellario.freesky.dynamicload;

import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * <p>插件jar校验: 清单主属性须有 Plugin-Name 及整数 Plugin-Version</p>
 */
public final class AndroidJarPluginMaker {

	private AndroidJarPluginMaker() {
	}

	public static FreeSkySdkPluginInfo verify(String path) {
		// try-with-resources closes the jar on every path, thrown errors included.
		try (JarFile jar = new JarFile(path)) {
			Manifest manifest = jar.getManifest();
			if (manifest == null) {
				throw new IllegalArgumentException("no manifest: " + path);
			}
			Attributes attrs = manifest.getMainAttributes();
			String name = attrs.getValue("Plugin-Name");
			String ver = attrs.getValue("Plugin-Version");
			if (name == null || name.length() == 0 || ver == null) {
				throw new IllegalArgumentException("not a plug-in: " + path);
			}
			FreeSkySdkPluginInfo info = new FreeSkySdkPluginInfo();
			info.pluginName = name;
			// Leading and trailing spaces are trimmed, so "12 " gives 12; a non-integer value
			// throws NumberFormatException, a subclass of IllegalArgumentException, so every
			// failure here reaches callers as IllegalArgumentException.
			info.pluginVerNumber = Long.parseLong(ver.trim());
			return info;
		} catch (IOException e) {
			// Wraps I/O failures, a missing or unreadable file included, keeping the cause.
			throw new IllegalArgumentException("not a jar: " + path, e);
		}
	}
}
