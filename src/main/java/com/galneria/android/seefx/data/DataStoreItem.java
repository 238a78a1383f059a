/*
 * Base model for entries in a file listing, built from SeeFxFileInfo records, with FileItem and
 * FolderItem answering the kind-specific questions. convertToDataStoreItemsVector turns a server
 * list into concrete items. compareTo puts folders before files and then orders by name ignoring
 * case, and FileListCache sorts offline listings with it.
 */
package com.galneria.android.seefx.data;

import com.galneria.android.seefx.webservice.Right;
import com.galneria.android.seefx.webservice.SeeFxFileInfo;

import java.io.Serializable;
import java.util.Vector;

public abstract class DataStoreItem implements Serializable, Comparable<DataStoreItem> {

	private static final long serialVersionUID = -2235693935261172109L;
	public String name;
	public String path;
	public String seeFxDescription = "";
	public boolean canRead;
	public boolean canWrite;
	public boolean canDelete;
	public boolean canPermit;

	public DataStoreItem() {
	}

	/**
	 * Rights come from the info's rights collection, except delete, which uses its own flag; a
	 * null description keeps the empty default.
	 */
	public DataStoreItem(SeeFxFileInfo info) {
		this.name = info.name;
		this.path = info.path;
		if (info.description != null) {
			this.seeFxDescription = info.description;
		}
		this.canRead = info.rights.contains(Right.Read);
		this.canWrite = info.rights.contains(Right.Write);
		this.canDelete = info.canDelete;
		this.canPermit = info.rights.contains(Right.Permit);
	}

	public static Vector<DataStoreItem> convertToDataStoreItemsVector(Vector<SeeFxFileInfo> list) {
		Vector<DataStoreItem> infos = new Vector<DataStoreItem>(list.size());
		for (SeeFxFileInfo info : list) {
			if (info.isDirectory) {
				// Directories under /My Attachments/ are dropped, so the result can hold fewer
				// items than the input.
				if (!info.path.startsWith("/My Attachments/")) {
					infos.addElement(new FolderItem(info));
				}
			} else {
				infos.addElement(new FileItem(info));
			}
		}
		return infos;
	}

	public abstract boolean isDirectory();

	public abstract boolean isMySharesItem();

	public abstract boolean isMySubscriptionItem();

	public abstract boolean isRecycleBinItem();

	public String parent(String item) {
		String tmp = item;
		if (tmp.endsWith("/")) {
			tmp = tmp.substring(0, tmp.length() - 1);
		}
		int pos = tmp.lastIndexOf("/");
		// Example: for "/a/b/" the trimmed copy "/a/b" gives pos 2, so the result is "/a/". For
		// "/a/", pos is 0, so the result is an empty string.
		return pos < 1 ? "" : item.substring(0, pos) + "/";
	}

	public abstract String descriptionText();

	@Override
	public int compareTo(DataStoreItem another) {
		return isDirectory() && !another.isDirectory() ? -1 : //
		        !isDirectory() && another.isDirectory() ? 1 : //
		                name.compareToIgnoreCase(another.name);
	}

}
