package com.mellario.freesky.plug.action;

/**
 * Plain holder for cell and position data passed to the native report.
 */
final class BasicLBS {
	public int mLOC;
    public int mMCC;
    public int mMNC;
    public int mCID;
    public float mLatit;
    public float mLongi;
}
