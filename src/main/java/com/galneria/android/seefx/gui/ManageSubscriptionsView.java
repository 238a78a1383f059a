/*
 * Shows the user's subscriptions as a list, with a subscribed checkbox and a notify checkbox on
 * each row, and sends changed choices back to the server when the screen pauses. onCreate starts a
 * GetSubscriptionsList request behind a progress dialog. The result callback builds
 * subscriptionsList, copies each server flag into its GUI twin, sorts the list and fills the
 * adapter. Checkbox listeners change only the GUI fields, so edits stay local until onPause
 * compares them with the server flags and sends one SetSubscriptionDetails request for each
 * changed entry. Error callbacks dismiss the dialog and switch to offline mode, profile
 * installation or OAuth token creation.
 */
package com.galneria.android.seefx.gui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galneria.android.seefx.OfflineMode;
import com.galneria.android.seefx.ProfileEnsurer;
import com.galneria.android.seefx.R;
import com.galneria.android.seefx.data.FileListCache;
import com.galneria.android.seefx.oauth.OAuth;
import com.galneria.android.seefx.util.ActivityWrapper;
import com.galneria.android.seefx.webservice.SeeFxSubscription;
import com.galneria.android.seefx.webservice.Webservice;
import com.galneria.android.seefx.webservice.WebserviceDelegate;

import java.util.Collections;
import java.util.Vector;

import org.ksoap2.serialization.SoapObject;

public class ManageSubscriptionsView extends ActivityWrapper implements WebserviceDelegate {

	/**
	 * Shown from onCreate until the list result or an error callback dismisses it.
	 */
	private ProgressDialog						progress;

	/**
	 * Holds only subscription ids, one per row; the row content is read from subscriptionsList at
	 * the same position, so both must keep the same order.
	 */
	private ArrayAdapter<String>				adapter;
	/**
	 * Null until the list request returns; onResume and onPause skip their work while it is null.
	 */
	private Vector<SeeFxSubscription>			subscriptionsList;
	
