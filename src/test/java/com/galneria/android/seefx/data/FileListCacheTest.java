/*
 * Tests the local file-list cache on its own, with files written straight into the cache folder.
 * In offline mode a listing is read from disk: folder names are cut at '#', folders are read-only,
 * and file sizes come from the disk. Adding an online listing deletes cached files that are not in
 * it but keeps subfolders. Removing a folder path or a file path from the cache drops the folder's
 * entry. Each test starts online with the cache cleared.
 */
package com.galneria.android.seefx.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galneria.android.seefx.ProfileEnsurer;
import com.galneria.android.seefx.util.FileManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileListCacheTest
{
	private Context context;
	private File root;

	@Before
	public void fresh()
	{
		// The offline flag and the cache are static, so they are reset before each test and the
		// flag again afterwards, keeping one test's state out of the next.
		context = RuntimeEnvironment.getApplication();
		root = new File(FileManager.getFileCacheRoot(context));
		ProfileEnsurer.setOffline(false);
		FileListCache.clearCache();
	}

	@After
	public void online()
	{
		ProfileEnsurer.setOffline(false);
	}

	private File write(String path) throws Exception
	{
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		// Five bytes per file, so an offline listing reports size 5.
		Files.write(f.toPath(), "12345".getBytes());
		return f;
	}

	@Test
	public void offlineListingComesFromDiskWithHashNamesCut() throws Exception
	{
		write("My Subscriptions/Reports#alice/q4.txt");
		write("My Subscriptions/Inbox/x.txt");
		write("My Subscriptions/b.txt");
		ProfileEnsurer.setOffline(true);
		Vector<DataStoreItem> list = FileListCache.getListFromCacheForPath(context, "/My Subscriptions/");
		// Of the two folders only the one whose name has '#' is listed, followed by the loose
		// file.
		assertEquals(2, list.size());
		FolderItem folder = (FolderItem) list.get(0);
		// The name is cut before '#', while the path keeps the whole folder name and a trailing
		// slash.
		assertEquals("Reports", folder.name);
		assertEquals("/My Subscriptions/Reports#alice/", folder.path);
		assertTrue(folder.canRead && !folder.canWrite && !folder.canDelete);
		FileItem file = (FileItem) list.get(1);
		assertEquals("/My Subscriptions/b.txt", file.path);
		assertEquals(5, file.size);
		// While offline, any path reports cached items, even one that was never listed.
		assertTrue(FileListCache.hasCachedItemsForPath("/never/listed/"));
	}

	@Test
	public void newListingPrunesMissingFilesAndRemoveFromCacheDropsTheFolderKey() throws Exception
	{
		File kept = write("My Files/keep.txt"), gone = write("My Files/gone.txt"), sub = write("My Files/Sub/c.txt");
		FileItem keep = new FileItem();
		keep.name = "keep.txt";
		Vector<DataStoreItem> list = new Vector<DataStoreItem>();
		list.add(keep);
		// Only keep.txt is in the listing, so gone.txt is deleted, while the Sub folder and its
		// file are kept.
		FileListCache.addListToCacheForPath(context, list, "/My Files/");
		assertTrue(kept.exists() && sub.exists());
		assertFalse(gone.exists());

		FileListCache.addListToCacheForPath(context, new Vector<DataStoreItem>(), "/My Files/Sub/");
		// Removing a folder path drops that folder's entry, and the parent's entry is kept.
		FileListCache.removeFromCache("/My Files/Sub/");
		assertFalse(FileListCache.hasCachedItemsForPath("/My Files/Sub/"));
		assertTrue(FileListCache.hasCachedItemsForPath("/My Files/"));
		// Removing a file path drops the entry of the folder that holds it.
		FileListCache.removeFromCache("/My Files/keep.txt");
		assertFalse(FileListCache.hasCachedItemsForPath("/My Files/"));
	}
}
