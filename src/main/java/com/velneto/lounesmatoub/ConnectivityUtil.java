package com.velneto.lounesmatoub;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the platform whether a network is up. It keeps the application context given by
 * init, which the screen calls on start and the cache saver and updater call on create, so the check
 * (and AudioCacheMap's directory) keep working while a service runs without the screen.
 */
public final class ConnectivityUtil {
    static Context appContext;

    private ConnectivityUtil() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** False also when no context is known yet. */
    public static boolean isConnected() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
