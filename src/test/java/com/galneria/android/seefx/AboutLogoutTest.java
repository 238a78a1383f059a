/*
 * Tests the About screen and logout. Each test signs in through the real OAuth flow from AppTest
 * against a server started on loopback, then drives the screens through their menus.
 */
package com.galneria.android.seefx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.TextView;

import com.galneria.android.seefx.data.FileListCache;
import com.galneria.android.seefx.gui.AboutView;
import com.galneria.android.seefx.gui.RootFolderView;
import com.galneria.android.seefx.oauth.OAuthDialog;
import com.galneria.android.seefx.settings.Settings;
import com.galneria.android.seefx.util.FileManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class AboutLogoutTest extends AppTest
{
	@Test
	public void aboutShowsServerVersionAndBetaLineThatGoesOffline() throws Exception
	{
		RootFolderView root = signedIn();
		menu(root, R.id.Menu_RootFolder_About);
		AboutView about = next(root);
		TextView version = (TextView) about.findViewById(R.id.About_ServerVersion);
		// The server version is filled in by a background request, so waitFor keeps idling the
		// main looper until the text arrives.
		waitFor(() -> version.getText().toString().equals("SEE FX stand-in 1.0"));
		TextView beta = (TextView) about.findViewById(R.id.About_Beta);
		assertEquals("This BETA version expires after 31 Dec 2013", beta.getText().toString());
		// Tapping the beta line switches the app to offline mode and starts the root screen, which
		// next(about) then starts.
		beta.performClick();
		assertTrue(ProfileEnsurer.isOffline());
		RootFolderView offline = next(about);
		assertEquals("SEE FX (offline)", offline.getTitle().toString());
	}

	@Test
	public void logoutClearsTokensAndCachesAndAsksForSignInAgain() throws Exception
	{
		RootFolderView root = signedIn();
		// A cached file is put under the cache root first, so the test can check that logout
		// deletes the cached folder.
		File cached = new File(FileManager.getFileCacheRoot(app), "My Files/readme.txt");
		cached.getParentFile().mkdirs();
		Files.writeString(cached.toPath(), "Welcome");
		menu(root, R.id.Menu_RootFolder_Logout);
		SharedPreferences prefs = app.getSharedPreferences(Settings.SETTINGS_FILE, 0);
		assertNull(prefs.getString("Token", null));
		assertNull(prefs.getString("Secret", null));
		// Logout must also empty the in-memory file list cache for the root path, not just the
		// files on disk.
		assertFalse(FileListCache.hasCachedItemsForPath("/"));
		assertFalse(new File(FileManager.getFileCacheRoot(app), "My Files").exists());
		// After logout the sign-in dialog is started for result in the background, so the test
		// waits for it.
		waitFor(() -> shadowOf(root).peekNextStartedActivityForResult() != null);
		assertEquals(OAuthDialog.class.getName(), shadowOf(root).peekNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
