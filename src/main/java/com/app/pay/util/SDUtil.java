/*
 * Finds mounted external storage paths. getSDCardPath is the entry point. On KitKat and later it
 * first adds the primary external storage directory. Below Gingerbread it parses vold.fstab and
 * /proc/mounts and keeps only the mount points found in both. Otherwise it asks StorageManager
 * through reflection for each volume and its state, and falls back to the Vold parsing if
 * reflection fails. getAvailableSpace and isExternalStorageAvailable are standalone helpers.
 */
package com.app.pay.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;

import com.app.pay.LogTag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

/**
 * SD卡相关的辅助类
 */
public class SDUtil {
	/**
	 * Used only as the list's initial capacity, not as a limit; the list can grow past four.
	 */
	private static final int MAX_SDCARD_NUM = 4;

	/**
	 * 遍历 "/system/etc/vold.fstab" 文件，解析其中以 "dev_mount" 或 "fuse_mount" 开头的SD卡挂
	 * 载点路径。
	 **/
	private static ArrayList<String> getMountPoints() {
		ArrayList<String> mountPointList = new ArrayList<String>();
		File mountListFile = new File("/system/etc/vold.fstab");
		Scanner scanner = null;
		try {
			scanner = new Scanner(new FileInputStream(mountListFile));
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				if (line.startsWith("dev_mount")
						|| line.startsWith("fuse_mount")) {
					String[] lineElements = line.split("\\s+");
					// The third whitespace-separated field is the mount point, e.g. "dev_mount
					// sdcard /mnt/sdcard auto ..." gives "/mnt/sdcard".
					String mountPoint = lineElements[2];
					// Strips a colon suffix, e.g. "/mnt/sdcard:auto" becomes "/mnt/sdcard".
					if (mountPoint.contains(":")) {
						mountPoint = mountPoint.substring(0,
								mountPoint.indexOf(":"));
					}
					mountPointList.add(mountPoint);
				}
			}
		} catch (FileNotFoundException e) {
			// A missing file yields an empty list instead of an error.
			LogTag.verbose("getMountPoints error: " + e);
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}
		return mountPointList;
	}

	/**
	 * 遍历 "/proc/mounts" 文件，解析其中以 "/dev/block/vold/" 开头的有效 SD卡挂载点路径。
	 **/
	private static ArrayList<String> getProcMounts() {
		ArrayList<String> procMountList = new ArrayList<String>();
		File mountListFile = new File("/proc/mounts");
		Scanner scanner = null;
		try {
			scanner = new Scanner(new FileInputStream(mountListFile));
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				if (line.startsWith("/dev/block/vold/")
						&& !line.contains("asec")) {
					String[] lineElements = line.split("\\s+");
					// The second field is the mount directory, e.g. "/dev/block/vold/179:1
					// /mnt/sdcard vfat ..." gives "/mnt/sdcard".
					String procMount = lineElements[1];
					if (!procMountList.contains(procMount)) {
						procMountList.add(procMount);
					}
				}
			}
		} catch (FileNotFoundException e) {
			LogTag.verbose("getProcMounts error: " + e);
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}
		return procMountList;
	}

	/**
	 * 通过Vold来获得SD卡路径。 通过解析 "/system/etc/vold.fstab" 文件和 "/proc/mounts" 文件来获得SD卡路径，
	 * 并对比两者获得有效的SD卡挂载路径。
	 * 
	 * @return 有效的SD卡路径列表。
	 */
	private static ArrayList<String> getExternalStorage() {
		ArrayList<String> procMountList = getProcMounts();
		List<String> mountPointList = getMountPoints();

		// Removes /proc/mounts entries absent from vold.fstab. The result keeps the /proc/mounts
		// order and is empty if either file is unreadable.
		Iterator<String> iter = procMountList.iterator();
		while (iter.hasNext()) {
			String procMount = iter.next();
			if (!mountPointList.contains(procMount)) {
				iter.remove();
			}
		}

		return procMountList;
	}

	/**
	 * 获取SD卡路径，支持多SD卡路径的获取。
	 * 
	 * @param ctx
	 *            上下文实例
	 * @return 返回SD卡路径列表，如果为空的话表示获取不到。
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static ArrayList<String> getSDCardPath(Context ctx) {
		ArrayList<String> sdlist = new ArrayList<String>(MAX_SDCARD_NUM);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			sdlist = getExternalPath(ctx);
		}
		// Below Gingerbread the KitKat branch cannot run, so the list is always empty here and the
		// Vold parsing is used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
				&& sdlist.size() == 0) {
			sdlist = getExternalStorage();
		} else {
			// 通过反射调用 StorageManager 的隐藏方法获得已挂载的卷路径，失败时补入 Vold 解析出的路径。
			StorageManager sm = (StorageManager) ctx
					.getSystemService(Context.STORAGE_SERVICE);
			try {
				// getVolumePaths and getVolumeState are looked up by name on StorageManager and
				// called through reflection.
				Method getVolumePaths = StorageManager.class
						.getMethod("getVolumePaths");
				String[] paths = (String[]) getVolumePaths.invoke(sm);
				if (paths != null) {
					for (int i = 0; i < paths.length; i++) {
						Method getVolumeState = StorageManager.class
								.getMethod("getVolumeState", String.class);
						String path = paths[i];
						String state = (String) getVolumeState.invoke(sm, path);
						if (Environment.MEDIA_MOUNTED.equals(state)) {
							// Only mounted volumes are added, and the contains check keeps the
							// primary path added on KitKat from appearing twice.
							if (!sdlist.contains(path)) {
								sdlist.add(path);
							}
						}
					}
				}
			} catch (Exception e) {
				// Paths added before the failure stay in the list; the Vold results are merged in
				// without duplicates.
				for (String path : getExternalStorage()) {
					if (!sdlist.contains(path)) {
						sdlist.add(path);
					}
				}
			}
		}
		return sdlist;
	}

	/**
	 * 获取指定路径的剩余空间大小
	 */
	public static long getAvailableSpace(String path) {
		StatFs statfs = new StatFs(path);
		// Casting before multiplying avoids int overflow, e.g. 4096-byte blocks × 1,000,000 blocks
		// = 4,096,000,000, which is above the int maximum.
		return ((long) statfs.getBlockSize() * statfs
				.getAvailableBlocks());
	}

	/**
	 * 获取SD卡路径，此方法不支持多SD卡的路径的获取。
	 * 
	 * @param ctx
	 *            上下文实例
	 * @return 返回SD卡路径列表，如果为空的话表示获取不到。注：返回的列表最多只会有一个值。
	 */
	private static ArrayList<String> getExternalPath(Context ctx) {
		// Holds at most the single primary storage path, or nothing when it is not mounted.
		ArrayList<String> sdlist = new ArrayList<String>();
		if (isExternalStorageAvailable()) {
			String externalPath = Environment.getExternalStorageDirectory()
					.getPath();
			sdlist.add(externalPath);
		}
		return sdlist;
	}

	/** 判断是否存在外部SD卡 */
	public static boolean isExternalStorageAvailable() {
		boolean isAvailable = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			isAvailable = true;
		}
		return isAvailable;
	}
}
