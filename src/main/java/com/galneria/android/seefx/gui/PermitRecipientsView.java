package com.galneria.android.seefx.gui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.galneria.android.seefx.R;
import com.galneria.android.seefx.util.ActivityWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Create a new view controller
public class PermitRecipientsView extends ActivityWrapper
{
	// List of mail addresses
	private ArrayList< String > recipients;
	/**
	 * The adapter is built over the same list object, so adapter.add and recipients.add both
	 * change one shared list.
	 */
	private ArrayAdapter< String > adapter;
	
	// Constants
	public static final String RECIPIENTS = "Recipients";
	public static final String BUNDLE_KEY_RECIPIENTS = "BundleKey_Recipients";
	
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_file_list_view );
		
		// Get the current recipients list from bundle if available.
		if ( (savedInstanceState != null) && savedInstanceState.containsKey( BUNDLE_KEY_RECIPIENTS ) )
		{
			// A saved list takes precedence over the intent extra, so edits survive the activity
			// being recreated.
			recipients = savedInstanceState.getStringArrayList( BUNDLE_KEY_RECIPIENTS );
		}
		else
		{
			// Get the current recipients list from the intent.
			Intent intent = getIntent();
			recipients = new ArrayList< String >( Arrays.asList( intent.getStringArrayExtra( RECIPIENTS ) ) );
		}
		
		// Initialize the view with the recipients list.
		if ( recipients == null )
		{
			recipients = new ArrayList< String >();
		}
		// Keep at least one entry so that an empty list still shows one empty text field to type
		// into.
		if ( recipients.size() == 0 )
		{
			recipients.add( "" );
		}
		
		// Create a custom array adapter that shows editable text fields for the existing recipients and that one empty text field to add new recipients.
		adapter = new ArrayAdapter< String > ( this, R.layout.row_template_permit_recipients, R.id.PermitRecipients_Recipient, recipients )
		{
			@Override
			public View getView( final int position, View convertView, ViewGroup parent )
			{
				LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				View view = inflater.inflate( R.layout.row_template_permit_recipients, parent, false );
				
				// Find the textfield object in the row template.
				EditText textfield = (EditText) view.findViewById( R.id.PermitRecipients_Recipient );
				// The row position becomes the view id, so the focus listener writes back to the
				// matching list index.
				textfield.setId( position );
				textfield.setOnFocusChangeListener( new View.OnFocusChangeListener()
					{
						public void onFocusChange( View v, boolean hasFocus )
						{
							// Update the recipient string item when the content changed.
							if ( ! hasFocus )
							{
								final EditText text = (EditText) v;
								// Text is stored only when the field loses focus; a field that
								// still has focus has not yet been copied into the list.
								recipients.set( v.getId(), text.getText().toString() );
							}
						}
					} );
				// Rows are inflated anew on every call and convertView is not reused, so each
				// row's text comes from the list.
				textfield.setText( recipients.get( position ) );					
				
				// return the view to show in the table view.
				return view;
			}
		};
		
		ListView listView = (ListView) findViewById( R.id.FileListView_ListView );
		listView.setAdapter( adapter );
	}
	
	
	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		outState.putStringArrayList( BUNDLE_KEY_RECIPIENTS, recipients );
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate( R.menu.permit_recipients_view, menu );
		
		// Check if we are able to add contact.
		PackageManager packageManager = getPackageManager();
		// This must be the same intent that doAddRecipientFromContactsButtonClick starts, or the
		// button state would not match what can be launched.
		Intent testIntent = new Intent( Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI );
		List< ResolveInfo > list = packageManager.queryIntentActivities( testIntent, 0 );
		
		// No contact picker available. Disable that button!
		if ( list.size() <= 0 )
		{
			MenuItem addContact = menu.findItem( R.id.Menu_PermitRecipients_AddContact );
			addContact.setEnabled( false );
		}
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean success;
		
		if ( item.getItemId() == android.R.id.home )
		{
			onBackPressed();
			success = true;
		}
		else
		{
			// Handle item selection
			switch ( item.getItemId() )
			{
				case R.id.Menu_PermitRecipients_Add:
					{
						doAddRecipientsButtonClick();
						success = true;
						break;
					}
				case R.id.Menu_PermitRecipients_AddContact:
					{
						doAddRecipientFromContactsButtonClick();
						success = true;
						break;
					}
				default:
					{
						success = super.onOptionsItemSelected( item );
					}
			}
		}
		return success;
	}
	
	
	
	private void doAddRecipientFromContactsButtonClick()
	{
		Intent intent = new Intent( Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI );
		// Request code 1 must match the check in onActivityResult.
		startActivityForResult( intent, 1 );
	}
	
	// On result from the contact picker.
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if ( requestCode == 1 )
		{
			if ( resultCode == RESULT_OK )
			{
				Uri contactData = data.getData();
				Cursor cursor =  getContentResolver().query( contactData, null, null, null, null );
				if ( cursor.moveToFirst() )
				{
					// Use the first address that is returned.
					String email = cursor.getString( cursor.getColumnIndex( ContactsContract.CommonDataKinds.Email.DATA ) );
					recipients.add( email );
					// The list was changed directly rather than through the adapter, so the
					// adapter has to be told.
					adapter.notifyDataSetChanged();
				}
				cursor.close();
			}
		}
		else
		{
			// Not the contact picker request.
			super.onActivityResult( requestCode, resultCode, data );
		}
	}
	
	
	
	private void doAddRecipientsButtonClick()
	{
		// This also appends to recipients, because the adapter is backed by that list.
		adapter.add( "" );
	}
	
	
	@Override
	public void onBackPressed()
	{
		// A field that still has focus copies its text into the list as it loses it.
		View focused = getWindow().getDecorView().findFocus();
		if ( focused != null )
		{
			focused.clearFocus();
		}
		
		// Remove all empty recipients
		while ( recipients.contains( "" ) )
		{
			// remove takes out only the first match per call, hence the loop. With the entries
			// "a", "", and "" it runs twice.
			recipients.remove( "" );
		}
		
		// Store the selected recipients in the intent.
		Intent result = new Intent();
		// The result keeps list order and may be an empty array if every entry was blank.
		result.putExtra( RECIPIENTS, recipients.toArray( new String[ 0 ] ) );
		setResult( RESULT_OK, result );
		
		super.onBackPressed();
	}
}
