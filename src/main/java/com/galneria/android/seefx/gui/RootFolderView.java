package com.galneria.android.seefx.gui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.galneria.android.seefx.Beta;
import com.galneria.android.seefx.ProfileEnsurer;
import com.galneria.android.seefx.R;
import com.galneria.android.seefx.data.DataStoreItem;
import com.galneria.android.seefx.data.FileListCache;
import com.galneria.android.seefx.data.PathUtils;
import com.galneria.android.seefx.oauth.OAuth;
import com.galneria.android.seefx.settings.Settings;

/**
 * The home screen folder list; special folders are routed to their own views in onItemClick.
 */
public class RootFolderView extends FileListView
{
	// Intent extra keys.
	public static final String DO_REFRESH_ON_CREATE  = "DoRefreshOnCreate";
	public static final String SHOW_WELCOME_WIZARD  = "ShowWelcomeWizard";
	
	
	// Handle the generation of the screen after the view is loaded.
	// Called when the activity is first created.
	@TargetApi( Build.VERSION_CODES.HONEYCOMB )
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		Beta.doStartupCheck( this );
		
		// Hide the 'back' button at the home screen.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
		{
			// The action bar API exists only from Honeycomb on, and getActionBar returns null when
			// the theme has no action bar.
			final ActionBar actionBar = getActionBar();
			if ( actionBar != null )
			{
				actionBar.setDisplayHomeAsUpEnabled( false );
			}
		}
		
		// Create the title for the activity.
		setSeeFxTitle();
		
		// Check for start parameters that require a view refresh.
		Intent intent = getIntent();
		// A refresh happens only when the caller sets the extra; it defaults to false.
		if ( intent.getBooleanExtra( DO_REFRESH_ON_CREATE, false ) )
		{
			doRefreshView();
		}
	}
	
	
	// Generating the menu bar.
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// The menu is chosen by the offline state at the time it is created.
		if ( ProfileEnsurer.isOffline() )
		{
			getMenuInflater().inflate( R.menu.offline, menu );
		}
		else
		{
			getMenuInflater().inflate( R.menu.root_folder_view, menu );
		}
		
		return true;
	}
	
	// Handle item selection
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean success;
		
		// Handle item selection
		switch ( item.getItemId() )
		{
			case R.id.Menu_RootFolder_Logout:
			{
				OAuth oauth = new OAuth( this );
				// Tokens and both caches are cleared before the refresh, so the refresh does not
				// show cached lists.
				oauth.removeParamsFromKeychain();
				
				FileListCache.clearCache();
				FileListCache.clearFileCache( this );
				
				// Refresh the view.
				super.doRefreshView();
				
				// Finished
				success = true;
				break;
			}
			
			case R.id.Menu_RootFolder_ChangeServer:
			{
				// Remove authentication tokens from keychain.
				OAuth oauth = new OAuth( this );
				// Credentials, server URL and caches are all removed before the wizard starts, so
				// it begins without stored values.
				oauth.removeParamsFromKeychain();
				
				// Remove server URl
				Settings.deleteServerUrl( this );
				
				// Remove cached lists
				FileListCache.clearCache();
				FileListCache.clearFileCache( this );
				
				// Start the welcome wizard.
				Intent intent = new Intent( this, WelcomeWizard.class );
				startActivity( intent );
				
				// Finished
				success = true;
				break;
			}
			case R.id.Menu_RootFolder_About:
			{
				Intent intent = new Intent( this, AboutView.class );
				startActivity( intent );
				
				// Finished
				success = true;
				break;
			}
			default:
			{
				// If we got here, the user's action was not recognized.
				// Invoke the superclass to handle it.
				success = super.onOptionsItemSelected( item );
				break;
			}
		}
		
		return success;
	}
	
	
	private void setSeeFxTitle()
	{
		if ( ProfileEnsurer.isOffline() )
		{
			// Set the title again when the mode was changed to offline.
			setTitle( "SEE FX (offline)" );
		}
		else
		{
			setTitle( "SEE FX" );
		}
	}
	
	@Override
	protected void doGoOnlineButtonClick()
	{
		// Remove the offline hint from the folder description.
		super.removeOfflineHintFromDescriptionIfNeeded();
		
		// Original implementation
		super.doGoOnlineButtonClick();
		
		// Create the title for the activity.
		setSeeFxTitle();
	}
	
	
	
	// Handle clicks on folder items.
	@Override
	public void onItemClick( AdapterView< ? > parent, View view, int position, long id )
	{
		DataStoreItem dsi = fileList.elementAt( position );
		// The recycle bin is checked first; shares and subscriptions are matched by path, and
		// everything else takes the default handling.
		if ( dsi.isRecycleBinItem() )
		{
			// Start a new activity to show the recycle bin view.
			Intent intent = new Intent( this, RecycleBinView.class );
			intent.putExtra( "FolderPath", dsi );
			startActivity( intent );
		}
		else if ( PathUtils.isMySharesFolder( dsi.path ) )
		{
			// Show the list of folders that where given to external users.
			Intent intent = new Intent( this, ShareListView.class );
			startActivity( intent );
		}
		else if ( PathUtils.isMySubscriptionsFolder( dsi.path ) )
		{
			// Show the list of shared folders.
			Intent intent = new Intent( this, SubscriptionListView.class );
			startActivity( intent );
		}
		else
		{
			super.onItemClick( parent, view, position, id );
		}
	}
}
