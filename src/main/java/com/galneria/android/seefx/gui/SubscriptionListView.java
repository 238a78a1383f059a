/*
 * Shows the entries under "/My Subscriptions/" and opens a readable one as a folder. When online,
 * onResume and the Refresh menu item show a progress dialog and request that path. The reply
 * becomes a sorted DataStoreItem vector, which is cached under the same path and loaded into the
 * adapter. When offline, onResume takes the list from FileListCache instead and the offline menu
 * is inflated. Every Webservice callback first dismisses the progress dialog through
 * clearGoOnlineModeViews. It then switches to offline mode on network or SOAP errors, reinstalls
 * the profile on profile failure and creates a new OAuth token on authentication failure.
 */
package com.galneria.android.seefx.gui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galneria.android.seefx.OfflineMode;
import com.galneria.android.seefx.ProfileEnsurer;
import com.galneria.android.seefx.R;
import com.galneria.android.seefx.data.DataStoreItem;
import com.galneria.android.seefx.data.FileItem;
import com.galneria.android.seefx.data.FileListCache;
import com.galneria.android.seefx.oauth.OAuth;
import com.galneria.android.seefx.util.ActivityWrapper;
import com.galneria.android.seefx.webservice.SeeFxFileInfo;
import com.galneria.android.seefx.webservice.Webservice;
import com.galneria.android.seefx.webservice.WebserviceDelegate;

import java.util.Collections;
import java.util.Vector;

import org.ksoap2.serialization.SoapObject;

public class SubscriptionListView extends ActivityWrapper implements AdapterView.OnItemClickListener, WebserviceDelegate
{
	/** Web service action constant: get contents */
	private static final String GETCONTENTWEBSERVICE = "GetContent";

	/**
	 * Requested from the server and also used as the cache key, so online results are what later
	 * offline reads return.
	 */
	private static final String KPATH = "/My Subscriptions/";
	
