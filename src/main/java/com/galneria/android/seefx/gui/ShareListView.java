/*
 * Lists the entries under the fixed server path "/My Shares/" and opens a detail screen for a
 * tapped entry. Each onResume and each Refresh menu choice sends a Webservice request for that
 * path, with this activity as its delegate. webServiceDidFinishWithResult turns the SOAP reply
 * into a sorted DataStoreItem vector held in shareList, caches it under the same path and refills
 * the adapter. The adapter stores only item names, while getView reads the matching shareList
 * element by position, so the two must stay in step. Network and SOAP errors switch the app into
 * offline mode once, and authentication errors start a new OAuth token.
 */
package com.galneria.android.seefx.gui;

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

/**
 * Serves as its own list click listener and as the delegate that receives the outcome of the
 * Webservice requests it starts.
 */
public class ShareListView extends ActivityWrapper implements AdapterView.OnItemClickListener, WebserviceDelegate
{
	/** Web service action constant: get all shares */
	private static final String GETSHARES = "GetContents";

	/**
	 * Server path requested on refresh and also used as the cache key, so the stored list is filed
	 * under the same string.
	 */
	private static final String KPATH = "/My Shares/";
	
	/**
	 * Holds only the names of the shareList entries; its count sets how many rows the list asks
	 * for, while row content comes from shareList.
	 */
	private ArrayAdapter<String> adapter;
	/**
	 * Sorted items from the last successful reply; replaced as a whole on each result and indexed
	 * by row position in getView and onItemClick.
	 */
	private Vector<DataStoreItem> shareList;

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
		
		// The row layout and text view id given here are only defaults; the overridden getView
		// below builds every row itself.
		adapter = new ArrayAdapter<String>(ShareListView.this, 
				R.layout.row_template_folder_view, 
				R.id.RowTemplate_Folder_Name){
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				// The position maps straight into shareList because reloadTableView adds names in
				// shareList order.
				DataStoreItem dsi = shareList.elementAt(position);
				// convertView is never reused; a fresh row is inflated on every call, with the
				// folder or the file layout chosen per item.
				LayoutInflater inflater = (LayoutInflater) getSystemService(
       			     Context.LAYOUT_INFLATER_SERVICE);
	       		View view;
	       		
	       		if(dsi.isDirectory())
	       		{
	       			view = inflater.inflate(R.layout.row_template_folder_view, parent, false);
	      			TextView text = (TextView) view.findViewById(R.id.RowTemplate_Folder_Name);
			        text.setText(dsi.name);    			
	       			ImageView descr = (ImageView) view.findViewById(R.id.RowTemplate_Folder_Description);
			        // With no description the icon becomes INVISIBLE rather than GONE, so it keeps
			        // its space and rows stay aligned.
			        descr.setVisibility(dsi.seeFxDescription.length()>0 ? View.VISIBLE : View.INVISIBLE);	
			        
			        CheckBox delete = (CheckBox) view.findViewById(R.id.RowTemplate_Folder_DeleteBox);
			        // The shared row layouts carry a delete box, but this screen offers no
			        // deletion, so the box is removed from the layout.
			        delete.setVisibility(View.GONE);
			        
	       		}
	       		else
	       		{
	       			// Every non-directory item is treated as a FileItem, whose formatedSize
	       			// supplies the size label.
	       			FileItem fileItem = (FileItem) dsi;
	       			view = inflater.inflate(R.layout.row_template_file_view, parent, false);
		       		TextView text = (TextView) view.findViewById(R.id.RowTemplate_File_Name);
			        text.setText(fileItem.name);    
			        TextView size = (TextView) view.findViewById(R.id.RowTemplate_File_Size);
			        size.setText(fileItem.formatedSize());     	 
	       			ImageView descr = (ImageView) view.findViewById(R.id.RowTemplate_File_Description);
			        descr.setVisibility(fileItem.seeFxDescription.length()>0 ? View.VISIBLE : View.INVISIBLE);
			        
   			        CheckBox delete = (CheckBox) view.findViewById(R.id.RowTemplate_File_DeleteBox);
			        delete.setVisibility(View.GONE);	       		}
	    	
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
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.share_list_view, menu);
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
		// Stays true for the Refresh item; any other id falls through to the superclass, whose
		// answer is returned.
		boolean handledSelf = true;

		switch (item.getItemId())
		{
			case R.id.Menu_ShareList_Refresh:
				doRefreshButtonClick();
				break;
			default:
				handledSelf = super.onOptionsItemSelected(item);
				break;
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
		// Fetches a fresh list each time the screen comes to the front, including the first start
		// right after onCreate.
		doRefreshButtonClick();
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
		Intent intent = new Intent(this, ShareInfoView.class);
		// Only the path string of the tapped item is passed on, under ShareInfoView.SHAREINFOPATH.
		intent.putExtra(ShareInfoView.SHAREINFOPATH, shareList.elementAt(position).path);
		startActivity(intent);
	}

	/**
	 * Clears and refills the adapter so its row count equals the size of the shareList that
	 * getView indexes.
	 */
	protected void reloadTableView()
	{
		adapter.clear();
		for(DataStoreItem dsi : shareList)
		{
			adapter.add(dsi.name);
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Normalises the reply: a single SoapObject becomes a one-element vector, a Vector is used as
	 * it is, and any other value, such as null, gives an empty vector and so an empty list on
	 * screen.
	 */
	public void webServiceDidFinishWithResult(Webservice webService, Object anObject)
	{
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
		
		// convert the file infos into the sorted share list
		shareList = DataStoreItem.convertToDataStoreItemsVector(resultSeeFxFileInfo);
		// Sorts by DataStoreItem's natural order before caching, so the cache holds the same order
		// as the screen.
		Collections.sort(shareList);

	    // cache the list
	    FileListCache.addListToCacheForPath(this, shareList, KPATH);

	    reloadTableView();
	}
	
	public void webServiceProfileEnsuranceDidFailWithError(Webservice webService, String messageText)
	{
		// Reset the profile
		ProfileEnsurer.triggerProfileInstallation();
	}

	public ActivityWrapper getActivityWrapper()
	{
		return this;
	}

	public void webServiceDidFinishWithNetworkError(Webservice webService, String message)
	{
		// The offline check makes the switch happen once; a later failure while already offline
		// changes nothing.
		if(!ProfileEnsurer.isOffline())
		{
			ProfileEnsurer.setOffline(true);
			OfflineMode.startWithSourceController(this);
		}		
	}

	public void webServiceDidFinishWithSOAPError(Webservice webService, String message)
	{
		// We will treat this case as if we lost network connection for the moment
		if(!ProfileEnsurer.isOffline())
		{
			ProfileEnsurer.setOffline(true);
			OfflineMode.startWithSourceController(this);
		}
	}

	public void webServiceDidFinishWithAuthenticationError(Webservice webService, String message)
	{
		// Token creation runs with this activity as its context; the list is not reloaded here.
		OAuth oauth = new OAuth(this);
		oauth.createToken();
	}
	
	/**
	 * Each call starts a new Webservice request even if one is still pending, and each reply
	 * replaces shareList.
	 */
	private void doRefreshButtonClick()
	{
		Webservice wsc = new Webservice(this, GETSHARES);
		wsc.getContentForPath(KPATH);
	}
}
