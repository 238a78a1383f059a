/*
 * Tests deleting checked rows to the recycle bin, and moving through a chain of MoveView screens.
 * ActivityControllers pause each screen as the next one opens and resume them later, so the test
 * can check that ActivityWrapper.onResume closes every move screen above the one where the move
 * began. That screen must stay open and clear isMoveFinished and backUntilMe.
 */
package com.galneria.android.seefx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.galneria.android.seefx.gui.FileDetailsView;
import com.galneria.android.seefx.gui.FileListView;
import com.galneria.android.seefx.gui.MoveView;
import com.galneria.android.seefx.gui.RootFolderView;
import com.galneria.android.seefx.util.ActivityWrapper;
import com.galneria.android.seefx.util.FileManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class DeleteMoveTest extends AppTest
{
	private static final int LIST = R.id.FileListView_ListView;

	/** The screen that activity started last, as a controller; the one below it pauses. */
	private static <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> type)
	{
		// Pausing the screen below copies what the system does when a new screen covers it. The
		// later resume() then runs the move-finished check in onResume.
		from.pause();
		return open(from.get(), type);
	}

	/** My Files, opened from the signed-in root. */
	private ActivityController<FileListView> myFiles() throws Exception
	{
		RootFolderView root = signedIn();
		tap(root, LIST, 0);
		ActivityController<FileListView> myFiles = open(root, FileListView.class);
		// My Files on the server holds three entries: Photos, Projects and readme.txt.
		waitFor(() -> rows(myFiles.get(), LIST).size() == 3);
		return myFiles;
	}

	private static CheckBox box(Activity activity, int position)
	{
		ListView list = (ListView) activity.findViewById(LIST);
		View row = list.getAdapter().getView(position, null, list);
		// Rows 0 and 1 are the two folders and use the folder row template. Later rows are files,
		// whose checkbox has a different id.
		return (CheckBox) row.findViewById(position < 2 ? R.id.RowTemplate_Folder_DeleteBox : R.id.RowTemplate_File_DeleteBox);
	}

	@Test
	public void deleteShowsBoxesThenMovesCheckedItemsToTheRecycleBin() throws Exception
	{
		FileListView list = myFiles().get();
		assertEquals(Arrays.asList("Photos", "Projects", "readme.txt | 18.00 B"), rows(list, LIST));
		// Checkboxes stay hidden until the first Delete switches the list into selection mode.
		assertEquals(View.GONE, box(list, 2).getVisibility());
		menu(list, R.id.Menu_FileList_Delete);
		assertEquals(View.VISIBLE, box(list, 0).getVisibility());
		assertEquals(View.VISIBLE, box(list, 2).getVisibility());
		box(list, 0).setChecked(true);
		box(list, 2).setChecked(true);
		// The second Delete removes the checked rows: Photos (row 0) and readme.txt (row 2).
		menu(list, R.id.Menu_FileList_Delete);
		// The list drops the rows at once. The server move runs in the background, hence the wait
		// on the files below.
		assertEquals(Arrays.asList("Projects"), rows(list, LIST));
		waitFor(() -> new File(data, "Recycle Bin/readme.txt").exists() && new File(data, "Recycle Bin/Photos").isDirectory());
		assertFalse(new File(data, "My Files/readme.txt").exists());
		assertTrue(new File(data, "My Files/Projects").isDirectory());
	}

	@Test
	public void moveFileToANestedFolderMovesTheCachedCopyAndClosesBack() throws Exception
	{
		ActivityController<FileListView> myFiles = myFiles();
		File cached = new File(FileManager.getFileCacheRoot(app), "My Files/readme.txt");
		cached.getParentFile().mkdirs();
		// A cached copy is put in place so the test can check that moving the file also moves it
		// in the cache.
		Files.write(cached.toPath(), "Welcome to SEE FX.".getBytes());
		tap(myFiles.get(), LIST, 2);
		ActivityController<FileDetailsView> details = open(myFiles, FileDetailsView.class);
		menu(details.get(), R.id.Menu_FileDetails_Move);
		ActivityController<MoveView> top = open(details, MoveView.class);
		waitFor(() -> rows(top.get(), LIST).equals(Arrays.asList("My Files", "My Subscriptions")));
		tap(top.get(), LIST, 0);
		ActivityController<MoveView> inMyFiles = open(top, MoveView.class);
		// Inside My Files the move target list shows only folders, so readme.txt does not appear.
		waitFor(() -> rows(inMyFiles.get(), LIST).equals(Arrays.asList("Photos", "Projects")));
		tap(inMyFiles.get(), LIST, 1);
		ActivityController<MoveView> inProjects = open(inMyFiles, MoveView.class);
		menu(inProjects.get(), R.id.Menu_MoveView_Move);
		waitFor(() -> inProjects.get().isFinishing());
		assertTrue(new File(data, "My Files/Projects/readme.txt").exists());
		assertFalse(new File(data, "My Files/readme.txt").exists());
		// The cached copy now sits under the cache's Projects folder with the same bytes.
		assertArrayEquals("Welcome to SEE FX.".getBytes(), Files.readAllBytes(new File(cached.getParentFile(), "Projects/readme.txt").toPath()));
		assertFalse(cached.exists());

		// This screen is above the one where the move began, so resuming it closes it.
		inMyFiles.resume();
		assertTrue(inMyFiles.get().isFinishing());
		top.resume();
		assertTrue(top.get().isFinishing());
		// The details screen is where the move began. Resuming it keeps it open and resets both
		// static move fields.
		details.resume();
		assertFalse(details.get().isFinishing());
		assertFalse(ActivityWrapper.isMoveFinished);
		assertNull(ActivityWrapper.backUntilMe);
	}

	@Test
	public void cancelClosesTheMoveScreensOfAFolderMove() throws Exception
	{
		ActivityController<FileListView> myFiles = myFiles();
		tap(myFiles.get(), LIST, 1);
		ActivityController<FileListView> projects = open(myFiles, FileListView.class);
		waitFor(() -> rows(projects.get(), LIST).size() == 1);
		menu(projects.get(), R.id.Menu_FileList_Move);
		ActivityController<MoveView> top = open(projects, MoveView.class);
		waitFor(() -> rows(top.get(), LIST).size() == 2);
		tap(top.get(), LIST, 0);
		ActivityController<MoveView> inMyFiles = open(top, MoveView.class);
		// Cancel closes the current move screen at once. The ones below close as each is resumed.
		menu(inMyFiles.get(), R.id.Menu_MoveView_Cancel);
		assertTrue(inMyFiles.get().isFinishing());
		top.resume();
		assertTrue(top.get().isFinishing());
		// The Projects list the folder move started from stays open.
		projects.resume();
		assertFalse(projects.get().isFinishing());
		assertFalse(ActivityWrapper.isMoveFinished);
		// A cancelled move leaves the folder's contents on the server.
		assertTrue(new File(data, "My Files/Projects/plan.txt").exists());
	}
}