	/**
	 * Holds only names, one per subscriptionsList entry and in the same order; getView looks up
	 * the full item by row position.
	 */
	private ArrayAdapter<String> adapter;	
	private Vector<DataStoreItem> subscriptionsList;
	/**
	 * Dialog shown by the latest refresh; the web service callbacks dismiss it.
	 */
	private ProgressDialog progress;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_file_list_view);
		
		adapter = new ArrayAdapter<String>(SubscriptionListView.this, 
				R.layout.row_template_folder_view, 
				R.id.RowTemplate_Folder_Name){
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				// Indexing by position works because reloadTableView adds names in
				// subscriptionsList order.
				DataStoreItem dsi = getSubscriptionsList().elementAt(position);
				LayoutInflater inflater = (LayoutInflater) getSystemService(
       			     Context.LAYOUT_INFLATER_SERVICE);
	       		View view;
	       		
	       		if(dsi.isDirectory())
	       		{
	       			view = inflater.inflate(R.layout.row_template_folder_view, parent, false);
	      			TextView text = (TextView) view.findViewById(R.id.RowTemplate_Folder_Name);
			        text.setText(dsi.name);    			
	       			ImageView descr = (ImageView) view.findViewById(R.id.RowTemplate_Folder_Description);
			        // The null check comes before length, so an item without a description only
			        // hides the icon; INVISIBLE keeps the rows aligned.
			        descr.setVisibility(dsi.seeFxDescription != null && dsi.seeFxDescription.length()>0 ? View.VISIBLE : View.INVISIBLE);
			        CheckBox delete = (CheckBox) view.findViewById(R.id.RowTemplate_Folder_DeleteBox);
			        // The shared row layouts carry a delete box, which is dropped because this
			        // screen does not delete.
			        delete.setVisibility(View.GONE);
			        
	       		}
	       		else
	       		{
	       			// Items that are not directories are cast to FileItem for the size label.
	       			FileItem fileItem = (FileItem) dsi;
	       			view = inflater.inflate(R.layout.row_template_file_view, parent, false);
		       		TextView text = (TextView) view.findViewById(R.id.RowTemplate_File_Name);
			        text.setText(fileItem.name);    
			        TextView size = (TextView) view.findViewById(R.id.RowTemplate_File_Size);
			        size.setText(fileItem.formatedSize());     	 
	       			ImageView descr = (ImageView) view.findViewById(R.id.RowTemplate_File_Description);
			        descr.setVisibility(dsi.seeFxDescription != null && dsi.seeFxDescription.length()>0 ? View.VISIBLE : View.INVISIBLE);
			        CheckBox delete = (CheckBox) view.findViewById(R.id.RowTemplate_File_DeleteBox);
			        delete.setVisibility(View.GONE);	
			        }
	    	
	       		return view;
			}
		};
	    
		ListView listView = (ListView) findViewById(R.id.FileListView_ListView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
	 * .AdapterView, android.view.View, int, long)
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		DataStoreItem dsi = getSubscriptionsList().elementAt(position);
	
		// An item without read rights only shows a short toast and nothing is opened.
		if(!dsi.canRead)
		{
			Toast.makeText(this, getString(R.string.subscriptions_no_read_rights), Toast.LENGTH_SHORT).show();
		}
		else
		{
			Intent intent = new Intent(this, FileListView.class);
			// The whole item, not just its path, goes to FileListView under the key "FolderPath".
			intent.putExtra("FolderPath", dsi);
			startActivity(intent);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The offline flag is read each time the menu is inflated, so the choice follows the
		// current mode.
		boolean isOffline = ProfileEnsurer.isOffline();
			if(!isOffline)	
			{
				getMenuInflater().inflate(R.menu.subscription_list_view, menu);
			}
			else
			{
				getMenuInflater().inflate(R.menu.offline, menu);
			}		
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Stays true for the three handled ids; any other id returns the superclass result.
		boolean handledSelf = true;
		
		int itemID = item.getItemId();
		
		if ( itemID == R.id.Menu_SubscriptionList_Manage)
		{		
			Intent intent = new Intent(this, ManageSubscriptionsView.class);
			startActivity(intent);
		}
		else if (itemID == R.id.Menu_SubscriptionList_Refresh)
		{
			doRefreshButtonClick();
		}
		else if (itemID == R.id.Menu_Offline_Offline)
		{
						doGoOnlineButtonClick();
		}
		else
		{
		handledSelf = super.onOptionsItemSelected(item);
		}

		return handledSelf;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// Offline, the last cached reply for KPATH is shown without contacting the server, and no
		// progress dialog is opened on this branch.
		if(ProfileEnsurer.isOffline())
		{
			// get the cached list
			subscriptionsList = FileListCache.getListFromCacheForPath(this, KPATH);
			reloadTableView();		
		}
		else
		{
			doRefreshButtonClick();
		}
	}
	
	/**
	 * Update the table view
	 */
	protected void reloadTableView()
	{
		// Clearing before refilling keeps the adapter count equal to subscriptionsList's size,
		// which getView's position lookup relies on.
		adapter.clear();
		for(DataStoreItem dsi : subscriptionsList)
		{
			adapter.add(dsi.name);
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * All callbacks route through here, so success and every kind of failure take down the refresh
	 * dialog.
	 */
	private void clearGoOnlineModeViews()
	{
		progress.dismiss();
	}

	public ActivityWrapper getActivityWrapper()
	{
		return this;
	}

	public void webServiceDidFinishWithResult(Webservice webService, Object anObject)
	{
		// dismiss the progress dialog
		clearGoOnlineModeViews();
		
		// Same normalisation as elsewhere: one SoapObject becomes a one-element vector, a Vector
		// passes through, and anything else gives an empty list.
		Vector<SoapObject> resultVector = null;
		if(anObject instanceof SoapObject)
		{
			resultVector = new Vector<SoapObject>();
			resultVector.addElement((SoapObject)anObject);
		}
		else if(anObject instanceof Vector<?>)
		{
			resultVector = (Vector<SoapObject>)anObject;
		}
		else
		{
			resultVector = new Vector<SoapObject>();
		}

		Vector<SeeFxFileInfo> resultSeeFxFileInfo = SeeFxFileInfo.convertToFileInfoVector(resultVector);
		
		subscriptionsList = DataStoreItem.convertToDataStoreItemsVector(resultSeeFxFileInfo);
		// Sorted before caching, so the online and offline views show the same order.
		Collections.sort(subscriptionsList);
	
	    // cache the list
	    FileListCache.addListToCacheForPath(this, subscriptionsList, KPATH);
		    
	    reloadTableView();

		progress.dismiss();
	}
	
	public void webServiceProfileEnsuranceDidFailWithError(Webservice webService, String messageText)
	{
		// dismiss the progress dialog
		clearGoOnlineModeViews();

		// Reset the profile
		ProfileEnsurer.triggerProfileInstallation();
	}

	public void webServiceDidFinishWithNetworkError(Webservice webService, String message)
	{
		// dismiss the progress dialog
		clearGoOnlineModeViews();
		
		// The guard starts offline mode only on the first failure; SOAP errors below take the same
		// branch.
		if(!ProfileEnsurer.isOffline())
		{
			ProfileEnsurer.setOffline(true);
			OfflineMode.startWithSourceController(this);
		}
	}

	public void webServiceDidFinishWithSOAPError(Webservice webService, String message)
	{
		// dismiss the progress dialog
		clearGoOnlineModeViews();
		
		// We will treat this case as if we lost network connection for the moment
		if(!ProfileEnsurer.isOffline())
		{
			ProfileEnsurer.setOffline(true);
			OfflineMode.startWithSourceController(this);
		}		
	}

	public void webServiceDidFinishWithAuthenticationError(Webservice webService, String message)
	{
		// dismiss the progress dialog
		clearGoOnlineModeViews();
		
		// Token creation restarts authentication; the list stays as it was until the next refresh.
		OAuth oauth = new OAuth(this);
		oauth.createToken();
	}
	
	private void doRefreshButtonClick()
	{
		// Each refresh overwrites the field, so the callbacks can dismiss only the most recent
		// dialog; an earlier one that is still up goes first.
		if (progress != null)
			progress.dismiss();
		progress = new ProgressDialog(this);
		progress.show();
		
		// The reply comes back through the WebserviceDelegate methods above, each of which
		// dismisses the dialog shown here.
		Webservice wsc = new Webservice(this, GETCONTENTWEBSERVICE);
        wsc.getContentForPath(KPATH);
	}

	/**
	 * Used by getView and onItemClick; returns the field itself, so callers see the current list.
	 */
	private Vector<DataStoreItem> getSubscriptionsList()
	{
		return subscriptionsList;
	}
}
