/*
 * Once init has run, this replaces the process-wide default uncaught-exception handler. On a crash
 * it shows a toast on a separate looper thread and collects the app version and every readable
 * Build field into a shared map. It then writes that map and the stack traces to a timestamped
 * file in the crash directory, waits three seconds and kills the process. CrashLogUploader later
 * sends these crash- files as data points. init must run before any crash, because handleException
 * reads the stored context.
 */
package com.mellario.freesky.plug.action;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.mellario.freesky.basic.BasicUtil;
import com.mellario.freesky.common.FileUtils;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p> 崩溃统计处理(单例模式)</p>
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
	
	/** FsSdk Context */
	Context context;
	
	/**
	 * Created eagerly, so getInstance never returns null.
	 */
	private static CrashHandler instance = new CrashHandler();
	
	/** 系统默认的UncaughtException处理类 */
    private Thread.UncaughtExceptionHandler defaultHandler;
    
    /** 用来存储设备信息和异常信息 */
    private Map extraInfo = new HashMap();
    
    /**
     * The pattern runs from year down to seconds with hyphens, so log names sort by time and
     * contain no separator characters.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    
    /** 保证只有一个CrashHandler实例 */
    private CrashHandler() {}
    
    /**
     * <p>获取CrashHandler实例</p>
     * @return CrashHandler
     */
    public static CrashHandler getInstance() {
        return instance;
    }
    
	/**
	 * <p>初始化 向系统设置此默认处理器</p>
	 * @param context
	 */
	public void init(Context context) {
		this.context = context;
		// The previous handler is kept so a crash can be passed on whenever handleException
		// declines it.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
	}

    /**
     * <p>当UncaughtException发生时，转入该函数来处理</p>
     */
    public void uncaughtException(Thread t, Throwable e) {
    	// 打印出当前调用栈信息
        e.printStackTrace();
        // 此处不上报崩溃信息
        if(!handleException(e) && defaultHandler != null) {
 
            // 未处理时交给系统默认的Handler处理
            defaultHandler.uncaughtException(t, e);
        } else {
            // 否则由我们自己来处理
            try {
                // handleException returns false only for a null throwable, so in practice every
                // crash reaches this pause. The pause gives the toast thread time to show its
                // message before the process ends.
                Thread.sleep(3000);
            } catch(InterruptedException ie) {
            }
            // 退出程序
            android.os.Process.killProcess(android.os.Process.myPid());
            // System.exit follows killProcess as a second way of ending the process.
            System.exit(1);
        }
    }
    
    /**
     * <p>在保存日志之前的行为处理</p>
     * @param ex 未定义的异常
     * @return true表示已处理该异常
     */
    @SuppressWarnings("unchecked")
	private boolean handleException(Throwable ex) {
    	boolean handle = false; 
    	if(ex != null) {
    		// The toast runs on its own thread with its own Looper, so it does not depend on the
    		// crashing thread being able to show UI.
    		new ToastThread(this).start();
    		// 使用Toast来显示异常信息
    		// 收集设备信息  
            PackageManager pm = this.context.getPackageManager();
            try {
                // If the package cannot be found, the version keys are simply not added.
                PackageInfo pi = pm.getPackageInfo(this.context.getPackageName(), PackageManager.GET_ACTIVITIES);
                if(pi != null) {
                	// A null versionName is stored as the literal text null.
                	String versionName = pi.versionName == null ? "null" : pi.versionName;
                	String versionCode = pi.versionCode + "";
                	extraInfo.put("versionName", versionName);
                	extraInfo.put("versionCode", versionCode);
                }
            } catch(PackageManager.NameNotFoundException e) {
            }
            // Copies every field declared on Build by reflection. Instance fields and null values
            // throw inside the loop and are skipped.
            Field[] fields = Build.class.getDeclaredFields();
            for (Field field : fields) {
                try {
                    field.setAccessible(true);
                    extraInfo.put(field.getName(), field.get(null).toString());
                } catch(Exception e) {
                }
            }
            // 保存日志文件 
            saveCrashLog(ex);
            handle = true;
    	}
    	return handle;
    }
    
    /**
     * <p>保存错误日志到SD卡</p>
     * <p>错误日志文件在以后将被<code>CrashLogUploader</code>上传到服务器</p>
     * @param ex 异常对象
     * @return 日志名 或者 null
     */
    private String saveCrashLog(Throwable ex) {
    	StringBuffer sb = new StringBuffer(); 
    	// 以当前时间创建log文件 
    	long timestamp = System.currentTimeMillis(); 
    	String formatTime = dateFormat.format(new Date());
    	String packageName = context.getPackageName();
    	// For example, a crash at timestamp 1000 produces crash-<formatted time>-1000.log. The
    	// millisecond suffix separates crashes within the same second, and the crash- prefix is
    	// what CrashLogUploader filters on.
    	String logFileName = "crash-" + formatTime + "-" + timestamp + ".log"; 
    	sb.append("FileName=" + logFileName + "\n");
    	sb.append("PackageName=" + packageName + "\n");
    	
    	// 存储设备信息和异常信息
    	Iterator iter = extraInfo.entrySet().iterator();
    	while(iter.hasNext()) {
    		Map.Entry entry = (Map.Entry)iter.next();
    		String key = (String)entry.getKey();
    		String value = (String)entry.getValue();
    		sb.append(key + "=" + value + "\n");
    	}
    	
    	Writer writer = new StringWriter();
    	PrintWriter pWriter = new PrintWriter(writer);
    	ex.printStackTrace(pWriter);

    	// 存储调用栈信息
    	Throwable cause = ex.getCause();
    	// After the full trace of ex, each cause in the chain is printed again on its own.
    	while(cause != null) {
    		cause.printStackTrace(pWriter);
    		cause = cause.getCause();
    	}
    	pWriter.close();
    	sb.append(writer.toString());
    	try {
	    	// The file is written only when external storage is mounted. Otherwise the name is
	    	// still returned even though nothing was saved.
	    	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	    		String logDirPath = BasicUtil.CRASH_DIR_PATH;
	    		FileUtils.createDir(logDirPath);
	    		FileOutputStream fos = new FileOutputStream(logDirPath + logFileName); 
	    		try {
	    			fos.write(sb.toString().getBytes()); 
	    		} finally {
	    			fos.close(); 
	    		}
	    	}
    	} catch(Exception e) {
    		// Null signals a failed write, and handleException does not check the return value.
    		logFileName = null;
    	}
    	return logFileName;
    }
    
    /**
     * <p>收集应用版本及设备信息</p>
     * @param context 上下文
     */
    private void collectDeviceInfo(Context context) {
    	// Gathers the same version and Build data that handleException collects inline, into the
    	// shared extraInfo map.
    	try {
    		PackageManager pm = context.getPackageManager();
            // 得到该应用的信息
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if(pi != null) {
            	String versionName = pi.versionName == null ? "null" : pi.versionName;
            	String versionCode = pi.versionCode + "";
            	extraInfo.put("versionName", versionName);
            	extraInfo.put("versionCode", versionCode);
            }
    	} catch(PackageManager.NameNotFoundException e) {
    	}
    	Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                extraInfo.put(field.getName(), field.get(null).toString());
            } catch(Exception e) {
            }
        }
    }
}
