/*
 * Enforces an expiry on a beta build. At startup it compares the current time with a static
 * Calendar and, once that time has passed, shows a dialog whose only button ends the process. The
 * About screen also gets a red, clickable notice of the expiry. Tapping the notice turns on the
 * shared offline flag and opens the root folder view through OfflineMode.
 */
package com.galneria.android.seefx;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.galneria.android.seefx.gui.AboutView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Beta {

	/**
	 * Built from the current instant, so the static set call below replaces only year, month and
	 * day and keeps the time of day from class load.
	 */
	private static Calendar expirationDate = Calendar.getInstance();

	static {
		expirationDate.set(2013, 11, 31);
	}

	public static void doStartupCheck(Context context) {
		Calendar today = Calendar.getInstance();
		// after() compares full instants, including the time of day, not just calendar dates.
		if (today.after(expirationDate)) {
			new AlertDialog.Builder(context).setTitle("BETA version expired")
			        .setMessage("This BETA version is expired. Please go to the Google store and download the latest version.")
			        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
					        // The dialog does not block startup; the exit happens only when the
					        // user presses the button.
					        System.exit(-1);
				        }
			        }).show();
		}
	}

	@SuppressLint("SimpleDateFormat")
	public static void doAboutDialogCheck(final AboutView aboutView) {
		TextView beta = (TextView)aboutView.findViewById(R.id.About_Beta);
		beta.setVisibility(View.VISIBLE);
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
		beta.setText("This BETA version expires after " + sdf.format(expirationDate.getTime()));
		beta.setTextColor(Color.RED);
		beta.setClickable(true);
		beta.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag is set before navigating because FileListCache checks it to build
				// folder listings from the local file cache instead of the in-memory map.
				ProfileEnsurer.setOffline(true);
				OfflineMode.startWithSourceController(aboutView);
			}
		});
	}

}
