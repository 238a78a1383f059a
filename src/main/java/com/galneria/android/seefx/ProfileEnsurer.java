/*
 * Holds a process-wide offline flag that Beta turns on and FileListCache checks to choose between
 * scanning the disk and using its memory cache.
 */
package com.galneria.android.seefx;

public class ProfileEnsurer {

	private static boolean isOffline = false;

	public static boolean isOffline() {
		return isOffline;
	}

	public static void setOffline(boolean offline) {
		isOffline = offline;
	}

	public static void triggerProfileInstallation() {
	}

}
