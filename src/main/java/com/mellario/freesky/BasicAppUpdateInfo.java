/*
 * Holds the answer of an update check; UpdateTask fills it and hands it to the update callback.
 */
package com.mellario.freesky;

/**
 * <p>应用更新信息: result -1 已是最新, 0 增量更新, 1 全量更新</p>
 */
public class BasicAppUpdateInfo {
	public int result;
	public String appUrl;
	public String appName;
	public long appSize;
	public long deltaSize;
	public long tmpfileSize;
	public String appUpdateNote;
	public boolean isForceUpdate;
}
