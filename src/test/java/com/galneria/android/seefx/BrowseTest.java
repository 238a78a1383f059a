package com.galneria.android.seefx;

import static org.junit.Assert.assertEquals;

import com.galneria.android.seefx.gui.RootFolderView;

import java.util.Arrays;

import org.junit.Test;

public class BrowseTest extends AppTest
{
	@Test
	public void rootListsTheFourFolders() throws Exception
	{
		RootFolderView root = signedIn();
		assertEquals(Arrays.asList("My Files", "My Shares", "My Subscriptions", "Recycle Bin"), rows(root, R.id.FileListView_ListView));
	}
}
