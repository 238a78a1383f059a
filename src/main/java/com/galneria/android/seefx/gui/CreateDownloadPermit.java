/*
 * Lets the user set up a download permit for one item and mail its link. onCreate reads the item
 * path and name from the intent, fills a four-row list with placeholder values and requests the
 * server's policies behind a progress dialog; when they arrive, webServiceDidFinishWithResult sets
 * each row to its policy default. Tapping a row opens an editor activity whose result comes back
 * through onActivityResult into the matching update method, which keeps the field and the row text
 * in step. The Create menu item sends a permit request, and its result builds an email with the
 * returned URL and opens an app chooser; the screen finishes when that chooser returns.
 */
package com.galneria.android.seefx.gui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

/**
 * The suppression covers the casts of adapter.getItem results to HashMap in the update methods.
 */
@SuppressWarnings("unchecked")
public class CreateDownloadPermit extends ActivityWrapper implements WebserviceDelegate {

    /**
     * Intent extra keys under which the launching screen passes the item's name and path.
     */
    public static final String ITEMNAME = "ItemName";
    public static final String ITEMPATH = "ItemPath";
    private static final String GETPOLICIESWEBSERVICE = "GetPolicies";
    private static final String DOWNLOADPERMITWEBSERVICE = "CreateDownloadPermit";
    /**
     * Keys of each row map; the adapter binds them to the row's label and value text views.
     */
    private static final String ROW_LABLE = "RowLabel";
    private static final String ROW_VALUE = "RowValue";
    private String itemPath;
    private String itemName;
    private ProgressDialog progress;
    private SimpleAdapter adapter;
    /**
     * Reference to the activity for the anonymous click listener, inside which this names the
     * listener instead.
     */
    private CreateDownloadPermit permit = this;
    private SeeFxPolicies policies;
    /**
     * Row positions in the list; each also serves as the request code when its editor is started,
     * so onActivityResult can tell which row returned.
     */
    private static final int ROW_VALIDFOR = 0;
    private static final int ROW_NUMTRANSFERS = 1;
    private static final int ROW_PASSOWRD = 2;
    private static final int ROW_RECIPIENTS = 3;
    /**
     * Request code for the email chooser, kept apart from the row positions 0 to 3.
     */
    private static final int MAIL_SENT = 10;
    private int maxNoDl;
    /**
     * Current permit settings; they hold the policy defaults once those arrive and are what the
     * create request and the email use.
     */
    private Vector<String> recipients = new Vector<String>();
    private int validFor;
    private boolean usePassword;
    private String subject;
    /**
     * Kept so updateRecipients can enable or disable Create once the menu exists; null until
     * onCreateOptionsMenu runs.
     */
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_permit);

        itemPath = this.getIntent().getStringExtra(ITEMPATH);
        itemName = this.getIntent().getStringExtra(ITEMNAME);
        ListView myListView = (ListView) findViewById(R.id.CreatePermit_ListView);
        // Rows must be added in the order of the ROW_ constants, as the update methods find each
        // row by that position; these values show only until the policies response replaces them.
        ArrayList<HashMap<String, String>> values = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> value = new HashMap<String, String>();
        value.put(ROW_LABLE, getString(R.string.createuploadpermit_validfor_label));
        value.put(ROW_VALUE, "5 days");
        values.add(value);
        value = new HashMap<String, String>();
        value.put(ROW_LABLE, getString(R.string.createuploadpermit_maxnumtransfers_label));
        value.put(ROW_VALUE, "5");
        values.add(value);
        value = new HashMap<String, String>();
        value.put(ROW_LABLE, getString(R.string.createuploadpermit_password_label));
        value.put(ROW_VALUE, "On");
        values.add(value);
        value = new HashMap<String, String>();
        value.put(ROW_LABLE, getString(R.string.createuploadpermit_recipients_label));
        value.put(ROW_VALUE, "0");
        values.add(value);

        adapter = new SimpleAdapter(this, values, R.layout.row_template_create_permit, new String[]{ROW_LABLE,
                ROW_VALUE}, new int[]{R.id.CreatePermit_Row_Label, R.id.CreatePermit_Row_Value}) {
            // Colours the recipients value red whenever the list is empty or any address fails the
            // policy check; recycled views need the reset to black for the other rows.
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                View returnedView = super.getView(position, convertView, parent);
                TextView tv = (TextView) returnedView.findViewById(R.id.CreatePermit_Row_Value);
                if (position == ROW_RECIPIENTS && !isValidRecipients()) {
                    tv.setTextColor(Color.RED);
                } else {
                    tv.setTextColor(Color.BLACK);
                }
                return returnedView;
            }
        };

        myListView.setAdapter(adapter);
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without policies (their request failed or was cancelled) no row opens an editor.
                if (policies == null) {
                    return;
                }
                Intent intent = null;
                switch (position) {
                case ROW_VALIDFOR:
                    intent = new Intent(permit, PermitValidForView.class);
                    intent.putExtra("ValidFor_Value", validFor);
                    intent.putExtra("ValidFor_Min", policies.DownloadPermitsValidDays.minimum);
                    intent.putExtra("ValidFor_Max", policies.DownloadPermitsValidDays.maximum);
                    break;
                case ROW_NUMTRANSFERS:
                    intent = new Intent(permit, PermitNumTransfersView.class);
                    intent.putExtra("NumTransfers_Value", maxNoDl);
                    intent.putExtra("NumTransfers_Min",
                            policies.DownloadPermitsMaxDownloads.minimum);
                    intent.putExtra("NumTransfers_Max",
                            policies.DownloadPermitsMaxDownloads.maximum);
                    break;
                case ROW_PASSOWRD:
                    // When the policy forces the password setting, the row opens nothing and the
                    // value stays as the policy set it.
                    if (!policies.DownloadPermitsPasswordRequired.isForced()) {
                        intent = new Intent(permit, PermitPasswordView.class);
                        intent.putExtra("Use_Password", usePassword);
                    }
                    break;
                case ROW_RECIPIENTS:
                    intent = new Intent(permit, PermitRecipientsView.class);
                    // Sends the addresses as a String array, which the editor returns under the
                    // same key.
                    intent.putExtra("Recipients", recipients.toArray(new String[0]));
                    break;
                }
                if (intent != null) {
                    startActivityForResult(intent, position);
                }
            }
        });
        // Shown until the policies request ends, in webServiceDidFinishWithResult or one of the
        // error callbacks, each of which dismisses it.
        progress = new ProgressDialog(this);
        progress.show();
        Webservice wsc = new Webservice(this, GETPOLICIESWEBSERVICE);
        wsc.getPolicies();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The mail chooser returning ends the screen whatever its result code, since by then the
        // permit request has already succeeded.
        if (requestCode == MAIL_SENT) {
            finish();
        } else if (data != null) {
            switch (requestCode) {
            case ROW_VALIDFOR:
                int myValue = data.getIntExtra("ValidFor_Value", validFor);
                updateValidFor(myValue);
                break;
            case ROW_NUMTRANSFERS:
                int numTransfers = data.getIntExtra("NumTransfers_Value", maxNoDl);
                updateNumTransfers(numTransfers);
                break;
            case ROW_PASSOWRD:
                // Checked again so a returned value cannot override a password setting the policy
                // forces.
                if (!policies.DownloadPermitsPasswordRequired.isForced()) {
                    boolean newPassword = data.getBooleanExtra("Use_Password", usePassword);
                    updatePassword(newPassword);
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
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.Menu_CreatePermit_Create:
            doCreatePermitButtonClick();
            handled = true;
            break;
        default:
            break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private boolean isValidRecipients() {
        // An empty list counts as invalid without consulting any policy, so this can run before
        // the policies arrive; otherwise the first address failing isRowValid makes the whole list
        // invalid.
        boolean isvalid = true;
        if (recipients.size() != 0) {
            for (int i = 0; i < recipients.size(); i++) {
                if (!isRowValid(i)) {
                    isvalid = false;
                    break;
                }
            }
        } else {
            isvalid = false;
        }
        return isvalid;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.create_permit, menu);
        // Create needs valid recipients, which the policies must have checked.
        menu.findItem(R.id.Menu_CreatePermit_Create).setEnabled(isValidRecipients());
        this.menu = menu;
        return true;
    }

    @Override
    public void webServiceDidFinishWithResult(Webservice service, Object result) {
        // Both requests share this callback and are told apart by the identifier each Webservice
        // was created with.
        if (service.isIdentified(GETPOLICIESWEBSERVICE)) {
            policies = new SeeFxPolicies((SoapObject) result);
            maxNoDl = policies.DownloadPermitsMaxDownloads.defaultValue;
            updateNumTransfers(maxNoDl);
            // A fresh empty list also disables Create and sets the no-recipients hint through
            // updateRecipients.
            recipients = new Vector<String>();
            updateRecipients(recipients);
            usePassword = policies.DownloadPermitsPasswordRequired.isDefaultOn();
            updatePassword(usePassword);
            validFor = policies.DownloadPermitsValidDays.defaultValue;
            updateValidFor(validFor);
            // Dismissed only after every row shows its policy default.
            progress.dismiss();
        } else if (service.isIdentified(DOWNLOADPERMITWEBSERVICE)) {
            String url = SeeFxSeeFxURL.SeeFxSeeFxUrlToString((SoapObject) result);

            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // The array is sized to the list, so toArray fills it rather than allocating a new
            // one.
            String[] recipientsArray = new String[recipients.size()];
            intent.putExtra(Intent.EXTRA_EMAIL, recipients.toArray(recipientsArray));
            DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            // The expiry shown in the mail is now plus validFor days in local time; with validFor
            // 5, a permit made on the 1st at 14:00 reads as the 6th at 14:00.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, validFor);
            String valid = formatter.format(cal.getTime());
            String passwordText = "";
            if (usePassword) {
                passwordText = getString(R.string.downloadpermit_email_textpassword);
            }
            // Format arguments are the item name, permit URL, expiry, transfer limit and password
            // note in that order; the note is empty when no password is used.
            String emailBody = String.format(getString(R.string.downloadpermit_email_text), itemName, url, valid,
                    maxNoDl, passwordText);
            intent.putExtra(Intent.EXTRA_TEXT, emailBody);
            try {
                startActivityForResult(Intent.createChooser(intent, getString(R.string.downloadpermit_email_appchooser)), MAIL_SENT);
            } catch (ActivityNotFoundException ex) {
                // Without an app that can handle the send intent the user gets a toast and stays
                // on this screen.
                Toast.makeText(this, getString(R.string.downloadpermit_email_appchooser_error),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void webServiceProfileEnsuranceDidFailWithError(Webservice service, String errorMessage) {
        progress.dismiss();
        ProfileEnsurer.triggerProfileInstallation();
    }

    /**
     * The only button just closes the dialog.
     */
    private void showErrorDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.network_error_title).setMessage(R.string.network_error_text)
                .setNeutralButton(R.string.ok, null).show();
    }

    @Override
    public void webServiceDidFinishWithNetworkError(Webservice service, String errormessage) {
        progress.dismiss();
        // A failed policies request switches to offline mode once, and shows nothing if already
        // offline; a failed permit request only shows the error dialog and leaves the settings for
        // another try.
        if (service.isIdentified(GETPOLICIESWEBSERVICE)) {
            if (!ProfileEnsurer.isOffline()) {
                ProfileEnsurer.setOffline(true);
                showErrorDialog();
                OfflineMode.startWithSourceController(this);
            }
        } else {
            showErrorDialog();
        }
    }

    @Override
    public void webServiceDidFinishWithSOAPError(Webservice service, String errormessage) {
        progress.dismiss();
        if (service.isIdentified(GETPOLICIESWEBSERVICE)) {
            if (!ProfileEnsurer.isOffline()) {
                ProfileEnsurer.setOffline(true);
                showErrorDialog();
                OfflineMode.startWithSourceController(this);
            }
        } else {
            showErrorDialog();
        }
    }

    @Override
    public void webServiceDidFinishWithAuthenticationError(Webservice service, String errormessage) {
        progress.dismiss();
        OAuth auth = new OAuth(this);
        auth.createToken();
    }

    @Override
    public ActivityWrapper getActivityWrapper() {
        return this;
    }

    /**
     * Stores the days and writes them with a unit: 1 or less takes the singular unit, so 1 gives
     * "1 " plus singular while 5 gives "5 " plus plural.
     */
    public void updateValidFor(int value) {
        validFor = value;
        String unit;
        if (validFor > 1) {
            unit = getString(R.string.createuploadpermit_validfor_unitplural);
        } else {
            unit = getString(R.string.createuploadpermit_validfor_unit);
        }
        String validforstring = value + " " + unit;
        // The row map is the adapter's own data, so changing it in place and notifying redraws the
        // row.
        HashMap<String, String> row = (HashMap<String, String>) adapter.getItem(ROW_VALIDFOR);
        row.put(ROW_VALUE, validforstring);
        adapter.notifyDataSetChanged();
    }

    public void updatePassword(boolean newPassword) {
        usePassword = newPassword;
        String passwordString = usePassword ? getString(R.string.createuploadpermit_password_value_on)
                : getString(R.string.createuploadpermit_password_value_off);
        HashMap<String, String> row = (HashMap<String, String>) adapter.getItem(ROW_PASSOWRD);
        row.put(ROW_VALUE, passwordString);
        adapter.notifyDataSetChanged();
    }

    public void updateNumTransfers(int numTransfers) {
        maxNoDl = numTransfers;
        HashMap<String, String> row = (HashMap<String, String>) adapter.getItem(ROW_NUMTRANSFERS);
        row.put(ROW_VALUE, maxNoDl + "");
        adapter.notifyDataSetChanged();
    }

    public void updateRecipients(List<String> newRecipients) {
        // Copies the given list into a new Vector, so later changes to the caller's list do not
        // reach this screen.
        this.recipients = new Vector<String>(newRecipients);
        HashMap<String, String> row = (HashMap<String, String>) adapter.getItem(ROW_RECIPIENTS);
        row.put(ROW_VALUE, recipients.size() + "");
        adapter.notifyDataSetChanged();
        // Before the menu exists there is nothing to update; onCreateOptionsMenu then sets the
        // same enabled state itself.
        if (menu != null) {
            if (isValidRecipients()) {
                menu.findItem(R.id.Menu_CreatePermit_Create).setEnabled(true);
            } else {
                menu.findItem(R.id.Menu_CreatePermit_Create).setEnabled(false);
            }
        }
        // The hint picks one of three texts: no recipients, all valid, or at least one failing the
        // policy.
        TextView hint = (TextView) findViewById(R.id.CreatePermit_Hint);
        if (recipients.size() == 0) {
            hint.setText(R.string.createpermit_mainview_hint_norecipients);
        } else if (isValidRecipients()) {
            hint.setText(R.string.createpermit_mainview_hint_recipients);
        } else {
            hint.setText(R.string.createpermit_mainview_hint_oneormorerecipientsinvalid);
        }
    }

    /**
     * Checks one address against the recipients policy, so policies must already be loaded.
     */
    private boolean isRowValid(int row) {
        return policies.DownloadPermitsRecipients.validateString(recipients.get(row));
    }

    private void doCreatePermitButtonClick() {
        // The language is the default locale's string form, for example "en_US".
        String language = Locale.getDefault().toString();
        String threadId = "";
        Webservice wsc = new Webservice(this, DOWNLOADPERMITWEBSERVICE);
        subject = getString(R.string.downloadpermit_email_subject);
        int corrector = 0;
        // The corrector is -60 when validFor equals the policy maximum, 60 when it equals the
        // minimum, otherwise 0; with limits 1 to 30, 30 days sends -60, 1 day sends 60 and 7 days
        // sends 0. If minimum and maximum are equal, the maximum branch wins.
        if (policies.DownloadPermitsValidDays.maximum == validFor) {
            corrector = -60;
        } else if (policies.DownloadPermitsValidDays.minimum == validFor) {
            corrector = 60;
        }
        wsc.createDownloadPermit(itemPath, recipients, usePassword, subject, threadId, language, validFor, corrector,
                maxNoDl);
    }
}
