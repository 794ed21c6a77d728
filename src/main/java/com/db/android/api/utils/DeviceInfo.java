/*
 * Gathers device facts: storage totals through StatFs, the CPU name from /proc/cpuinfo, the
 * network type, and total memory. Memory is read asynchronously: loadMemInfo starts a thread
 * running CommandRunner on /proc/meminfo, and ResultCallback writes the result into the shared
 * static memTotal. Until that thread finishes, memTotal stays empty, so readers must tolerate "".
 */
package com.db.android.api.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.HashMap;

public final class DeviceInfo {

	// 获取设备名称
	private static String getDevName() {
		return android.os.Build.MODEL;
	}

	private static final String cpuMaxFreqPath = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";

	// 获取系统版本号
	private static String getOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * Written from the worker thread that loadMemInfo starts, for example as "2000MB".
	 */
	public static String memTotal = "";

	/**
	 * 取得各存储路径的总大小(GB)，以Map<String,String>的格式存储。
	 */
	private static HashMap<String, String> getStorageInfo(Context context) {
		HashMap<String, String> mapInfo = new HashMap<String, String>();
		// 获取手机内部存储以及拓展存储卡
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			// getVolumePaths is looked up by name at runtime; if it is missing or fails, the
			// exception is printed and the map keeps whatever entries were already added, possibly
			// none, but it is never null.
			StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			try {
				Class<?>[] paramsClass = new Class<?>[0];
				Method getVolumePaths = StorageManager.class.getMethod("getVolumePaths", paramsClass);
				getVolumePaths.setAccessible(true);
				String[] storagePaths = (String[]) getVolumePaths.invoke(mStorageManager);
				for (int i = 0; i < storagePaths.length; i++) {
					// Each value is total size in GB with two decimals, formatted in the default
					// locale, so the decimal separator can differ between devices.
					mapInfo.put(storagePaths[i],
							String.format("%.2f", getTotalGb(createStatFs(storagePaths[i]))));
				}
				// The data directory is added after the volumes and overwrites any entry a volume
				// already had under the same path.
				mapInfo.put(Environment.getDataDirectory().getAbsolutePath(),
						String.format("%.2f", getTotalGb(createStatFs(Environment.getDataDirectory().getAbsolutePath()))));
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		} else {
			mapInfo.put(Environment.getDataDirectory().getAbsolutePath(),
					String.format("%.2f",getTotalGb(createStatFs(Environment.getDataDirectory()
									.getAbsolutePath()))));
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				mapInfo.put(
						Environment.getExternalStorageDirectory()
								.getAbsolutePath(),
						String.format("%.2f",getTotalGb(createStatFs(Environment.getExternalStorageDirectory()
										.getAbsolutePath()))));
			}
		}
		return mapInfo;
	}

	private static StatFs createStatFs(String path) {
		try {
			// A path that cannot be queried yields null, which getTotalGb turns into 0.
			return new StatFs(path);
		} catch (Exception e) {
			return null;
		}
	}

	private static float getAvailableGb(StatFs statFs) {
		float totalSize = 0;
		if (statFs != null) {
			float blockSize = statFs.getBlockSize() / 1073741824f;
			float availableBlocks = statFs.getAvailableBlocks();
			totalSize = availableBlocks * blockSize;
		}
		return totalSize;
	}

	private static float getTotalGb(StatFs statFs) {
		float totalSize = 0;
		if (statFs != null) {
			// Divides the block size by 2^30 first, so 4096-byte blocks times 1,000,000 blocks
			// give about 3.81 GB.
			float blockSize = statFs.getBlockSize() / 1073741824f;
			float totalBlocks = statFs.getBlockCount();
			totalSize = totalBlocks * blockSize;
		}
		return totalSize;
	}

	/**
	 * 加载内存信息
	 */
	public static void loadMemInfo() {
		// Returns at once; MemFree is parsed too, but only MemTotal reaches memTotal.
		runCommandAsync("cat /proc/meminfo",
				InfoType.mem, new ResultCallback());
	}
	

	private static void runCommandAsync(String command, final InfoType resultType, ResultCallback callback) {
		// Starts a new thread per call, so the callback runs off the caller's thread.
		new Thread(new CommandRunner(command, resultType, callback)).start();
	}

	public static String getCpuInfo() {
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader("/proc/cpuinfo");
			br = new BufferedReader(fr);
			// Only the first line is read. Splitting on the first colon and its whitespace, with
			// limit 2, keeps later colons in the value: "Processor\t: ARMv7 rev 1" gives "ARMv7
			// rev 1". An IOException gives null.
			String text = br.readLine();
			String[] array = text.split(":\\s+", 2);
			return array[1];
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public static String getTotalStorage(Context context) {
		HashMap<String, String> hashMap = getStorageInfo(context);
		if (hashMap == null) {
			return null;
		}

		File sdCardFile = Environment.getDataDirectory();
		StatFs sf = new StatFs(sdCardFile.getPath());
		long blockSize = sf.getBlockSize();
		long blockCount = sf.getBlockCount();
		// Both factors are longs, so the product cannot overflow int: 4096 × 3,000,000 =
		// 12,288,000,000, which formatSize shows as 11718.75MB.
		long total = blockCount * blockSize;
		// Emulated external storage lies on the data partition, which is already counted.
		long allTotal = Environment.isExternalStorageEmulated() ? total : total + getExternalTotalBytes();
		return formatSize(allTotal);
	}

	private static String formatSize(long size) {
		DecimalFormat formatter = new DecimalFormat("#0.00");
		double kb = size / 1024d;
		double mb = size / 1024d / 1024d;
		// Anything of 1 MiB or more is shown in MB with two decimals; 1,048,576 bytes gives
		// 1.00MB.
		if (size < 1024) {
			return formatter.format((double) size) + "B";
		} else if (size < 1024 * 1024) {
			return formatter.format(kb) + "KB";
		} else {
			return formatter.format(mb) + "MB";
		}
	}

	private static long getDataTotalBytes() {
		File sdCardFile = Environment.getDataDirectory();
		StatFs sf = new StatFs(sdCardFile.getPath());
		long blockSize = sf.getBlockSize();
		long blockCount = sf.getBlockCount();
		return blockCount * blockSize;
	}

	private static long getExternalTotalBytes() {
		try {
			if (!isExternalStorageMounted()) {
				return -1;
			}
			File sdCardFile = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdCardFile.getPath());
			long blockSize = sf.getBlockSize();
			long blockCount = sf.getBlockCount();

			return blockCount * blockSize;
		} catch (Exception e) {
			return -1;
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * 获取设备的网络连接方式：无网络为0，WIFI为1，其他为2
	 */
	public static String getNetworkType(Context context) {
		String networkType = "0";
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();
			if (activeNetInfo != null) {
				int netType = activeNetInfo.getType();
				if (netType == ConnectivityManager.TYPE_WIFI) {
					networkType = "1";
				} else {
					networkType = "2";
				}
			} else {
				networkType = "0";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return networkType;
	}
}
