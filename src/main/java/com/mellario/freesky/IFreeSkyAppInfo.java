/*
 * Lets the host supply its channel id, app id and named user values.
 */
package com.mellario.freesky;

public interface IFreeSkyAppInfo {
	int getChannelId();

	int getAppId();

	String getUserValue(String key);
}
