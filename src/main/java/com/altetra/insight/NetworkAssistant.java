/*
 * Decides whether the current connection may be used under a NetworkRestriction, returning true
 * when sending should be held back. It reads the active network from ConnectivityManager and, only
 * on a non-Wi-Fi link, the radio type from TelephonyManager.
 */
package com.altetra.insight;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.altetra.insight.policy.NetworkRestriction;

class NetworkAssistant {

    private Context context;

    public NetworkAssistant(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isRestricted(NetworkRestriction restriction) {
        boolean result = true;
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No connection blocks sending even under NONE; a connected link under NONE, or any Wi-Fi
        // link, is never restricted.
        if (activeNetwork == null || !activeNetwork.isConnected()) result = true;  // no network
        else if (restriction == NetworkRestriction.NONE) result = false;  // unrestricted
        else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
            result = false;  // WiFi is good
        else {
            TelephonyManager tm =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int networkType = tm.getNetworkType();
            // Example: on GPRS both MOBILE and WIFI give true, while on HSDPA or LTE MOBILE gives
            // false and only WIFI gives true.
            if (networkType == TelephonyManager.NETWORK_TYPE_GPRS)
                result = restriction == NetworkRestriction.MOBILE ||
                        restriction == NetworkRestriction.WIFI;
            else if (networkType == TelephonyManager.NETWORK_TYPE_HSDPA ||
                    networkType == TelephonyManager.NETWORK_TYPE_HSUPA ||
                    networkType == TelephonyManager.NETWORK_TYPE_HSPA ||
                    networkType == TelephonyManager.NETWORK_TYPE_HSPAP)
                result = restriction == NetworkRestriction.WIFI;
            else if (networkType == TelephonyManager.NETWORK_TYPE_LTE)
                result = restriction == NetworkRestriction.WIFI;
            else // any other network type
                result = restriction != NetworkRestriction.NONE;
        }
        return result;
    }
}
