/*
 * Reports free and total bytes of the data directory and, while external storage is mounted, of
 * external storage, each as StatFs block count times block size. formatSize turns a byte count
 * into a short B, KB or MB string.
 */
package com.jalronia;

import java.io.File;

import android.os.Environment;
import android.os.StatFs;

/**
 * Storage figures for the mstat builtin: internal storage (the data directory) and external
 * storage, in bytes, and a short readable form of a size.
 */
public class MemoryStatus {

	static public boolean externalMemoryAvailable() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	static public long getAvailableInternalMemorySize() {
		return availableSize(Environment.getDataDirectory());
	}

	static public long getTotalInternalMemorySize() {
		return totalSize(Environment.getDataDirectory());
	}

	static public long getAvailableExternalMemorySize() {
		// -1 stands for storage that is not mounted, not for a size.
		return externalMemoryAvailable() ? availableSize(Environment.getExternalStorageDirectory()) : -1;
	}

	static public long getTotalExternalMemorySize() {
		return externalMemoryAvailable() ? totalSize(Environment.getExternalStorageDirectory()) : -1;
	}

	static private long availableSize(File path) {
		StatFs stat = new StatFs(path.getPath());
		// The cast makes the multiply run in long, so a large volume does not overflow int.
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}

	static private long totalSize(File path) {
		StatFs stat = new StatFs(path.getPath());
		return (long) stat.getBlockCount() * stat.getBlockSize();
	}

	static public String formatSize(long size) {
		String suffix = "B";
		// Integer division truncates at each step: 1536 gives 1KB, 5000000 gives 4882 KB and then
		// 4MB, and nothing goes past MB.
		if (size >= 1024) {
			suffix = "KB";
			size /= 1024;
			if (size >= 1024) {
				suffix = "MB";
				size /= 1024;
			}
		}
		return size + suffix;
	}
}
