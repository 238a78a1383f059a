/*
 * Shows the name and size of a local file and uploads it, with a description typed by the user, to
 * a server path; both paths arrive as intent extras. The Go menu item creates an UploadTask and
 * runs it on the file. On a configuration change the task passes from the old instance to the new
 * one through onRetainNonConfigurationInstance and getLastNonConfigurationInstance. Along the way
 * its context and progress display are detached and then reattached. isActive is true between
 * onResume and onPause.
 */
package com.galneria.android.seefx.gui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.galneria.android.seefx.R;
import com.galneria.android.seefx.data.FileItem;
import com.galneria.android.seefx.util.ActivityWrapper;
import com.galneria.android.seefx.util.UploadTask;

import java.io.File;

public class UploadFileView extends ActivityWrapper
{
	/**
	 * Intent extra key for the local file path; onCreate needs it present, since new File throws
	 * on a null path.
	 */
	public static final String UPLOADFILEPATH = "UploadFilePath";
	/**
	 * Intent extra key for the server destination path that is handed to UploadTask.
	 */
	public static final String FULLPATH = "ServerFullPath";

	public boolean isActive;
	// use a member to retain the upload task
	private UploadTask uploadTask;
	private File file;
	private String fullPath;
	
	@Override
	protected void onResume()
	{
		super.onResume();
		isActive = true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		isActive = false;
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// The context is cleared before handing the task over, so it keeps no reference to the
		// activity being destroyed.
		if(uploadTask!=null)
		{
			// detach UI
			uploadTask.hideProgress();
			uploadTask.setContext(null);
			return uploadTask;
		}
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_file_view);

		String filePath = getIntent().getStringExtra(UPLOADFILEPATH);
		file = new File(filePath);

		fullPath = getIntent().getStringExtra(FULLPATH);
		
		TextView name = (TextView) findViewById(R.id.UploadFileView_Name);
		name.setText(file.getName());
		
		TextView size = (TextView) findViewById(R.id.UploadFileView_Size);
		// The static formatedSize is applied to the local file's byte length.
		size.setText(FileItem.formatedSize(file.length()));
		
		// handle orientation changes!!!
		Object retained = getLastNonConfigurationInstance();
		// A retained UploadTask comes from the previous instance; giving it this context and
		// showing progress again resumes the display.
		if (retained instanceof UploadTask)
		{
			uploadTask = (UploadTask) retained;
			uploadTask.setContext(this);
			uploadTask.showProgress();
		}
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.upload_file_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean handledSelf = true;
		
		switch (item.getItemId())
		{
			case R.id.Menu_UploadFileView_GoButton:
				doUploadButtonClick();
				break;
			default:
				handledSelf = super.onOptionsItemSelected(item);
				break;
		}
		return handledSelf;
	}
	
	private void doUploadButtonClick()
	{
		EditText descr = (EditText) findViewById(R.id.UploadFileView_Description);
		String description = descr.getText().toString();
		
		// Each Go press replaces uploadTask with a new task, and an earlier task is not cancelled.
		uploadTask = new UploadTask(this, fullPath, description);
		uploadTask.execute(file);
	}

}
