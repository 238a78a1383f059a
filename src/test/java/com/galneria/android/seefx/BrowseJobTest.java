/*
 * Browses the signed-in root into My Files and then Projects, checking row order and size
 * formatting. It also checks the description toggle, a refresh that picks up a file added on the
 * server, and the Home menu returning to the root.
 */
package com.galneria.android.seefx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.galneria.android.seefx.gui.FileListView;
import com.galneria.android.seefx.gui.RootFolderView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class BrowseJobTest extends AppTest
{
	@Test
	public void myFilesListsFoldersFirstWithSizesTogglesDescriptionRefreshesAndGoesHome() throws Exception
	{
		// 1536 bytes are 1536 / 1024 = 1.5 KB, which the list must show as "1.50 KB".
		Files.write(new File(data, "My Files/big.bin").toPath(), new byte[1536]);
		RootFolderView root = signedIn();
		tap(root, R.id.FileListView_ListView, 0);
		FileListView files = next(root);
		waitFor(() -> rows(files, R.id.FileListView_ListView).size() > 0);
		assertEquals("My Files", files.getTitle().toString());
		// Folders are listed before files. The size of readme.txt comes from the file itself, so
		// the expected text does not depend on its content.
		assertEquals(Arrays.asList("Photos", "Projects", "big.bin | 1.50 KB", "readme.txt | " + new File(data, "My Files/readme.txt").length() + ".00 B"), rows(files, R.id.FileListView_ListView));

		tap(files, R.id.FileListView_ListView, 1);
		FileListView projects = next(files);
		TextView description = (TextView) projects.findViewById(R.id.FileListView_SeeFxDescription);
		assertTrue(description.getText().toString().startsWith("Shared project folder."));
		// The description starts collapsed to one line, and each tap switches between one and
		// three lines.
		assertEquals(1, description.getMaxLines());
		description.performClick();
		assertEquals(3, description.getMaxLines());
		description.performClick();
		assertEquals(1, description.getMaxLines());

		// The file is written straight into the server's data folder. Only the Refresh menu makes
		// the list show it.
		Files.writeString(new File(data, "My Files/new.txt").toPath(), "new");
		menu(files, R.id.Menu_FileList_Refresh);
		// With new.txt the rows are Photos, Projects, big.bin, new.txt, readme.txt. Sorted by
		// name, new.txt is at index 3.
		waitFor(() -> rows(files, R.id.FileListView_ListView).size() == 5);
		assertEquals("new.txt | 3.00 B", rows(files, R.id.FileListView_ListView).get(3));

		menu(files, R.id.Menu_FileList_Home);
		Intent home = shadowOf(files).peekNextStartedActivity();
		// Home must carry FLAG_ACTIVITY_CLEAR_TOP so the screens above the root are dropped rather
		// than stacked.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		RootFolderView back = next(files);
		assertEquals(rows(root, R.id.FileListView_ListView), rows(back, R.id.FileListView_ListView));
	}
}
