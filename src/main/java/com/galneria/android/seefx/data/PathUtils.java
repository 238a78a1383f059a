/*
 * Classifies folder paths by exact comparison with fixed top-level paths or by counting slashes.
 */
package com.galneria.android.seefx.data;

public class PathUtils {

	public static boolean isRootFolder(String path) {
		return getLevel(path) == 1;
	}

	public static boolean isSpecialFolder(String path) {
		// Any level-2 path counts, plus everything under My Subscriptions at any depth.
		return getLevel(path) == 2 || path.startsWith("/My Subscriptions/");
	}

	public static boolean isMyFilesFolder(String path) {
		return "/My Files/".equals(path);
	}

	public static boolean isMySharesFolder(String path) {
		return "/My Shares/".equals(path);
	}

	public static boolean isRecycleBinFolder(String path) {
		return "/Recycle Bin/".equals(path);
	}

	public static boolean isRecycleBinPath(String path) {
		return path.startsWith("/Recycle Bin/");
	}

	public static boolean isMySubscriptionsFolder(String path) {
		return "/My Subscriptions/".equals(path);
	}

	/**
	 * Counts every "/": "/" is level 1, "/My Files/" is 2 and "/My Files/x/" is 3. A file path
	 * such as "/My Files/a.txt" also counts 2.
	 */
	public static int getLevel(String path) {
		int count = 0;
		for (int i = 0; i < path.length(); i++) {
			if (path.charAt(i) == '/') {
				count++;
			}
		}
		return count;
	}

}
