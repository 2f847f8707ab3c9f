/*
 * Name and numeric version that verify reads from a plug-in jar.
 */
package com.mellario.freesky.dynamicload;

public class FreeSkySdkPluginInfo {
	public long pluginVerNumber;
	public String pluginName;
}
