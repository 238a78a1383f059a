/*
 * Callbacks through which Webservice hands back each request's outcome: one for success, one for
 * argument errors from doInBackground, and three for network, SOAP parsing and authentication
 * failures.
 */
package com.galneria.android.seefx.webservice;

import com.galneria.android.seefx.util.ActivityWrapper;

/**
 * Callback for webservice
 */
public interface WebserviceDelegate {

    /**
     * Webservice reads server settings and calls the transport with this.
     */
    public ActivityWrapper getActivityWrapper();

    // Callback for results
    public void webServiceDidFinishWithResult(Webservice webservice, Object result);

    public void webServiceProfileEnsuranceDidFailWithError(Webservice webservice, String error);

    // Callback for errors
    public void webServiceDidFinishWithNetworkError(Webservice webservice, String error);
    public void webServiceDidFinishWithSOAPError(Webservice webservice, String error);
    public void webServiceDidFinishWithAuthenticationError(Webservice webservice, String error);

}
