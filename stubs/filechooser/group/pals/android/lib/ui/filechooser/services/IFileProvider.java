// A small replacement for the file chooser library (group.pals.android.lib.ui.filechooser), which no
// package registry serves: only what the app uses.
package group.pals.android.lib.ui.filechooser.services;

public interface IFileProvider {

	/** What the chooser offers for picking. */
	enum FilterMode {
		FilesOnly
	}
}
