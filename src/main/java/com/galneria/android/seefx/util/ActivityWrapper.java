package com.galneria.android.seefx.util;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import com.galneria.android.seefx.ProfileEnsurer;
import com.galneria.android.seefx.R;

/**
 * Base activity of every screen: hands activity results to a delegate (the OAuth sign-in), closes
 * the screens of a finished move back to where it began, and leaves offline mode.
 */
public class ActivityWrapper extends Activity
{
	/** Set when a move is finished or cancelled; every screen above backUntilMe then closes. */
	public static boolean isMoveFinished = false;
	public static ActivityWrapper backUntilMe;

	private ActivityDelegate delegate;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			ActionBar bar = getActionBar();
			if (bar != null)
			{
				bar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (isMoveFinished && backUntilMe != null)
		{
			if (backUntilMe == this)
			{
				// The move ends here; screens opened later are left alone.
				isMoveFinished = false;
				backUntilMe = null;
			}
			else
			{
				finish();
			}
		}
	}

	public void setDelegate(ActivityDelegate delegate)
	{
		this.delegate = delegate;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		ActivityDelegate target = delegate;
		delegate = null;
		if (target != null)
		{
			target.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** Called by OAuth after sign-in: the screen reloads, so its requests run with the new token. */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void oauthFinishedSuccessful()
	{
		recreate();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void doGoOnlineButtonClick()
	{
		ProfileEnsurer.setOffline(false);
		invalidateOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == android.R.id.home)
		{
			finish();
		}
		else if (itemId == R.id.Menu_Offline_Offline || getString(R.string.offline_button).equals(String.valueOf(item.getTitle())))
		{
			doGoOnlineButtonClick();
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
