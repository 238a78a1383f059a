/*
 * Tests the details screen for My Files/Projects/plan.txt. It checks the values shown and the
 * download that caches the file and offers a viewer. It also checks removal from the cache, an
 * error during download that leads to offline mode, and deleting after confirmation.
 */
package com.galneria.android.seefx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galneria.android.seefx.gui.FileDetailsView;
import com.galneria.android.seefx.gui.FileListView;
import com.galneria.android.seefx.gui.RootFolderView;
import com.galneria.android.seefx.util.FileManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DateFormat;
import java.util.Date;

import org.junit.Test;

public class FileDetailsTest extends AppTest
{
	private static final int LIST = R.id.FileListView_ListView;

	/** Opens the details of My Files/Projects/plan.txt as the user does. */
	private FileDetailsView planDetails() throws Exception
	{
		RootFolderView root = signedIn();
		tap(root, LIST, 0);
		FileListView myFiles = next(root);
		waitFor(() -> rows(myFiles, LIST).size() == 3);
		// Row 1 of My Files is the Projects folder, since folders come first.
		tap(myFiles, LIST, 1);
		FileListView projects = next(myFiles);
		waitFor(() -> rows(projects, LIST).size() == 1);
		tap(projects, LIST, 0);
		return next(projects);
	}

	private static String text(FileDetailsView view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void detailsShowNameDatesSizeDescriptionAndCacheState() throws Exception
	{
		FileDetailsView details = planDetails();
		BasicFileAttributes a = Files.readAttributes(new File(data, "My Files/Projects/plan.txt").toPath(), BasicFileAttributes.class);
		// The expected dates use the JVM's default locale in SHORT style for date and time, read
		// from the server file's own attributes.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		assertEquals("plan.txt", text(details, R.id.FileDetails_Title));
		assertEquals(df.format(new Date(a.creationTime().toMillis())), text(details, R.id.FileDetails_Created));
		assertEquals(df.format(new Date(a.lastModifiedTime().toMillis())), text(details, R.id.FileDetails_Modified));
		// plan.txt on the server is 30 bytes long.
		assertEquals("30.00 B", text(details, R.id.FileDetails_Size));
		assertEquals("The project plan", text(details, R.id.FileDetails_Description));
		assertEquals("No", text(details, R.id.FileDetails_Cached));
	}

	@Test
	public void downloadCachesAndOffersAViewerThenRemoveFromCache() throws Exception
	{
		FileDetailsView details = planDetails();
		File cached = new File(FileManager.getFileCacheRoot(app), "My Files/Projects/plan.txt");
		// Selecting the menu item must report it as handled.
		assertTrue(menu(details, R.id.Menu_FileDetails_Download));
		// A progress dialog shows while the download runs, and must be gone once the viewer
		// chooser has been started.
		ProgressDialog progress = (ProgressDialog) latestDialog();
		assertTrue(progress.isShowing());
		waitFor(() -> shadowOf(details).peekNextStartedActivityForResult() != null);
		assertFalse(progress.isShowing());
		assertEquals("Yes", text(details, R.id.FileDetails_Cached));
		assertArrayEquals(Files.readAllBytes(new File(data, "My Files/Projects/plan.txt").toPath()), Files.readAllBytes(cached.toPath()));
		Intent chooser = shadowOf(details).getNextStartedActivityForResult().intent;
		// The chooser wraps the ACTION_VIEW intent in its EXTRA_INTENT.
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The viewer intent points to a file with the same bytes as the cached copy.
		assertArrayEquals(Files.readAllBytes(cached.toPath()), Files.readAllBytes(new File(view.getData().getPath()).toPath()));

		// The remove-from-cache button is shown only while the file is cached.
		View remove = details.findViewById(R.id.FileDetails_CachedButton);
		assertEquals(View.VISIBLE, remove.getVisibility());
		remove.performClick();
		assertFalse(cached.exists());
		assertEquals("No", text(details, R.id.FileDetails_Cached));
	}

	@Test
	public void downloadErrorLeftWithBackEndsTheDownloadOffline() throws Exception
	{
		FileDetailsView details = planDetails();
		// The server is stopped only once no AsyncTask is running, so no request hangs until its
		// timeout.
		stopServerWhenIdle();
		menu(details, R.id.Menu_FileDetails_Download);
		// Leaving the error dialog with Back must still end the download, send the user to the
		// root screen and switch the app offline.
		shownErrorDialog().onBackPressed();
		waitFor(() -> shadowOf(details).peekNextStartedActivity() != null);
		assertEquals(RootFolderView.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ProfileEnsurer.isOffline());
	}

	@Test
	public void deleteAfterConfirmMovesTheFileToTheRecycleBin() throws Exception
	{
		FileDetailsView details = planDetails();
		// In this confirm dialog the delete action is on the negative button.
		menu(details, R.id.Menu_FileDetails_Delete);
		((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The screen closes itself once the server has moved the file to the recycle bin.
		waitFor(() -> details.isFinishing() && new File(data, "Recycle Bin/plan.txt").exists());
		assertFalse(new File(data, "My Files/Projects/plan.txt").exists());
	}
}
