/*
 * Callback that delivers the MID once it is known.
 */
package com.mellario.freesky.basic;

public interface IFsSdkMidCb {
	void onReceiveMid(int mid);
}
