/*
 * Covers uploads from My Files. chosen() writes photo.jpg to external storage, opens My Files and
 * picks Upload File. It then starts the file chooser, selects the file, returns the chooser's
 * result to My Files, and opens the upload screen that follows. The first test uploads with a
 * description and leaves the screen. It then checks the bytes on the server, the recorded
 * description, one notification, and the new row once My Files resumes. The second test stops the
 * server first and expects an error dialog and no notification.
 */
package com.galneria.android.seefx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galneria.android.seefx.gui.FileListView;
import com.galneria.android.seefx.gui.RootFolderView;
import com.galneria.android.seefx.gui.UploadFileView;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class UploadTest extends AppTest
{
	private static final int LIST = R.id.FileListView_ListView;

	/**
	 * Kept as a field so a test can resume My Files after the upload and read its list.
	 */
	private ActivityController<FileListView> myFiles;

	/** Upload File in My Files, photo.jpg picked in the chooser: answers the upload screen. */
	private ActivityController<UploadFileView> chosen(byte[] bytes) throws Exception
	{
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		// The chooser browses external storage, so the file must exist there before it opens.
		Files.write(new File(storage, "photo.jpg").toPath(), bytes);

		RootFolderView root = signedIn();
		tap(root, LIST, 0);
		myFiles = open(root, FileListView.class);
		waitFor(() -> rows(myFiles.get(), LIST).size() == 3);
		menu(myFiles.get(), R.id.Menu_FileList_UploadFile);
		IntentForResult pick = shadowOf(myFiles.get()).getNextStartedActivityForResult();
		// My Files is paused as it would be while the chooser covers it.
		myFiles.pause();
		FileChooserActivity chooser = start(FileChooserActivity.class, pick.intent);
		// The chooser's file list is the first child of its content view.
		ListView files = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
		int row = 0;
		while (!"photo.jpg".equals(files.getAdapter().getItem(row)))
			row++;
		// Clicking a file makes the chooser finish at once with the chosen file as its result.
		files.performItemClick(null, row, row);
		assertTrue(chooser.isFinishing());
		shadowOf(myFiles.get()).receiveResult(pick.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		// The chooser's result makes My Files start the upload screen.
		return open(myFiles.get(), UploadFileView.class);
	}

	@Test
	public void uploadFromTheChooserLandsInTheFolderWithDescriptionAndNotifies() throws Exception
	{
		byte[] bytes = new byte[2000];
		Arrays.fill(bytes, (byte) 'x');
		ActivityController<UploadFileView> upload = chosen(bytes);
		assertEquals("photo.jpg", ((TextView) upload.get().findViewById(R.id.UploadFileView_Name)).getText().toString());
		// 2000 bytes / 1024 ≈ 1.953, shown as "1.95 KB".
		assertEquals("1.95 KB", ((TextView) upload.get().findViewById(R.id.UploadFileView_Size)).getText().toString());
		((EditText) upload.get().findViewById(R.id.UploadFileView_Description)).setText("Holiday");
		menu(upload.get(), R.id.Menu_UploadFileView_GoButton);
		// the user leaves the screen while the upload runs
		upload.pause();
		File uploaded = new File(data, "My Files/photo.jpg");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> upload.get().isFinishing());
		assertArrayEquals(bytes, Files.readAllBytes(uploaded.toPath()));
		// The server records the uploaded path and its description joined by " | ".
		assertTrue(new String(Files.readAllBytes(new File(data, "state.properties").toPath())).contains("/My Files/photo.jpg | Holiday"));
		// One notification is posted when the upload completes.
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());

		// Resuming makes My Files list again, which picks up the new file.
		myFiles.resume();
		waitFor(() -> rows(myFiles.get(), LIST).contains("photo.jpg | 1.95 KB"));
	}

	@Test
	public void failedUploadShowsItsErrorAndNoCompletionNotice() throws Exception
	{
		ActivityController<UploadFileView> upload = chosen(new byte[2000]);
		// With the server stopped, the upload started below fails.
		stopServerWhenIdle();
		menu(upload.get(), R.id.Menu_UploadFileView_GoButton);
		upload.pause();
		((AlertDialog) shownErrorDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor(() -> upload.get().isFinishing());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A failed upload must post no completion notice.
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}
}
