/*
 * First-run screen that builds a server URL from SSL, host, port and path fields, stores it in
 * Settings and tests it by requesting the server version. The button handler assembles and checks
 * the URL; only a successful reply to the version request moves on to RootFolderView. Network and
 * SOAP errors switch to offline mode, and authentication errors start an OAuth token. The SSL
 * check box selects "https" and also rewrites the port field to 443 or 80. The Back key and the
 * options menu do nothing here.
 */
package com.galneria.android.seefx.gui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galneria.android.seefx.OfflineMode;
import com.galneria.android.seefx.ProfileEnsurer;
import com.galneria.android.seefx.R;
import com.galneria.android.seefx.oauth.OAuth;
import com.galneria.android.seefx.settings.Settings;
import com.galneria.android.seefx.util.ActivityWrapper;
import com.galneria.android.seefx.webservice.Webservice;
import com.galneria.android.seefx.webservice.WebserviceDelegate;

import java.net.MalformedURLException;
import java.net.URL;

public class WelcomeWizard extends ActivityWrapper implements WebserviceDelegate
{
	/** Web service action constant: get the server version */
	private static final String SERVERVERSION = "GetServerVersion";

	/**
	 * TargetApi lets getActionBar compile, while the runtime SDK check keeps it from being called
	 * on earlier platform levels.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		  // Hide the Up button in the action bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
        {
		ActionBar bar = getActionBar();
		if(bar != null)
		{
			bar.setDisplayHomeAsUpEnabled(false);
		}
        }
        
		setContentView(R.layout.activity_welcome_wizard);

		// Captured so the anonymous listener can pass the activity as context and as the
		// Webservice delegate.
		final WelcomeWizard wizard = this;

		Button button = (Button) findViewById(R.id.WelcomeWizard_UseSeeFxButton);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{			
				String ssl;
				
				CheckBox serverSSL = (CheckBox)findViewById(R.id.WelcomeWizard_SSL);
				if (serverSSL.isChecked()) {
					// Appended to "http", giving "https" when the box is checked.
					ssl="s";
				}
				else
				{
					ssl="";
				}
				
				TextView serverPort = (TextView)findViewById(R.id.WelcomeWizard_ServerPort);
					
				// The default port follows the SSL box but is replaced by any integer typed in the
				// port field; text that does not parse, including an empty field, keeps the
				// default.
				int sPort;
				if(serverSSL.isChecked())
				{
					sPort = 443;
				}
				else
				{
					sPort = 80;
				}
				
 				try
				{
					sPort = Integer.parseInt(""+serverPort.getText());
 				}
				catch (NumberFormatException e)
				{
					// keep the default port
				}
				
				TextView serverName = (TextView)findViewById(R.id.WelcomeWizard_ServerName);
				String sName = ""+serverName.getText();
				
				// Drops one trailing slash, so "host/" does not become "host/:80".
				if(sName.endsWith("/"))
				{
					sName = sName.substring(0, sName.length()-1);
				}
				
				TextView serverPath = (TextView)findViewById(R.id.WelcomeWizard_ServerPath);
				String sPath = ""+serverPath.getText();
	
				// Ensures a leading slash; an empty path field becomes "/".
				if(!sPath.startsWith("/"))
				{
					sPath = "/" + sPath;
				}
				
				String url = "http" + ssl + "://"+sName+":"+sPort+sPath;
				
				try {
					URL candidateURL = new URL(url);
					// Stored before the connection test, so the URL stays in Settings even if the
					// test then fails.
					Settings.setServerUrl(wizard, candidateURL.toString());
				} catch (MalformedURLException e) {
					// A malformed URL only shows an alert, and no request is sent.
					new AlertDialog.Builder(wizard).setTitle(R.string.welcomewizard_error_url_title).setMessage(R.string.welcomewizard_error_url_text).setNeutralButton(R.string.ok, null).show();
					return;
				}

				// test the connection
				Webservice wsc = new Webservice(wizard, SERVERVERSION);
				// The outcome arrives through the WebserviceDelegate methods below.
				wsc.getApplicationVersion();
			}
		});

		CheckBox ssl = (CheckBox)findViewById(R.id.WelcomeWizard_SSL);
		ssl.setOnCheckedChangeListener(
				new CheckBox.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						TextView serverPort = (TextView)findViewById(R.id.WelcomeWizard_ServerPort);
								
						// Only the port text changes here; the scheme is read from the box again
						// at click time.
						if(isChecked)
						{
							serverPort.setText(""+443);
						}
						else
						{
							serverPort.setText(""+80);
						}
					}
				});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return false;
	}
	
	@Override
	public void onBackPressed() 
	{
	    // Disable going back to the MainActivity
	}
	
	public void webServiceProfileEnsuranceDidFailWithError(Webservice webService, String messageText)
	{
	}

	public void webServiceDidFinishWithResult(Webservice webService, Object anObject)
	{
		// The connection settings worked, go to login
		oauthFinishedSuccessful();
	}
	
	public void webServiceDidFinishWithNetworkError(Webservice webService, String message)
	{
		// The guard switches to offline mode only once; SOAP errors below take the same branch.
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
		OAuth oauth = new OAuth(this);
		oauth.createToken();
	}
	
	public ActivityWrapper getActivityWrapper()
	{
		return this;
	}

	/**
	 * Within this class it is called only after the version request succeeds.
	 */
	public void oauthFinishedSuccessful()
	{
		// continue with the RootFolderView
		Intent intent = new Intent(this, RootFolderView.class);
		// CLEAR_TOP finishes any activities above an existing RootFolderView in the task and
		// brings that instance forward.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// refresh the root folder on start
		intent.putExtra("DoRefreshOnCreate", true);
		startActivity(intent);
	}
}
