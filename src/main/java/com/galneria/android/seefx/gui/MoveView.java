/*
 * Lets the user pick a destination folder for the item whose path arrives in the SOURCEITEMPATH
 * extra. Each screen lists only folders that can receive the item, taken from FileListCache or
 * fetched through doRefreshView. Tapping a row opens another MoveView for that folder with the
 * same source path. At root, the My Subscriptions listing must be cached first, because deciding
 * whether that folder qualifies reads its cached children. The Move menu item sends a
 * MoveWebService request; on reply, cache entries for the source, the destination and both parents
 * are moved or dropped, and the screen closes.
 */
package com.galneria.android.seefx.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.galneria.android.seefx.OfflineMode;
import com.galneria.android.seefx.ProfileEnsurer;
import com.galneria.android.seefx.R;
import com.galneria.android.seefx.data.DataStoreItem;
import com.galneria.android.seefx.data.FileItem;
import com.galneria.android.seefx.data.FileListCache;
import com.galneria.android.seefx.data.FolderItem;
import com.galneria.android.seefx.data.PathUtils;
import com.galneria.android.seefx.oauth.OAuth;
import com.galneria.android.seefx.settings.Settings;
import com.galneria.android.seefx.util.ActivityWrapper;
import com.galneria.android.seefx.webservice.SeeFxFileInfo;
import com.galneria.android.seefx.webservice.Webservice;

import java.util.Collections;
import java.util.Vector;

import org.ksoap2.serialization.SoapObject;

public class MoveView extends FileListView {

	/**
	 * Intent extra key for the path of the item being moved; each nested MoveView passes it on
	 * unchanged.
	 */
	public static final String		SOURCEITEMPATH				= "sourceItem";

	private static final String     MOVEWEBSERVICE				= "MoveWebService";
	private static final String		CACHEMYSUBSCRIPTIONSWEBSERVICE = "CacheMySubscriptionsWebService";
	
	private String					sourceItemPath;

