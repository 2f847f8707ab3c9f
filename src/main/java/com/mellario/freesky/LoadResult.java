/*
 * Bundles what loading one plug-in jar produced: version, name, class loader, class and instance.
 */
package com.mellario.freesky;

import dalvik.system.DexClassLoader;

/**
 * <p>插件jar的加载结果</p>
 */
public class LoadResult {
	public long jarVer;
	public String jarName;
	public DexClassLoader dexCls;
	public Class mClass;
	public Object mImpl;
}
