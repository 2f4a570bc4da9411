/*
 * Watches connectivity broadcasts and restarts the VPN service when a usable network comes up, but
 * only if the stored VPN state says it was connected. isNetworkUp decides what counts as usable:
 * mobile always counts, Wi-Fi counts only when the Wi-Fi preference is on, and VPN or any other
 * type does not. Broadcasts are ignored while MainActivity.mBootInProgress is set.
 */
package com.zalrerio.neopard.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zalrerio.neopard.activities.MainActivity;
import com.zalrerio.neopard.model.Preference;

public class NetworkStateReceiver extends BroadcastReceiver {

    private static final String TAG = "Neopard-NetworkStateReceiver";

    public NetworkStateReceiver() {

    }

    /**
     * A null or disconnected NetworkInfo gives false. For Wi-Fi, a new Preference is built on each
     * call so the result follows the current stored setting.
     */
    public Boolean isNetworkUp(Context context, NetworkInfo networkInfo) {

        if (networkInfo != null && networkInfo.isConnected()) {
            int type = networkInfo.getType();
            if (type == ConnectivityManager.TYPE_MOBILE) {
                return true;
            }
            else if (type == ConnectivityManager.TYPE_WIFI) {
                Preference preferences = new Preference(context);
                return preferences.isWifiEnabled();
            }
            else if (type == ConnectivityManager.TYPE_VPN) {
                return false;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (MainActivity.mBootInProgress) {
            return;
        }

        // The "networkInfo" extra may be absent. The resulting null is handled by isNetworkUp,
        // which returns false.
        NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
        if (isNetworkUp(context, networkInfo)) {
            Preference preferences = new Preference(context);
            if (preferences.isVpnStateConnected()) {
                startVpnService(context);
            }
        }
    }

    /**
     * Sets MainActivity.mConnectVpn before starting VpnServiceManager.
     */
    public void startVpnService(Context context) {
        MainActivity.mConnectVpn = true;
        Intent serviceIntent = new Intent(context, VpnServiceManager.class);
        context.startService(serviceIntent);
    }

    /**
     * Works through the static service instance: disconnect is called before stopSelf. When no
     * instance exists, it only logs.
     */
    public void stopVpnService(Context context) {
        if (VpnServiceManager.mVpnServiceManager != null) {
            VpnServiceManager.mVpnServiceManager.disconnect();
            VpnServiceManager.mVpnServiceManager.stopSelf();
        } else {
            Log.e(TAG, "stopVpnService null");
        }
    }
}
