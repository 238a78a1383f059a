/*
 * Drives the permit screens end to end for a download permit and an upload permit. Each row of a
 * permit screen opens an editor for result; edit() starts that editor, runs an action on it, goes
 * back, and hands the result to the permit screen. create() selects Create, waits for the mail
 * chooser, and reads the test server's state file to check which properties were sent. mail() then
 * takes the chooser's send intent apart. A third test stops the server before the permit screens
 * load, so no policies arrive, and checks that no row opens an editor and that Create stays
 * disabled.
 */
package com.galneria.android.seefx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class PermitTest extends AppTest
{
	/**
	 * The file list id also serves as the id of the recipients list inside the recipient editor.
	 */
	private static final int LIST = R.id.FileListView_ListView;
	private static final int ROWS = R.id.CreatePermit_ListView;

	@Test
	public void downloadPermitFromFileDetailsIsSentAndMailed() throws Exception
	{
		Activity files = myFiles();
		tap(files, LIST, 2);
		Activity details = next(files);
		menu(details, R.id.Menu_FileDetails_DownloadPermit);
		// Download permit rows, in order: validity, transfer count, password on or off, and number
		// of recipients.
		Activity permit = loaded(next(details), Arrays.asList("7 days", "5", "On", "0"));

		edit(permit, 0, v -> type(v.findViewById(R.id.PermitValidFor_Picker), "10"));
		edit(permit, 1, v -> type(v.findViewById(R.id.PermitNumTransfers_Picker), "12"));
		// One click turns the password from its "On" default to "Off".
		edit(permit, 2, v -> ((CheckBox) v.findViewById(R.id.PermitPassword_Password)).performClick());
		// the user goes back while the recipient field still has focus
		edit(permit, 3, v -> {
			EditText field = field(((ListView) v.findViewById(LIST)).getChildAt(0));
			assertTrue(field.requestFocus());
			field.setText("ann@example.com");
		});
		// The recipient row shows a count, so one address gives "1".
		assertEquals(Arrays.asList("10 days", "12", "Off", "1"), values(permit));

		Properties p = create(permit);
		assertEquals("CreateDownloadPermit2", p.getProperty("permit.1.operation"));
		assertEquals("/My Files/readme.txt", p.getProperty("permit.1.FullPath"));
		assertEquals("ann@example.com", p.getProperty("permit.1.Recipients"));
		assertEquals("12", p.getProperty("permit.1.MaxNumTransfer"));
		assertEquals("false", p.getProperty("permit.1.TransferPasswordProtectionEnabled"));
		// ValidTo depends on the current time, so only its ISO-8601 UTC shape is checked.
		assertTrue(p.getProperty("permit.1.ValidTo"), p.getProperty("permit.1.ValidTo").matches("\\d{4}-\\d\\d-\\d\\dT[\\d:.]+Z"));
		String text = mail(permit, "ann@example.com");
		assertTrue(text, text.contains("\"readme.txt\"") && text.contains(p.getProperty("permit.1.url")) && text.contains("12 download(s)."));
	}

	@Test
	public void uploadPermitFromFolderMenuRefusesDeniedRecipientThenIsSentAndMailed() throws Exception
	{
		Activity files = myFiles();
		menu(files, R.id.Menu_FileList_UploadPermit);
		// Upload permit rows add a maximum volume, so the password is row 3 and the recipients are
		// row 4.
		Activity permit = loaded(next(files), Arrays.asList("5 days", "3", "500MB", "On", "0"));
		RoboMenu menu = new RoboMenu(permit);
		// The menu is built once, and later checks read its Create item's enabled state as the
		// rows change.
		permit.onCreateOptionsMenu(menu);

		edit(permit, 2, v -> type(v.findViewById(R.id.PermitMaxVolume_Picker), "1024"));
		// Capturing the last started-for-result first means any editor started by the tap would
		// show up as a different object.
		IntentForResult last = shadowOf(permit).peekNextStartedActivityForResult();
		tap(permit, ROWS, 3);
		// The upload policy forces the password on, so tapping that row starts nothing.
		assertSame("password forced: no editor", last, shadowOf(permit).peekNextStartedActivityForResult());
		edit(permit, 4, v -> type(v.findViewById(LIST), "x@denied.example.com"));
		// A recipient the policy refuses is shown in red and disables Create; a valid one reverts
		// both.
		assertEquals(Color.RED, valueView(permit, 4).getCurrentTextColor());
		assertFalse(menu.findItem(R.id.Menu_CreatePermit_Create).isEnabled());

		edit(permit, 4, v -> type(v.findViewById(LIST), "bo@example.com"));
		assertEquals(Color.BLACK, valueView(permit, 4).getCurrentTextColor());
		assertTrue(menu.findItem(R.id.Menu_CreatePermit_Create).isEnabled());
		assertEquals(Arrays.asList("5 days", "3", "1024MB", "On", "1"), values(permit));

		Properties p = create(permit);
		assertEquals("CreateUploadPermit2", p.getProperty("permit.1.operation"));
		assertEquals("/My Files/", p.getProperty("permit.1.FullPath"));
		assertEquals("bo@example.com", p.getProperty("permit.1.Recipients"));
		// 1024 MB is sent in bytes: 1024 × 1024 × 1024 = 1073741824.
		assertEquals(String.valueOf(1024L * 1024 * 1024), p.getProperty("permit.1.TransferQuota"));
		assertEquals("true", p.getProperty("permit.1.TransferPasswordProtectionEnabled"));
		String text = mail(permit, "bo@example.com");
		assertTrue(text, text.contains(p.getProperty("permit.1.url")) && text.contains("3 upload(s) of up to 1024 MB."));
	}

	@Test
	public void withoutPoliciesNoRowOpensAnEditorAndCreateStaysOff() throws Exception
	{
		Activity files = myFiles();
		menu(files, R.id.Menu_FileList_UploadPermit);
		Intent upload = shadowOf(files).getNextStartedActivity();
		tap(files, LIST, 2);
		Activity details = next(files);
		menu(details, R.id.Menu_FileDetails_DownloadPermit);
		Intent download = shadowOf(details).getNextStartedActivity();
		stopServerWhenIdle();
		// Both intents were taken while the server was up; the permit screens are started only
		// after it stops, so their policy requests fail.
		for (Intent intent : Arrays.asList(upload, download))
		{
			Activity permit = start((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
			settle();
			// the failure is handled (the first one goes offline), its progress dismissed
			waitFor(() -> !latestDialog().isShowing() || !(latestDialog() instanceof ProgressDialog));
			while (shadowOf(permit).getNextStartedActivityForResult() != null);
			// The drain loop above removes any activity started during loading, so the check below
			// sees only what these taps start.
			for (int row = 0; row < ((ListView) permit.findViewById(ROWS)).getAdapter().getCount(); row++)
				tap(permit, ROWS, row);
			assertEquals(null, shadowOf(permit).peekNextStartedActivityForResult());
			RoboMenu menu = new RoboMenu(permit);
			permit.onCreateOptionsMenu(menu);
			assertFalse(menu.findItem(R.id.Menu_CreatePermit_Create).isEnabled());
		}
	}

	/** My Files opened from the root, its list loaded. */
	private Activity myFiles() throws Exception
	{
		Activity root = signedIn();
		tap(root, LIST, 0);
		Activity files = next(root);
		// The My Files listing holds three rows; row 2 is the file used by the download permit.
		waitFor(() -> rows(files, LIST).size() == 3);
		return files;
	}

	/** Waits until the policies have set the rows to their defaults. */
	private static Activity loaded(Activity permit, List<String> defaults) throws Exception
	{
		// List equality is ordered, so every row must hold its own default.
		waitFor(() -> values(permit).equals(defaults));
		return permit;
	}

	private static List<String> values(Activity permit)
	{
		List<String> values = new ArrayList<String>();
		ListView list = (ListView) permit.findViewById(ROWS);
		// getView with no convertView builds a fresh row through the adapter, so rows that are off
		// screen are read too.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			values.add(valueView(permit, i).getText().toString());
		return values;
	}

	private static TextView valueView(Activity permit, int row)
	{
		ListView list = (ListView) permit.findViewById(ROWS);
		return (TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.CreatePermit_Row_Value);
	}

	/** Taps a row, drives the editor it starts for result, goes back and hands its result over. */
	private void edit(Activity permit, int row, Consumer<Activity> action) throws Exception
	{
		tap(permit, ROWS, row);
		IntentForResult started = shadowOf(permit).getNextStartedActivityForResult();
		Activity editor = start((Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName()), started.intent);
		action.accept(editor);
		// The back press must finish the editor and set its result; the assertion fails if it does
		// not.
		editor.onBackPressed();
		assertTrue(editor.isFinishing());
		// receiveResult delivers the editor's code and data to the permit screen, as
		// onActivityResult would.
		shadowOf(permit).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	/** Types into the first text field under the view (a picker's input, a recipient row) and leaves it. */
	private static void type(View parent, String text)
	{
		// For a ListView the search starts at its first child row, otherwise at the view itself.
		EditText field = field(parent instanceof ListView ? ((ListView) parent).getChildAt(0) : parent);
		field.setText(text);
		// Firing the focus listener with false makes the editor take the text, as leaving the
		// field would.
		field.getOnFocusChangeListener().onFocusChange(field, false);
	}

	private static EditText field(View view)
	{
		if (view instanceof EditText)
			return (EditText) view;
		// This is a depth-first search in child order. It returns the first EditText found, or
		// null when there is none.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			EditText found = field(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	/** Selects Create and waits for the mail chooser; answers the stand-in's state then. */
	private Properties create(Activity permit) throws Exception
	{
		IntentForResult last = shadowOf(permit).peekNextStartedActivityForResult();
		menu(permit, R.id.Menu_CreatePermit_Create);
		// The chooser for the mail is the next activity started for result, so its arrival marks
		// the permit as created.
		waitFor(() -> shadowOf(permit).peekNextStartedActivityForResult() != last);
		Properties p = new Properties();
		// The server writes each request's properties to this file in the data folder.
		try (InputStream in = new FileInputStream(new File(data, "state.properties")))
		{
			p.load(in);
		}
		return p;
	}

	/** The chooser's mail: ACTION_SEND to the recipient; answers its text. */
	private static String mail(Activity permit, String recipient)
	{
		// getNext also consumes the chooser, so a second call would not see it.
		Intent chooser = shadowOf(permit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Arrays.asList(recipient), Arrays.asList(send.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}
}
