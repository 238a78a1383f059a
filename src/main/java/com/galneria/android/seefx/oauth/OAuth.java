/*
 * Obtains, stores and applies OAuth 1.0a credentials for requests to the configured server, using
 * the signpost library. An instance built from an ActivityWrapper runs the token exchange:
 * createToken fetches a request token and opens OAuthDialog for the user, then onActivityResult
 * trades it for an access token, saves token and secret in the shared settings file and rebuilds
 * both consumers. An instance built from a Context only reloads saved credentials. The static
 * authorizeRequest methods share one static instance, creating it from the given context when none
 * exists, and sign either an HttpURLConnection or an Apache HttpGet.
 */
package com.galneria.android.seefx.oauth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.StrictMode;

import com.galneria.android.seefx.gui.RootFolderView;
import com.galneria.android.seefx.settings.Settings;
import com.galneria.android.seefx.util.ActivityDelegate;
import com.galneria.android.seefx.util.ActivityWrapper;

import java.net.HttpURLConnection;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.client.methods.HttpGet;

public class OAuth implements ActivityDelegate
{
    private static final String CONSUMER_TOKEN = "YOUR_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
    private static final String URL_REQUESTTOKEN = "/oauth/request_token";
    private static final String URL_ACCESSTOKEN = "/oauth/access_token";
    private static final String URL_CONFIRMACCESS = "/oauth/confirm_access";
    public static final String URL_ACCESSGRANTED = "/oauth/successful";

    /**
     * Keys under which the access token and its secret are kept in Settings.SETTINGS_FILE.
     */
    private static final String OAUTH_TOKEN = "Token";
    private static final String OAUTH_TOKENSECTRET = "Secret";
    
    /**
     * Shared by the static authorizeRequest methods; each construction from an ActivityWrapper
     * replaces it.
     */
    private static OAuth instance;
    private ActivityWrapper parent;
    private OAuthProvider provider;
    private OAuthConsumer  consumer;
    /**
     * After a completed exchange both consumers hold the same token: consumer signs
     * HttpURLConnection requests and commonsConsumer signs Apache HttpClient requests such as
     * HttpGet.
     */
    private OAuthConsumer  commonsConsumer;
    
