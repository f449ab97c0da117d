/*
 * Reports whether an active network exists and is connected; when getActiveNetworkInfo returns
 * null, that counts as offline.
 */
package com.TalraNo.Common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DeviceState {

    public static boolean isAnyConnection(Context appContext){
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

}
