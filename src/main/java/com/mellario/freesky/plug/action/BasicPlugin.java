/*
 * Serves as the platform's basic-service singleton. It loads the native FreeSky library at class
 * initialization, sets up crash handling, MID lookup and data-point reporting in init, and
 * forwards the host Activity's lifecycle calls to every loaded plugin jar by reflection. Plugin
 * jars register a LoadResult under a key name, and that map is the only source for lifecycle
 * dispatch and class-loader lookup. Reporting starts only once BasicMid caches a positive MID;
 * otherwise MidCallback finishes the setup later. recyle clears the static instance, so the next
 * getInstance builds a fresh object with an empty plugin map and no reporter.
 */
package com.mellario.freesky.plug.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;

import com.mellario.freesky.IFreeSkyAppUpdate;
import com.mellario.freesky.LoadResult;
import com.mellario.freesky.basic.DownParce;
import com.mellario.freesky.basic.FsSdkApk;
import com.mellario.freesky.basic.FsSdkBasic;
import com.mellario.freesky.basic.FsSdkDevice;
import com.mellario.freesky.basic.FsSdkLog;
import com.mellario.freesky.basic.IDataSubmitCb;
import com.mellario.freesky.basic.IFsSdkBasic;
import com.mellario.freesky.basic.IFsSdkMidCb;
import com.mellario.freesky.dynamicload.ClassLoadNotify;
import com.mellario.freesky.plug.dynamicload.JarLoader;
import com.mellario.freesky.service.FsSdkService;
import com.mellario.fsutil.cmmn.CmmnNet;
import com.mellario.fsutil.cmmn.SdCardUtil;

import dalvik.system.DexClassLoader;

import it.sauronsoftware.base64.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * <p>提供基础服务封装</p>
 */
public final class BasicPlugin implements IFsSdkBasic {
	
	private static final String TAG = "FsSdkBasicAct";
	
	/**
	 * Created lazily without synchronization, and set back to null by recyle.
	 */
	private static BasicPlugin instance = null;
	private AppUpdater appUpdater = null;
	private BasicReport report = null;
	
	/**
	 * Created only after a positive MID exists, either in init or by MidCallback. It stays null
	 * until then, and every use checks for null first.
	 */
	public DataPointReporter reporter;
	
	/**
	 * 在运行过程中，作为插件加载的各补丁jar保存加载结果
	 * 接口方法统一依赖这个容器，确保统一的生命周期处理
	 */
	private HashMap loadResults = new HashMap(5);
	
	private BasicMid mid;
	private FsSdkApk appInfo;
	
	static {
		FsSdkLog.d(TAG, "try to load libFreeSky.so");
        // Runs once, before any instance exists, so every entry point depends on libFreeSky being
        // loadable.
        System.loadLibrary("FreeSky");	 
        FsSdkLog.d(TAG, "load libFreeSky.so suc!");
	}
	/**
	 * <p>获取BasicPlugin单例</p>
	 * @return BasicPlugin
	 */
	public static BasicPlugin getInstance() {
		try {
			if(instance == null) {
				
				instance = new BasicPlugin();
			}		
		} catch(Exception e) {
			e.printStackTrace();
		}
		return instance;
	}
	
	private BasicPlugin() {

	}
	
	/**
	 * <p>显示提示息</p>
	 * @param msg 提示信息
	 */
	private void showToast(final String msg) {
		// Toasts must be shown on the UI thread, so the message is posted to the current host
		// Activity.
		FsSdkBasic.getActivity().runOnUiThread(new ToastRunnable(this, msg));
	}
	
