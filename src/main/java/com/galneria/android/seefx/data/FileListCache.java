/*
 * Keeps folder listings in a static map keyed by folder path and mirrors them against a local
 * directory of downloaded files under FileManager.getFileCacheRoot. Online, listings come from the
 * map that addListToCacheForPath fills. When ProfileEnsurer reports offline,
 * getListFromCacheForPath rebuilds a read-only listing by scanning that directory. The removal and
 * move helpers update disk and map and remove emptied parent folders. clearCache sets the map to
 * null, so each method that uses the map first re-creates it or checks for null.
 */
package com.galneria.android.seefx.data;

import android.content.Context;

import com.galneria.android.seefx.ProfileEnsurer;
import com.galneria.android.seefx.util.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

public class FileListCache {

	/**
	 * Keys must end in "/" for removeFromCache to match them, because it normalizes paths to that
	 * form.
	 */
	private static HashMap<String, Vector<DataStoreItem>> cache = new HashMap<String, Vector<DataStoreItem>>();
	private static String serverURL;

	public static void addListToCacheForPath(Context context, Vector<DataStoreItem> list, String path) {
		if (cache == null) {
			cache = new HashMap<String, Vector<DataStoreItem>>();
		}
		cache.put(path, list);
		String documentsDir = FileManager.getFileCacheRoot(context);
		File filePath = new File(documentsDir, path);
		File[] files = filePath.listFiles();
		if (files == null) return;
		// Deletes local files whose names are no longer in the new list, so stale downloads
		// disappear; subdirectories are kept even when missing from the list.
		for (int i = 0; i < files.length; i++) {
			if (!containsName(list, files[i].getName())) {
				File f = new File(filePath, files[i].getName());
				if (!f.isDirectory()) {
					f.delete();
				}
			}
		}

	}

