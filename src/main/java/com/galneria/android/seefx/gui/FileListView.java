/*
 * Shows the contents of one server folder as a tappable list. The folder comes from the FOLDERPATH
 * extra, or the root if that is absent. Rows come from the path's cache, or from a getContent web
 * service call whose answer arrives in webServiceDidFinishWithResult; there it is converted,
 * sorted, cached, and then the toolbar and rows are rebuilt. fileList holds the items, while the
 * adapter holds only their names in the same order, and each row is drawn by looking up fileList
 * at the row's position. The Delete action toggles an edit mode with check boxes whose checked
 * items collect in deleteItemsList. Network and SOAP errors switch the app to offline mode.
 */
package com.galneria.android.seefx.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galneria.android.seefx.OfflineMode;
import com.galneria.android.seefx.ProfileEnsurer;
import com.galneria.android.seefx.R;
import com.galneria.android.seefx.data.DataStoreItem;
import com.galneria.android.seefx.data.FileItem;
import com.galneria.android.seefx.data.FileListCache;
import com.galneria.android.seefx.data.FolderItem;
import com.galneria.android.seefx.oauth.OAuth;
import com.galneria.android.seefx.settings.Settings;
import com.galneria.android.seefx.util.ActivityWrapper;
import com.galneria.android.seefx.webservice.SeeFxFileInfo;
import com.galneria.android.seefx.webservice.Webservice;
import com.galneria.android.seefx.webservice.WebserviceDelegate;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.localfile.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider.FilterMode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.ksoap2.serialization.SoapObject;

public class FileListView extends ActivityWrapper implements WebserviceDelegate, OnItemClickListener {
	/**
	 * GETCONTENT and DELETE tag each Webservice so that webServiceDidFinishWithResult can use
	 * isIdentified to tell which request finished.
	 */
	protected static final String GETCONTENT = "getContent";
	protected static final String FOLDERPATH = "FolderPath";
	private static final String DELETE = "deleteItem";
	/**
	 * Request code for the file chooser; onActivityResult handles only this code itself and passes
	 * all others to the superclass.
	 */
	private static final int FILECHOOSER = 100;
	private static final String STATE_EDIT_MODE = "StateEditMode";
	private static final String STATE_DELETE_ITEMS = "StateDeleteItems";

