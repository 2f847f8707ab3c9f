/*
 * Holds one user event: its time, event ID and three extension values, plus channel, version, app
 * and MID numbers. toString prints only the time, event and extensions.
 */
package com.mellario.freesky.plug.action;

/** 
 * <p>用户事件记录</p> 
 */
final class EventRecord {

	/** 保存事件的发生时间 */
	String time;
	/** 保存事件的事件ID */
	String event;
	/** 记录事件的第一个扩展字段值 */
	String ext1;
	/** 记录事件的第二个扩展字段值 */
	String ext2;
	/** 记录事件的第三个扩展字段值 */
	String ext3;
	/** 渠道号 */
	int chnId;
	/** 版本号 */
	int verId;
	/** 应用号 */
	int appId;
	/** 标志位 暂时没有用 */
	private int flags;
	/** 设备mid */
	int mid;
	public String toString() {
		return "[time=" + time + ", event=" + event 
				+ ", ext1=" + ext1 + ", ext2=" + ext2 
				+ ", ext3=" + ext3 + "]";
	}
}
