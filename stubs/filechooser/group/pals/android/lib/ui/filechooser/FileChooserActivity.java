// A small replacement for the file chooser library (group.pals.android.lib.ui.filechooser), which no
// package registry serves: only what the app uses.
package group.pals.android.lib.ui.filechooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import group.pals.android.lib.ui.filechooser.io.localfile.LocalFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the device's storage (the external storage, else the app's files folder), opens folders on
 * tap and answers RESULT_OK with the one file tapped, as an ArrayList of LocalFile under _Results.
 * Folders come first; ".." leads back up to the starting folder.
 */
public class FileChooserActivity extends Activity implements AdapterView.OnItemClickListener {

	/** Boolean extra; this chooser always picks a single file. */
	public static final String _MultiSelection = "_MultiSelection";
	/** IFileProvider.FilterMode extra; this chooser always picks files, never folders. */
	public static final String _FilterMode = "_FilterMode";
	/** The answer's extra: an ArrayList of LocalFile. */
	public static final String _Results = "_Results";

	private File root;
	private final List<File> entries = new ArrayList<File>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		root = Environment.getExternalStorageDirectory();
		if (root == null || !root.isDirectory() || !root.canRead()) {
			root = getFilesDir();
		}
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		setContentView(list);
		show(root);
	}

	private void show(File folder) {
		setTitle(folder.getPath());
		entries.clear();
		adapter.clear();
		if (!folder.equals(root)) {
			entries.add(folder.getParentFile());
			adapter.add("..");
		}
		File[] files = folder.listFiles();
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					if (a.isDirectory() != b.isDirectory()) {
						return a.isDirectory() ? -1 : 1;
					}
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			for (File file : files) {
				entries.add(file);
				adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File file = entries.get(position);
		if (file.isDirectory()) {
			show(file);
		} else {
			ArrayList<LocalFile> results = new ArrayList<LocalFile>();
			results.add(new LocalFile(file.getPath()));
			setResult(RESULT_OK, new Intent().putExtra(_Results, results));
			finish();
		}
	}
}
