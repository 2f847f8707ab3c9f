/*
 * Finds, verifies and loads a plugin jar through a DexClassLoader, and asks a server for newer
 * versions. load tries the last recorded jar, then the bundled asset, then a default name, and
 * loads the first usable one synchronously. It then starts an update check with updateOnly set, so
 * a newer jar is only stored for the next run. With no usable local jar, the check and download
 * decide the result instead. UpdateCheckThread and JarDownloadThread fill jarURL, saveName,
 * savePath and isNew and post codes to handler, whose handleMessage drives each step and reports
 * to the ClassLoadNotify.
 */
package com.mellario.freesky.plug.dynamicload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.mellario.freesky.LoadResult;
import com.mellario.freesky.basic.FsSdkBasic;
import com.mellario.freesky.basic.FsSdkLog;
import com.mellario.freesky.basic.IFsSdkMidCb;
import com.mellario.freesky.common.FileUtils;
import com.mellario.freesky.dynamicload.AndroidJarPluginMaker;
import com.mellario.freesky.dynamicload.ClassLoadNotify;
import com.mellario.freesky.dynamicload.FreeSkySdkPluginInfo;
import com.mellario.freesky.plug.action.BasicMid;
import com.mellario.freesky.plug.action.BasicPlugin;
import com.mellario.fsutil.cmmn.SdCardUtil;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class JarLoader implements Handler.Callback, IFsSdkMidCb {

	/**
	 * For this keyName the temporary download file gets the "_init_tmp" suffix instead of "_tmp".
	 */
	private static final String PLUG_KEY_BASIC = "freebasicsdk";
	/**
	 * These are the handler message codes; codes 2 to 5 are package-visible because the worker
	 * threads post them.
	 */
	private static final int DEX_PLUGIN_LOAD_SUCCESS = 0;
	private static final int DEX_PLUGIN_LOAD_FAILURE = 1;
	static final int CHECK_UPDATE_SUCCESS = 2;
	static final int CHECK_UPDATE_FAILURE = 3;
	static final int DOWNLOAD_PLUGIN_SUCCESS = 4;
	static final int DOWNLOAD_PLUGIN_FAILURE = 5;
	private static final int PROGRESS_DIALOG_INCREASE = 6;
	/**
	 * Receives the one result of a load; updateOnly() clears it, so no result is reported in that
	 * mode.
	 */
	private ClassLoadNotify mNotify;
	String keyName;
	private String assetsName;
	private String fullClassName;

	private String pluginStoragePath;

	/**
	 * Once true, a downloaded jar is stored and recorded but not loaded; load sets it after
	 * loading a local jar, and updateOnly() sets it from the start.
	 */
	private boolean updateOnly = false;
	/**
	 * Model -1 or 1 turns the spinner on, but once a local jar verifies, only model 1 keeps it.
	 */
	private boolean bShowLoadingDlg = false;
	/**
	 * Set after the plugin class is instantiated, so later check or download failures don't report
	 * a second result.
	 */
	private boolean bClassLoaded = false;

	String LOG_TAG = "JarLoader";

	/**
	 * Counts the bytes written so far by saveJarFile, for the progress percentage.
	 */
	private int progressValue;
	private ProgressDialog mDialog;
	
	/**
	 * The version sent to the server; isNew, jarURL, saveName and savePath below are filled in by
	 * UpdateCheckThread.
	 */
	long version;
	boolean isNew;
	String jarURL;
	String saveName;
	String savePath;
	private String inputJarName;

	/**
	 * Bound to the Looper of the thread that constructs this loader, so handleMessage and the
	 * notify callbacks run on that thread; it must be constructed on a thread that has a Looper.
	 */
	Handler handler = new Handler(this);

	public JarLoader() {
	}


    //set the latest loaded jar file to current file
    private void checkAndUseLatestPlugin( String storeRootPath ) {
        // A staged file named inputJarName plus "_tmp" (for example "abc_12.jar_tmp") replaces the
        // current jar of that name. Paths are built by plain concatenation, so storeRootPath must
        // already end with a separator.
        File inputFile = null;
        String fileName = this.inputJarName;
        String tmpFileName ;
        tmpFileName = storeRootPath + fileName + "_tmp";
        inputFile = new File( tmpFileName );
        if( inputFile.isFile() ) { //latest jar file exist
            File currentFile = new File( storeRootPath + fileName );
            if( currentFile.isFile() ) {
                // The old file is deleted first, so the rename doesn't depend on the platform
                // overwriting an existing target.
                currentFile.delete();
            }
            inputFile.renameTo( currentFile ); //now we make latest as current jar
        }
    }
	
	/**
	 * Copies the bundled keyName.jar asset to a temporary file, verifies it, and names the plugin
	 * keyName_<version>.jar (asset version 12 of key "abc" gives abc_12.jar). A stored jar of that
	 * name that verifies is kept; otherwise the asset copy takes its place. If the copy or its
	 * verification fails, it falls back to keyName.jar in storage, or null when that is absent.
	 */
	private File checkAssets(Context c) {
		File checkFile = null;
        boolean bUnablePlug = false;
		File assetJar = new File(pluginStoragePath, keyName + "_assets_tmp" +".jar");
		// assetToFile reports success as 0.
		if(FileUtils.assetToFile(c,assetsName, assetJar)== 0 ) {
			try {
				FreeSkySdkPluginInfo pInfo = verifyJar(assetJar.getAbsolutePath());
				inputJarName = keyName + "_" + pInfo.pluginVerNumber + ".jar";
                // A staged "_tmp" update is applied before the versioned file is checked, so a
                // newer downloaded jar wins over the asset.
                this.checkAndUseLatestPlugin( pluginStoragePath );
                checkFile = new File(pluginStoragePath, inputJarName);

                boolean bFileNotExist = !checkFile.exists();
                if(bFileNotExist){

                    // After this rename the finally block finds nothing left to delete; when the
                    // stored file is kept, the finally block removes the unused asset copy.
                    assetJar.renameTo(checkFile);
                } else {
                    try {
                        verifyJar(checkFile.getAbsolutePath());
                    } catch (Exception e2) {
                        // 校验失败
                        checkFile.delete();
                        assetJar.renameTo(checkFile);
                        // This flag only affects the test screen log, which then reports the asset
                        // as the source.
                        bUnablePlug = true;
                    }
                   
				}
                // 是否打印插件类型
                if(FsSdkBasic.isTest()){
                    if(bFileNotExist || bUnablePlug){
                        FsSdkLog.showScreenLog("插件来自assets");
                    } else {
                        FsSdkLog.showScreenLog("插件来自本地");
                    }
                }
                // Returning inside the try still runs the finally block, so the temporary asset
                // file is always removed.
                return checkFile;
			} catch (Exception e) {
				// fall back to the default jar below
			} finally {
				assetJar.delete();
			}
			
		}
		// Reached when the asset is missing or doesn't verify.
		checkFile = new File(pluginStoragePath, keyName + ".jar");
		if(checkFile.exists()){
            // 是否打印插件类型
            if(FsSdkBasic.isTest()){
                FsSdkLog.showScreenLog("插件来自本地默认");
            }
        } else {
			checkFile = null;
		}
		return checkFile;
	}
	
	private void checkUpdate() {
		updateReq();
	}

	private void doDownLoadNextFile() {
	}
	
	private void downloadJarFile() {
		new JarDownloadThread(this).start();
	}
	
	private void errorCallback() {
		if(mNotify != null) {
			mNotify.result(null, 0, null, null);
		}
	}
	
	/**
	 * Gives the final location of a downloaded jar: saveName.jar in savePath, or inputJarName in
	 * pluginStoragePath for empty server values. Both fields must be non-null, so this is
	 * meaningful only after a successful update check.
	 */
	private File getRealSavePath() {
		String name = "";
		String dir = "";
		if(!saveName.equals("")) {
			name = saveName + ".jar";
		} else {
			name = inputJarName;
		}
		if(!savePath.equals("")) {
			dir = savePath;
		} else {
			dir = pluginStoragePath;
		}
		File realSave = new File(dir + name);
		return realSave;
	}

	/**
	 * Gives where the download is streamed before its rename: saveName plus a suffix, without
	 * ".jar". Empty server values fall back to inputJarName and pluginStoragePath, as in
	 * getRealSavePath.
	 */
	private File getTempSavePath() {
		String name = "";
		String dir = "";
		if(!saveName.equals("")) {

			if(keyName!=null && keyName.equals(PLUG_KEY_BASIC) ){
				name = saveName + "_init_tmp";
			} else {
				name = saveName + "_tmp";
			}
			
		} else {
			name = inputJarName;
		}
		if(!savePath.equals("")) {
			dir = savePath;
		} else {
			dir = pluginStoragePath;
		}
		File tmpSave = new File(dir + name);
		FsSdkLog.i(LOG_TAG, "getTempSavePath = "+tmpSave.getAbsolutePath());
		return tmpSave;
	}
	
    /**
     * Loads the jar with the app's private "outdex" directory for optimized dex and the app's
     * class loader as parent, then instantiates fullClassName with its no-argument constructor and
     * registers the result with BasicPlugin. The outcome is also posted to handler, so
     * ClassLoadNotify hears it on the handler thread after this method returns. On any exception
     * it posts DEX_PLUGIN_LOAD_FAILURE and returns null.
     */
    private LoadResult loadClass(File jarFile, FreeSkySdkPluginInfo pInfo) {
        Activity activity = FsSdkBasic.getActivity();
        File tmpDir = activity.getDir("outdex", 0);
        LoadResult ret = null;
        try {
            FsSdkLog.i(LOG_TAG, "loadClass "+jarFile.getAbsolutePath());
            DexClassLoader dexCL = new DexClassLoader(jarFile.getAbsolutePath(), tmpDir.getAbsolutePath(), FileUtils.getSoPath(activity), activity.getClassLoader());
            FsSdkLog.i(LOG_TAG, "DexClassLoader = "+dexCL);
            ret = new LoadResult();
            ret.jarVer = pInfo.pluginVerNumber;
            ret.jarName = pInfo.pluginName;
            ret.dexCls = dexCL;
            ret.mClass = dexCL.loadClass(fullClassName);
            ret.mImpl = ret.mClass.newInstance();
            BasicPlugin.getInstance().registerLoadResult(keyName, ret);
            String jarName = jarFile.getName();
            // Strips the four characters of ".jar" ("abc_12.jar" becomes "abc_12"); load adds
            // ".jar" back when it reads this name on the next run.
            FsSdkBasic.setLastPluginName(activity, keyName, jarName.substring(0, jarName.length() - 4));
            bClassLoaded = true;
            handler.obtainMessage(DEX_PLUGIN_LOAD_SUCCESS, ret).sendToTarget();
        } catch (Exception e) {
            FsSdkLog.i(LOG_TAG, "loadClass FAIL" +e.getMessage());
            handler.obtainMessage(DEX_PLUGIN_LOAD_FAILURE).sendToTarget();
            return null;
        }
        
        return ret;
    }

	// 保存Update库jar包
	final synchronized boolean saveJarFile(InputStream is, long size) {
		
		// JarDownloadThread calls this with the response stream. If saveName.jar already exists in
		// pluginStoragePath, it returns true without reading. Otherwise it writes to
		// getTempSavePath and renames the file to saveName.jar under savePath or
		// pluginStoragePath; a failed rename is only logged. It returns false for a null stream or
		// an exception while writing.
		File storedFile = null;
		if (is == null) {
			FsSdkLog.e(LOG_TAG, "saveJarFile is=null");
		} else {
			storedFile = new File(pluginStoragePath + saveName + ".jar");
			FsSdkLog.i(LOG_TAG, "saveJarFile -> " + storedFile.getAbsolutePath());
			if(storedFile.exists()) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return true;
			}
			File dest = getTempSavePath();
			FileOutputStream os = null;

			try {
				os = new FileOutputStream(dest);
				byte[] buf = new byte[1024 * 32];
				int len = 0;
				
				while ((len = is.read(buf)) > 0) {
					os.write(buf, 0, len);
					if (bShowLoadingDlg) {
						// The percentage uses bytes counted before this chunk: with size 100000
						// and 50000 bytes already written it sends 50.
						int percent = (int)(100*progressValue / size);
						handler.obtainMessage(PROGRESS_DIALOG_INCREASE, percent, 0).sendToTarget();
						progressValue += len;
					}
					try {
						// Each chunk of up to 32 KiB is followed by a 50 ms pause, so a 1 MiB jar
						// (32 chunks) takes at least 1.6 s.
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				os.flush();
				
				String dir = "";
				if(!savePath.equals("")) {
					dir = savePath;
				} else {
					dir = pluginStoragePath;
				}
				File dstFile = new File(dir + saveName + ".jar");
				// Any older file of the final name is deleted so the rename can take its place.
				if(dstFile.exists()) {
					dstFile.delete();
				}
				//rename the temp file to the final name
				boolean bRet = dest.renameTo(dstFile);

				if(!bRet) {
					FsSdkLog.e(LOG_TAG, "renameTo -> " + dstFile.getAbsolutePath()+"FAIL!");
				}

				return true;
			} catch (Exception e) {
				return false;
			} finally {
				try {
					os.close();
				} catch (Exception e) {
				}
				try {
					is.close();
				} catch (Exception e) {
				}
			}

		}
		return false;
	}
	
	/**
	 * Starts the check at once when BasicMid has a cached mid or getMid returns a positive value;
	 * otherwise the check starts only when onReceiveMid is called.
	 */
	private synchronized void updateReq() {
		if (BasicMid.getCachedMid() != -1) {
			updateReqReal();
		} else if (BasicMid.getInstance().getMid(this) > 0) {
			updateReqReal(); // the mid was on file: no callback comes
		}
	}
	
	private void updateReqReal() {
		new UpdateCheckThread(this).start();
	}
	
	private FreeSkySdkPluginInfo verifyJar(String file) {
		return AndroidJarPluginMaker.verify(file);
	}

	/**
	 * Runs on handler's thread and moves the update flow along. A successful check leads to a
	 * download or straight to DOWNLOAD_PLUGIN_SUCCESS. A downloaded jar is verified and recorded,
	 * and loaded only when nothing is loaded yet and a notifier waits. Failures report null
	 * results under the same conditions. Unknown codes return false.
	 */
	@Override
	public final boolean handleMessage(Message msg) {
		switch (msg.what) {
		case DEX_PLUGIN_LOAD_SUCCESS: {
			// 发送成功信息
			if (mNotify != null) {
				LoadResult ret = (LoadResult) msg.obj;
				mNotify.result(ret.jarName, ret.jarVer, ret.mClass, ret.mImpl);
			}
			FsSdkLog.i(LOG_TAG, "DEX_PLUGIN_LOAD_SUCCESS");
			return true;
		}

		case DEX_PLUGIN_LOAD_FAILURE: {
			// 发送失败信息
			if (mNotify != null) {
				mNotify.result(null, 0, null, null);
			}

			FsSdkLog.e(LOG_TAG, "DEX_PLUGIN_LOAD_FAILURE");
			return true;
		}

		case CHECK_UPDATE_SUCCESS: {
			FsSdkLog.i(LOG_TAG, "CHECK_UPDATE_SUCCESS");
			// A jar already stored under saveName skips the download and goes straight to
			// verification and loading.
			File file = new File(pluginStoragePath + saveName + ".jar");
			if (file.exists()) {
				FsSdkLog.i(LOG_TAG, "check update success but local exist\n\t" + file.getAbsolutePath());
				handler.sendEmptyMessage(DOWNLOAD_PLUGIN_SUCCESS);
				return true;
			}
			
			// Nothing is downloaded only when the server says "not new" and gives an empty URL; a
			// non-empty URL is downloaded even when isNew is false.
			if (!isNew && jarURL.equals("")) {
				FsSdkLog.i(LOG_TAG, "no new");
				handler.sendEmptyMessage(DOWNLOAD_PLUGIN_FAILURE);
			} else {
				if (bShowLoadingDlg) {
					mDialog = new ProgressDialog(FsSdkBasic.getActivity());
					mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mDialog.setMessage("\t插件加载中，请稍候...");
					mDialog.setCancelable(false);
					mDialog.show();
				}

				downloadJarFile();
			}
			
			return true;
		}
	
		case CHECK_UPDATE_FAILURE: {
			// Only a load that has no class yet reports failure; after a local jar was loaded, a
			// failed check stays silent.
			if (!updateOnly && !bClassLoaded && mNotify != null) {
				mNotify.result(null, 0, null, null);
			}
			
			FsSdkLog.i(LOG_TAG, "CHECK_UPDATE_FAILURE");
			if (!updateOnly) {
			}
			return true;
		}
	
		case DOWNLOAD_PLUGIN_SUCCESS: {
			if (bShowLoadingDlg && mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}

			File realSave = getRealSavePath();
			FreeSkySdkPluginInfo pInfo = null;
			try {
				 pInfo = verifyJar(realSave.getAbsolutePath());
			} catch (Exception e) {
			}

			// A jar that fails verification, or throws while being verified, is treated as a
			// failed download.
			if(pInfo == null) {
				handler.sendEmptyMessage(DOWNLOAD_PLUGIN_FAILURE);
				return true;
			}
			String shortName = pInfo.pluginName;
			// The plugin name is kept up to its first underscore ("abc_12" becomes "abc"); a name
			// without an underscore is kept whole. It is recorded with saveName so the next load
			// starts from the new jar.
			if(!shortName.equals("")) {
                if (shortName.contains( "_" ))
				    shortName = pInfo.pluginName.split("_")[0];
			}
			Activity activity = FsSdkBasic.getActivity();
			FsSdkBasic.setLastPluginName(activity, shortName, saveName);

			if (!updateOnly && !bClassLoaded && mNotify != null) {
				// 是否打印插件类型
                if(FsSdkBasic.isTest()){
                    FsSdkLog.showScreenLog("插件来自网络");
                }
				
				// loadClass posts its own success or failure message, and that second message
				// triggers the notify.
				loadClass(realSave, pInfo);

			}
			// 获取最新插件时不再获取推荐
			if (!updateOnly) {
				doDownLoadNextFile();
			}
			FsSdkLog.i(LOG_TAG, "DOWNLOAD_PLUGIN_SUCCESS");
			return true;
		}
	
		case DOWNLOAD_PLUGIN_FAILURE: {
			if (bShowLoadingDlg && mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			
			if (!updateOnly && !bClassLoaded && mNotify != null) {
				mNotify.result(null, 0, null, null);
			}

			if (!updateOnly) {
				doDownLoadNextFile();
			}
			FsSdkLog.e(LOG_TAG, "DOWNLOAD_PLUGIN_FAILURE");
			return true;
		}
	
		case PROGRESS_DIALOG_INCREASE:
			if (bShowLoadingDlg) {

			}
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the LoadResult when a local jar verified and loaded synchronously. It returns null
	 * when it falls back to the network or fails, and the result then arrives later through
	 * notify, with null arguments on failure. Each call overwrites the shared fields that the
	 * background threads and handler read.
	 */
	public final LoadResult load(String keyName, String fullClassName, ClassLoadNotify notify, int model) {
		// A missing key or class name reports failure through notify at once.
		if(null==keyName || null==fullClassName){
			mNotify = notify;
			errorCallback();
			return null;
		}

		FsSdkLog.i(LOG_TAG, "load("+keyName+")");
		if ((model == -1) || (model == 1)) {
			bShowLoadingDlg = true;
		} else {
			bShowLoadingDlg = false;
		}
		
		mNotify = notify;
		this.keyName = keyName;
		this.assetsName = keyName + ".jar";
		this.fullClassName = fullClassName;
		this.progressValue = 0;
		this.version = 0;
		File insideJarFile = null;

        Activity activity = FsSdkBasic.getActivity();
        boolean isSdMounted = FileUtils.isSDMounted();
        long storePluginLeftSpace = FileUtils.getSDLeftSpace();
 
        // 4*1024*1024 is 4194304 bytes. With a mounted SD card that has at least that much free,
        // internal space isn't checked; otherwise under 2 MiB of internal space aborts the load.
        if (isSdMounted && storePluginLeftSpace >= 4*1024*1024) {// SD左剩余大于4M,4*1024*1024
                this.pluginStoragePath = FileUtils.getDirPathInPrivate( activity, "freesky.plugins" ); // 插件只存私有目录,外部存储的jar可被其他应用替换
        } else {
            long romLeftSpace = FileUtils.getROMLeft();
            if (romLeftSpace < 2*1024*1024) {
                Toast.makeText(activity, "手机内存不足，无法加载SDK！", Toast.LENGTH_SHORT).show();
                errorCallback();
                return null;
            } else {
                this.pluginStoragePath = FileUtils.getDirPathInPrivate( activity, "freesky.plugins" );
                FsSdkLog.i(LOG_TAG, "SD not mounted, use private");
            }
        }

        FileUtils.createDir( new File( this.pluginStoragePath ) );
        
        // The recorded name is tried first; an empty name, a missing file or a jar that fails
        // verification all fall back to checkAssets.
        String lastPluginName = FsSdkBasic.getLastPluginName(activity, keyName);
		if(lastPluginName.equals("")) {
			insideJarFile = checkAssets(activity);
		} else {
			boolean fileNotExist;
			inputJarName = lastPluginName + ".jar";
            // Applies a staged "_tmp" download of the recorded jar before the file is opened.
            checkAndUseLatestPlugin( this.pluginStoragePath );
			insideJarFile = new File(pluginStoragePath, lastPluginName + ".jar");
			fileNotExist = !insideJarFile.exists();
			if(fileNotExist) {
				insideJarFile = checkAssets(activity);
			} else {
                // 是否打印插件类型
                try {
                    verifyJar(insideJarFile.getAbsolutePath());
                    if(FsSdkBasic.isTest()){

                        FsSdkLog.showScreenLog("插件来自本地");
                    }
                } catch (Exception e) {
                    insideJarFile.delete();
                    insideJarFile = checkAssets(activity);
                }
            }
		}
		
		// With no local jar, the update check must supply the plugin, and the result comes only
		// through notify.
		if (insideJarFile == null) {
			checkUpdate();
			return null;
		}
		
		FreeSkySdkPluginInfo pInfo = null;
		try {
			pInfo = verifyJar(insideJarFile.getAbsolutePath());
			if (model == 1) {
				bShowLoadingDlg = true;
			} else {
				bShowLoadingDlg = false;
			}
		} catch (Exception e) {//校验失败则重新下载
			// A corrupt jar is removed so the next attempt doesn't pick it up again.
			insideJarFile.delete();
			checkUpdate();
			return null;
		}
		
		this.version = pInfo.pluginVerNumber;
		FsSdkLog.i(LOG_TAG, "real load file:"+insideJarFile);
		long t = System.currentTimeMillis();
		LoadResult rst = loadClass(insideJarFile, pInfo);
		long u = System.currentTimeMillis()-t;
		
		Log.e(LOG_TAG, "load jar useTime:"  + u);
		// Set before the check, so a newer jar found now is stored for the next run instead of
		// replacing the class just loaded.
		updateOnly = true;
		checkUpdate();
		return rst;
	}

	@Override
	public final void onReceiveMid(int result) {
		updateReqReal();		
	}
	
	/**
	 * Starts a background check and download for keyName at the given version without loading
	 * anything. With mNotify cleared and updateOnly set, a success only stores the jar and records
	 * it as the last plugin name.
	 */
	public final void updateOnly(String keyName, long version) {
		if(null==keyName){
			return;
		}
		Activity activity = FsSdkBasic.getActivity();
		FsSdkLog.i(LOG_TAG, "updateOnly(" + keyName + "," +version+")");
		
		updateOnly = true;
		mNotify = null;
		this.keyName = keyName;
		this.version = version;
		String lastPluginName = FsSdkBasic.getLastPluginName(activity, keyName);
		inputJarName = lastPluginName + ".jar";
		fullClassName = null;
		this.progressValue = 0;
		
        boolean isSdMounted = SdCardUtil.isSdMounted();
        long storePluginLeftSpace = SdCardUtil.getSdLeftSpace();
 
        if (isSdMounted && storePluginLeftSpace > 4*1024*1024) {// SD左剩余大于4M,4*1024*1024
                this.pluginStoragePath = FileUtils.getDirPathInPrivate(activity, "freesky.plugins"); // 同load: 插件只存私有目录
        } else {
            this.pluginStoragePath = FileUtils.getDirPathInPrivate(activity, "freesky.plugins");
        }

		FileUtils.createDir( new File( pluginStoragePath ) );
        
        // Applies any staged "_tmp" copy of the recorded jar before asking for a newer one.
        this.checkAndUseLatestPlugin( pluginStoragePath );

		updateReq();
	}
	
}