	private static boolean containsName(Vector<DataStoreItem> list, String name) {
		for (DataStoreItem item : list) {
			// Null entries are skipped; names must match exactly, case included.
			if (item != null && name.equals(item.name)) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasCachedItemsForPath(String path) {
		// Offline, every path counts as cached because listings are then read from disk.
		if (ProfileEnsurer.isOffline()) {
			return true;
		}
		if (cache == null) {
			return false;
		}
		return cache.get(path) != null;
	}

	public static Vector<DataStoreItem> getListFromCacheForPath(Context context, String path) {
		if (cache == null) {
			cache = new HashMap<String, Vector<DataStoreItem>>();
		}
		if (ProfileEnsurer.isOffline()) {
			String documentsDir = FileManager.getFileCacheRoot(context);

			File filePath = new File(documentsDir, path);
			File[] dirListStrings = filePath.listFiles();
			Vector<DataStoreItem> vector = new Vector<DataStoreItem>();
			if (dirListStrings == null) return vector;

			for (int i = 0; i < dirListStrings.length; i++) {
				String actFileName = dirListStrings[i].getName();
				// ignore "Inbox" folder
				if ("Inbox".equalsIgnoreCase(actFileName)) {
					continue;
				}

				// Folder paths end in "/", as the folder items built here do, so "/My Files/" plus
				// "a.txt" gives "/My Files/a.txt".
				String actPath = path + actFileName;
				File actFilePath = new File(documentsDir, actPath);

				if (actFilePath.isDirectory()) {
					FolderItem item = new FolderItem();

					String folderName = actFileName;

					// cut off everything from "#" on
					int hashIndex = folderName.indexOf("#");
					if (hashIndex != -1) {
						folderName = folderName.substring(0, hashIndex);
					}

					// Only the display name is cut: "Docs#3" shows as "Docs", while path keeps the
					// on-disk name, e.g. "/My Files/Docs#3/".
					item.name = folderName;
					item.path = actPath + "/";
					// Offline folders get a null description, so their descriptionText returns
					// null.
					item.seeFxDescription = null;
					item.canWrite = false;
					item.canRead = true;
					item.canPermit = false;
					item.canDelete = false;
					vector.addElement(item);
				}
				else {
					FileItem item = new FileItem();
					item.name = actFileName;
					item.path = actPath;
					item.seeFxDescription = "";
					item.canWrite = false;
					item.canRead = true;
					item.canPermit = false;
					item.canDelete = false;
					item.size = actFilePath.length();

					// java.io.File offers only a modification time, so all three dates use it.
					item.lastAccess = new Date(actFilePath.lastModified());
					item.lastModified = new Date(actFilePath.lastModified());
					item.created = new Date(actFilePath.lastModified());

					vector.addElement(item);
				}
			}
			Collections.sort(vector);
			return vector;
		}
		else {
			// Returns null for a path that was never cached, including after clearCache.
			return cache.get(path);
		}
	}

	public static void clearCache() {
		cache = null;
	}

	public static void removeDirIfEmpty(Context context, String path) {
		String documentsDir = FileManager.getFileCacheRoot(context);
		// Upward recursion stops at the cache root, compared as a string ignoring case.
		if (!path.equalsIgnoreCase(documentsDir)) {
			File pathFile = new File(path);
			File[] fileList = pathFile.listFiles();

			// delete folder if it is empty
			if (fileList == null || fileList.length == 0) {
				// A null listing, as for a missing path, also counts as empty, so the walk still
				// climbs to the parent.
				pathFile.delete();

				// check within parent recursively
				removeDirIfEmpty(context, pathFile.getParent());
			}
		}
	}

	public static void clearFileCache(Context context) {
		String documentsDir = FileManager.getFileCacheRoot(context);
		File f = new File(documentsDir);
		File[] files = f.listFiles();
		if (files == null) return;
		for (int i = 0; i < files.length; i++) {
			deleteFileOrFolder(files[i]);
		}
	}

	public static String stringByDeletingLastPathComponent(String path) {
		int pos = path.lastIndexOf("/");
		// Examples: "/a/b.txt" gives "/a", "/a/" gives "/a", and a path with no slash gives "/".
		return pos == -1 ? "/" : path.substring(0, pos);
	}

	private static void deleteFileOrFolder(File tmp) {
		// Depth-first: children are removed before the folder itself, because File.delete removes
		// only empty directories.
		File[] contents = tmp.listFiles();
		if (contents != null) {
			for (File f : contents) {
				if (f.isDirectory()) {
					deleteFileOrFolder(f);
				}
				else {
					f.delete();
				}
			}
		}
		tmp.delete();
	}

	public static void removeFromCache(String path) {
		if (path != null && cache != null) {
			String p = path;
			// A file path maps to its folder key: "/a/b.txt" becomes "/a" and then "/a/". A folder
			// path such as "/a/b/" is kept, so that folder's own listing is dropped.
			if (!p.endsWith("/")) p = stringByDeletingLastPathComponent(path);
			if (!p.endsWith("/")) p += "/";
			cache.remove(p);
		}
	}

	public static void removeFromAllCaches(Context context, String path) {
		// Drops the listing that contains the path, then the local copy, then any ancestors left
		// empty.
		FileListCache.removeFromCache(path);
		String documentsDir = FileManager.getFileCacheRoot(context);
		File filePath = new File(documentsDir, path);
		deleteFileOrFolder(filePath);
		removeDirIfEmpty(context, filePath.getParent());
	}

	public static void removeRecycleBinCache() {
		if (cache == null) {
			return;
		}
		Set<String> cacheList = cache.keySet();
		ArrayList<String> toBeDeleted = new ArrayList<String>();
		for (String path : cacheList) {
			// The prefix "/Recycle" matches "/Recycle Bin/" and every key below it.
			if (path.startsWith("/Recycle")) {
				toBeDeleted.add(path);
			}
		}

		// Keys are collected first, because removing from the map while iterating its key set
		// would throw ConcurrentModificationException.
		for (String path : toBeDeleted) {
			cache.remove(path);
		}
	}

	/**
	 * Moves only the local copy, with both paths relative to the cache root; the in-memory
	 * listings are not updated here.
	 */
	public static void moveFileFromsSourcePathToDestPath(Context context, String source, String dest) {
		String documentsDir = FileManager.getFileCacheRoot(context);
		File sourceFile = new File(documentsDir, source);
		File destFile = new File(documentsDir, dest);

		// make folders including subfolders for destFile
		destFile.getParentFile().mkdirs();

		// move file
		sourceFile.renameTo(destFile);

		// remove parent folder if it is empty
		removeDirIfEmpty(context, sourceFile.getParent());
	}

	/**
	 * Static holder for the server address; clearCache leaves it unchanged.
	 */
	public static void setServerUrl(String url) {
		serverURL = url;
	}

	public static String getServerUrl() {
		return serverURL;
	}

}
