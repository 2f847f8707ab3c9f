/*
 * Callback that receives a loaded plug-in's name, version, class and instance.
 */
package com.mellario.freesky.dynamicload;

public interface ClassLoadNotify {
	void result(String name, long ver, Class cls, Object impl);
}
