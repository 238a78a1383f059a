package com.galneria.android.seefx.gui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galneria.android.seefx.OfflineMode;
import com.galneria.android.seefx.ProfileEnsurer;
import com.galneria.android.seefx.R;
import com.galneria.android.seefx.oauth.OAuth;
import com.galneria.android.seefx.util.ActivityWrapper;
import com.galneria.android.seefx.webservice.Right;
import com.galneria.android.seefx.webservice.SeeFxShareInfo;
import com.galneria.android.seefx.webservice.Webservice;
import com.galneria.android.seefx.webservice.WebserviceDelegate;

import java.util.Vector;

import org.ksoap2.serialization.SoapObject;

/**
 * Lists who a folder is shared with, loaded through a single web-service call.
 */
public class ShareInfoView extends ActivityWrapper implements WebserviceDelegate
{
	// Path of the folder whose share info is shown.
	private String path;
	
	private static final String GETSHAREINFO = "GetShareInfo";
	public static final String SHAREINFOPATH = "ShareInfoPath";
	
	// List of share infos for the path.
	private Vector< SeeFxShareInfo > shareInfoList;
	
	// List adapter for the table-view
	private ArrayAdapter< String > adapter;
	
	// Handle the generation of the screen after the view is loaded.
	// Called when the activity is first created.
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_file_list_view );
		
		// The path is passed to the web service as-is, including null when the extra is missing.
		path = getIntent().getStringExtra( SHAREINFOPATH );
		
		// Create a custom table row to display the shared folders or files.
		adapter = new ArrayAdapter< String > ( this, R.layout.row_template_folder_view, R.id.RowTemplate_Folder_Name )
		{
			// The adapter's strings only determine the row count; the row content comes from
			// shareInfoList at the same position, so both must be filled together.
			@Override
			public View getView( int position, View convertView, ViewGroup parent )
			{
				SeeFxShareInfo sharedInfo = shareInfoList.elementAt( position );
				
				LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				// This layout is the one shown, not the row template passed to the adapter
				// constructor.
				View view = inflater.inflate( R.layout.row_template_shareinfo_view, parent, false );
				
				TextView name = (TextView)view.findViewById( R.id.RowTemplate_ShareInfo_Name );
				name.setText( sharedInfo.folderPath );
				
				TextView rights = (TextView)view.findViewById( R.id.RowTemplate_ShareInfo_Rights );
				rights.setText( Right.rightsLabelFromSet( sharedInfo.rights ) );
				
				TextView owner = (TextView)view.findViewById( R.id.RowTemplate_ShareInfo_Owner );
				owner.setText( sharedInfo.recipient );
				
				return view;
			}
		};
		
		ListView listView = (ListView) findViewById( R.id.FileListView_ListView );
		listView.setAdapter( adapter );
		
		// Call web-service to get the list of folders to be shown.
		Webservice wsc = new Webservice( this, GETSHAREINFO );
		wsc.getShareInfoForFolder( path );
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		return false;
	}
	
	
	protected void reloadTableView()
	{
		// Display the new file list.
		adapter.clear();
		// The adapter is rebuilt from shareInfoList so that its size always equals the list size
		// used in getView.
		for ( SeeFxShareInfo dsi : shareInfoList )
		{
			adapter.add( dsi.folderPath );
		}
		
		adapter.notifyDataSetChanged();
	}
	
	
	@Override
	public void webServiceDidFinishWithResult( Webservice webService, Object result )
	{
		// The list of shared folders can contain a single item or multiple.
		// In case of a single item, only a SOAP object will be returned.
		// Always build a vector from the result.
		Vector< SoapObject > resultList;
		
		// A single SOAP object is wrapped in a vector, so the conversion always receives a vector.
		if ( result instanceof SoapObject )
		{
			resultList = new Vector< SoapObject >();
			resultList.addElement( (SoapObject) result );
		}
		else if ( result instanceof Vector< ? > )
		{
			// The elements are assumed to be SoapObject; the vector is used without copying.
			@SuppressWarnings( "unchecked" )
			Vector< SoapObject > vector = (Vector< SoapObject >) result;
			resultList = vector;
		}
		else
		{
			// There is nothing to show.
			resultList = new Vector< SoapObject >();
		}
		
		
		// Convert the SOAP objects into project specialized objects.
		shareInfoList = SeeFxShareInfo.convertToFileInfoVector( resultList );
		
		
		// Update the user-interface with the result.
		reloadTableView();
	}
	
	
	@Override
	public void webServiceProfileEnsuranceDidFailWithError( Webservice webService, String error )
	{
		// Trigger the profile installation.
		ProfileEnsurer.triggerProfileInstallation();
	}
	
	
	@Override
	public void webServiceDidFinishWithNetworkError( Webservice webService, String error )
	{
		// Switch into offline mode
		if ( ! ProfileEnsurer.isOffline() )
		{
			// The flag is set before offline mode starts, and the guard keeps repeated errors from
			// starting it again.
			ProfileEnsurer.setOffline( true );
			OfflineMode.startWithSourceController( this );
		}
	}
	
	
	@Override
	public void webServiceDidFinishWithSOAPError( Webservice webService, String error )
	{
		// Switch into offline mode
		if ( ! ProfileEnsurer.isOffline() )
		{
			// A SOAP error is handled exactly like a network error.
			ProfileEnsurer.setOffline( true );
			OfflineMode.startWithSourceController( this );
		}
	}
	
	
	@Override
	public void webServiceDidFinishWithAuthenticationError( Webservice webService, String error )
	{
		// Try to create a new authentication token.
		OAuth oauth = new OAuth( this );
		// Only a new token is requested; the share info call is not repeated here.
		oauth.createToken();
	}
	
	
	@Override
	public ActivityWrapper getActivityWrapper()
	{
		return this;
	}
}
