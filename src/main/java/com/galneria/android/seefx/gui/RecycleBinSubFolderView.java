package com.galneria.android.seefx.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.galneria.android.seefx.ProfileEnsurer;
import com.galneria.android.seefx.R;
import com.galneria.android.seefx.data.DataStoreItem;

/**
 * Shows a folder inside the recycle bin; nested folders open another instance of this class.
 */
public class RecycleBinSubFolderView extends FileListView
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
		// The position indexes fileList directly, so the list order must match the rows shown.
		DataStoreItem dsi = fileList.elementAt( position );
		if ( dsi.isDirectory() )
		{
			// Start a new activity to show that folder.
			Intent intent = new Intent( this, RecycleBinSubFolderView.class );
			intent.putExtra( "FolderPath", dsi );
			startActivity( intent );
		}
		else
		{
			// Start a new activity (drill down) to show file details.
			Intent intent = new Intent( this, FileDetailsView.class );
			intent.putExtra( "FileItem", dsi );
			startActivity( intent );
		}
	}
	
	
	// Method to remove some buttons from the toolbar depending on the loaded items.
	@Override
	protected void adjustToolbar()
	{
		// Returns without change until both the menu and the file list exist.
		if ( (menu != null) && (fileList != null) )
		{
			if ( ! ProfileEnsurer.isOffline() )
			{
				// The menu is cleared and re-inflated on each call, so buttons removed by an
				// earlier call come back.
				menu.clear();
				getMenuInflater().inflate( R.menu.recycle_bin_sub_folder_view, menu );
				
				// Check if the folder is deletable
				boolean isItemDeletable = false;
				// Delete stays if at least one item can be deleted.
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
					menu.removeItem( R.id.Menu_FileList_Delete );
				}
				else
				{
					// It should be shown. Add it if it is missing.
					MenuItem item = menu.findItem( R.id.Menu_FileList_Delete );
					if ( item == null )
					{
						menu.add( R.id.Menu_FileList_Delete );
					}
				}
				
				// Check if the folder item can be moved.
				if ( (! folderItem.canRead) || (! folderItem.canDelete) )
				{
					// Remove the move button as it is not possible to move the file/folder.
					menu.removeItem( R.id.Menu_FileList_Move );
				}
			}
			else
			{
				// In offline mode only the entry for returning online is shown.
				menu.clear();
				
				// Allow the user to flip back to online mode.
				menu.add( R.string.offline_button );
			}
		}
	}
}
