/*
 * Downloads one file from the server into a local File in an AsyncTask, showing a cancelable
 * horizontal progress dialog. doInBackground scales the expected size to an int maximum and asks
 * the Webservice to create a download URL; the result arrives in webServiceDidFinishWithResult,
 * which signs an HttpGet with OAuth, checks the status and streams the body into the file while
 * publishing scaled progress. Network, SOAP and I/O errors switch the app to offline mode after an
 * alert, and an authentication error starts a new OAuth token exchange. On completion the
 * FileDetailsView refreshes its cache state and opens the preview; on cancel the view finishes and
 * the file is deleted.
 */
package com.galneria.android.seefx.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.galneria.android.seefx.OfflineMode;
import com.galneria.android.seefx.ProfileEnsurer;
import com.galneria.android.seefx.R;
import com.galneria.android.seefx.gui.FileDetailsView;
import com.galneria.android.seefx.oauth.OAuth;
import com.galneria.android.seefx.webservice.Webservice;
import com.galneria.android.seefx.webservice.WebserviceDelegate;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.ksoap2.serialization.SoapObject;

public class DownloadTask extends AsyncTask <File, Integer, Boolean> implements WebserviceDelegate
{
    private static final String CREATEURL = "CreateDownloadUrl";
    private String fullPathToDownload;
    private ProgressDialog progress;
    private File downloadFile;
    private FileDetailsView context;
    /**
     * Volatile because the dialog listeners set it on the UI thread while handleError's wait loop
     * polls it.
     */
    private volatile boolean errorDialogShown;
    private long size;
    /**
     * Progress maximum kept across hideProgress and showProgress, so a rebuilt dialog gets the
     * same scale.
     */
    private int savedMax;
    
    public DownloadTask(FileDetailsView context, String fullPathToDownload, long size)
    {
        this.context = context;
        this.fullPathToDownload = fullPathToDownload;
        this.size = size;
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        // values[0] is bytes so far divided by the size scale; it is dropped while no dialog
        // exists.
        int prog = values[0];
        if (this.progress != null)
            this.progress.setProgress(prog);
    }
    
    /**
     * Reads progress directly, so it must be called only while a dialog exists.
     */
    public void hideProgress()
    {
        this.savedMax = this.progress.getMax();
        this.progress.dismiss();
        this.progress = null;
    }
    
    public void showProgress()
    {
        this.onPreExecute();
    }
    