	/**
	 * <p>反射调用包扩的各种接口方法</p>
	 * @param name  方法名，参考IFsSdkBasic
	 * @param clazz  派发的对象类类型
	 * @param data  派发的对象实例
	 */
	private void invokeOnPlugins(String name, Class clazz, Object data) {
		LoadResult result;
		Method method;
		
		// Calls each registered plugin in turn. When data is null, the no-argument overload is
		// looked up whatever clazz is. A missing or failing method is logged and skipped, so the
		// remaining plugins still receive the call.
		Set set = loadResults.entrySet();
		Iterator iter = set.iterator();
		while(iter.hasNext()) {
			Map.Entry entry = (Map.Entry)iter.next();
			result = (LoadResult)(entry.getValue());
			if(result != null) {
				try {
					if(data != null) {
						// getMethod finds only public methods, inherited ones included, whose
						// single parameter is exactly clazz.
						method = result.mClass.getMethod(name, clazz);
						method.invoke(result.mImpl, data);
					} else {
						method = result.mClass.getMethod(name);
						method.invoke(result.mImpl);
					}
				} catch(Exception e) {
					FsSdkLog.e(TAG, result.jarName + ":call " + name + " FAIL!" + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * <p>获取指定名称的加载结果</p>
	 * @param name 注册时使用的名称
	 * @return 加载结果，参考<code>LoadResult</code>
	 */
	private LoadResult getLoadResult(String name) {
		return (LoadResult)this.loadResults.get(name);
	}
	
	private DataPointReporter getReporter() {
		return this.reporter;
	}
	
	/**
	 * <p>注册Jar包加载结果</p>
	 * @param keyName 该Jar包的插件名
	 * @param result 该Jar包加载后的加载结果
	 */
	public void registerLoadResult(String keyName, LoadResult result) {
		// Registering again under the same key replaces the earlier result.
		this.loadResults.put(keyName, result);
	}

	/**
	 * <p>检查应用更新</p>
	 * @param cb 用户指定的检查更新回调函数
	 */
	public void checkUpdate(final IFreeSkyAppUpdate cb) {
		FsSdkLog.i(TAG, "checkUpdate cb:" + cb);
		if (SdCardUtil.isMounted()) {
			// Below this available-size threshold, a toast is shown and no updater is created.
			if (SdCardUtil.getAvailableSize() < 4194304L) {
				showToast("内存卡空间不足，请整理内存卡");
				return;
			}
			// Replaces any earlier updater, so onDestroy and recyle cancel only the latest one's
			// notification.
			appUpdater = new AppUpdater(cb);
			appUpdater.startUpdate();
		} else {
			showToast("内存卡不存在，无法更新应用");
			return;
		}		
	}
	
	/**
	 * <p>上报用户设置的数据点</p>
	 * @param context 应用窗口上下文
	 */
	public void dataSubmit(Context context, final String event, final String ext1, final String ext2,
			final String ext3, final IDataSubmitCb cb) {
		BasicMid.getInstance();
		// BasicMid.getInstance is called first so the MID holder exists before its static cache is
		// read. A submission is dropped silently when the cached MID is zero or negative.
		int cachedMid = BasicMid.getCachedMid();
		if(cachedMid > 0) {
			FsSdkLog.i(TAG, "dataSubmit(" + event + "," + ext1 + "," + ext2 + "," + ext3 + "," 
					+ cb + ")");
			
			// Each accepted call starts its own DataReporter thread, which carries the caller's
			// callback.
			final DataReporter dr = new DataReporter(context, event, ext1, ext2, ext3, cb);
			dr.start();
		}
	}
	
	/**
	 * <p>二进制数据经A变换为字符串</p>
	 * @param data 二进制数据
	 * @return 字符串
	 */
	public String fsToolsA(byte[] data) {
		// fsToolsA to fsToolsD each hand the bytes straight to the matching transform in
		// FsSdkToolsAct.
		return FsSdkToolsAct.A(data);
	}
	
	/**
	 * <p>二进制数据经B变换为字符串</p>
	 * @param data 二进制数据
	 * @return 字符串
	 */
	public String fsToolsB(byte[] data) {
		return FsSdkToolsAct.B(data);
	}

	/**
	 * <p>二进制数据经C变换为字符串</p>
	 * @param data 二进制数据
	 * @return 字符串
	 */
	public String fsToolsC(byte[] data) {
		return FsSdkToolsAct.C(data);
	}

	/**
	 * <p>二进制数据经D变换为字符串</p>
	 * @param data 二进制数据
	 * @return 字符串
	 */
	public String fsToolsD(byte[] data) {
		return FsSdkToolsAct.D(data);
	}
	
	/**
	 * <p>获取本应用信息</p>
	 * @return <code>FsSdkApk</code>
	 */
	public FsSdkApk getAppInfo() {
		FsSdkLog.i(TAG, "getAppInfo");
		// Rebuilt from the current host Activity on every call rather than cached.
		return BasicAppInfo.getAppInfo(FsSdkBasic.getActivity());
	}
	
	/**
	 * <p>获取设备信息</p>
	 * @return <code>FsSdkDevice</code>
	 */
	public FsSdkDevice getDeviceInfo() {
		FsSdkLog.i(TAG, "getDeviceInfo");
		return BasicDevice.getInstance().getDeviceInfo();
	}
	
	/**
	 * <p>获取DexClassLoader</p>
	 * @param keyName 注册加载结果时使用的插件名
	 * @return <code>DexClassLoader</code>
	 */
	public DexClassLoader getDexClassLoader(String keyName) {
		LoadResult result = (LoadResult)this.loadResults.get(keyName);
		// Returns null when no plugin is registered under keyName.
		return result != null ? result.dexCls : null;
	}

	/**
	 * <p>获取MID回调设置</p>
	 * @param cb 用户设置的回调参数
	 * @return 回调设置结果
	 */
	@Override
	public int getMID(IFsSdkMidCb cb) {
		FsSdkLog.i(TAG, "getMID cb:" + cb);
		BasicMid bm = BasicMid.getInstance();
		return bm.getMid(cb);
	}
	
	/**
	 * <p> 读取渠道以及应用字段</p>
	 * @param key 用户在APK包中配置的字段名
	 * @return 字段值, 或者null
	 */
	public String getUsrField(String key) {
		// 读取assets中的freesky文件
		String value = null;
		try{
			Activity activity = FsSdkBasic.getActivity();
            AssetManager am = activity.getAssets();
            // The asset is opened and fully decoded again on every lookup, so each key costs a
            // complete read.
            InputStream is = am.open("freesky");
            String line;
            String msg = "";

            if(is != null){
            	// 读取文件的内容全都读出来
            	InputStreamReader inputReader = new InputStreamReader(is);
            	BufferedReader buffReader = new BufferedReader(inputReader);
            	while((line = buffReader.readLine())!= null)
            	{
            		// Every line is rejoined with a trailing newline before the whole text is
            		// Base64-decoded.
            		msg += line + "\n";
            	}
            	// 关闭文件
            	is.close();
            }
            is.close();

            // The decoding chain is Base64 text, then transform C, then JSON. Any failure along
            // it, including a key absent from the JSON, is logged and makes the method return
            // null.
            String decoded = Base64.decode(msg);
            String detail = this.fsToolsC(decoded.getBytes());
            JSONObject obj = new JSONObject(detail);
            value = obj.getString(key);
			
		}catch(Exception e){
			FsSdkLog.e(TAG, String.valueOf(e));
		}
		return value;
	}

	/**
	 * <p>FreeSky平台初始化</p>
	 * @param activity 宿主Activity
	 */
	@Override
	public void init(Activity activity) {
		FsSdkLog.i(TAG, "init");
		// The crash handler is installed first, so uncaught exceptions in the rest of
		// initialization already go through it.
		CrashHandler crashHandler = CrashHandler.getInstance();
		// 注册crashHandler 会进行异常处理 保存日志
		crashHandler.init(activity);
		// 获取保存的 MID (内存中或mid文件中)
		BasicMid.getInstance().getMid(null);
		// A positive cached MID selects immediate reporting. Zero or less registers MidCallback so
		// the same setup happens once a MID arrives.
		int cachedMid = BasicMid.getCachedMid();
		// OK mid 保存  正常的上报数据
		if(cachedMid > 0) {
			// The reporter is created even without a network, so setDataPoint can hand it points.
			// Sending begins here only when a network is active; otherwise it begins in onResume.
			reporter = new DataPointReporter(activity);
			boolean isNetworkActive = CmmnNet.isNetworkActive(activity);
			if(isNetworkActive) {
				// 正常的处理数据
				reporter.startReport();
			}
			// 上报本地log crash
			CrashLogUploader clu = new CrashLogUploader();
			// Crash logs are uploaded here only on the known-MID path; otherwise MidCallback
			// uploads them.
			clu.uploadCrashLogs();
			
		} else {
			// 无mid 继续获取mid
			BasicMid.getInstance().getMid(new MidCallback(this,activity));
		}
		// 上报系统激活信息
		this.sysReportActive();
		// 上报LBS 信息 系统LBS
		this.sysReportLBS();
		FsSdkLog.i(TAG, "basic plugin init suc!");
		FsSdkLog.showScreenLog("basic plugin init suc!");
	}

	/**
	 * <p>加载插件</p>
	 * @param keyName 插件名
	 * @param className 插件类全名
	 * @param notify 回调参数
	 */
	public void loadPlugJar(String keyName,String className, ClassLoadNotify notify,int model) {
		 // Each request uses a new JarLoader, and model is passed through unchanged.
		 new JarLoader().load(keyName,className, notify,model);
	}

	/**
	 * <p>宿主Activity的onConfigurationChanged</p>
	 * @param conf 配置
	 */
	public void onConfigurationChanged(Configuration conf) {
		this.invokeOnPlugins("onConfigurationChanged", 
				Configuration.class, conf);
		FsSdkLog.i(TAG, "onConfigurationChanged()");
	}

	/**
	 * <p>宿主Activity的onCreate</p>
	 */
	public void onCreate() {
		// The null class and null data select each plugin's no-argument onCreate.
		this.invokeOnPlugins("onCreate", null, null);	
		FsSdkLog.i(TAG, "onCreate()");
	}

	/**
	 * <p>宿主Activity的onDestory</p>
	 */
	public void onDestroy() {
		// check SIGNLETON
		if(instance != null) {
			// After recyle the static instance is null, so this whole block is skipped.
			if(appUpdater != null) {
				appUpdater.cancelNotification();
			}
			this.invokeOnPlugins("onDestroy", null, null);
			FsSdkLog.i(TAG, "onDestory()");
		}
	}

	/**
	 * <p>宿主Activity的onPause</p>
	 */
	@Override
	public void onPause() {
		if(reporter != null) {
			Activity act = FsSdkBasic.getActivity();
			// Reporting stops only when the Activity is actually finishing, not on an ordinary
			// pause.
			if(act.isFinishing()) {
				
				reporter.stopReport();
			}
		}
		this.invokeOnPlugins("onPause", null, null);
		FsSdkLog.i(TAG, "onPause()");
	}

	/**
	 * <p>宿主Activity的onResume</p>
	 */
	@Override
	public void onResume() {
		if(reporter != null) {

			// Restarts reporting on every resume without the network check that init makes.
			reporter.startReport();
		}
		this.invokeOnPlugins("onResume", null, null);
		FsSdkLog.i(TAG, "onResume()");
	}

	@Override
	public void recyle() {
		// check SIGNLETON
		if(instance != null) {

			// Stops reporting and the update notification, then clears the singleton. Later
			// onDestroy and recyle calls are then skipped, and getInstance creates a new object.
			if(this.reporter != null) {
				this.reporter.stopReport();
			}
			if(appUpdater != null) {
				appUpdater.cancelNotification();
			}
			// 重置为空 不在进行判断
			instance = null;
			FsSdkLog.i(TAG, "recyle");
		}
	}

	/**
	 * <p>设置数据点</p>
	 * <p>向数据点管理器插入一条数据点</p>
	 * @param event 事件ID
	 * @param ext1 第一个扩展字段
	 * @param ext2 第二个扩展字段
	 * @param ext3 第三个扩展字段
	 */
	@Override
	public void setDataPoint(Context context, final String event, final String ext1, final String ext2,
			final String ext3) {
		// Points are dropped silently until a reporter exists and a positive MID is cached.
		if(reporter != null) {
			BasicMid.getInstance();
			int cachedMid = BasicMid.getCachedMid();
			if(cachedMid > 0) {
				FsSdkLog.i(TAG, "setDataPoint(" + event + "," + ext1 + "," + ext2 + "," + ext3 + ")");
				reporter.insertDataPoint(event, ext1, ext2, ext3);
			}
		}
	}

	@Override
	public void startDownloadService(DownParce para) {
		FsSdkLog.i(TAG, "startDownloadService");
		if(para != null) {
			Context context = FsSdkBasic.getAppContext();
			Intent intent = new Intent(context, FsSdkService.class);
			// The DownParce travels to FsSdkService as the SERVICE_DOWNLOAD extra. The intent is
			// built on the application context but started from the host Activity.
			intent.putExtra("SERVICE_DOWNLOAD", para);
			Activity activity = FsSdkBasic.getActivity();
			activity.startService(intent);
		}
	}
	
	
	/**
	 * 上报系统激活事件
	 */
	public void sysReportActive() {
		FsSdkLog.i(TAG, "sysReportActive");
		// The report field limits the activation report to once per BasicPlugin instance; a new
		// instance after recyle sends it again.
		if(report == null) {
			report = BasicReport.newSysActReport();
			report.reportNow();
		}
	}
	/**
	 * <p>上报地理信息(LBS)</p>
	 */
	public void sysReportLBS() {
		FsSdkLog.i(TAG, "sysReportLBS");
		// Unlike the activation report, a new LBS report is built and sent on every call.
		BasicReport report = BasicReport.newLbsReport();
		report.reportNow();
	}

	/**
	 * <p>联网更新jar</p>
	 * @param keyName 插件名
	 * @param version 版本号
	 */
	@Override
	public void updateOnly(String keyName, long version) {
		new JarLoader().updateOnly(keyName,version);
	}

	@Override
	public void userReportActive() {
		FsSdkLog.i(TAG, "userReportActive");
		// A new user activation report is built and sent on every call.
		BasicReport report = BasicReport.newUsrActReport();
		report.reportNow();
	}
}
