/*
 * Uploads one local file to a server folder as an AsyncTask, showing a horizontal progress dialog
 * and finishing the wrapped activity when done. The worker thread asks the Webservice
 * synchronously for an upload URL. The delegate callback webServiceDidFinishWithResult then sends
 * two authorized PUT requests: the first announces the length, and the second streams the file
 * while publishing progress scaled to fit an int. Network, SOAP and HTTP failures go through
 * handleError, which switches to offline mode once the user closes an error dialog. Cancelling the
 * progress dialog cancels the task, and a Delete call is then issued for the target path.
 */
package com.galneria.android.seefx.util;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.galneria.android.seefx.OfflineMode;
import com.galneria.android.seefx.ProfileEnsurer;
import com.galneria.android.seefx.R;
import com.galneria.android.seefx.data.FileListCache;
import com.galneria.android.seefx.gui.RootFolderView;
import com.galneria.android.seefx.gui.UploadFileView;
import com.galneria.android.seefx.oauth.OAuth;
import com.galneria.android.seefx.webservice.Webservice;
import com.galneria.android.seefx.webservice.WebserviceDelegate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.ksoap2.serialization.SoapObject;

public class UploadTask extends AsyncTask<File, Integer, Boolean> implements
		WebserviceDelegate {
	/**
	 * Set by doInBackground; the result callback and onCancelled read its length and name, so it
	 * must be set before either of them runs.
	 */
	private File file;
	/**
	 * Identifiers handed to each Webservice; webServiceDidFinishWithResult checks
	 * isIdentified(DELETE) so the delete call's result is ignored instead of starting an upload.
	 */
	private static final String CREATEURL = "CreateUploadUrl";
	private static final String DELETE = "Delete";

	private ProgressDialog progress;
	private ActivityWrapper context;

	private String description;

	/**
	 * Set by handleError and never cleared; onPostExecute reads it to skip the completion
	 * notification after a failure.
	 */
	private boolean errorDialogShown;

	/** True while the error dialog is up; the worker waits on it. */
	private volatile boolean errorDialogOpen;
	
	/**
	 * The file name is appended without a separator, so "/docs/" plus "a.txt" gives "/docs/a.txt";
	 * the same value is the key evicted from FileListCache afterwards.
	 */
	private String uploadDirPath;

	
	public UploadTask(ActivityWrapper context, String uploadDirPath, String description) {
		this.context = context;
		this.uploadDirPath = uploadDirPath;
		this.description = description;

	}

	/**
	 * values[0] is already divided by the same base as the dialog maximum; updates are dropped
	 * while the dialog is hidden.
	 */
	protected void onProgressUpdate(Integer... values) {
		int prog = values[0];
		if (progress != null)
			progress.setProgress(prog);
	}
	
	/**
	 * Maximum remembered across hideProgress and showProgress; -1 means nothing has been saved
	 * yet.
	 */
	private int savedMax = -1;
	/**
	 * progress is read without a null check, so this may only be called while a dialog exists; the
	 * maximum is kept so the rebuilt dialog uses the same scale.
	 */
	public void hideProgress() {
		savedMax = progress.getMax();
		this.progress.dismiss();
		this.progress = null;
	}
	
	/**
	 * Rebuilding goes through onPreExecute, so the new dialog starts at 0 until the next
	 * publishProgress and then gets savedMax back.
	 */
	public void showProgress() {
		onPreExecute();
	}
	
	protected void onPreExecute() {
		UploadTask uploadTask = this;
		progress = new ProgressDialog(context);
		progress.setCancelable(true);
		progress.setMessage("File uploading ...");
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setProgress(0);
		// cancel(false) does not interrupt the worker; the streaming loop notices the cancel
		// through isCancelled after each buffer read.
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				uploadTask.cancel(false);
			}
		});
		progress.show();
		// Still -1 on the first show, so the maximum is set later by doInBackground.
		if (savedMax != -1)
			progress.setMax(savedMax);
	}

	@Override
	protected Boolean doInBackground(File... files) {
		file = files[0];
		long size = file.length();
		// scale the size down so that it fits into the int range of the progress dialog
		int base = 1;
		// For a 5,000,000,000-byte file the quotient exceeds 2,147,483,647, so base becomes 10 and
		// uiSize 500,000,000; a file under that limit keeps base 1.
		while ((size / base) > Integer.MAX_VALUE)
			base *= 10;
		int uiSize = (int) (size / base);

		progress.setMax(uiSize);

		// The returned URL arrives through webServiceDidFinishWithResult on this object, which
		// performs the actual transfer.
		Webservice webService = new Webservice(this, CREATEURL);
		
		
		webService.createUploadUrlSync(uploadDirPath+file.getName(), size,
				description);
		// Always true; failures are reported through handleError rather than through this result.
		return true;
	}

	/**
	 * Invalidates the cached listing of the upload folder so it is fetched again, and posts a
	 * notification only for an inactive UploadFileView with no error dialog shown.
	 */
	protected void onPostExecute(Boolean result) {
		if (progress != null && progress.isShowing())
			progress.dismiss();
		context.finish();
		FileListCache.removeFromCache(uploadDirPath);
		if (context instanceof UploadFileView) {
			UploadFileView ufv = (UploadFileView) context;
			if (!this.errorDialogShown && !ufv.isActive) {
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
						context).setSmallIcon(R.drawable.seefx)
						.setContentTitle("Upload complete")
						.setContentText("The upload to " + this.uploadDirPath + " finished successfull");

				
				Intent resultIntent = new Intent(context, RootFolderView.class);
				TaskStackBuilder stackBuilder = TaskStackBuilder
						.create(context);
				stackBuilder.addParentStack(RootFolderView.class);

				stackBuilder.addNextIntent(resultIntent);
				PendingIntent resultPendingIntent = stackBuilder
						.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(resultPendingIntent);
				NotificationManager mNotificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// The fixed id 1 means a later completion notification replaces an earlier one.
				mNotificationManager.notify(1, mBuilder.build());
			}
		}
	}

	/**
	 * Also called directly from the streaming loop in webServiceDidFinishWithResult. It does
	 * nothing once the activity is finishing, and otherwise deletes the server-side file for this
	 * upload.
	 */
	protected void onCancelled(Boolean result) {
		if (context.isFinishing())
			return;
		if (progress != null && progress.isShowing())
			progress.dismiss();
		Webservice webService = new Webservice(this, DELETE);
		webService.delete(uploadDirPath+ file.getName(), true);
		context.finish();
	}

	/**
	 * Handles only the CreateUploadUrl result, which holds a "URL" object that in turn carries the
	 * "URL" string used for both PUT requests.
	 */
	@Override
	public void webServiceDidFinishWithResult(Webservice webService,
			Object result) {
		if (webService.isIdentified(DELETE)) {
			return;
		}
		// The same scaling as doInBackground, so the published values line up with the dialog
		// maximum.
		long size = this.file.length();
		int base = 1;
		while ((size / base) > Integer.MAX_VALUE)
			base *= 10;
		SoapObject seeFxUrlResponse = (SoapObject) result;

		SoapObject seeFxUrl = (SoapObject) seeFxUrlResponse
				.getProperty("URL");

		HttpURLConnection connection = null;

		FileInputStream inStream = null;
		OutputStream out = null;
		try {
			String urlString = seeFxUrl.getPropertyAsString("URL");

			if (urlString.endsWith("?upload"))
				urlString += "=";

			URL url = new URL(urlString);

			// first request announces the upload, the second one streams the file
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("PUT");
			System.setProperty("debug", "true");

			// Authorization is added before connect, because HttpURLConnection rejects request
			// headers once connected.
			OAuth.authorizeRequest(connection, context);

			// The first PUT announces a single stream of the full size. Reading the response code
			// forces the request to be sent; an error status fails the upload.
			connection.addRequestProperty("SeeFx-StreamCount", "1");
			// The full byte count is sent, not the scaled value shown in the dialog.
			connection.addRequestProperty("SeeFx-Length", size + "");

			connection.setDoOutput(true);
			connection.connect();
			if (connection.getResponseCode() / 100 != 2)
				throw new IOException("HTTP " + connection.getResponseCode());
			// The data goes over a fresh connection to the same URL.
			connection.disconnect();

			connection = (HttpURLConnection) url.openConnection();

			connection.setRequestMethod("PUT");
			connection.setDoOutput(true);
			// A single chunk of a single stream, matching the StreamCount of 1 announced by the
			// first request.
			connection.addRequestProperty("SeeFx-ChunkNo", "1");
			connection.addRequestProperty("SeeFx-StreamNo", "1");
			// A chunk length of 0 selects the default chunk size, so the body is streamed without
			// knowing a Content-Length or buffering the whole file.
			connection.setChunkedStreamingMode(0);

			OAuth.authorizeRequest(connection, context);
			// Progress is published once per read, so roughly every 102,400 bytes.
			int bufferSize = 1024 * 100;
			byte[] buffer = new byte[bufferSize];
			int bytesRead = -1;

			inStream = new FileInputStream(file);

			out = connection.getOutputStream();
			long totalRead = 0;
			while ((bytesRead = inStream.read(buffer, 0, buffer.length)) > -1) {
				totalRead += bytesRead;
				// Progress is published before the write and before the cancel check; with base 1,
				// a 250,000-byte file reports 102400, 204800, then 250000.
				publishProgress((int) (totalRead / base));
				if (isCancelled()) {
					onCancelled(false);
					// Returns without reading a response; the finally block still closes the file
					// and disconnects.
					return;
				}
				out.write(buffer, 0, bytesRead);

			}
			connection.connect();
			// Reading the response code completes the streamed request; an error status fails
			// the upload.
			if (connection.getResponseCode() / 100 != 2)
				throw new IOException("HTTP " + connection.getResponseCode());
		} catch (MalformedURLException ex) {
			// Both failure kinds lead to handleError, which blocks this thread until the dialog is
			// closed.
			handleError();
		} catch (IOException ex) {
			handleError();
		} finally {
			// Close errors are ignored so that disconnect still runs.
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException ex) {
				}
			}

			if (connection != null)
				connection.disconnect();
		}

	}

	/**
	 * Shows at most one dialog, because a second call returns at once while offline mode is set.
	 * It blocks its caller by polling every 50 ms until the dialog is closed, so it must run off
	 * the UI thread; from the UI thread the dialog could never be answered.
	 */
	private void handleError() {
		if (ProfileEnsurer.isOffline())
			return;
		ProfileEnsurer.setOffline(true);
		this.errorDialogShown = true;
		// Set before posting, so the wait loop cannot fall through before the dialog appears.
		this.errorDialogOpen = true;
		context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				new AlertDialog.Builder(context)
						.setTitle(R.string.uploadview_error_tile)
						.setMessage(R.string.uploadview_error_text)
						.setNeutralButton(R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// Either closing path, the button or cancel, releases the
										// waiting worker.
										errorDialogOpen = false;

									}
								})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									errorDialogOpen = false;
								}
							}).show();
			}
		});
		// wait until the user has closed the error dialog
		while (errorDialogOpen) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {}
		}

		OfflineMode.startWithSourceController(context);
		return;
	}

	@Override
	public void webServiceProfileEnsuranceDidFailWithError(
			Webservice webService, String error) {
		// Profile failures start profile installation instead of showing the error dialog.
		ProfileEnsurer.triggerProfileInstallation();
	}

	@Override
	public void webServiceDidFinishWithNetworkError(Webservice webService,
			String error) {
		handleError();

	}

	@Override
	public void webServiceDidFinishWithSOAPError(Webservice webService,
			String error) {
		handleError();
	}

	@Override
	public void webServiceDidFinishWithAuthenticationError(
			Webservice webService, String error) {
		// A new token is requested; the upload is not retried here.
		OAuth oauth = new OAuth(context);
		oauth.createToken();

	}

	@Override
	public ActivityWrapper getActivityWrapper() {
		return context;
	}

	/**
	 * Later callbacks use the new wrapper for dialogs, finish, notifications and authorization,
	 * while an already shown progress dialog keeps the one it was built with.
	 */
	public void setContext(ActivityWrapper context) {
		this.context = context;
	}
}
