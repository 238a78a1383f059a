/*
 * Shows the about screen and fills in the server version: onCreate starts a GetServerVersion
 * request with this activity as its delegate, and the result callback writes the returned object's
 * text into the server-version view. Network and SOAP failures switch the app to offline mode, and
 * an authentication failure starts creating a new OAuth token.
 */
package com.galneria.android.seefx.gui;

import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import com.galneria.android.seefx.Beta;
import com.galneria.android.seefx.OfflineMode;
import com.galneria.android.seefx.ProfileEnsurer;
import com.galneria.android.seefx.R;
import com.galneria.android.seefx.oauth.OAuth;
import com.galneria.android.seefx.util.ActivityWrapper;
import com.galneria.android.seefx.webservice.Webservice;
import com.galneria.android.seefx.webservice.WebserviceDelegate;

public class AboutView extends ActivityWrapper implements WebserviceDelegate {

    private static final String SERVER_VERSION = "GetServerVersion";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_view);
        Beta.doAboutDialogCheck(this);
        Webservice webservice = new Webservice(this, SERVER_VERSION);
        webservice.getApplicationVersion();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown on this screen.
        return false;
    }

    @Override
    public void webServiceDidFinishWithResult(Webservice service, Object result) {
        TextView serverVersion = (TextView) findViewById(R.id.About_ServerVersion);
        // The returned object is shown through its toString, whatever type the service hands back.
        serverVersion.setText(result.toString());
    }

    @Override
    public void webServiceProfileEnsuranceDidFailWithError(Webservice service, String errorMessage) {

    }

    @Override
    public void webServiceDidFinishWithNetworkError(Webservice service, String errormessage) {
        // Offline mode is started only on the first failure; once the flag is set, later failures
        // here do nothing.
        if (!ProfileEnsurer.isOffline()) {
            ProfileEnsurer.setOffline(true);
            OfflineMode.startWithSourceController(this);
        }
    }

    @Override
    public void webServiceDidFinishWithSOAPError(Webservice service, String errormessage) {
        if (!ProfileEnsurer.isOffline()) {
            ProfileEnsurer.setOffline(true);
            OfflineMode.startWithSourceController(this);
        }
    }

    @Override
    public void webServiceDidFinishWithAuthenticationError(Webservice service, String errormessage) {
        // A new token is requested, but the version request is not sent again here.
        OAuth auth = new OAuth(this);
        auth.createToken();
    }

    @Override
    public ActivityWrapper getActivityWrapper() {
        return this;
    }
}
