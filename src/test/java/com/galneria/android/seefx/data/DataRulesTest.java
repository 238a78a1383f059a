package com.galneria.android.seefx.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataRulesTest
{
	// the unit climbs only past 1024 (1024 itself stays) and stops at GB; -1 is a pending upload
	@Test
	public void sizeUnitBoundaries()
	{
		assertEquals("PENDING", FileItem.formatedSize(-1));
		assertEquals("0.00 B", size(0));
		assertEquals("1024.00 B", size(1024));
		assertEquals("1.00 KB", size(1025));
		assertEquals("1.50 KB", size(1536));
		assertEquals("1024.00 KB", size(1L << 20));
		assertEquals("1.00 MB", size((1L << 20) + 1024));
		assertEquals("1024.00 MB", size(1L << 30));
		assertEquals("1.50 GB", size(3L << 29));
		assertEquals("2048.00 GB", size(1L << 41));
	}

	// folder paths end in "/": the level counts slashes; the root's folders and anything in My Subscriptions are special
	@Test
	public void pathLevelsAndSpecialFolders()
	{
		assertEquals(1, PathUtils.getLevel("/"));
		assertEquals(2, PathUtils.getLevel("/My Files/"));
		assertEquals(3, PathUtils.getLevel("/My Files/Team/"));
		assertTrue(PathUtils.isRootFolder("/"));
		assertFalse(PathUtils.isRootFolder("/My Files/"));
		assertTrue(PathUtils.isSpecialFolder("/Recycle Bin/"));
		assertFalse(PathUtils.isSpecialFolder("/My Files/Team/"));
		assertTrue(PathUtils.isSpecialFolder("/My Subscriptions/alice/Project/"));
		assertTrue(PathUtils.isMyFilesFolder("/My Files/"));
		assertTrue(PathUtils.isMySharesFolder("/My Shares/"));
		assertTrue(PathUtils.isMySubscriptionsFolder("/My Subscriptions/"));
		assertFalse(PathUtils.isMySubscriptionsFolder("/My Subscriptions/alice/"));
		assertTrue(PathUtils.isRecycleBinFolder("/Recycle Bin/"));
		assertFalse(PathUtils.isRecycleBinFolder("/Recycle Bin/old/"));
		assertTrue(PathUtils.isRecycleBinPath("/Recycle Bin/old/a.txt"));
		assertFalse(PathUtils.isRecycleBinPath("/My Files/Recycle Bin/"));
	}

	// the decimal separator follows the default locale
	private static String size(long bytes)
	{
		return FileItem.formatedSize(bytes).replace(',', '.');
	}
}
