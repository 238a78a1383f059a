package com.galneria.android.seefx;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.galneria.android.seefx.data.FileListCache;
import com.galneria.android.seefx.gui.RootFolderView;
import com.galneria.android.seefx.settings.Settings;
import com.galneria.android.seefx.util.ActivityWrapper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import seefxserver.SeeFxServer;

/**
 * Runs the app under Robolectric against the SEE FX stand-in on 127.0.0.1: screens start from the
 * intents the app sends, behind the beta dialog, whose OK is never pressed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected SeeFxServer server;
	protected File data;
	protected Application app;

	@Before
	public void startServer() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// static state of the process, as a fresh start has it
		ProfileEnsurer.setOffline(false);
		FileListCache.clearCache();
		ActivityWrapper.isMoveFinished = false;
		ActivityWrapper.backUntilMe = null;
		Field instance = com.galneria.android.seefx.oauth.OAuth.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// AppHost runs against a stand-in that is already running; tests start their own
		String url = System.getProperty("seefx.server");
		if (url == null)
		{
			data = tmp.newFolder("data");
			server = SeeFxServer.start("127.0.0.1", 0, data);
			url = server.url();
		}
		Settings.setServerUrl(app, url);
	}

	@After
	public void stopServer() throws Exception
	{
		if (server != null)
			server.stop();
	}

	/** Idles the main looper until the condition holds (AsyncTasks run on real threads). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Starts an activity from an intent as the system would, up to resumed. */
	protected <T extends Activity> T start(Class<T> type, Intent intent)
	{
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The screen that activity started last, kept as a controller to pause and resume it. */
	protected static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type)
	{
		return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
	}

	/** The screen that activity started last, started itself. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from) throws Exception
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		// started screens are listed for result too: what a later wait looks for is new
		shadowOf(app).clearNextStartedActivities();
		return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** The launcher screen, started through the manifest's MAIN/LAUNCHER intent. */
	protected RootFolderView launch()
	{
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(RootFolderView.class, intent);
	}

	/**
	 * Plays the sign-in that the screen started: a request without a token got 401, OAuth shows
	 * the provider's confirm page in OAuthDialog; the host plays the WebView's part (loads the page,
	 * follows its confirm link) and hands each page reached to the dialog's WebViewClient.
	 */
	protected void confirmSignIn(Activity parent) throws Exception
	{
		Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
		Activity dialog = start((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		WebView web = (WebView) dialog.findViewById(R.id.OAuth_WebView);
		String page = shadowOf(web).getLastLoadedUrl();
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(get(page));
		assertTrue(link.find());
		String url = new URL(new URL(page), link.group(1).replace("&amp;", "&")).toString();
		while (url != null && !dialog.isFinishing())
		{
			shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setInstanceFollowRedirects(false);
			c.getResponseCode();
			String location = c.getHeaderField("Location");
			url = location == null ? null : new URL(new URL(url), location).toString();
		}
		assertTrue("sign-in page not left", dialog.isFinishing());
		shadowOf(parent).receiveResult(intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
	}

	protected static String get(String url) throws Exception
	{
		try (InputStream in = new URL(url).openStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Launches the app and signs in through the real flow; answers the reloaded root screen. */
	protected RootFolderView signedIn() throws Exception
	{
		return signIn(launch());
	}

	/** Signs in where the root's first request was answered 401; answers the reloaded root. */
	protected RootFolderView signIn(RootFolderView root) throws Exception
	{
		waitFor(() -> shadowOf(root).peekNextStartedActivityForResult() != null);
		// both of the first requests (onCreate, onResume) got 401: the user confirms the top dialog
		settle();
		confirmSignIn(root);
		RootFolderView reloaded = resumed(RootFolderView.class);
		waitFor(() -> rows(reloaded, R.id.FileListView_ListView).size() > 0);
		settle();
		shadowOf(app).clearNextStartedActivities();
		return reloaded;
	}

	/** Stops the stand-in, with no request in flight (one cut off mid-way hangs until its timeout). */
	protected void stopServerWhenIdle() throws Exception
	{
		settle();
		server.stop();
	}

	/** Waits until an error dialog (not a progress dialog) shows; answers it. */
	protected static android.app.Dialog shownErrorDialog() throws Exception
	{
		waitFor(() -> !(latestDialog() instanceof android.app.ProgressDialog) && latestDialog().isShowing());
		return latestDialog();
	}

	/** Waits until no AsyncTask runs or waits and the main looper is idle. */
	protected static void settle() throws Exception
	{
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
	}

	/** The resumed screen of that class, such as one that recreate() made anew. */
	protected static <T extends Activity> T resumed(Class<T> type) throws Exception
	{
		List<T> found = new ArrayList<T>();
		waitFor(() -> {
			for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED))
				if (type.isInstance(a) && !a.isFinishing())
					found.add(type.cast(a));
			return !found.isEmpty();
		});
		return found.get(found.size() - 1);
	}

	/** The texts that a list's rows show, one string a row (its text views joined by " | "). */
	protected static List<String> rows(Activity activity, int listId)
	{
		ListView list = (ListView) activity.findViewById(listId);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			rows.add(texts(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	protected static String texts(View view)
	{
		if (view instanceof TextView)
			return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
		StringBuilder sb = new StringBuilder();
		if (view instanceof android.view.ViewGroup)
		{
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				String text = texts(group.getChildAt(i));
				if (text.length() > 0)
					sb.append(sb.length() > 0 ? " | " : "").append(text);
			}
		}
		return sb.toString();
	}

	/** Taps a list row as the user does. */
	protected static void tap(Activity activity, int listId, int position)
	{
		ListView list = (ListView) activity.findViewById(listId);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Selects an options menu item by its id, as the action bar does. */
	protected static boolean menu(Activity activity, int itemId)
	{
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(itemId);
		assertTrue("no menu item " + itemId, item != null);
		return activity.onOptionsItemSelected(item);
	}

	protected static android.app.Dialog latestDialog()
	{
		return ShadowDialog.getLatestDialog();
	}
}