	protected void onCreate(Bundle savedInstanceState) {
		// viewDidAppear reads folderItem.path next, so the two-argument parent onCreate must have
		// set folderItem before it returns.
		super.onCreate(savedInstanceState, false);
		
		TextView moveToLabel = (TextView) findViewById(R.id.FileListView_MoveToLabel);
		moveToLabel.setVisibility(View.VISIBLE);
		
		sourceItemPath = getIntent().getStringExtra(SOURCEITEMPATH);
		viewDidAppear();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.move_view, menu);
		// Move is hidden at root, in My Subscriptions and in any folder without write rights.
		if (PathUtils.isRootFolder(folderItem.path) || PathUtils.isMySubscriptionsFolder(folderItem.path)) {
			menu.removeItem(R.id.Menu_MoveView_Move);
		}
		if (!folderItem.canWrite) {
			menu.removeItem(R.id.Menu_MoveView_Move);
		}
		return true;
	}
	
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		// The tapped item goes in the FolderPath extra, and the source path is passed on so the
		// next screen moves the same item.
		DataStoreItem dsi = fileList.elementAt(position);
		
		Intent intent = new Intent(this, MoveView.class);
		intent.putExtra("FolderPath", dsi);
		intent.putExtra(SOURCEITEMPATH, sourceItemPath);
		
		startActivity(intent);
	}
	
	/**
	 * An item is a target if it is a writable directory outside the recycle bin and My Shares. My
	 * Subscriptions counts only if its cached listing holds at least one target, checked
	 * recursively, and it is excluded when that listing is not cached.
	 */
	private boolean isItemContainedInSelectMode(DataStoreItem item) {
		
		if (PathUtils.isMySubscriptionsFolder(item.path)) {

			Vector<DataStoreItem> ms = FileListCache.getListFromCacheForPath(this, item.path);
			if (ms != null) {
				for (int i = 0; i < ms.size(); i++) {
					DataStoreItem dsi = ms.elementAt(i);
					if (isItemContainedInSelectMode(dsi)) {
						return true;
					}
				}
				return false;
			}			
		} else if (item.isDirectory() && item.canWrite && !PathUtils.isRecycleBinPath(item.path)&& !PathUtils.isMySharesFolder(item.path)) {
			return true;
		}
		return false;
	}
	
	private void viewDidAppear() {

		// At root, an uncached My Subscriptions listing is fetched first and this method returns;
		// that reply caches the listing and calls this method again, and the cache check then
		// succeeds.
		if (PathUtils.isRootFolder(folderItem.path)) {
			FolderItem msi = FolderItem.createMySubscriptionsItem();
			Vector<DataStoreItem> ms = FileListCache.getListFromCacheForPath(this, msi.path);
			if (ms == null) {
				Webservice wsc = new Webservice(this, CACHEMYSUBSCRIPTIONSWEBSERVICE);
				wsc.getContentForPath(msi.path);
				return;
			}
		}
		
		// A cached listing is filtered down to targets; for example, a folder holding a writable
		// directory, a file and the recycle bin shows only the directory.
		fileList = FileListCache.getListFromCacheForPath(this, folderItem.path);
		if (fileList != null) {
			Vector<DataStoreItem> foldersOnly = new Vector<DataStoreItem>();
			for (int i = 0; i < fileList.size(); i++) {
				DataStoreItem item = fileList.elementAt(i);
				if (isItemContainedInSelectMode(item)) {
					foldersOnly.addElement(item);
				}
			}
			fileList = foldersOnly;
			reloadTableView();
		} else if (folderItem.canRead == false) {
			fileList = new Vector<DataStoreItem>();
		} else {
			String baseUrl = Settings.getServerUrl(this);
			// Refreshes only when a server URL is set; otherwise fileList stays null.
			if(baseUrl != null && baseUrl.length()>0){
				doRefreshView();
			}
		}
		setTitle(folderItem.name);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		int itemID = item.getItemId();
		if(itemID == R.id.Menu_MoveView_Cancel) {
			doMoveCancelButtonClick();
		} else if (itemID == R.id.Menu_MoveView_Move) {
			doDoMoveButtonClick();
		} else {
			consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}

	private void doMoveCancelButtonClick() {
		// isMoveFinished is set on every exit path in this class: cancel, a same-path move and a
		// successful server move.
		isMoveFinished = true;
		finish();
	}

	private void doDoMoveButtonClick() {

		// When the chosen folder's path equals the source path, ignoring case, the screen closes
		// without sending a request.
		if (sourceItemPath.equalsIgnoreCase(folderItem.path)) {
			isMoveFinished = true;
			finish();
		} else {
			Webservice wsc = new Webservice(this, MOVEWEBSERVICE);
			wsc.moveItem(sourceItemPath, folderItem.path);
		}
	}
	
	@Override
	public void webServiceDidFinishWithResult(Webservice webService, Object result) {
		
		// Caches the My Subscriptions listing, leaving out entries under /My Attachments/, then
		// runs viewDidAppear again, which now finds the cache filled.
		if (webService.isIdentified(CACHEMYSUBSCRIPTIONSWEBSERVICE)) {
			
			// One entry arrives as a single SoapObject and several as a Vector; anything else,
			// such as null, counts as an empty listing.
			Vector<SoapObject> resultList;
			if (result instanceof SoapObject) {
				resultList = new Vector<SoapObject>();
				resultList.addElement((SoapObject) result);
			} else if(result instanceof Vector<?>){
				resultList = (Vector<SoapObject>) result;
			}else{
				resultList = new Vector<SoapObject>();
			}
			
			Vector<SeeFxFileInfo> fileInfoList = SeeFxFileInfo.convertToFileInfoVector(resultList);
			Vector<DataStoreItem> msc = new Vector<DataStoreItem>(fileInfoList.size());
			for (int i = 0; i < fileInfoList.size(); i++) {
				SeeFxFileInfo fi = fileInfoList.elementAt(i);
				DataStoreItem dsi;
				if (fi.isDirectory) {
					dsi = new FolderItem(fi);
				} else {
					dsi = new FileItem(fi);
				}
				if (!dsi.path.startsWith("/My Attachments/")) {
					msc.addElement(dsi);
				}				
			}			
			FileListCache.addListToCacheForPath(this, msc, FolderItem.createMySubscriptionsItem().path);
			
			viewDidAppear();
			reloadTableView();
			return;
		}

		// Converts a folder listing the same way, but keeps only targets and sorts them for
		// display; this listing is not cached here.
		if (webService.isIdentified("getContent")) {
			
			Vector<SoapObject> resultList;
			if (result instanceof SoapObject) {
				resultList = new Vector<SoapObject>();
				resultList.addElement((SoapObject) result);
			} else if(result instanceof Vector<?>){
				resultList = (Vector<SoapObject>) result;
			}else{
				resultList = new Vector<SoapObject>();
			}
			Vector<SeeFxFileInfo> fileInfoList = SeeFxFileInfo.convertToFileInfoVector(resultList);
			fileList = new Vector<DataStoreItem>(fileInfoList.size());
			for (int i = 0; i < fileInfoList.size(); i++) {
				SeeFxFileInfo fi = fileInfoList.elementAt(i);
				DataStoreItem dsi;
				if (fi.isDirectory) {
					dsi = new FolderItem(fi);
				} else {
					dsi = new FileItem(fi);
				}
				if (!dsi.path.startsWith("/My Attachments/")) {
					if (isItemContainedInSelectMode(dsi)) {
						fileList.addElement(dsi);
					}
				}
				
			}
			Collections.sort(fileList);
			reloadTableView();
			return;
		}

		// Any other tag is taken as the move reply and read as one SoapObject that carries the
		// item's new path.
		SeeFxFileInfo resp = new SeeFxFileInfo((SoapObject) result);
		// Drops any stale listing at the new path and moves the cached entry across, then drops
		// the source's own listing and both parent listings so none of them stays stale.
		FileListCache.removeFromCache(resp.path);
		FileListCache.moveFileFromsSourcePathToDestPath(this, sourceItemPath, resp.path);
		
		FileListCache.removeFromCache(sourceItemPath);
		
		FileListCache.removeFromCache(FileListCache.stringByDeletingLastPathComponent(sourceItemPath));
		FileListCache.removeFromCache(FileListCache.stringByDeletingLastPathComponent(resp.path));
		
		isMoveFinished = true;
		finish();

	}
	
	@Override
	public void webServiceProfileEnsuranceDidFailWithError(Webservice webService, String error) {
		ProfileEnsurer.triggerProfileInstallation();
	}

	@Override
	public void webServiceDidFinishWithNetworkError(Webservice webService, String error) {
		// Switches to offline mode only on the first network or SOAP error; later errors change
		// nothing.
		if(!ProfileEnsurer.isOffline()){
			ProfileEnsurer.setOffline(true);
			OfflineMode.startWithSourceController(this);
		}
	}

	@Override
	public void webServiceDidFinishWithSOAPError(Webservice webService, String error) {
		if(!ProfileEnsurer.isOffline()){
			ProfileEnsurer.setOffline(true);
			OfflineMode.startWithSourceController(this);
		}
	}

	@Override
	public void webServiceDidFinishWithAuthenticationError(Webservice webService, String error) {
		// An authentication error starts creating a new OAuth token.
		OAuth oauth = new OAuth(this);
		oauth.createToken();
	}

	@Override
	public ActivityWrapper getActivityWrapper() {
		return this;
	}
}
