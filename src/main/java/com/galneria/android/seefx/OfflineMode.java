/*
 * Opens the root folder screen from any ActivityWrapper and closes activities stacked above an
 * existing instance of it, so navigation restarts from the top.
 */
package com.galneria.android.seefx;

import android.content.Intent;

import com.galneria.android.seefx.gui.RootFolderView;
import com.galneria.android.seefx.util.ActivityWrapper;

public class OfflineMode {

	public static void startWithSourceController(ActivityWrapper activity) {
		Intent intent = new Intent(activity, RootFolderView.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}
}
