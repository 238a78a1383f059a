/*
 * Shows the details of one FileItem passed in the launching intent, shows whether its content is
 * in the local file cache, and offers menu actions to delete, download, move or create a download
 * permit. Download either starts a DownloadTask that writes into the cache path or, if the cached
 * file already exists, copies it into a "SeeFx" folder under the external cache (or internal
 * files) directory and opens a chooser to view it. That folder is wiped when the chooser returns
 * with request code 42. A running DownloadTask is carried across configuration changes through the
 * retained instance and rebound in onCreate, while webservice errors switch to offline mode or
 * request a new token.
 */
package com.galneria.android.seefx.gui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galneria.android.seefx.OfflineMode;
import com.galneria.android.seefx.ProfileEnsurer;
import com.galneria.android.seefx.R;
import com.galneria.android.seefx.data.FileItem;
import com.galneria.android.seefx.data.FileListCache;
import com.galneria.android.seefx.data.FolderItem;
import com.galneria.android.seefx.data.PathUtils;
import com.galneria.android.seefx.oauth.OAuth;
import com.galneria.android.seefx.util.ActivityWrapper;
import com.galneria.android.seefx.util.DownloadTask;
import com.galneria.android.seefx.util.FileManager;
import com.galneria.android.seefx.webservice.Webservice;
import com.galneria.android.seefx.webservice.WebserviceDelegate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

@SuppressWarnings("ucd")
public class FileDetailsView extends ActivityWrapper implements WebserviceDelegate {
    /**
     * Identifier given to the Webservice for delete requests and checked again in
     * webServiceDidFinishWithResult to recognise the reply.
     */
    private static final String DELETEWEBSERVICE = "DeleteItem";

    /**
     * Intent extra key under which callers must put a Serializable FileItem; onCreate throws
     * IllegalArgumentException when the extra is missing or of another type.
     */
    public static final String FILEITEM = "FileItem";

    private FileItem fileItem;
    /**
     * Absolute location of the cached copy, set in onCreate and read by download, preview, removal
     * and the cache-state display.
     */
    private String filePath;
    /**
     * Kept from onCreateOptionsMenu so removeFromCache can drop the Download entry later; it stays
     * null until the menu has been created.
     */
    private Menu menu;
    /**
     * Non-null while a download started here, or taken over from a previous instance, is in
     * flight; doPresentPreviewDialog clears it.
     */
    private DownloadTask downloadTask;

