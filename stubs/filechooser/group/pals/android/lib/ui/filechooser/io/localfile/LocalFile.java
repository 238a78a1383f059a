// A small replacement for the file chooser library (group.pals.android.lib.ui.filechooser), which no
// package registry serves: only what the app uses.
package group.pals.android.lib.ui.filechooser.io.localfile;

import java.io.File;

/** A file on the device, as the chooser hands it back. */
public class LocalFile extends File {

	private static final long serialVersionUID = 1L;

	public LocalFile(String path) {
		super(path);
	}
}
