package com.mellario.freesky.plug.action;

import android.net.NetworkInfo;

import com.mellario.freesky.basic.BasicUtil;
import com.mellario.freesky.basic.FsSdkBasic;
import com.mellario.freesky.basic.FsSdkDevice;
import com.mellario.freesky.basic.FsSdkLog;
import com.mellario.freesky.basic.IFsSdkMidCb;
import com.mellario.freesky.common.FileUtils;
import com.mellario.fsutil.cmmn.CmmnNet;
import com.mellario.fsutil.cmmn.CmmnNet.CmmnNetChangeListener;

import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Process-wide holder of the mid: loaded natively from the mid file, otherwise requested in the
 * background, with queued callers notified once. cachedMid above 0 is a known mid; -1 means none
 * yet.
 */
public final class BasicMid implements CmmnNetChangeListener {
	private static final String TAG = "BasicMid";
	
	private static BasicMid instance;
	
	private static String defaultName;
    private static int defaultMidSeed;
    static int cachedMid;
    
    static  {
        BasicMid.defaultName = "default";
        BasicMid.defaultMidSeed = 1004;
        BasicMid.cachedMid = -1;
    }
    
    boolean requestRunning;
    String requestData;
    String requestSign;
    private String midFilePath;
    FileLock midLock;
    MidRequestTask midPending;
    private List callbacks;
    private boolean midFetchRequested;
    boolean useInternalStorage;
    private FsSdkDevice deviceInfo;
    
    // Used by MidHolder to create the singleton
    BasicMid() {
        super();
        requestRunning = false;
        requestData = null;
        midLock = null;
        callbacks = null;
        midFetchRequested = false;
        useInternalStorage = false;
        deviceInfo = BasicDevice.getInstance().getDeviceInfo();
        if(!FileUtils.isSDMounted()) {
            // Without an SD card the mid file goes to app-private storage and no cross-process
            // lock file is used.
            this.midFilePath = FsSdkBasic.getActivity().getFileStreamPath(BasicMid.defaultName + BasicMid.defaultMidSeed).getAbsolutePath();
            if(this.deviceInfo.IMSI == null || this.deviceInfo.IMSI.length() == 0) {
                FsSdkLog.w(TAG, "SD not exist, SIM not exit, mid may can\'t get！");
            }

            this.useInternalStorage = true;
        }
        else {
            this.midFilePath = BasicUtil.FREESKY_DIR_PATH + BasicMid.defaultName + BasicMid.defaultMidSeed;
            this.useInternalStorage = false;
        }

        this.callbacks = new ArrayList();
        // Registered so that a reconnect triggers a retry while no mid is known.
        CmmnNet.registerNotifier(this);
    }
    
    private void addCallback(IFsSdkMidCb callback) {
        if(callback != null) {
            synchronized(this.callbacks) {
                this.callbacks.add(callback);
            }
        }
    }

    @Override
    public final void cmmnNetOnChange(NetworkInfo.State state) {
        if(state == NetworkInfo.State.CONNECTED && BasicMid.cachedMid <= 0) {
            FsSdkLog.d(TAG, "net available now, retry to get mid!");
            // The retry passes a null callback, which addCallback drops.
            this.getMid(null);
        }
    }

    public static BasicMid getInstance() {
        if(BasicMid.instance == null) {
            BasicMid.instance = MidHolder.instance;
        }

        return BasicMid.instance;
    }
    
    public static int getCachedMid() {
        return BasicMid.cachedMid;
    }
    
    public final int getMid(IFsSdkMidCb callback) {
        int mid = -1;
        if(BasicMid.cachedMid > 0) {
            mid = BasicMid.cachedMid;
        }
        else {
            // Even a 0 or -1 result overwrites the cache, so the next call asks again.
            BasicMid.cachedMid = this.requestMid(callback);
            mid = BasicMid.cachedMid >= 0 ? BasicMid.cachedMid : -1;
        }

        return mid;
    }
    
    private synchronized int requestMid(IFsSdkMidCb callback) {
        int mid = -1;
        FsSdkLog.d(TAG, "mid request from thread id:" + Thread.currentThread().getId());
        // Only one request thread runs at a time; later callers only queue their callback.
        if(this.requestRunning) {
            FsSdkLog.d(TAG, "mid request thread is running, waiting...");
            this.addCallback(callback);
        }
        else {
            int storedMid = this.j2nGetMID(this.deviceInfo, this.midFilePath);
            FsSdkLog.i(TAG, "j2nGetMID mid=" + storedMid);
            if(storedMid > 0) {
                mid = storedMid;
            }
            else if(this.requestData == null) {
                mid = 0;
            }
            else if(!this.useInternalStorage) {
                FileUtils.createDir(BasicUtil.FREESKY_DIR_PATH);
                // The lock file on shared storage keeps two processes from requesting at once; a
                // caller that misses the lock still queues its callback.
                this.midLock = FileUtils.tryFileLock(BasicUtil.FREESKY_DIR_PATH + "mid.lck");
                if(this.midLock != null) {
                    this.requestRunning = true;
                    new Thread(new MidRequestTask(this)).start();
                }
                else {
                    FsSdkLog.w(TAG, "another process is requesting mid now, wait broadcast!");
                }

                this.addCallback(callback);
            }
            else {
                this.requestRunning = true;
                new Thread(new MidRequestTask(this)).start();
                this.addCallback(callback);
            }
        }

        return mid;
    }
    
    private native int j2nGetMID(FsSdkDevice mobileInfo, String midFilePath);
    
    private void n2jSetRequestBytes(String request) {
        this.requestData = request;
        // requestSign holds FsSdkToolsAct.A of the request encoded in the platform default
        // charset.
        this.requestSign = FsSdkToolsAct.A(request.getBytes());
        FsSdkLog.i(TAG, "n2jSetRequestBytes");
    }
    
    final native int j2nSetNetBytes(String response);
    
    public final void notifyCallbacks(int mid) {
        // The cache is set before callbacks run, so a callback that calls getMid gets this value.
        BasicMid.cachedMid = mid;
        // The list is cleared after every run, so each queued callback fires at most once.
        if(this.callbacks.size() > 0) {
            FsSdkLog.d(TAG, "callback count=" + this.callbacks.size() + " callbackAll...");
            synchronized(this.callbacks) {
                Iterator iterator = this.callbacks.iterator();
                while(iterator.hasNext()) {
                    ((IFsSdkMidCb) iterator.next()).onReceiveMid(mid);
                }
                this.callbacks.clear();
            }
        }
    }
}