    /**
     * On a configuration change the running task is detached (progress hidden, context nulled) so
     * it does not hold the old activity, then returned so the new instance can reattach it in
     * onCreate; returns null when nothing is downloading.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        DownloadTask task = null;
        
        if (downloadTask != null) {
            downloadTask.hideProgress();
            downloadTask.setContext(null);
            task = downloadTask;
        }
        
        return task;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_details_view);

        Object obj = getIntent().getSerializableExtra(FILEITEM);
        
        if (!(obj instanceof FileItem)) {
            throw new IllegalArgumentException("No FileItem passed!");
        }
        
        fileItem = (FileItem) obj;

        TextView textview = (TextView) findViewById(R.id.FileDetails_Title);
        textview.setText(fileItem.name);
        textview = (TextView) findViewById(R.id.FileDetails_Created);
        
        // Short date and time in the device locale, used for both the created and modified
        // timestamps.
        DateFormat df = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        textview.setText(df.format(fileItem.created));
        
        textview = (TextView) findViewById(R.id.FileDetails_Modified);
        textview.setText(df.format(fileItem.lastModified));
        
        textview = (TextView) findViewById(R.id.FileDetails_Size);
        textview.setText(fileItem.formatedSize());
        
        textview = (TextView) findViewById(R.id.FileDetails_Description);
        textview.setText(fileItem.seeFxDescription);

        String root = FileManager.getFileCacheRoot(this);
        // Plain concatenation with no separator added, e.g. root "/x/cache" and path "/Docs/a.pdf"
        // give "/x/cache/Docs/a.pdf".
        filePath = root + fileItem.path;

        Button button = (Button) findViewById(R.id.FileDetails_CachedButton);
        
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeFromCache();
            }
        });

        // Must run after filePath is set, because it checks the file at that path.
        visualizeCacheState();
        
        // Reattaches a task handed over by onRetainNonConfigurationInstance so its progress is
        // shown again on this instance.
        Object obj2 = getLastNonConfigurationInstance();
        
        if (obj2 instanceof DownloadTask) {
            downloadTask = (DownloadTask) obj2;
            downloadTask.setContext(this);
            downloadTask.showProgress();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.file_details_view, menu);
        
        // Items in the recycle bin cannot get a download permit.
        if (PathUtils.isRecycleBinPath(fileItem.path)) {
            menu.removeItem(R.id.Menu_FileDetails_DownloadPermit);
        }
        
        if (!fileItem.canDelete) {
            menu.removeItem(R.id.Menu_FileDetails_Delete);
        }
        
        // A negative size marks an item whose size is unknown; such items also lose the move and
        // download entries below.
        if (!fileItem.canPermit ||fileItem.size < 0) {
            menu.removeItem(R.id.Menu_FileDetails_DownloadPermit);
        }
        
        // Moving needs read and delete rights, a path outside the recycle bin and a known size.
        if (!fileItem.canRead || !fileItem.canDelete || PathUtils.isRecycleBinPath(fileItem.path) ||
                fileItem.size < 0) {
            menu.removeItem(R.id.Menu_FileDetails_Move);        
        }
        
        // We can only download items from server we know the size of yet
        if (fileItem.size < 0) {
            menu.removeItem(R.id.Menu_FileDetails_Download);
        }
        
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids not handled here fall back to the superclass, whose result is returned.
        boolean ret = true;
        
        switch (item.getItemId()) {
        case R.id.Menu_FileDetails_Delete:
            doDeleteButtonClick();
            break;

        case R.id.Menu_FileDetails_Download:
            doDownloadButtonClick();
            break;

        case R.id.Menu_FileDetails_DownloadPermit:
            doCreateDownloadPermit();
            break;

        case R.id.Menu_FileDetails_Move:
            doMoveButtonClick();
            break;

        default:
            ret = super.onOptionsItemSelected(item);
        }
        
        return ret;
    }

    private void doDownloadButtonClick() {
        File mediaFile = new File(filePath);

        // Refuses to write when the computed cache path resolves outside the cache root, e.g. when
        // the item path contains "../" segments.
        if (!isInsideDir(new File(FileManager.getFileCacheRoot(this)), mediaFile)) {
            return;
        }

        // If file is not in the local cache then download it
        if (!mediaFile.exists()) {
            // Create all directories needed for the file-path
            mediaFile.getParentFile().mkdirs();
            
            // The task gets the server path and expected size, and the target file is passed to
            // execute.
            downloadTask = new DownloadTask(this, fileItem.path, fileItem.size);
            downloadTask.execute(mediaFile);
        } else { // if file is in the local cache present it!
            doPresentPreviewDialog();
        }
    }

    /**
     * Replaces any existing dest and creates its parent folders; returns false only when an
     * IOException occurs while opening, reading or writing, and closes both streams in every case,
     * ignoring close errors.
     */
    private boolean copyFile(File source, File dest) {
        FileInputStream in = null;
        FileOutputStream out = null;

        try {
            if (dest.exists()) {
                dest.delete();
            }
            
            dest.getParentFile().mkdirs();
            
            in = new FileInputStream(source);
            out = new FileOutputStream(dest);

            // Transfer bytes from in to out
            byte[] buf = new byte[100 * 1024];
            int len;
            
            // read returns -1 at end of stream; a read of 0 bytes writes nothing and loops again.
            while ((len = in.read(buf, 0, buf.length)) > -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                }
            }
        }
        return true;
    }

    /**
     * Copies the cached file into the "SeeFx" folder and asks a chooser to open it; downloadTask
     * is cleared first so a later configuration change retains nothing.
     */
    public void doPresentPreviewDialog() {
        downloadTask = null;
        // The extension is taken from the file URI, e.g. ".../a.pdf" yields "pdf"; when it is null
        // nothing at all happens.
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(filePath)).toString());
        
        if (ext != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String mimetype = mime.getMimeTypeFromExtension(ext);
            
            if (mimetype == null) {
                // Unknown extensions fall back to a wildcard type so any viewer may be offered.
                mimetype = "*/*";
            }

            File sourceFile = new File(filePath);
            // Spaces in the server path become underscores, e.g. "/My Docs/a b.txt" becomes
            // "<root>/SeeFx/My_Docs/a_b.txt".
            File file = new File(getRootDir(), "SeeFx"+fileItem.path.replace(' ', '_'));

            // Both the cached source and the preview copy must resolve inside their base folders,
            // otherwise the preview silently does nothing.
            if (!isInsideDir(new File(FileManager.getFileCacheRoot(this)), sourceFile)
                    || !isInsideDir(new File(getRootDir(), "SeeFx"), file)) {
                return;
            }
            
            if (!copyFile(sourceFile, file)) {
                Toast.makeText(this, "Preview not possibe", Toast.LENGTH_SHORT).show();
                return;
            }

            // World permissions on the copy let the external viewer open it through the file URI.
            file.setExecutable(true, false);
            file.setReadable(true, false);
            file.setWritable(true, false);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri data = Uri.fromFile(file);
            
            intent.setDataAndType(data, mimetype);
            
            try {
                // Request code 42 is matched in onActivityResult to delete the preview folder
                // afterwards.
                startActivityForResult(Intent.createChooser(intent, "Preview"), 42);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, "Preview not possibe", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Compares canonical paths, so symlinks and ".." are resolved first; the trailing separator
     * keeps "/a/cache2/x" from matching base "/a/cache", and the base itself never counts as
     * inside. Returns false when canonicalisation fails.
     */
    private static boolean isInsideDir(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Deletes children before the entry itself because File.delete fails on a non-empty directory;
     * individual failures are ignored.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Check which request we're responding to
        if (requestCode == 42) {
            // Removes the whole preview folder, including copies from earlier previews, whatever
            // resultCode the chooser returned.
            File dir = new File(getRootDir(), "SeeFx");
            deleteRecursive(dir);
        }
    }
    
    /**
     * getExternalCacheDir returns null when shared storage is unavailable, in which case the
     * internal files directory is used.
     */
    private File getRootDir() {
        File rootDir = getExternalCacheDir();
        
        if (rootDir == null) {
            rootDir = getFilesDir();
        }
        
        return rootDir;
    }
    
    /**
     * Walks upward deleting empty directories until it reaches the cache root, compared
     * case-insensitively by absolute path, which is kept; a null listing also counts as empty.
     */
    private void removeDirIfEmpty(File path) {
        String root = FileManager.getFileCacheRoot(this);
        
        if (!path.getAbsolutePath().equalsIgnoreCase(root)) {
            File[] files = path.listFiles();
            
            if (files == null || files.length == 0) {
                path.delete();
                removeDirIfEmpty(path.getParentFile());
            }
        }
    }

    private void removeFromCache() {
        File file = new File(filePath);
        
        if (isInsideDir(new File(FileManager.getFileCacheRoot(this)), file)) {
            if (file.exists()) {
                file.delete();
            }

            // Let´s try to delete the path we created before
            removeDirIfEmpty(file.getParentFile());
        }
        
        visualizeCacheState();
        
        // While offline a removed file cannot be fetched again, so Download is taken out of the
        // menu.
        if (ProfileEnsurer.isOffline()) {
            menu.removeItem(R.id.Menu_FileDetails_Download);
        }
    }

    private void doMoveButtonClick() {
        isMoveFinished = false;
        backUntilMe = this;

        Intent intent = new Intent(this, MoveView.class);
        
        // MoveView starts at the root folder and receives the path of the item to move.
        intent.putExtra("FolderPath", FolderItem.createRootItem().path);
        intent.putExtra("sourceItem", fileItem.path);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

        startActivity(intent);
    }

    private void doDeleteButtonClick() {
        @SuppressWarnings("synthetic-access")
        final FileDetailsView view = this;

        // The positive button is Cancel with no listener; the negative button performs the delete.
        new AlertDialog.Builder(this).setTitle(R.string.filedetails_delete_confirm_title)
                .setMessage(R.string.filedetails_delete_confirm_text)
                .setPositiveButton(R.string.cancel, null)
                .setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Webservice wsc = new Webservice(view, DELETEWEBSERVICE);

                        // The request is sent with this activity as delegate, and the cached lists
                        // are updated and the activity finished right away without waiting for the
                        // reply.
                        wsc.delete(fileItem.path, false);
                        FileListCache.removeRecycleBinCache();
                        FileListCache.removeFromAllCaches(view, fileItem.path);
                        finish();
                    }
                }).show();
    }

    private void doCreateDownloadPermit() {
        Intent intent = new Intent(this, CreateDownloadPermit.class);
        
        intent.putExtra("ItemPath", fileItem.path);
        intent.putExtra("ItemName", fileItem.name);
        
        startActivity(intent);
    }
    
    /**
     * Shows yes or no for cache presence and shows the remove button only when a cached file
     * exists; INVISIBLE keeps the button's layout space.
     */
    public void visualizeCacheState() {
        File cached = new File(filePath);
        
        if (cached.exists()) {
            TextView textview = (TextView) findViewById(R.id.FileDetails_Cached);
            textview.setText(R.string.yes);
            Button button = (Button) findViewById(R.id.FileDetails_CachedButton);
            button.setVisibility(View.VISIBLE);
        } else {
            TextView textview = (TextView) findViewById(R.id.FileDetails_Cached);
            textview.setText(R.string.no);
            Button button = (Button) findViewById(R.id.FileDetails_CachedButton);
            button.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void webServiceDidFinishWithResult(Webservice webService, Object result) {
        // A finished delete needs no further handling here.
        if (webService.isIdentified(DELETEWEBSERVICE)) {
        }
    }

    @Override
    public void webServiceProfileEnsuranceDidFailWithError(Webservice webService, String errorTitle) {
        ProfileEnsurer.triggerProfileInstallation();
    }

    @Override
    public void webServiceDidFinishWithNetworkError(Webservice webService, String errorTitle) {
        // Offline mode starts only once; later network errors while already offline are ignored.
        if (!ProfileEnsurer.isOffline()) {
            ProfileEnsurer.setOffline(true);
            OfflineMode.startWithSourceController(this);
        }
    }

    @Override
    public void webServiceDidFinishWithSOAPError(Webservice webService, String errorTitle) {
        // Same handling as network errors: the first SOAP error switches to offline mode.
        if (!ProfileEnsurer.isOffline()) {
            ProfileEnsurer.setOffline(true);
            OfflineMode.startWithSourceController(this);
        }
    }
    
    @Override
    public void webServiceDidFinishWithAuthenticationError(Webservice webService, String errorTitle) {
        // An authentication failure starts creation of a new OAuth token with this activity as
        // context.
        OAuth oauth = new OAuth(this);
        oauth.createToken();
    }

    @Override
    public ActivityWrapper getActivityWrapper() {
        return this;
    }
}
