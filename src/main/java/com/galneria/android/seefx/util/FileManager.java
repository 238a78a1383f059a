/*
 * Locates the app-private download cache and gives owner-only permissions to a file and each
 * parent up to that cache root.
 */
package com.galneria.android.seefx.util;

import android.content.Context;

import java.io.File;

public class FileManager
{
    public static String getFileCacheRoot(Context context)
    {
        File root = new File(context.getFilesDir(), "SeeFxCache");
        root.setReadable(true, true);
        
        return root.getAbsolutePath();
    }
    
    public static void ensureReadable(Context context, File file)
    {
        if (!file.getAbsolutePath().equals(FileManager.getFileCacheRoot(context)))
        {
            file.setReadable(true, true);
            file.setExecutable(true, true);
            file.setWritable(true, true);
            FileManager.ensureReadable(context, file.getParentFile());
        }
    }
}