    @Override
    protected void onPreExecute()
    {
        this.progress = new ProgressDialog(this.context);
        this.progress.setCancelable(true);
        this.progress.setMessage("File downloading ...");
        this.progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progress.setProgress(0);
        final DownloadTask task = this;
        this.progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // cancel(false) does not interrupt; the read loop sees isCancelled and stops,
                // after which onCancelled runs.
                task.cancel(false);
            }
        });
        this.progress.show();
        if (this.savedMax != -1)
            this.progress.setMax(this.savedMax);
    }

    @Override
    protected Boolean doInBackground(File... fileToDownload)
    {
        this.downloadFile = fileToDownload[0];
        // Divides by the smallest power of ten that fits the size in an int: for 5,000,000,000
        // bytes base becomes 10 and the maximum is 500,000,000.
        int base = 1;
        while ((this.size / base) > Integer.MAX_VALUE)
            base *= 10;
        int uiSize = (int)(this.size / base);
        this.progress.setMax(uiSize);
        
        Webservice webService = new Webservice(this, CREATEURL);
        // The actual transfer happens in webServiceDidFinishWithResult; the value returned here is
        // true in every case.
        webService.createDownloadUrlSync(this.fullPathToDownload);
        
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // Runs unless the task was cancelled; since doInBackground always returns true, failed
        // downloads also reach this step.
        if (progress != null && progress.isShowing())
            progress.dismiss();
        this.context.visualizeCacheState();
        this.context.doPresentPreviewDialog();
    }
    
    @Override
    protected void onCancelled(Boolean result)
    {
        if (progress != null && progress.isShowing())
            progress.dismiss();
        this.context.finish();
        // if we cancelled we have to remove the partially downloaded file.
        this.downloadFile.delete();
    }

    @Override
    public void webServiceDidFinishWithResult(Webservice webService, Object result)
    {
        // Recomputes the same scale as doInBackground so published progress matches the dialog
        // maximum.
        int base = 1;
        while ((this.size / base) > Integer.MAX_VALUE)
            base *= 10;

        // The SOAP result nests the address: a URL property whose own URL property holds the
        // string.
        SoapObject seeFxUrlResponse = (SoapObject)result;
        SoapObject seeFxUrl = (SoapObject)seeFxUrlResponse.getProperty("URL");
        
        FileOutputStream outStream = null;
        DefaultHttpClient httpclient = new DefaultHttpClient();
        try
        {
            String urlString = seeFxUrl.getPropertyAsString("URL");
            // a trailing "?download" query gets an empty value appended
            if (urlString.endsWith("?download"))
                urlString += "=";
            
            URI url = new URI(urlString);

            HttpGet request = new HttpGet(url);
            OAuth.authorizeRequest(request, this.context);
            HttpResponse response = httpclient.execute(request);
            // an error status brings no file
            if (response.getStatusLine().getStatusCode() / 100 != 2)
                throw new IOException("HTTP " + response.getStatusLine().getStatusCode());

            byte data[] = new byte[1024 * 100];
            outStream = new FileOutputStream(this.downloadFile);
            InputStream inStream = new BufferedInputStream(response.getEntity().getContent());
            int count;
            long total = 0;
        
            // Each chunk of up to 100 KB publishes progress first; after a cancel the chunk just
            // read is not written, and the loop ends at end of stream.
            while ((count = inStream.read(data, 0, data.length)) > -1)
            {
                total += count;
                this.publishProgress((int)(total / base));
                if (this.isCancelled())
                    break;
                outStream.write(data, 0, count);
            }
        }
        catch (URISyntaxException e)
        {
            // A malformed address only triggers the offline handling; no file is deleted here.
            this.handleError();
        } catch (IOException e)
        {
            // a partial file is no cached copy
            this.downloadFile.delete();
            this.handleError();
        }
        finally
        {
            try
            {
                if (outStream != null)
                    outStream.close();
            } catch (IOException e)
            {
            }
            // The connection manager is shut down on every path, including errors and
            // cancellation.
            httpclient.getConnectionManager().shutdown();
        }
    }
    
    /**
     * Acts only while online: marks the app offline, shows an alert on the UI thread, polls every
     * 50 ms until the alert is confirmed or cancelled, then starts offline mode with this view.
     */
    private void handleError()
    {
        if (!ProfileEnsurer.isOffline())
        {
            ProfileEnsurer.setOffline(true);
            this.errorDialogShown = true;
            this.context.runOnUiThread(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(context)
                    .setTitle(R.string.downloadview_error_tile)
                    .setMessage(R.string.downloadview_error_text)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            errorDialogShown = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            errorDialogShown = false;
                        }
                    })
                    .show();
                }
            });

            while (errorDialogShown)
            {
                try
                {
                    Thread.sleep(50);
                } catch (InterruptedException e){}
            }
            
            OfflineMode.startWithSourceController(this.context);
        }
    }

    @Override
    public void webServiceProfileEnsuranceDidFailWithError(Webservice webService, String error)
    {
        // A failed profile check hands over to profile installation instead of the offline path.
        ProfileEnsurer.triggerProfileInstallation();
    }

    @Override
    public void webServiceDidFinishWithNetworkError(Webservice webService, String error)
    {
        this.handleError();
    }

    @Override
    public void webServiceDidFinishWithSOAPError(Webservice webService, String error)
    {
        this.handleError();
    }

    @Override
    public void webServiceDidFinishWithAuthenticationError(Webservice webService, String error)
    {
        // Builds an OAuth from the view and starts a new token exchange through createToken.
        OAuth oauth = new OAuth(this.context);
        oauth.createToken();
    }

    @Override
    public ActivityWrapper getActivityWrapper()
    {
        return this.context;
    }

    /**
     * Later dialogs, callbacks and onPostExecute use the new view.
     */
    public void setContext(FileDetailsView downloadView)
    {
        this.context = downloadView;
    }
}
