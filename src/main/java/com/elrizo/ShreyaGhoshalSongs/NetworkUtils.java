/*
 * Combines NetworkChecker's connection test with the platform's metered flag to decide whether
 * background downloads may start on their own.
 */
package com.elrizo.ShreyaGhoshalSongs;

import android.net.ConnectivityManager;

/**
 * Network rules for background work.
 */
public class NetworkUtils {

    /** Downloads start by themselves only on a connected network that is not metered. */
    public static boolean isAutoDownloadAllowed() {
        ConnectivityManager manager = NetworkChecker.getManager();
        return NetworkChecker.isConnected() && manager != null && !manager.isActiveNetworkMetered();
    }
}
