/*
 * Covers the screens opened from the root's second and third rows, shares and subscriptions.
 * fromRoot signs in, taps a row and waits for the new list. The share test opens a shared folder's
 * recipients. The subscription tests check that a folder without read rights only shows a toast,
 * while a readable one opens. The manage test toggles two checkboxes, pauses the screen so that
 * the changes are sent, and then reads the server's state file through state(). It also checks
 * that unsubscribing deletes that folder's files from the local cache.
 */
package com.galneria.android.seefx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.galneria.android.seefx.gui.ManageSubscriptionsView;
import com.galneria.android.seefx.util.FileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SharesSubscriptionsTest extends AppTest
{
	private static final int LIST = R.id.FileListView_ListView;

	/** The screen that a tap on the root's row opens, with its list loaded. */
	private Activity fromRoot(int row) throws Exception
	{
		Activity root = signedIn();
		tap(root, LIST, row);
		Activity list = next(root);
		// Waiting for at least one row keeps the tests from reading a list that is still empty
		// while it loads.
		waitFor(() -> rows(list, LIST).size() > 0);
		return list;
	}

	@Test
	public void mySharesListsSharedFoldersAndShowsRecipientsWithRights() throws Exception
	{
		Activity shares = fromRoot(1);
		assertEquals(Arrays.asList("Photos", "Projects"), rows(shares, LIST));
		tap(shares, LIST, 1);
		Activity info = next(shares);
		waitFor(() -> rows(info, LIST).size() == 2);
		// Each recipient row shows the path, the address and four rights flags, with "-" where a
		// right is missing.
		assertEquals(Arrays.asList("/My Files/Projects/ | alice@example.com | RW--", "/My Files/Projects/ | bob@example.com | R---"), rows(info, LIST));
	}

	@Test
	public void mySubscriptionsOpensReadableFolderAndToastsForOneWithoutReadRights() throws Exception
	{
		Activity subs = fromRoot(2);
		assertEquals(Arrays.asList("Drop box", "Reports"), rows(subs, LIST));
		// Capturing the last started activity first lets assertSame prove that the tap started
		// nothing new.
		Intent started = shadowOf(subs).peekNextStartedActivity();
		tap(subs, LIST, 0);
		assertEquals(app.getString(R.string.subscriptions_no_read_rights), ShadowToast.getTextOfLatestToast());
		assertSame("nothing opens", started, shadowOf(subs).peekNextStartedActivity());
		tap(subs, LIST, 1);
		Activity folder = next(subs);
		waitFor(() -> rows(folder, LIST).size() > 0);
		assertTrue(rows(folder, LIST).get(0).startsWith("q4.txt"));
	}

	@Test
	public void manageSubscriptionsSendsChangesOnPauseAndDropsTheCacheOfAnUnsubscribedFolder() throws Exception
	{
		Activity subs = fromRoot(2);
		menu(subs, R.id.Menu_SubscriptionList_Manage);
		Intent intent = shadowOf(subs).getNextStartedActivity();
		// A controller is used so the test can pause the screen, which is when the changes are
		// sent.
		ActivityController<ManageSubscriptionsView> manage = Robolectric.buildActivity(ManageSubscriptionsView.class, intent).setup();
		Activity view = manage.get();
		waitFor(() -> rows(view, LIST).size() == 3);
		// Each row starts with the folder name, its owner and the rights flags, so a prefix match
		// ignores anything after them.
		String[] expected = { "Reports | alice | RWD-", "Drop box | bob | -W--", "Archive | carol | R---" };
		for (int i = 0; i < 3; i++)
			assertTrue(rows(view, LIST).get(i), rows(view, LIST).get(i).startsWith(expected[i]));
		assertTrue(box(view, 0, R.id.RowTemplate_ManageSubscriptions_Subscribed).isChecked());
		assertFalse(box(view, 2, R.id.RowTemplate_ManageSubscriptions_Notification).isChecked());
		// a file of Reports in the local cache, as a download left it
		File cached = new File(FileManager.getFileCacheRoot(app), "My Subscriptions/Reports#alice/q4.txt");
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());

		// This unsubscribes the first folder and turns on notification for the third.
		box(view, 0, R.id.RowTemplate_ManageSubscriptions_Subscribed).performClick();
		box(view, 2, R.id.RowTemplate_ManageSubscriptions_Notification).performClick();
		manage.pause();
		// String.valueOf turns a missing property into "null", so the condition stays false
		// instead of throwing until the server has both changes.
		waitFor(() -> String.valueOf(state().getProperty("sub.1")).contains("| false |") && String.valueOf(state().getProperty("sub.3")).endsWith("| true"));
		// The fifth field is the subscribed flag and the last is the notification flag; only the
		// two clicked values changed.
		assertEquals("alice | reports | Reports | Read, Write, Delete | false | true", state().getProperty("sub.1"));
		assertEquals("bob | inbox | Drop box | Write | true | false", state().getProperty("sub.2"));
		assertEquals("carol | archive | Archive | Read | false | true", state().getProperty("sub.3"));
		// Unsubscribing must drop that folder's cached files as well.
		assertFalse(cached.exists());
	}

	private static CheckBox box(Activity activity, int row, int id)
	{
		ListView list = (ListView) activity.findViewById(LIST);
		// getView with no convertView builds the row afresh, so its checkbox reflects the current
		// data.
		return (CheckBox) list.getAdapter().getView(row, null, list).findViewById(id);
	}

	private Properties state() throws Exception
	{
		Properties p = new Properties();
		// The file is read again on each call, so the wait above sees the server's latest writes.
		try (InputStream in = new FileInputStream(new File(data, "state.properties")))
		{
			p.load(in);
		}
		return p;
	}
}
