/*
 * Reads, writes and removes the server URL in the private shared-preferences file SETTINGS_FILE,
 * which OAuth also uses for its token and secret.
 */
package com.galneria.android.seefx.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings
{
    private static final String SEEFXSERVERURL = "SeeFxServerUrl";
    public static final String SETTINGS_FILE = "SeeFxSettings";

    public static String getServerUrl(Context parent)
    {
        SharedPreferences settings = parent.getSharedPreferences(Settings.SETTINGS_FILE, Context.MODE_PRIVATE);
        // Null when no URL has been stored; a stored empty string is returned as it is.
        String url = settings.getString(SEEFXSERVERURL, null);
        return url;
    }
    
    public static void deleteServerUrl(Context parent)
    {
        SharedPreferences settings = parent.getSharedPreferences(Settings.SETTINGS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(SEEFXSERVERURL);
        // commit writes synchronously, so the change is stored when the method returns.
        editor.commit();
    }
    
    public static void setServerUrl(Context parent, String url)
    {
        SharedPreferences settings = parent.getSharedPreferences(Settings.SETTINGS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SEEFXSERVERURL, url);
        editor.commit();
    }
}
