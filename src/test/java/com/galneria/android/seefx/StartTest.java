/*
 * Covers what happens at app start. With no server URL, the first root screen opens the welcome
 * wizard. The wizard rejects a bad port with an "Invalid URL" alert, and with a valid one it
 * stores the URL and opens a fresh root. With a URL but no token, the root starts the sign-in
 * dialog for result. Confirming stores a token and reloads the root as a new instance, while
 * backing out empties the URL and restarts into the wizard. The last test counts how often the
 * expiry dialog is shown.
 */
package com.galneria.android.seefx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.galneria.android.seefx.gui.RootFolderView;
import com.galneria.android.seefx.gui.WelcomeWizard;
import com.galneria.android.seefx.oauth.OAuthDialog;
import com.galneria.android.seefx.settings.Settings;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTest
{
	/**
	 * The four root rows in display order, which every signed-in root must list.
	 */
	private static final List<String> ROOT = Arrays.asList("My Files", "My Shares", "My Subscriptions", "Recycle Bin");

	@Test
	public void wizardStoresTheCheckedUrlAndOpensTheRefreshedRoot() throws Exception
	{
		// Without a stored URL, launch leads to the wizard instead of sign-in.
		Settings.deleteServerUrl(app);
		RootFolderView first = launch();
		WelcomeWizard wizard = next(first);
		((TextView) wizard.findViewById(R.id.WelcomeWizard_ServerName)).setText("127.0.0.1");
		((TextView) wizard.findViewById(R.id.WelcomeWizard_ServerPort)).setText("-5");
		wizard.findViewById(R.id.WelcomeWizard_UseSeeFxButton).performClick();
		assertEquals("Invalid URL", shadowOf((AlertDialog) latestDialog()).getTitle());
		// The rejected port leaves no URL stored.
		assertNull(Settings.getServerUrl(app));

		((TextView) wizard.findViewById(R.id.WelcomeWizard_ServerPort)).setText("" + server.port());
		wizard.findViewById(R.id.WelcomeWizard_UseSeeFxButton).performClick();
		assertEquals("http://127.0.0.1:" + server.port() + "/", Settings.getServerUrl(app));
		waitFor(() -> shadowOf(wizard).peekNextStartedActivity() != null);
		RootFolderView root = next(wizard);
		first.finish(); // FLAG_ACTIVITY_CLEAR_TOP: the root below the wizard makes way for the new one
		assertEquals(ROOT, rows(signIn(root), R.id.FileListView_ListView));
	}

	@Test
	public void signInStoresTheTokenAndReloadsTheScreen() throws Exception
	{
		RootFolderView root = launch();
		// The root starts sign-in for result once it finds no token; settle lets pending work
		// finish before the dialog is handled.
		waitFor(() -> shadowOf(root).peekNextStartedActivityForResult() != null);
		settle();
		assertNull(app.getSharedPreferences(Settings.SETTINGS_FILE, 0).getString("Token", null));
		confirmSignIn(root);
		RootFolderView reloaded = resumed(RootFolderView.class);
		// The root is reloaded as a new activity rather than refreshed in place.
		assertNotSame(root, reloaded);
		waitFor(() -> rows(reloaded, R.id.FileListView_ListView).size() > 0);
		assertEquals(ROOT, rows(reloaded, R.id.FileListView_ListView));
		assertTrue(app.getSharedPreferences(Settings.SETTINGS_FILE, 0).getString("Token", null) != null);
	}

	@Test
	public void failedSignInClearsTheServerAndShowsTheWizard() throws Exception
	{
		RootFolderView root = launch();
		waitFor(() -> shadowOf(root).peekNextStartedActivityForResult() != null);
		settle();
		Intent intent = shadowOf(root).getNextStartedActivityForResult().intent;
		Activity dialog = start(OAuthDialog.class, intent);
		dialog.onBackPressed();
		// The dialog's back press gives a result code with no data, which the root takes as a
		// failed sign-in.
		shadowOf(root).receiveResult(intent, shadowOf(dialog).getResultCode(), null);
		// After a failed sign-in the URL is left empty, not absent as after deleteServerUrl.
		assertEquals("", Settings.getServerUrl(app));
		assertTrue(root.isFinishing());
		RootFolderView again = next(root);
		// The restarted root finds the empty URL and goes to the wizard.
		assertTrue(next(again) instanceof WelcomeWizard);
	}

	@Test
	public void betaDialogShowsAtEveryStartWithTheAppBehindIt() throws Exception
	{
		RootFolderView root = signedIn();
		int shown = 0;
		// Dialogs are matched by title, because other dialogs may be shown too.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if ("BETA version expired".equals(shadowOf((AlertDialog) d).getTitle()))
				shown++;
		// Sign-in reloads the root, so the flow starts a root twice and the dialog appears once
		// per start.
		assertEquals(2, shown);
		assertTrue(latestDialog().isShowing());
		// The list still loads behind the dialog while it is showing.
		assertEquals(ROOT, rows(root, R.id.FileListView_ListView));
	}
}
