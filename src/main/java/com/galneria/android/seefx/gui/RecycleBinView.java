package com.galneria.android.seefx.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.galneria.android.seefx.ProfileEnsurer;
import com.galneria.android.seefx.R;
import com.galneria.android.seefx.data.DataStoreItem;
import com.galneria.android.seefx.util.ActivityWrapper;
import com.galneria.android.seefx.webservice.Webservice;

/**
 * Root of the recycle bin; folders open in RecycleBinSubFolderView, files fall back to
 * FileListView.
 */
public class RecycleBinView extends FileListView
{
	// Reference to the menu toolbar, used by adjustToolbar.
	private Menu menu;
	
	// Handle the generation of the screen after the view is loaded.
	// Called when the activity is first created.
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
	}
	
	// Generating the menu bar.
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate( R.menu.recycle_bin_view, menu );
		
		// Save a reference to the menu toolbar to be able to use it in adjustToolbar function.
		this.menu = menu;
		
		// Remove some buttons from the toolbar depending on the loaded items.
		adjustToolbar();
		
		return true;
	}
	
	// Handle clicks on folder items.
	@Override
	public void onItemClick( AdapterView< ? > parent, View view, int position, long id )
	{
		DataStoreItem dsi = fileList.elementAt( position );
		if ( dsi.isDirectory() )
		{
			// Start a new activity to show that folder.
			Intent intent = new Intent( this, RecycleBinSubFolderView.class );
			// Uses the same "FolderPath" extra key as the sub-folder view.
			intent.putExtra( "FolderPath", dsi );
			startActivity( intent );
		}
		else
		{
			// Call original implementation.
			super.onItemClick( parent, view, position, id );
		}
	}
	
	
	// Handle item selection
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean success;
		
		// Handle item selection
		switch ( item.getItemId() )
		{
			case R.id.Menu_RecycleBin_Delete:
				{
					// Handle the delete button
						doDeleteButtonClick();
					success = true;
					break;
				}
			case R.id.Menu_RecycleBin_DeleteAll:
				{
					// Handle the empty recycle bin button
						doEmptyRecycleBinButtonClick();
					success = true;
					break;
				}
			case R.id.Menu_RecycleBin_Refresh:
				{
					// Handle the refresh button
					doRefreshView();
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
	
	
	// Method to remove some buttons from the toolbar depending on the loaded items.
	@Override
	protected void adjustToolbar()
	{
		// Returns without change until both the menu and the file list exist.
		if ( (menu != null) && (fileList != null) )
		{
			// The menu is not re-inflated here, so a button removed stays removed for this menu
			// instance.
			if ( ! ProfileEnsurer.isOffline() )
			{
				// Check if this contains item that can be deleted.
				boolean isItemDeletable = false;
				for ( int i = 0; i < fileList.size(); ++ i )
				{
					DataStoreItem dsi = fileList.elementAt( i );
					if ( dsi.canDelete )
					{
						isItemDeletable = true;
						break;
					}
				}
				if ( ! isItemDeletable )
				{
					// Remove delete button.
					menu.removeItem( R.id.Menu_RecycleBin_Delete );
				}
				
				// Remove the "empty recycle bin" button when no items are in the recycle bin.
				if ( (fileList == null) || (fileList.size() == 0) )
				{
					// Remove delete button.
					menu.removeItem( R.id.Menu_RecycleBin_DeleteAll );
				}
			}
			else
			{
				// In offline mode the whole menu is replaced by the entry for returning online.
				menu.clear();
				
				// Allow the user to flip back to online mode.
				menu.add( R.string.offline_button );
			}
		}
	}
	
	
	
	//-------------------------------------------------------------------------
	// Following code is used to empty the entire recycle bin.
	
	
	protected final static String EMPTYRECYCLEBINWEBSERVICE = "EmptyRecycleBin";
	
	
	private void doEmptyRecycleBinButtonClick()
	{
		// This keeps a reference to the activity, because inside the listener "this" is the
		// listener.
		final RecycleBinView view = this;
		
		// Show a confirmation alert view.
		new AlertDialog.Builder( this ).setTitle( R.string.emptyrecyclebin_confirm_title ).setMessage( R.string.emptyrecyclebin_confirm_text )
			.setPositiveButton( R.string.cancel, null )
			.setNegativeButton( R.string.delete, new DialogInterface.OnClickListener()
			{
				// Only the button labelled delete runs this code; the button labelled cancel just
				// closes the dialog.
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					// Start web-service to empty the recycle bin.
					Webservice wsc = new Webservice( view, EMPTYRECYCLEBINWEBSERVICE );
					wsc.emptyRecycleBin();
					
					// Disable the edit mode
					editMode = false;
				}
			} )
		.show();
	}
	
	
	@Override
	public void webServiceDidFinishWithResult( Webservice webService, Object result )
	{
		// Only the empty-bin call triggers a reload here; every other result is handled by
		// FileListView.
		if ( webService.isIdentified( EMPTYRECYCLEBINWEBSERVICE ) )
		{
			// Reload user-interface
			doRefreshView();
		}
		else
		{
			// Call original implementation.
			super.webServiceDidFinishWithResult( webService, result );
		}
		
		// Adjust the toolbar for the loaded items.
		adjustToolbar();
	}
	
	@Override
	public ActivityWrapper getActivityWrapper()
	{
		return this;
	}
}
