/*
 * Directory entry whose special roles are found by comparing its path, ignoring case, with fixed
 * top-level folder paths. The factory methods build the root and two top-level entries without a
 * server record. Only the root gets read permission; the others keep every right false.
 */
package com.galneria.android.seefx.data;

import com.galneria.android.seefx.webservice.SeeFxFileInfo;

public class FolderItem extends DataStoreItem {

	private static final long serialVersionUID = 6831222152544182278L;

	public FolderItem() {
	}

	public FolderItem(SeeFxFileInfo info) {
		super(info);
	}

	@Override
	public boolean isDirectory() {
		return true;
	}

	@Override
	public boolean isMySharesItem() {
		// path must be set before these checks, because the no-argument constructor leaves it
		// null.
		return path.equalsIgnoreCase("/My Shares/");
	}

	@Override
	public boolean isMySubscriptionItem() {
		return path.equalsIgnoreCase("/My Subscriptions/");
	}

	@Override
	public boolean isRecycleBinItem() {
		return path.equalsIgnoreCase("/Recycle Bin/");
	}

	@Override
	public String descriptionText() {
		// Can be null for folders listed offline.
		return seeFxDescription;
	}

	@Override
	public String toString() {
		return "FolderItem: " + path;
	}

	public static FolderItem createRootItem() {
		FolderItem fi = new FolderItem();
		fi.path = "/";
		fi.name = "SEE FX";
		fi.canRead = true;
		return fi;
	}

	public static FolderItem createMyFilesItem() {
		FolderItem fi = new FolderItem();
		fi.path = "/My Files/";
		fi.name = "My Files";
		return fi;
	}

	public static FolderItem createMySubscriptionsItem() {
		FolderItem fi = new FolderItem();
		fi.path = "/My Subscriptions/";
		fi.name = "My Subscriptions";
		return fi;
	}

}