	/**
	 * Set once in onCreate; its path keys every cache lookup and content request, and its
	 * permission flags shape the toolbar.
	 */
	protected FolderItem folderItem;
	/**
	 * Holds names only; getView builds each row from fileList at the same position, so both must
	 * keep the same order and length.
	 */
	protected ArrayAdapter<String> adapter;
	private Menu menu;
	/**
	 * Null means nothing is loaded yet: onCreate then fetches, and adjustToolbar and
	 * reloadTableView return without doing anything.
	 */
	protected Vector<DataStoreItem> fileList;
	protected String seeFxDescription;
	protected boolean editMode;
	/**
	 * Items whose delete boxes are checked; kept across instance-state saves and emptied after
	 * doDeleteButtonClick sends the deletes.
	 */
	ArrayList<DataStoreItem> deleteItemsList = new ArrayList<DataStoreItem>();
	/**
	 * Makes the next onResume return early, so that returning from the welcome wizard does not
	 * trigger a refresh.
	 */
	private boolean isWelcomeWizardStarted = false;
	private boolean isSeefxDescriptionExpanded;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both values are read back in onCreate; without a saved state, editMode starts false and
		// deleteItemsList keeps its empty initial list.
		outState.putBoolean(STATE_EDIT_MODE, editMode);
		outState.putSerializable(STATE_DELETE_ITEMS, deleteItemsList);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing true loads the cache, fills the adapter and restores checked boxes; the overload
		// with false skips all three.
		onCreate(savedInstanceState, true);
	}

	protected void onCreate(Bundle savedInstanceState, final boolean initData) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_list_view);

		// Retrieve state if saved
		editMode = false;
		if (savedInstanceState != null) {
			editMode = savedInstanceState.getBoolean(STATE_EDIT_MODE);
			deleteItemsList = (ArrayList<DataStoreItem>) savedInstanceState
					.getSerializable(STATE_DELETE_ITEMS);
		}

		Serializable folderExtra = getIntent().getSerializableExtra(FOLDERPATH);
		// A missing or wrongly typed extra fails the instanceof test, so the activity falls back
		// to the root folder.
		if (folderExtra instanceof FolderItem) {
			folderItem = (FolderItem) folderExtra;
		}
		if (folderItem == null) {
			folderItem = FolderItem.createRootItem();
		}
		if (initData) {
			// A null result here makes the later initData branch fetch from the server or start
			// the welcome wizard.
			fileList = FileListCache.getListFromCacheForPath(this, folderItem.path);
		}

		adapter = new ArrayAdapter<String>(this, R.layout.row_template_folder_view,
				R.id.RowTemplate_Folder_Name) {
			// Inflates a fresh row on every call, choosing the folder or file layout by
			// isDirectory, so each row gets its own check box and listener.
			public View getView(int position, View convertView, ViewGroup parent) {

				Vector<DataStoreItem> theFileList = getFileList();

				// The position indexes getFileList directly, which relies on the adapter holding
				// exactly one name per list item.
				DataStoreItem dsi = theFileList.elementAt(position);

				View view = null;
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (dsi.isDirectory()) {
					view = inflater.inflate(R.layout.row_template_folder_view, parent, false);

					// Set Text
					TextView text = (TextView) view.findViewById(R.id.RowTemplate_Folder_Name);
					text.setText(dsi.name);

					// Set Description
					ImageView descr = (ImageView) view
							.findViewById(R.id.RowTemplate_Folder_Description);
					int visibility = View.GONE;
					// The folder description icon appears only for non-null, non-empty text.
					if (dsi.seeFxDescription != null && dsi.seeFxDescription.length() > 0) {
						visibility = View.VISIBLE;
					}
					descr.setVisibility(visibility);

					// Set Delete Box
					CheckBox deleteBox = (CheckBox) view
							.findViewById(R.id.RowTemplate_Folder_DeleteBox);
					visibility = View.GONE;
					// The box appears only in edit mode on items that allow deletion; other rows
					// can never add to deleteItemsList.
					if (editMode && dsi.canDelete) {
						visibility = View.VISIBLE;
					}
					deleteBox.setVisibility(visibility);

					// The tag lets the listener know which item was toggled without capturing dsi.
					deleteBox.setTag(dsi);
					// The box is checked before its listener is attached, so restoring a saved
					// selection does not add the item to deleteItemsList a second time.
					if (initData && deleteItemsList.contains(dsi)) {
						deleteBox.setChecked(true);
					}
					deleteBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (isChecked) {
								deleteItemsList.add((DataStoreItem) buttonView.getTag());
							} else {
								// remove drops one matching entry, reversing the add made when the
								// box was checked.
								deleteItemsList.remove(buttonView.getTag());
							}
						}
					});

				} else {
					FileItem fileItem = (FileItem) dsi;

					view = inflater.inflate(R.layout.row_template_file_view, parent, false);
					TextView text = (TextView) view.findViewById(R.id.RowTemplate_File_Name);
					text.setText(fileItem.name);

					// Set Size
					TextView size = (TextView) view.findViewById(R.id.RowTemplate_File_Size);
					// The size text comes from the item's formatedSize.
					size.setText(fileItem.formatedSize());

					// Set Description
					ImageView descr = (ImageView) view
							.findViewById(R.id.RowTemplate_File_Description);
					int visibility = View.GONE;
					if (fileItem.seeFxDescription.length() > 0) {
						visibility = View.VISIBLE;
					}
					descr.setVisibility(visibility);

					// Set Delete Box
					CheckBox deleteBox = (CheckBox) view
							.findViewById(R.id.RowTemplate_File_DeleteBox);
					visibility = View.GONE;
					if (editMode && fileItem.canDelete) {
						visibility = View.VISIBLE;
					}
					deleteBox.setVisibility(visibility);

					deleteBox.setTag(dsi);
					// As with folders, the check happens before the listener is set, to avoid a
					// duplicate entry.
					if (initData && deleteItemsList.contains(dsi)) {
						deleteBox.setChecked(true);
					}
					deleteBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (isChecked) {
								deleteItemsList.add((DataStoreItem) buttonView.getTag());
							} else {
								deleteItemsList.remove(buttonView.getTag());
							}
						}
					});
				}

				return view;
			}

		};
		ListView listView = (ListView) findViewById(R.id.FileListView_ListView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		seeFxDescription = folderItem.seeFxDescription;
		setTitle(folderItem.name);

		// When offline with nothing cached, the folder text is replaced by the offline notice,
		// which is then shown fully expanded instead of on one line.
		if (ProfileEnsurer.isOffline() && (fileList == null || fileList.size() == 0)) {

			seeFxDescription = getString(R.string.filelist_offline_empty_text);
			addDescriptionTextToTable();
			// Expanded once laid out: before that, the text has no line count.
			findViewById(R.id.FileListView_SeeFxDescription).post(new Runnable() {

				@Override
				public void run() {
					doDescriptionButtonClickWithScrollView();
				}
			});
		} else {
			addDescriptionTextToTable();
		}
		if (initData) {
			// For example, with no cache and a non-empty server URL, the contents are requested;
			// with an empty or null URL, the welcome wizard starts instead.
			if (fileList == null) {

				if ((Settings.getServerUrl(this) != null)
						&& (Settings.getServerUrl(this).length() != 0)) {
					doRefreshView();
				} else {

					// WelcomeWizard
					isWelcomeWizardStarted = true;
					Intent intent = new Intent(this, WelcomeWizard.class);
					startActivity(intent);
				}

			} else {
				// Cached items are already in list order, so adding the names in sequence keeps
				// the rows aligned with fileList.
				for (DataStoreItem dsi : fileList) {
					adapter.add(dsi.name);
				}
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!isFinishing()) {

			// Skip the first resume after the welcome wizard was started
			if (isWelcomeWizardStarted) {
				isWelcomeWizardStarted = false;
				return;
			}

			// Offline, every resume reloads from the cache. Online, a refetch happens only when
			// this path has no cached items and the folder is readable.
			if (ProfileEnsurer.isOffline()) {
				fileList = FileListCache.getListFromCacheForPath(this, folderItem.path);
				reloadTableView();

			} else {
				if (!FileListCache.hasCachedItemsForPath(folderItem.path) && folderItem.canRead) {
					// Clearing the list first makes adjustToolbar and reloadTableView no-ops until
					// the new result arrives.
					fileList = null;
					adapter.clear();
					doRefreshView();
				}
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row position maps straight into fileList; folders open another FileListView, and
		// files open FileDetailsView.
		DataStoreItem dsi = fileList.elementAt(position);
		if (dsi.isDirectory()) {
			Intent intent = new Intent(this, FileListView.class);
			intent.putExtra(FOLDERPATH, dsi);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, FileDetailsView.class);
			intent.putExtra("FileItem", dsi);
			startActivity(intent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The offline menu is not stored in the menu field, so adjustToolbar does not rebuild it
		// from here.
		if (ProfileEnsurer.isOffline()) {
			// Offline no modifications possible
			getMenuInflater().inflate(R.menu.offline, menu);
			return true;
		} else {
			// Kept so adjustToolbar can rebuild the menu once data arrives; if fileList is still
			// null, the menu stays empty until then.
			this.menu = menu;
			adjustToolbar();
			return true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			case FILECHOOSER :
				// A cancelled chooser is ignored.
				if (resultCode == Activity.RESULT_OK) {
					fileChooserFinished(data);
				}
				break;
			default :
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}

	}

	protected void adjustToolbar() {
		if ((menu == null) || (fileList == null)) {
			return;
		}

		if (!ProfileEnsurer.isOffline()) {
			// Clearing and re-inflating on each call re-applies the permission removals from
			// scratch, so items removed by an earlier call can come back.
			menu.clear();
			getMenuInflater().inflate(R.menu.file_list_view, menu);

			// Remove Upload File if not allowed
			if (folderItem.canWrite == false) {
				menu.removeItem(R.id.Menu_FileList_UploadFile);
			} else {
				if (menu.findItem(R.id.Menu_FileList_UploadFile) == null) {
					menu.add(R.id.Menu_FileList_UploadFile);
				}
			}

			// Remove Upload Permit if not allowed
			if (folderItem.canPermit == false) {
				menu.removeItem(R.id.Menu_FileList_UploadPermit);
			}

			// Delete stays if at least one item allows it; for example, three items with only one
			// deletable keep Delete in the menu.
			boolean isItemDeletable = false;
			for (int i = 0; i < fileList.size(); i++) {
				DataStoreItem dsi = fileList.elementAt(i);
				if (dsi.canDelete == true) {
					isItemDeletable = true;
					break;
				}
			}

			if (!isItemDeletable) {
				menu.removeItem(R.id.Menu_FileList_Delete);
			} else {
				if (menu.findItem(R.id.Menu_FileList_Delete) == null) {
					menu.add(R.id.Menu_FileList_Delete);
				}
			}

			// Remove Move if not allowed
			if (folderItem.canRead == false || folderItem.canDelete == false) {
				menu.removeItem(R.id.Menu_FileList_Move);
			}
		} else {
			// Offline no modifications possible
			menu.clear();
			menu.add(R.string.offline_button);
		}
	}

	protected void doRefreshView() {
		// The request runs through the delegate; results and errors come back in the webService...
		// callbacks below.
		final Webservice getContent = new Webservice(this, GETCONTENT);
		getContent.getContentForPath(folderItem.path);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		int itemId = item.getItemId();
		if (itemId == R.id.Menu_FileList_Delete) {
			doDeleteButtonClick();
		} else if (itemId == R.id.Menu_FileList_Home) {
			doHomeButtonClick();
		} else if (itemId == R.id.Menu_FileList_Move) {
			doMoveButtonClick();
		} else if (itemId == R.id.Menu_FileList_Refresh) {
			doRefreshViewButtonClick();
		} else if (itemId == R.id.Menu_FileList_UploadFile) {
			doUploadPhotoButtonClick();

		} else if (itemId == R.id.Menu_FileList_UploadPermit) {
			doCreateUploadPermit();
		} else {
			// Ids not matched above go to the superclass, and its return value is passed on.
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void doCreateUploadPermit() {
		Intent intent = new Intent(this, CreateUploadPermit.class);
		intent.putExtra("ItemPath", folderItem.path);
		startActivity(intent);
	}

	protected void doMoveButtonClick() {
		// Sets shared static state on ActivityWrapper before starting MoveView, which begins
		// browsing at the root with this folder's path as the source.
		ActivityWrapper.isMoveFinished = false;

		// Set variable in activity wrapper
		ActivityWrapper.backUntilMe = this;

		Intent intent = new Intent(this, MoveView.class);

		intent.putExtra(FOLDERPATH, FolderItem.createRootItem().path);
		intent.putExtra("sourceItem", folderItem.path);
		intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		startActivity(intent);

	}

	/**
	 * The first press only turns on edit mode. The second sends deletes for the checked items and
	 * turns it off; for example, with two boxes checked, it sends two requests, removes two rows
	 * and empties the selection.
	 */
	protected void doDeleteButtonClick() {
		if (editMode) {
			for (Iterator<DataStoreItem> iterator = deleteItemsList.iterator(); iterator.hasNext();) {
				DataStoreItem dsi = iterator.next();
				// One request per item; DELETE results are ignored in the callback, and the local
				// removal below happens without waiting for the server.
				Webservice webService = new Webservice(this, DELETE);
				webService.delete(dsi.path, false);

				FileListCache.removeFromAllCaches(this, dsi.path);

				// Manipulate adapter
				fileList.remove(dsi);
				// Removing the item from both fileList and the adapter keeps positions aligned;
				// adapter.remove drops the first entry with the same name.
				adapter.remove(dsi.name);

			}
			deleteItemsList.clear();
			// The recycle-bin cache is dropped as well, after which the toolbar is re-checked,
			// since Delete may no longer apply.
			FileListCache.removeRecycleBinCache();
			adjustToolbar();
		}

		editMode = !editMode;

		// Redraws every row so the check boxes show or hide to match the new editMode.
		adapter.notifyDataSetChanged();
	}

	protected void doHomeButtonClick() {
		Intent intent = new Intent(this, RootFolderView.class);
		// CLEAR_TOP returns to an existing RootFolderView by finishing the activities stacked
		// above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	protected void doRefreshViewButtonClick() {
		doRefreshView();
	}

	private void doUploadPhotoButtonClick() {
		Intent intent = new Intent(this, FileChooserActivity.class);
		// Only single-file selection is offered; the result comes back through onActivityResult as
		// FILECHOOSER.
		intent.putExtra(FileChooserActivity._MultiSelection, false);
		intent.putExtra(FileChooserActivity._FilterMode, FilterMode.FilesOnly);
		startActivityForResult(intent, FILECHOOSER);
	}

	private void fileChooserFinished(Intent data) {

		@SuppressWarnings("unchecked")
		List<LocalFile> files = (List<LocalFile>) data
				.getSerializableExtra(FileChooserActivity._Results);

		// Only the first chosen file is uploaded, into this folder's server path.
		LocalFile file = files.get(0);

		Intent intent = new Intent(this, UploadFileView.class);
		intent.putExtra("UploadFilePath", file.getAbsolutePath());
		intent.putExtra("ServerFullPath", folderItem.path);
		startActivity(intent);
	}

	protected void reloadTableView() {

		// Rebuilds all names from fileList; a null list leaves the current rows untouched.
		if (fileList != null) {
			adapter.clear();
			for (DataStoreItem dsi : fileList) {
				adapter.add(dsi.name);
			}
			adapter.notifyDataSetChanged();
		} else {
			return;
		}
	}

	@Override
	public void webServiceDidFinishWithResult(Webservice webService, Object result) {

		if (webService.isIdentified(GETCONTENT)) {

			Vector<SoapObject> resultList;
			// The result is normalized: a single SoapObject is wrapped, a Vector is used as it is,
			// and anything else becomes an empty list.
			if (result instanceof SoapObject) {
				resultList = new Vector<SoapObject>();
				resultList.addElement((SoapObject) result);
			} else if (result instanceof Vector) {
				resultList = (Vector<SoapObject>) result;
			} else {
				resultList = new Vector<SoapObject>();
			}

			Vector<SeeFxFileInfo> list = SeeFxFileInfo.convertToFileInfoVector(resultList);
			fileList = DataStoreItem.convertToDataStoreItemsVector(list);
			// Sorting before caching means the cache, fileList and adapter all share one order.
			Collections.sort(fileList);

			// Add list to cache
			FileListCache.addListToCacheForPath(this, fileList, folderItem.path);
			// Called only after fileList is assigned, because adjustToolbar returns early while it
			// is null.
			adjustToolbar();
			reloadTableView();

		} else if (webService.isIdentified(DELETE)) {

		}
	}

	@Override
	public void webServiceProfileEnsuranceDidFailWithError(Webservice webService, String error) {

		ProfileEnsurer.triggerProfileInstallation();

	}

	@Override
	public void webServiceDidFinishWithNetworkError(Webservice webService, String error) {
		// Only the first such error switches to offline mode; later errors while offline change
		// nothing.
		if (!ProfileEnsurer.isOffline()) {
			ProfileEnsurer.setOffline(true);
			OfflineMode.startWithSourceController(this);
			adjustToolbar();
		}
	}

	@Override
	public void webServiceDidFinishWithSOAPError(Webservice webService, String error) {
		if (!ProfileEnsurer.isOffline()) {
			ProfileEnsurer.setOffline(true);
			OfflineMode.startWithSourceController(this);
			adjustToolbar();
		}
	}

	@Override
	public void webServiceDidFinishWithAuthenticationError(Webservice webService, String error) {

		// An authentication error starts creating a new OAuth token.
		OAuth oAuth = new OAuth(this);
		oAuth.createToken();

	}

	@Override
	public ActivityWrapper getActivityWrapper() {
		return this;
	}

	/**
	 * Brings back the folder's own description in place of the offline notice.
	 */
	protected void removeOfflineHintFromDescriptionIfNeeded() {
		seeFxDescription = folderItem.seeFxDescription;
		addDescriptionTextToTable();
	}

	private void addDescriptionTextToTable() {
		TextView descrView = (TextView) findViewById(R.id.FileListView_SeeFxDescription);

		// Empty text hides the view, but the click listener is still attached.
		if (seeFxDescription == null || seeFxDescription.length() == 0) {
			descrView.setVisibility(View.GONE);
		} else {
			descrView.setText(seeFxDescription);
			descrView.setVisibility(View.VISIBLE);
			// Each new text starts collapsed to one line, which resets the expanded flag.
			descrView.setLines(1);
			isSeefxDescriptionExpanded = false;
		}

		descrView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				doDescriptionButtonClickWithScrollView();
			}
		});
	}

	private void doDescriptionButtonClickWithScrollView() {
		TextView descrView = (TextView) findViewById(R.id.FileListView_SeeFxDescription);

		if (isSeefxDescriptionExpanded) {
			descrView.setLines(1);
			isSeefxDescriptionExpanded = false;
		} else {
			// Expands to the current line count, which is only meaningful after layout.
			descrView.setLines(descrView.getLineCount());
			isSeefxDescriptionExpanded = true;
		}
	}

	/**
	 * getView reads rows through this method rather than the field directly.
	 */
	protected Vector<DataStoreItem> getFileList() {
		return fileList;
	}

}
