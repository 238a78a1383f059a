/*
 * Non-directory entry with a size and three timestamps, taken from the server record or filled in
 * by FileListCache when offline. Its description is the readable size, and a size of -1 prints
 * PENDING.
 */
package com.galneria.android.seefx.data;

import android.annotation.SuppressLint;

import com.galneria.android.seefx.webservice.SeeFxFileInfo;

import java.util.Date;

public class FileItem extends DataStoreItem {

	private static final long serialVersionUID = -3742659463498937490L;
	public long size;
	public Date lastAccess;
	public Date lastModified;
	public Date created;

	public FileItem(SeeFxFileInfo info) {
		super(info);
		this.size = info.size;
		this.lastAccess = info.lastAccess;
		this.lastModified = info.lastModified;
		this.created = info.created;

		// default missing dates to the epoch
		if (this.lastAccess == null) {
			this.lastAccess = new Date(0);
		}
		if (this.lastModified == null) {
			this.lastModified = new Date(0);
		}
		if (this.created == null) {
			this.created = new Date(0);
		}
	}

	public FileItem() {
	}

	@Override
	public boolean isDirectory() {
		return false;
	}

	@Override
	public boolean isMySharesItem() {
		return false;
	}

	@Override
	public boolean isMySubscriptionItem() {
		return false;
	}

	@Override
	public boolean isRecycleBinItem() {
		return false;
	}

	public String descriptionText() {
		return formatedSize();
	}

	@SuppressLint("DefaultLocale")
	public String formatedSize() {
		if (size == -1) {
			return "PENDING";
		}
		else {
			double bytes = size;
			String unit = "B";
			// Each step divides only when the value is strictly above 1024. So 1024 prints
			// "1024.00 B" and 1536 prints "1.50 KB"; anything larger stays in GB.
			if (bytes > 1024) {
				bytes /= 1024;
				unit = "KB";
			}
			if (bytes > 1024) {
				bytes /= 1024;
				unit = "MB";
			}
			if (bytes > 1024) {
				bytes /= 1024;
				unit = "GB";
			}
			// Formats with the default locale, so the decimal separator can be a comma.
			return String.format("%.2f %s", bytes, unit);
		}
	}

	@Override
	public String toString() {
		return "FileItem: " + path;
	}

	/**
	 * Reuses the instance formatting through a throwaway FileItem.
	 */
	public static String formatedSize(long size) {
		FileItem item = new FileItem();
		item.size = size;
		return item.formatedSize();
	}

}
