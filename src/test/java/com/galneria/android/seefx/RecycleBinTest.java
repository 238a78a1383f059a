/*
 * Covers the recycle bin screens. The test seeds a file in the server's bin, lists the bin,
 * deletes that file for good through the checkbox mode, and opens a folder in the bin and then a
 * file inside it. After coming back, it empties the bin through the confirm dialog. The bin is
 * built with an ActivityController so it can be paused while the sub-screens are open and resumed
 * to trigger its reload.
 */
package com.galneria.android.seefx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galneria.android.seefx.gui.FileDetailsView;
import com.galneria.android.seefx.gui.RecycleBinSubFolderView;
import com.galneria.android.seefx.gui.RecycleBinView;
import com.galneria.android.seefx.gui.RootFolderView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RecycleBinTest extends AppTest
{
	private static final int LIST = R.id.FileListView_ListView;

	@Test
	public void listOpenDeleteForGoodAndEmptyAfterConfirm() throws Exception
	{
		// Written before sign-in, so the first listing shows it after the folder already in the
		// bin.
		Files.write(new File(data, "Recycle Bin/draft.txt").toPath(), "draft".getBytes());
		RootFolderView root = signedIn();
		tap(root, LIST, 3);
		ActivityController<RecycleBinView> controller = Robolectric.buildActivity(RecycleBinView.class, shadowOf(root).getNextStartedActivity()).setup();
		RecycleBinView bin = controller.get();
		waitFor(() -> rows(bin, LIST).equals(Arrays.asList("Old notes", "draft.txt | 5.00 B")));

		// delete for good: the boxes, then Delete again
		menu(bin, R.id.Menu_RecycleBin_Delete);
		ListView list = (ListView) bin.findViewById(LIST);
		((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.RowTemplate_File_DeleteBox)).setChecked(true);
		menu(bin, R.id.Menu_RecycleBin_Delete);
		// The row goes from the list at once; removal on the server is only awaited afterwards.
		assertEquals(Arrays.asList("Old notes"), rows(bin, LIST));
		waitFor(() -> !new File(data, "Recycle Bin/draft.txt").exists());
		assertEquals(Arrays.asList("Old notes"), Arrays.asList(new File(data, "Recycle Bin").list()));

		// open a folder and a file in it
		tap(bin, LIST, 0);
		// Pausing the bin matches it moving into the background behind the sub-folder screen.
		controller.pause();
		RecycleBinSubFolderView folder = next(bin);
		waitFor(() -> rows(folder, LIST).equals(Arrays.asList("notes.txt | 21.00 B")));
		tap(folder, LIST, 0);
		Activity details = next(folder);
		assertTrue(details instanceof FileDetailsView);
		assertEquals("notes.txt", ((TextView) details.findViewById(R.id.FileDetails_Title)).getText().toString());

		// back in the bin: empty it after the confirm dialog
		controller.resume();
		waitFor(() -> rows(bin, LIST).equals(Arrays.asList("Old notes")));
		menu(bin, R.id.Menu_RecycleBin_DeleteAll);
		((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> rows(bin, LIST).isEmpty());
		assertEquals(Collections.emptyList(), Arrays.asList(new File(data, "Recycle Bin").list()));
		// Emptying the bin must leave My Files untouched.
		assertFalse(new File(data, "My Files").list().length == 0);
	}
}
