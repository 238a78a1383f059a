/*
 * Checks how the app falls back to its local file cache when the server stops answering, and how
 * it comes back online. The first test signs in, opens the first root row and writes a file where
 * a download would leave it. It then stops the server and refreshes; once the offline flag is set,
 * the next root screen lists only what is on disk, and its single menu item switches back online.
 * The second test goes offline with nothing cached and checks that the empty-state hint is shown
 * in full.
 */
package com.galneria.android.seefx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.TextView;

import com.galneria.android.seefx.gui.FileListView;
import com.galneria.android.seefx.gui.RootFolderView;
import com.galneria.android.seefx.util.FileManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

public class OfflineTest extends AppTest
{
	@Test
	public void networkErrorGoesOfflineWithTheLocalCacheReadOnlyUntilGoOnline() throws Exception
	{
		RootFolderView root = signedIn();
		tap(root, R.id.FileListView_ListView, 0);
		FileListView files = next(root);
		waitFor(() -> rows(files, R.id.FileListView_ListView).size() > 0);
		// what a download of readme.txt leaves in the local cache
		File cached = new File(FileManager.getFileCacheRoot(app), "My Files/readme.txt");
		// The cache folder for the first row may not exist yet, and writeString fails without its
		// parent.
		cached.getParentFile().mkdirs();
		Files.writeString(cached.toPath(), "Welcome");

		// With the server gone, the refresh below fails with a network error, which is what sets
		// the offline flag.
		stopServerWhenIdle();
		menu(files, R.id.Menu_FileList_Refresh);
		waitFor(() -> ProfileEnsurer.isOffline());
		RootFolderView offline = next(files);
		assertEquals("SEE FX (offline)", offline.getTitle().toString());
		assertEquals(Arrays.asList("My Files"), rows(offline, R.id.FileListView_ListView));
		tap(offline, R.id.FileListView_ListView, 0);
		FileListView cachedFiles = next(offline);
		// "Welcome" is seven bytes, shown as "7.00 B".
		assertEquals(Arrays.asList("readme.txt | 7.00 B"), rows(cachedFiles, R.id.FileListView_ListView));
		Menu menu = new RoboMenu(cachedFiles);
		cachedFiles.onCreateOptionsMenu(menu);
		assertEquals(1, menu.size());
		assertEquals(R.id.Menu_Offline_Offline, menu.getItem(0).getItemId());

		// Going online clears the flag at once, so the checks that follow need no wait.
		menu(offline, R.id.Menu_Offline_Offline);
		assertFalse(ProfileEnsurer.isOffline());
		assertEquals("SEE FX", offline.getTitle().toString());
		menu = new RoboMenu(offline);
		offline.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.Menu_FileList_Refresh) != null && menu.findItem(R.id.Menu_Offline_Offline) == null);
	}

	@Test
	public void offlineWithNothingCachedShowsItsHintExpanded() throws Exception
	{
		RootFolderView root = signedIn();
		stopServerWhenIdle();
		menu(root, R.id.Menu_FileList_Refresh);
		waitFor(() -> ProfileEnsurer.isOffline());
		RootFolderView offline = next(root);
		TextView hint = (TextView) offline.findViewById(R.id.FileListView_SeeFxDescription);
		assertEquals(app.getString(R.string.filelist_offline_empty_text), hint.getText().toString());
		assertTrue(hint.getLineCount() > 0);
		// The hint is fully shown only when its line limit equals its line count.
		assertEquals(hint.getLineCount(), hint.getMaxLines());
	}
}