    public OAuth(ActivityWrapper parent)
    {
        this.parent = parent;
        // Registers this object as the parent's delegate and as the shared instance, so
        // onActivityResult below can finish the exchange that createToken starts.
        parent.setDelegate(this);
        OAuth.instance = this;
        
        // permitAll removes StrictMode restrictions for the current thread, including its check on
        // network access, which createToken and onActivityResult perform through the provider.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }
    
    public OAuth(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(Settings.SETTINGS_FILE, Context.MODE_PRIVATE);
        String token = settings.getString(OAUTH_TOKEN, null);
        String secret = settings.getString(OAUTH_TOKENSECTRET, null);
        
        // Both values must be present; otherwise consumer stays null, isInitialized reports false
        // and the static authorizeRequest methods return false without signing.
        if (token != null && secret != null)
        {
            this.consumer = new DefaultOAuthConsumer(
                    OAuth.CONSUMER_TOKEN,
                    OAuth.CONSUMER_SECRET);
            this.consumer.setTokenWithSecret(token, secret);
            
            this.commonsConsumer = new CommonsHttpOAuthConsumer(
                    OAuth.CONSUMER_TOKEN,
                    OAuth.CONSUMER_SECRET);
            this.commonsConsumer.setTokenWithSecret(token, secret);
        }
    }
    
    public boolean isInitialized()
    {
        if (this.consumer == null)
            return false;
        return true;        
    }
    
    public static boolean authorizeRequest(HttpURLConnection request, Context context)
    {
        // Lazily creates the shared instance from saved credentials; an existing instance is
        // reused as it is, and if it holds no consumer the call returns false.
        if (OAuth.instance == null)
            OAuth.instance = new OAuth(context);
        
        if (!OAuth.instance.isInitialized())
            return false;
        
        return instance.internalAuthorizeRequest(request);
    }
    
    public static boolean authorizeRequest(HttpGet request, ActivityWrapper context)
    {
        if (OAuth.instance == null)
            OAuth.instance = new OAuth((Context) context);
        
        if (!OAuth.instance.isInitialized())
            return false;
        
        return instance.internalAuthorizeRequest(request);
    }
    
    /**
     * Signs the connection in place through the signpost consumer; any signing exception is
     * printed and reported as false.
     */
    private boolean internalAuthorizeRequest(HttpURLConnection request)
    {
        try
        {
            this.consumer.sign(request);
            return true;
        } catch (OAuthMessageSignerException e)
        {
            e.printStackTrace();
        } catch (OAuthExpectationFailedException e)
        {
            e.printStackTrace();
        } catch (OAuthCommunicationException e)
        {
            e.printStackTrace();
        }
        
        return false;
    }
    
    /**
     * Same as above for Apache HttpGet requests, using commonsConsumer.
     */
    private boolean internalAuthorizeRequest(HttpGet request)
    {
        try
        {
            this.commonsConsumer.sign(request);
            return true;
        } catch (OAuthMessageSignerException e)
        {
            e.printStackTrace();
        } catch (OAuthExpectationFailedException e)
        {
            e.printStackTrace();
        } catch (OAuthCommunicationException e)
        {
            e.printStackTrace();
        }
        
        return false;
    }
    
    /**
     * Deletes only the saved token and secret; consumers already built in memory are left
     * unchanged.
     */
    public void removeParamsFromKeychain()
    {
        SharedPreferences settings = this.parent.getSharedPreferences(Settings.SETTINGS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(OAUTH_TOKEN);
        editor.remove(OAUTH_TOKENSECTRET);
        editor.commit();
    }
    
    public void createToken()
    {
        this.consumer = new CommonsHttpOAuthConsumer(
                OAuth.CONSUMER_TOKEN,
                OAuth.CONSUMER_SECRET);
        
        String url = Settings.getServerUrl(this.parent);
        
        this.provider = new CommonsHttpOAuthProvider(
                url + URL_REQUESTTOKEN,
                url + URL_ACCESSTOKEN,
                url + URL_CONFIRMACCESS);
        
        // Makes the provider follow OAuth 1.0a, where the access-token step takes a verifier.
        this.provider.setOAuth10a(true);
        
        String authUrl;
        try
        {
            // The "oob" callback asks for out-of-band authorization with no redirect; any failure
            // here resets the server URL and returns to RootFolderView through
            // handleCreateTokenError.
            authUrl = this.provider.retrieveRequestToken(this.consumer, "oob");
        } catch (Exception e)
        {
            this.handleCreateTokenError(e);
            return;
        }
        
        // The authorization URL reaches OAuthDialog under this extra key; request code 1 is not
        // checked when the result comes back.
        Intent intent = new Intent(this.parent, OAuthDialog.class);
        intent.putExtra("com.galneria.android.seefx.OAUTH_URL_MESSAGE", authUrl);
        this.parent.startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            // Runs for any request and result code, and passes a null verifier to the access-token
            // request.
            this.provider.retrieveAccessToken(this.consumer, null);
            
            String token = this.consumer.getToken();
            String secret = this.consumer.getTokenSecret();
            
            SharedPreferences settings = this.parent.getSharedPreferences(Settings.SETTINGS_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            
            editor.putString(OAUTH_TOKEN, token);
            editor.putString(OAUTH_TOKENSECTRET, secret);
            editor.commit();
            
            // Reinstantiate the consumers with the access tokens
            this.consumer = new DefaultOAuthConsumer(
                    OAuth.CONSUMER_TOKEN,
                    OAuth.CONSUMER_SECRET);
            this.consumer.setTokenWithSecret(token, secret);
            
            this.commonsConsumer = new CommonsHttpOAuthConsumer(
                    OAuth.CONSUMER_TOKEN,
                    OAuth.CONSUMER_SECRET);
            this.commonsConsumer.setTokenWithSecret(token, secret);
            
            // Reached only when every step above succeeded; any exception instead goes to
            // handleCreateTokenError.
            this.parent.oauthFinishedSuccessful();
        }
        catch (Exception e)
        {
            this.handleCreateTokenError(e);
        }
    }

    /**
     * Overwrites the saved server URL with an empty string, clears consumer so isInitialized
     * reports false, restarts at RootFolderView in a new task and finishes the parent activity.
     */
    private void handleCreateTokenError(Exception e)
    {
        Settings.setServerUrl(this.parent, "");
        this.consumer = null;
        
        // Go back to the root folder view in a new task
        Intent intent = new Intent(this.parent, RootFolderView.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.parent.startActivity(intent);
        
        this.parent.finish();
    }
}
