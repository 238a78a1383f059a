/*
 * Lets the user set up an upload permit for a folder path passed in the starting Intent, then
 * share the resulting link by email. On start it shows five placeholder rows and a progress
 * dialog, and requests the server's policies. The policy reply fills each row with the policy's
 * default value through the update methods. Tapping a row opens an editor activity whose request
 * code is the row index, and its result goes back through the same update methods. The Create menu
 * item calls the permit service, and that reply opens an email chooser; returning from the chooser
 * closes the activity.
 */
package com.galneria.android.seefx.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galneria.android.seefx.OfflineMode;
import com.galneria.android.seefx.ProfileEnsurer;
import com.galneria.android.seefx.R;
import com.galneria.android.seefx.oauth.OAuth;
import com.galneria.android.seefx.util.ActivityWrapper;
import com.galneria.android.seefx.webservice.SeeFxPolicies;
import com.galneria.android.seefx.webservice.SeeFxSeeFxURL;
import com.galneria.android.seefx.webservice.Webservice;
import com.galneria.android.seefx.webservice.WebserviceDelegate;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.ksoap2.serialization.SoapObject;

public class CreateUploadPermit extends ActivityWrapper implements
		WebserviceDelegate
{
	/**
	 * Folder path taken from the ITEMPATH extra in onCreate and sent unchanged with the permit
	 * request.
	 */
	private String itemPath;
	private static final String GETPOLICIESWEBSERVICE = "GetPolicies";
	private static final String UPLOADPERMITWEBSERVICE = "CreateUploadPermit";
	private ProgressDialog progress;
	private SimpleAdapter adapter;
	private static final String ROW_LABLE = "RowLabel";
	private static final String ROW_VALUE = "RowValue";

	/**
	 * Current recipient list; updateRecipients replaces it with a fresh copy rather than changing
	 * it in place.
	 */
	private Vector<String> recipients = new Vector<String>();
	private boolean usePassword;
	private int validFor;
	private int maxNoDl;
	private String subject;
	/**
	 * Kept from onCreateOptionsMenu so updateRecipients can enable or disable Create; it stays
	 * null until the menu is built, which is why that method checks it.
	 */
	private Menu menu;
	private int maxVolume;
	/**
	 * Null until the GetPolicies reply arrives; the row click listener checks it, but the password
	 * result branch and isRowValid read it directly.
	 */
	private SeeFxPolicies policies;

	/**
	 * These indexes must match the order in which onCreate adds the rows, because the update
	 * methods look up each row with adapter.getItem(index) and they double as request codes.
	 */
	private static final int ROW_VALIDFOR = 0;
	private static final int ROW_NUMTRANSFERS = 1;
	private static final int ROW_TRANSFERVOLUME = 2;
	private static final int ROW_PASSOWRD = 3;
	private static final int ROW_RECIPIENTS = 4;
	
	/**
	 * Request code for the email chooser, kept outside the row range 0 to 4 so onActivityResult
	 * can tell it apart from the editor results.
	 */
	private static final int MAIL_SENT = 10;
	
	public static final String ITEMNAME = "ItemName";

	public static final String ITEMPATH = "ItemPath";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_permit);

		itemPath = getIntent().getStringExtra(ITEMPATH);
	
		ListView list = (ListView) findViewById(R.id.CreatePermit_ListView);

		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

		HashMap<String, String> row0 = new HashMap<String, String>();
		row0.put(ROW_LABLE,
				getString(R.string.createuploadpermit_validfor_label));
		// Placeholder text only; webServiceDidFinishWithResult overwrites every row with the
		// policy defaults.
		row0.put(ROW_VALUE, "5 days");
		rows.add(row0);

		HashMap<String, String> row1 = new HashMap<String, String>();
		row1.put(ROW_LABLE,
				getString(R.string.createuploadpermit_maxnumtransfers_label));
		row1.put(ROW_VALUE, "5");
		rows.add(row1);

		HashMap<String, String> row2 = new HashMap<String, String>();
		row2.put(ROW_LABLE,
				getString(R.string.createuploadpermit_maxvolume_label));

		row2.put(ROW_VALUE, "500MB");
		rows.add(row2);

		HashMap<String, String> row3 = new HashMap<String, String>();
		row3.put(ROW_LABLE,
				getString(R.string.createuploadpermit_password_label));
		row3.put(ROW_VALUE, "On");
		rows.add(row3);

		HashMap<String, String> row4 = new HashMap<String, String>();
		row4.put(ROW_LABLE,
				getString(R.string.createuploadpermit_recipients_label));
		row4.put(ROW_VALUE, "0");
		rows.add(row4);

		// Create a new ListAdapter
		adapter = new SimpleAdapter(this, rows,
				R.layout.row_template_create_permit,
				new String[] { ROW_LABLE, ROW_VALUE }, new int[] {
						R.id.CreatePermit_Row_Label,
						R.id.CreatePermit_Row_Value }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				TextView tv = (TextView)row.findViewById(R.id.CreatePermit_Row_Value);
				// Only the recipients row can turn red, and only when isValidRecipients fails, for
				// example when the list is empty.
				if (position != ROW_RECIPIENTS || isValidRecipients()) {
					tv.setTextColor(Color.BLACK);
				} else {
					tv.setTextColor(Color.RED);
				}
				return row;
			}
		};

		list.setAdapter(adapter);

		final Activity permit = this;

		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			public void onItemClick(AdapterView<?> parent, View view, int posi,
					long id)
			{
				// Without policies (their request failed or was cancelled) no row opens an editor.
				if (policies == null)
				{
					return;
				}
				Intent intent = null;
				switch (posi)
				{
					case ROW_VALIDFOR:
						intent = new Intent(permit, PermitValidForView.class);
						intent.putExtra("ValidFor_Value", validFor);
						intent.putExtra("ValidFor_Min",policies.UploadPermitsValidDays.minimum);
						intent.putExtra("ValidFor_Max", policies.UploadPermitsValidDays.maximum);
						break;
					case ROW_NUMTRANSFERS:
						intent = new Intent(permit,
								PermitNumTransfersView.class);
						intent.putExtra("NumTransfers_Value", maxNoDl);
						intent.putExtra("NumTransfers_Min", policies.UploadPermitsMaxFiles.minimum);
						intent.putExtra("NumTransfers_Max",	policies.UploadPermitsMaxFiles.maximum);						
						break;
					case ROW_TRANSFERVOLUME:
						intent = new Intent(permit, PermitMaxVolumeView.class);
						intent.putExtra("MaxVolume_Value", maxVolume);
						intent.putExtra("MaxVolume_Min", policies.UploadPermitsMaxVolume.minimum );
						intent.putExtra("MaxVolume_Max", policies.UploadPermitsMaxVolume.maximum);
						break;
					case ROW_PASSOWRD:
						if(!policies.UploadPermitsPasswordRequired.isForced()) {
							intent = new Intent(permit, PermitPasswordView.class);
							intent.putExtra("Use_Password", usePassword);
						}
						
						break;
					case ROW_RECIPIENTS:
						intent = new Intent(permit, PermitRecipientsView.class);
						intent.putExtra("Recipients",
								recipients.toArray(new String[0]));
						break;
					default:
						break;
				}
				if (intent != null)
				{
					// Passing the row position as the request code lets onActivityResult switch on
					// the same ROW_ constants.
					startActivityForResult(intent, posi);
				}
			}
		});
		
		progress = new ProgressDialog(this);
		progress.show();
		Webservice wsc = new Webservice(this, GETPOLICIESWEBSERVICE);
		wsc.getPolicies();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any return from the email chooser closes the screen, whatever the result code.
		if (requestCode == MAIL_SENT) {
			finish();
		} else {

			// An editor closed without returning data (for example with Back) leaves the current
			// values as they are.
			if (data == null)
			{
				super.onActivityResult(requestCode, resultCode, data);
				return;
			}

			switch (requestCode)
			{
				case ROW_VALIDFOR:
					// The current value is the fallback, so a result without this extra keeps the
					// setting unchanged.
					int validfor = data.getIntExtra("ValidFor_Value", validFor);
					updateValidFor(validfor);
					break;
				case ROW_TRANSFERVOLUME:
					int maxVolume = data.getIntExtra("MaxVolume_Value", this.maxVolume);
					updateMaxVolume(maxVolume);
					break;
				case ROW_NUMTRANSFERS:
					int numTransfers = data.getIntExtra("NumTransfers_Value",
							maxNoDl);
					updateNumTransfers(numTransfers);
					break;
				case ROW_PASSOWRD:
					// Repeats the forced-password check from the click handler, so a forced
					// password setting is never overwritten here.
					if(!policies.UploadPermitsPasswordRequired.isForced()) {
						boolean usePassword = data.getBooleanExtra("Use_Password",
								this.usePassword);
						updatePassword(usePassword);
					}
					break;

				case ROW_RECIPIENTS:

					String[] recipients = data.getStringArrayExtra("Recipients");
					updateRecipients(Arrays.asList(recipients));
					break;

				default:
					super.onActivityResult(requestCode, resultCode, data);
					break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean actionHandled = false;
		if (item.getItemId() == R.id.Menu_CreatePermit_Create)
		{
			doCreatePermitButtonClick();
			actionHandled = true;
		}
		else
		{
			actionHandled = super.onOptionsItemSelected(item);
		}
		return actionHandled;
	}

	/**
	 * Empty list gives false; otherwise every address must pass the policy check, and the loop
	 * stops at the first failure.
	 */
	private boolean isValidRecipients() {
		boolean isValid = true;
		if(recipients.size() == 0) {
			isValid = false;
		} else {
			for(int i = 0; i< recipients.size() && isValid; i ++) {
				isValid = isValid && isRowValid(i);
			}
		}
		return isValid;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.create_permit, menu);
		// Create needs valid recipients, which the policies must have checked.
		menu.findItem(R.id.Menu_CreatePermit_Create).setEnabled(isValidRecipients());
		this.menu = menu;
		return true;
	}

	public void webServiceDidFinishWithResult(Webservice webService,
			Object result)
	{

		if (webService.isIdentified(GETPOLICIESWEBSERVICE))
		{

			// Each default below goes through its update method so the field and the row text
			// change together, replacing the placeholders set in onCreate.
			policies = new SeeFxPolicies((SoapObject) result);
			
			maxNoDl = policies.UploadPermitsMaxFiles.defaultValue;
			updateNumTransfers(maxNoDl);
			
			// A new policy reply always clears the recipient list, which also disables Create and
			// shows the no-recipients hint.
			recipients = new Vector<String>();
			updateRecipients(recipients);
			
			usePassword = policies.UploadPermitsPasswordRequired.isDefaultOn();
			updatePassword(usePassword);
			
			validFor = policies.UploadPermitsValidDays.defaultValue;
			updateValidFor(validFor);
			
			maxVolume = policies.UploadPermitsMaxVolume.defaultValue;
			
			// A zero default volume is shown and sent as 500 MB instead.
			if(maxVolume == 0) {
				maxVolume = 500;
			}
			updateMaxVolume(maxVolume);
			
			// Dismissed only after all rows are filled, so the user can't tap rows while values
			// are still arriving.
			progress.dismiss();

		}
		else if (webService.isIdentified(UPLOADPERMITWEBSERVICE))
		{

			// The permit reply is turned into the link that goes into the email body.
			String surl = SeeFxSeeFxURL.SeeFxSeeFxUrlToString((SoapObject) result);

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("message/rfc822");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			String[] rarray = new String[recipients.size()];
			sendIntent.putExtra(Intent.EXTRA_EMAIL,
					recipients.toArray(rarray) );

			DateFormat formatter = DateFormat.getDateTimeInstance(
				    DateFormat.SHORT, DateFormat.SHORT);
			
			Calendar cal = Calendar.getInstance();
			// The expiry date shown in the email is the current time plus validFor days, formatted
			// in the short date and time style of the device locale.
			cal.add(Calendar.DAY_OF_MONTH, validFor);
			
			String valid = formatter.format(cal.getTime());

			String textpass = "";
			if (usePassword)
			{
				textpass = getString(R.string.uploadpermit_email_textpassword);
			}
			
			// The message resource must take its placeholders in this order: link, expiry,
			// transfer count, volume in MB, password note. The note is empty when no password is
			// used.
			String text = String.format(getString(R.string.uploadpermit_email_text), surl, valid, maxNoDl, maxVolume, textpass );
			
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			try {
			// Started for a result with MAIL_SENT so that coming back from the mail app finishes
			// this activity.
			startActivityForResult(Intent.createChooser(sendIntent,
					getString(R.string.uploadpermit_email_appchooser)), MAIL_SENT);
			} catch (ActivityNotFoundException ex) {
			    Toast.makeText(this, getString(R.string.uploadpermit_email_appchooser_error), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Hides the progress dialog and starts the profile installation flow.
	 */
	public void webServiceProfileEnsuranceDidFailWithError(
			Webservice webService, String result)
	{
		progress.dismiss();
		ProfileEnsurer.triggerProfileInstallation();
	}

	private void showErrorDialog()
	{
		AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
		errorDialog
				.setTitle(R.string.network_error_title)
				.setMessage(R.string.network_error_text)
				.setNeutralButton(R.string.ok, null)
				.show();
	}
	
	public void webServiceDidFinishWithNetworkError(Webservice webService,
			String result)
	{
		progress.dismiss();
		// A failed policy request switches to offline mode only if the app is not already offline,
		// so the dialog and the switch happen once. A failed permit request only shows the dialog.
		if (webService.isIdentified(GETPOLICIESWEBSERVICE)) {
			if(!ProfileEnsurer.isOffline()) {
				ProfileEnsurer.setOffline(true);
				showErrorDialog();
				OfflineMode.startWithSourceController(this);
			}
		} else {
			showErrorDialog();
		}
	}

	public void webServiceDidFinishWithSOAPError(Webservice webService,
			String result)
	{
		// Handled exactly like a network error.
		progress.dismiss();
		if (webService.isIdentified(GETPOLICIESWEBSERVICE)) {
			if(!ProfileEnsurer.isOffline()) {
				ProfileEnsurer.setOffline(true);
				showErrorDialog();
				OfflineMode.startWithSourceController(this);
			}
		} else {
			showErrorDialog();
		}
	}

	/**
	 * Hides the progress dialog and asks OAuth to create a new token.
	 */
	public void webServiceDidFinishWithAuthenticationError(
			Webservice webService, String result)
	{
		progress.dismiss();
		OAuth oauth = new OAuth(this);
		oauth.createToken();
	}

	public ActivityWrapper getActivityWrapper()
	{
		return this;
	}



	public void updateValidFor(int value)
	{
		validFor = value;
		String val = value + " ";
		// Only values above 1 use the plural unit, so 0 and 1 both use the singular one.
		if (validFor > 1) {
			val += getString(R.string.createuploadpermit_validfor_unitplural);
		} else {
			val += getString(R.string.createuploadpermit_validfor_unit);
		}
		HashMap<String, String> row = (HashMap<String, String>) adapter
				.getItem(ROW_VALIDFOR);
		row.put(ROW_VALUE, val);
		adapter.notifyDataSetChanged();
	}

	public void updatePassword(boolean usePass)
	{
		usePassword = usePass;
		String val = "";
		if (usePass)
		{
			val = getString(R.string.createuploadpermit_password_value_on);
		}
		else
		{
			val = getString(R.string.createuploadpermit_password_value_off);
		}
		HashMap<String, String> pw = (HashMap<String, String>) adapter
				.getItem(ROW_PASSOWRD);
		pw.put(ROW_VALUE, val);
		adapter.notifyDataSetChanged();
	}

	public void updateNumTransfers(int maxNoDl)
	{
		this.maxNoDl = maxNoDl;
		HashMap<String, String> row = (HashMap<String, String>) adapter
				.getItem(ROW_NUMTRANSFERS);
		row.put(ROW_VALUE, maxNoDl + "");
		adapter.notifyDataSetChanged();
	}

	public void updateRecipients(List<String> recipients)
	{
		// Copies the list, so later changes to the caller's list don't reach this field. The reply
		// handler passes the field itself here.
		this.recipients = new Vector<String>(recipients);
		HashMap<String, String> row = (HashMap<String, String>) adapter
				.getItem(ROW_RECIPIENTS);
		// The row shows only the count; whether the addresses are valid shows in the red text and
		// in the hint below.
		row.put(ROW_VALUE, this.recipients.size() + "");
		adapter.notifyDataSetChanged();
		if (menu != null) {
			if (isValidRecipients()) {
				menu.findItem(R.id.Menu_CreatePermit_Create).setEnabled(true);
			} else {
				menu.findItem(R.id.Menu_CreatePermit_Create).setEnabled(false);
			}
			
		}
		TextView hint = ((TextView) findViewById(R.id.CreatePermit_Hint));
		// Three hint states: no recipients, all valid, or at least one invalid address.
		if (this.recipients.size() == 0) {
			hint.setText(R.string.createpermit_mainview_hint_norecipients);
		} else if (isValidRecipients()) {
			hint.setText(R.string.createpermit_mainview_hint_recipients);

		} else {
			hint.setText(R.string.createpermit_mainview_hint_oneormorerecipientsinvalid);

		}
	}
	
	public void updateMaxVolume(int maxVolume) {
		this.maxVolume = maxVolume;
		// The row text is the stored megabyte value plus "MB", for example 500 becomes "500MB".
		String val = "" + maxVolume + "MB";
		HashMap<String, String> row = (HashMap<String, String>) adapter
		.getItem(ROW_TRANSFERVOLUME);
		row.put(ROW_VALUE, val);
		adapter.notifyDataSetChanged();		
	}

	/**
	 * Checks one address against the recipients policy; it needs policies to be loaded and row to
	 * be a valid index into recipients.
	 */
	private boolean isRowValid(int row) {
		return policies.UploadPermitsRecipients.validateString(recipients.get(row));
	}

	private void doCreatePermitButtonClick()
	{
		String language = Locale.getDefault().toString();
		String threadId = "";
		Webservice wsc = new Webservice(this, UPLOADPERMITWEBSERVICE);
		// Megabytes become bytes in long arithmetic. For example, 500 gives 524,288,000, and 4096
		// gives 4,294,967,296, which would overflow an int.
		long quota = (long) maxVolume * 1024 * 1024;
		// Saved in a field because the permit reply reads it later as the email subject.
		subject = getString(R.string.uploadpermit_email_subject);
		// shift the validity slightly inward when it sits on a policy limit
		int modifier = 0;
		if (policies.UploadPermitsValidDays.maximum == validFor) {
			modifier = -60;
		} else if (policies.UploadPermitsValidDays.minimum == validFor) {
			modifier = 60;
		}
		// Sends the values currently on screen. Create is enabled only when isValidRecipients
		// passes, and the list can only be non-empty after an editor opened with policies loaded.
		wsc.createUploadPermit(itemPath, recipients, usePassword, subject,
				threadId, language, validFor, modifier, maxNoDl,
				quota);
	}

}
