package com.galneria.android.seefx;

import com.galneria.android.seefx.gui.RootFolderView;

import org.junit.Test;

/**
 * The app's host, not a test (surefire leaves it out unless named): launches RootFolderView
 * through the launcher intent against the running stand-in that -Dseefx.server names, signs in,
 * and prints what the screen shows.
 */
public class AppHost extends AppTest
{
	@Test
	public void run() throws Exception
	{
		RootFolderView root = signedIn();
		System.out.println(root.getTitle());
		for (String row : rows(root, R.id.FileListView_ListView))
			System.out.println("  " + row);
	}
}