	private static final		String			GETSUBSCRIPTIONLISTWEBSERVICE	= "GetSubscriptionsList";
	private static final		String			SETSUBSCRIPTIONDETAILWEBSERVICE	= "SetSubscriptionDetails";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_list_view);

		// Create the custom adapter to bind the array to the ListView
		adapter = new ArrayAdapter<String>(this, R.layout.row_template_folder_view, R.id.RowTemplate_Folder_Name) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The row is built from the subscription at this position, not from the adapter's
				// id string, and a new row is inflated on every call.
				SeeFxSubscription sub = subscriptionsList.elementAt(position);
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View rowView = inflater.inflate(R.layout.row_template_manage_subscriptions_view, parent, false);

				TextView name = (TextView) rowView.findViewById(R.id.RowTemplate_ManageSubscriptions_Name);
				name.setText(sub.publicName);

				TextView rights = (TextView) rowView.findViewById(R.id.RowTemplate_ManageSubscriptions_Rights);
				rights.setText(sub.rightsLabel());

				TextView owner = (TextView) rowView.findViewById(R.id.RowTemplate_ManageSubscriptions_Owner);
				owner.setText(sub.owner);

				CheckBox subscribed = (CheckBox) rowView.findViewById(R.id.RowTemplate_ManageSubscriptions_Subscribed);
				// setChecked runs before the listener is attached, so setting the initial value
				// does not write back; the listeners change only the GUI copies, not isSubscribed
				// or isNotifyMe.
				subscribed.setChecked(sub.isSubscribedGuiValue);
				subscribed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						sub.isSubscribedGuiValue = isChecked;
					}
				});

				CheckBox notified = (CheckBox) rowView.findViewById(R.id.RowTemplate_ManageSubscriptions_Notification);
				notified.setChecked(sub.isNotifyMeGuiValue);
				notified.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						sub.isNotifyMeGuiValue = isChecked;
					}
				});

				return rowView;
			}
		};
		ListView listView = (ListView) findViewById(R.id.FileListView_ListView);
		listView.setAdapter(adapter);

		progress = new ProgressDialog(this);
		progress.show();

		// The reply arrives in webServiceDidFinishWithResult under the
		// GETSUBSCRIPTIONLISTWEBSERVICE tag.
		Webservice wsc = new Webservice(this, GETSUBSCRIPTIONLISTWEBSERVICE);
		wsc.getSubscriptionsList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-sorts and redraws when the screen comes back with a list already loaded; before the
		// first reply there is nothing to show.
		if (subscriptionsList != null) {
			Collections.sort(subscriptionsList);
			reloadTableView();
		}
	}

	@Override
	protected void onPause() {

		if (subscriptionsList != null) {

			// Only entries whose GUI flags differ from their server flags send a request, so
			// pausing without edits sends nothing.
			for (int i = 0; i < subscriptionsList.size(); i++) {
				SeeFxSubscription sub = subscriptionsList.elementAt(i);
				if (sub.isNotifyMeGuiValue != sub.isNotifyMe || sub.isSubscribedGuiValue != sub.isSubscribed) {
					// Unsubscribing clears cached listings for the subscription's folder path, for
					// example publicName Docs with owner x1 gives /My Subscriptions/Docs#x1.
					if (sub.isSubscribedGuiValue == false) {
						String subName = "/My Subscriptions/" + sub.publicName + "#" + sub.owner;
						FileListCache.removeFromAllCaches(this, subName);
					}
					// The server flags are updated before sending, so a later pause does not send
					// the same change again.
					sub.isNotifyMe = sub.isNotifyMeGuiValue;
					sub.isSubscribed = sub.isSubscribedGuiValue;
					Webservice wsc = new Webservice(this, SETSUBSCRIPTIONDETAILWEBSERVICE);
					wsc.setSubscription(sub);
				}
			}
		}

		super.onPause();
	}
	
	/**
	 * Returning false shows no options menu.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * Rebuilds the adapter from subscriptionsList; it must run after any change to that vector's
	 * order or content.
	 */
	protected void reloadTableView() {
		adapter.clear();
		for (SeeFxSubscription sub : subscriptionsList) {
			adapter.add(sub.id);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void webServiceDidFinishWithResult(Webservice webService, Object result) {
		
		// Only the list request is handled here; SetSubscriptionDetails replies get no action.
		if (webService.isIdentified(GETSUBSCRIPTIONLISTWEBSERVICE)) {
						
			// A null reply means no subscriptions and shows a toast, a single SoapObject is one
			// subscription, and any other reply is cast to a Vector of SoapObjects.
			if (result == null) {
				subscriptionsList = new Vector<SeeFxSubscription>();
				Toast.makeText(this, getString(R.string.managesubscription_nothing_to_subscribe), Toast.LENGTH_SHORT).show();
			} else if (result instanceof SoapObject) {
				subscriptionsList = new Vector<SeeFxSubscription>();
				subscriptionsList.addElement(new SeeFxSubscription((SoapObject) result));
			} else {
				subscriptionsList = SeeFxSubscription.convertToSubsctiptions((Vector<SoapObject>) result);
			}

			// Each GUI flag starts equal to its server flag, so onPause finds no change until the
			// user toggles a box.
			for (SeeFxSubscription sub : subscriptionsList) {
				sub.isNotifyMeGuiValue = sub.isNotifyMe;
				sub.isSubscribedGuiValue = sub.isSubscribed;
			}

			Collections.sort(subscriptionsList);
			reloadTableView();
			progress.dismiss();
        }

	}

	@Override
	public void webServiceProfileEnsuranceDidFailWithError(Webservice webService, String error) {
		progress.dismiss();
		ProfileEnsurer.triggerProfileInstallation();
	}

	@Override
	public void webServiceDidFinishWithNetworkError(Webservice webService, String error) {
		progress.dismiss();
		// Network and SOAP errors switch to offline mode only once; when already offline, only the
		// dialog is dismissed.
		if(!ProfileEnsurer.isOffline()){
			ProfileEnsurer.setOffline(true);
			OfflineMode.startWithSourceController(this);
		}
	}

	@Override
	public void webServiceDidFinishWithSOAPError(Webservice webService, String error) {
		progress.dismiss();
		if(!ProfileEnsurer.isOffline()){
			ProfileEnsurer.setOffline(true);
			OfflineMode.startWithSourceController(this);
		}
	}

	@Override
	public void webServiceDidFinishWithAuthenticationError(Webservice webService, String error) {
		progress.dismiss();
		// An authentication error starts creating a new OAuth token.
		OAuth oauth = new OAuth(this);
		oauth.createToken();
	}

	@Override
	public ActivityWrapper getActivityWrapper() {
		return this;
	}
}
