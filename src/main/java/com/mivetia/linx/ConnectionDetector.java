/*
 * Reports whether the device has an active network that is connected, asking the system
 * ConnectivityManager through the context kept at construction.
 */
package com.mivetia.linx;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionDetector {

    private Context _context;

    public ConnectionDetector(Context context) {
        this._context = context;
    }

    /**
     * Checking for all possible internet providers
     * **/
    public boolean isConnectingToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivity.getActiveNetworkInfo();
        // False both when there is no active network at all (null, the case OpenAppTest sets up)
        // and when one exists but is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
