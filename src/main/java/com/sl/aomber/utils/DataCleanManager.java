/*
 * Deletes everything under a directory, depth first.
 */
package com.sl.aomber.utils;

import java.io.File;

/**
 * 清除缓存
 */
public class DataCleanManager {

	/**
	 * 删除指定目录下的文件（目录本身保留）
	 */
	public static void cleanCustomCache(String filePath) {
		deleteFiles(new File(filePath));
	}

	private static void deleteFiles(File directory) {
		File[] files = directory.listFiles();
		// listFiles returns null for a plain file or a missing path, which ends the recursion.
		if (files == null) {
			return;
		}
		for (File file : files) {
			deleteFiles(file);
			file.delete();
		}
	}
}
