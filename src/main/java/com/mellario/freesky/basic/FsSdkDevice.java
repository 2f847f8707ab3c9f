/*
 * Plain holder of identity, network, screen, CPU, memory and storage details of the device.
 */
package com.mellario.freesky.basic;

/**
 * <p>设备信息</p>
 */
public class FsSdkDevice {
	public String IMSI;
	public String IMEI;
	public String MAC;
	public int netType;
	/** 1 when the native check finds an emulator, else 0 */
	public int A;
	public boolean isEmulator;
	public int sdkVersion;
	public String manufactory;
	public String model;
	public String mOsVer;
	public short screenW;
	public short screenH;
	public int mDensitydpi;
	public String mCpuMaxFreq;
	public String mCpuName;
	public int mCpuCoresNum;
	public String mSdCardTotalSize;
	public String mSdCardAvailSize;
	public String mIpAddr;
	public String mPhoneNumber;
	public String mMemoryTotal;
	public String mMemoryAvail;
}
