/*
 * Picks the per-CPU folders out of a folder listing, for example to count cores.
 */
package com.mellario.freesky.plug.action;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * <p>匹配 /sys/devices/system/cpu/ 下的 cpu0, cpu1 ... 目录</p>
 */
final class CpuFileFilter implements FileFilter {

	private static final Pattern CPU = Pattern.compile("cpu[0-9]+");

	@Override
	public boolean accept(File file) {
		// matches() needs the whole name to fit, so cpu0 and cpu12 pass while cpufreq and cpuidle
		// do not.
		return CPU.matcher(file.getName()).matches();
	}
}
