/*
 * Turns update progress events into Messages for the updater's UI handler, one fixed what code per
 * progress state. It also carries static helpers that read CPU details from kernel sysfs and
 * procfs files. The helpers don't touch the listener's state. When reading fails they fall back to
 * "N/A", null, an empty string or 1. onProgress needs the updater passed to the public
 * constructor, because every handled state dereferences updater.uiHandler.
 */
package com.mellario.freesky.plug.action;

import android.os.Message;

import com.mellario.freesky.basic.FsSdkLog;
import com.mellario.freesky.plug.deltaupdata.UpdateProgressCallback;
import com.mellario.freesky.plug.deltaupdata.UpdateProgressState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

/**
 * 处理更新进度的监听器
 */
public class CpuInfoListener implements UpdateProgressCallback {

	/**
	 * Set only by the public constructor. onProgress reads its uiHandler, so a null updater fails
	 * at the first event.
	 */
	AppUpdater updater; // 更新器，持有UI Handler

	/**
	 * The private no-arg constructor keeps callers on the constructor that supplies an updater.
	 */
	private CpuInfoListener() {
	}

	public CpuInfoListener(AppUpdater updater) {
		super();
		this.updater = updater;
	}
	 /**
     * 获取CPU最大频率（单位KHZ）
     */
    public static String getCpuMaxFreq() {
        String result = "";
        ProcessBuilder cmd;
        try {
            String[] args =
                {
                        "/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"
                };
            // Runs cat as a child process instead of opening the file directly, then collects its
            // standard output in 24-byte chunks.
            cmd = new ProcessBuilder(args);

            Process process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] re = new byte[24];
            while (in.read(re) != -1) {
                result = result + new String(re);
            }
            in.close();

        } catch (IOException ex) {
            ex.printStackTrace();
            // A failure to start the process or to read its output yields "N/A". Output that is
            // empty after trimming also becomes "N/A" below.
            result = "N/A";
        }
        result = result.trim();
        if (result.length() == 0) {
            result = "N/A";
        }
        return result;
    }

    /**获得CPU型号
     */
    public static String getCpuModel()
    {
        try
        {
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr);
            String text = br.readLine();
            br.close();
            // Splits the first line of /proc/cpuinfo at the first colon followed by whitespace,
            // keeping at most two parts, so later colons stay inside the value. For example,
            // "Processor\t: ARMv7 rev 2" gives "ARMv7 rev 2".
            String[] array = text.split(":\\s+", 2);
            return array[1];
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Reached only when the file cannot be opened or read, so callers must handle null.
        return null;
    }

    /**
     * 功能：获取CPU核数
     */
    public static int getCpuCount()
    {
        int coreCount = 1;
        try 
        {
            File dir = new File("/sys/devices/system/cpu/");
            // The core count is the number of entries under the cpu directory that CpuFileFilter
            // accepts.
            File[] files = dir.listFiles(new CpuFileFilter());
            coreCount = files.length;
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
            // listFiles returns null when the directory cannot be listed. The resulting exception
            // lands here and the count falls back to 1.
            coreCount = 1;
        }
        return coreCount;
    }

    /**
	 * 读取 CPU 最小频率
	 */
	@SuppressWarnings("unused")
	private static String getCpuMinFreq() {
		String result = "";
		ProcessBuilder cmd;
		try {
			String[] args =
				{ "/system/bin/cat",
					"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq" };
			cmd = new ProcessBuilder(args);

			Process process = cmd.start();
			InputStream in = process.getInputStream();
			byte[] re = new byte[24];
			while (in.read(re) != -1) {
				result = result + new String(re);
			}
			in.close();
		} catch (IOException ex) {
			ex.printStackTrace();
			result = "N/A";
		}
		// Unlike the max-frequency reader, empty output comes back as "" rather than "N/A".
		return result.trim();
	}

	/**
	 * 读取CPU当前的频率
	 */
	@SuppressWarnings("unused")
	private static String getCurrentCpuFreq() {
		// Stays "N/A" if the frequency file is missing or unreadable.
		String result = "N/A";
		try {
			FileReader fr = new FileReader(
				"/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
			BufferedReader br = new BufferedReader(fr);
			String text = br.readLine();
			result = text.trim();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 读取 /proc/cpuinfo 第二行的取值
	 */
    private static String getCpuInfoField() {
        String result = "";
        try
        {
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader bufferedReader = new BufferedReader(fr, 8192);
            // Skips the first line and takes the text after the colon on the second line. An I/O
            // failure leaves the result as "".
            bufferedReader.readLine();
            String cpuModelLine = bufferedReader.readLine();
            String[] cpuModelArray = cpuModelLine.split(":\\s+");
            result = cpuModelArray[1];
            bufferedReader.close();
        } catch (IOException e) {
            FsSdkLog.i("BasicDevice", "getTotalMemory Failed");
        }
        return result;
    }
	
	@Override
	public void onProgress(UpdateProgressState state, int arg1, int arg2) {
		// Maps each state to a what code: Idle 4, Start 0, Running 1, Finish 2, Error 5, Install
		// 3. Running is the only state that is not logged and the only one that forwards arg1 and
		// arg2. The updater's handler gives each code its meaning.
		switch (state) {
		case Prog_Idle:
			FsSdkLog.i(AppUpdater.TAG, "progListener Prog_Idle");
			Message msgIn = new Message();
			msgIn.what = 4;
			updater.uiHandler.sendMessage(msgIn);
			break;
		case Prog_Start:
			FsSdkLog.i(AppUpdater.TAG, "progListener Prog_Start");
			Message msgIn1 = new Message();
			msgIn1.what = 0;
			updater.uiHandler.sendMessage(msgIn1);
			break;
		case Prog_Running:
			Message msgIn2 = new Message();
			msgIn2.what = 1;
			msgIn2.arg1 = arg1;
			msgIn2.arg2 = arg2;
			updater.uiHandler.sendMessage(msgIn2);
			break;
		case Prog_Finish:
			FsSdkLog.i(AppUpdater.TAG, "progListener Prog_Finish");
			Message msgIn3 = new Message();
			msgIn3.what = 2;
			updater.uiHandler.sendMessage(msgIn3);
			break;
		case Prog_Error:
			FsSdkLog.i(AppUpdater.TAG, "progListener Prog_Error");
			Message msgIn4 = new Message();
			msgIn4.what = 5;
			updater.uiHandler.sendMessage(msgIn4);
			break;
		case Prog_Install:
			FsSdkLog.i(AppUpdater.TAG, "progListener Prog_Install");
			Message msgIn5 = new Message();
			msgIn5.what = 3;
			updater.uiHandler.sendMessage(msgIn5);
			break;
		default:
			break;
		}
	}
}
