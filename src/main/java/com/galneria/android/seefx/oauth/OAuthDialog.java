/*
 * Opens the sign-in confirm page whose URL the caller passes in the intent extra. It watches each
 * page the WebView starts loading, and ends the screen with RESULT_OK once one reaches the
 * access-granted address.
 */
package com.galneria.android.seefx.oauth;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galneria.android.seefx.R;
import com.galneria.android.seefx.util.ActivityWrapper;

/**
 * Shows the provider's confirm page; finishes with RESULT_OK once the page reaches
 * OAuth.URL_ACCESSGRANTED, which hands the sign-in back to OAuth.onActivityResult.
 */
public class OAuthDialog extends ActivityWrapper
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oauthdialog);

        WebView webView = (WebView) findViewById(R.id.OAuth_WebView);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // The match runs when a page starts loading, before its content arrives. It uses
                // containment, so extra query text on the address still matches.
                if (url.contains(OAuth.URL_ACCESSGRANTED))
                {
                    // The result is set before finish(). Otherwise the caller would get
                    // RESULT_CANCELED.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        webView.loadUrl(getIntent().getStringExtra("com.galneria.android.seefx.OAUTH_URL_MESSAGE"));
    }
}
