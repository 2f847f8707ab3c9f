/*
 * Carries total and free external storage as decimal byte strings, filled by getStorageInfo.
 */
package com.mellario.freesky.plug.action;

/**
 * 当前存储空间，过渡类
 */
final class StorageInfo {
	String totalSpace = null;
	String freeSpace = null;
}
