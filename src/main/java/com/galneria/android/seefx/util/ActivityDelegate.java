/*
 * Callback for activity results, implemented by OAuth to finish its token exchange.
 */
package com.galneria.android.seefx.util;

import android.content.Intent;

public interface ActivityDelegate
{
    public void onActivityResult(int requestCode, int resultCode, Intent data);
}
