/*
 * Answers whether the device has a connected active network, through a static context set once by
 * init; before init every check reports not connected.
 */
package com.elrizo.ShreyaGhoshalSongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network connection is up, using the application context given to init.
 */
public class NetworkChecker {

    private static Context context;

    public static void init(Context c) {
        // The application context is kept when there is one, so the static field does not hold a
        // short-lived context such as an Activity.
        context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
    }

    static ConnectivityManager getManager() {
        return context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isConnected() {
        ConnectivityManager manager = getManager();
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
