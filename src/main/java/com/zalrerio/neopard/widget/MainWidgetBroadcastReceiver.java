/*
 * Handles the widget's button broadcasts: each action either opens MainActivity, connects or
 * disconnects the VPN, or flips one stored setting. After any action the settings are pushed to
 * the native stack when the VPN service is running, saved through Preference, and the widget is
 * redrawn with MainWidget.updateMainWidget. Settings are loaded fresh on every broadcast, so each
 * toggle starts from the last saved values.
 */
package com.zalrerio.neopard.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalrerio.neopard.activities.MainActivity;
import com.zalrerio.neopard.model.Preference;
import com.zalrerio.neopard.net.VpnServiceManager;

public class MainWidgetBroadcastReceiver extends BroadcastReceiver {

    public static final String TAG = "Neopard-MainWidgetBroadcastReceiver";

    public static final String ACTION_NEOPARD_OPEN = "com.zalrerio.neopard.activities.MainActivity.action.NEOPARD_OPEN";
    public static final String ACTION_NEOPARD_CONNECT = "com.zalrerio.neopard.activities.MainActivity.action.NEOPARD_CONNECT";
    public static final String ACTION_NEOPARD_WIFI_ENABLE = "com.zalrerio.neopard.activities.MainActivity.action.NEOPARD_WIFI_ENABLE";
    public static final String ACTION_NEOPARD_IMAGE_ENABLE = "com.zalrerio.neopard.activities.MainActivity.action.NEOPARD_IMAGE_ENABLE";
    public static final String ACTION_NEOPARD_HTTPS_ENABLE = "com.zalrerio.neopard.activities.MainActivity.action.NEOPARD_HTTPS_ENABLE";
    public static final String ACTION_NEOPARD_BACKGROUND_DISABLE = "com.zalrerio.neopard.activities.MainActivity.action.NEOPARD_BACKGROUND_DISABLE";

    /**
     * Remembers the JPEG quality across an image-off then image-on cycle; being static, it lasts
     * only as long as the process.
     */
    private static int jpeg_level = 20;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Preference preference = new Preference(context);
        Preference.Settings settings = new Preference.Settings();
        preference.restoreSettings(settings);

        if (ACTION_NEOPARD_OPEN.equals(action)) {
            Intent i1 = new Intent(context, MainActivity.class);
            i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i1);
        } else if (ACTION_NEOPARD_CONNECT.equals(action)) {
            // Decides by the stored connected flag rather than by asking the service, and clears
            // the flag before stopping so the redraw below shows disconnected.
            if (!preference.isVpnStateConnected()) {
                startVpnService(context);
            } else {
                preference.setVpnStateConnected(false);
                stopVpnService(context);
            }
        } else if (ACTION_NEOPARD_HTTPS_ENABLE.equals(action)) {
            if (settings.ssl_supported)
                settings.ssl_supported = false;
            else
                settings.ssl_supported = true;
        } else if (ACTION_NEOPARD_BACKGROUND_DISABLE.equals(action)) {
            if (settings.background_disabled)
                settings.background_disabled = false;
            else
                settings.background_disabled = true;
        } else if (ACTION_NEOPARD_WIFI_ENABLE.equals(action)) {
            if (settings.wifi_enabled)
                settings.wifi_enabled = false;
            else
                settings.wifi_enabled = true;
        } else if (ACTION_NEOPARD_IMAGE_ENABLE.equals(action)) {
            // Turning off saves the current level and sets 100, the no-compression value; turning
            // on restores the saved level and resets the memory to 50. E.g. with level 20: off
            // gives 100 and jpeg_level 20, then on gives 20 and jpeg_level 50.
            if (settings.jpeg_compression < 100) {
                jpeg_level = preference.getJpegCompressionLevel();
                settings.jpeg_compression = 100;
            } else {
                settings.jpeg_compression = jpeg_level;
                jpeg_level = 50;
            }
        }

        // Every compression flag passed below is on unless the quality is exactly 100.
        boolean compress = settings.jpeg_compression != 100;

        // The new config reaches the native stack only while the service is started and its JNI
        // object exists; otherwise it is only saved.
        if (VpnServiceManager.getXlstackJNIObject() != null && VpnServiceManager.isStarted()) {
            // Quality is scaled to 40 percent with integer division: 100 gives 40, 50 gives 20, 20
            // gives 8.
            VpnServiceManager.getXlstackJNIObject().set_config(Preference.DEFAULT_GZIP_COMPRESSION,
                    compress,
                    compress,
                    compress,
                    compress,
                    settings.jpeg_compression * 40 / 100,
                    settings.ssl_supported,
                    settings.background_disabled,
                    preference.getCacheSizeInMb(), settings.wifi_enabled);
        }

        preference.saveSettings(settings);

        // Redraws from the stored connected flag, which the connect branch above has already
        // updated.
        MainWidget.updateMainWidget(context, preference.isVpnStateConnected());
    }

    public void startVpnService(Context context) {
        Preference preference = new Preference(context);
        // With neither a service nor an activity context, or when the preference reports the
        // service revoked, MainActivity is opened instead of starting the service directly;
        // mQuitActivity set blocks that launch.
        if ((VpnServiceManager.mContext == null && MainActivity.mContext == null) || preference.isVpnServiceRevoked()) { 
            Intent i1 = new Intent(context, MainActivity.class);
            i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The opened activity starts the VPN from the stored state, unless it is revoked.
            if (!preference.isVpnServiceRevoked()) {
                preference.setVpnStateConnected(true);
            }
            if (!MainActivity.mQuitActivity) {
                context.startActivity(i1);
            }

        } else {
            // mConnectVpn is set before startService, and the connected flag is stored right
            // after.
            MainActivity.mConnectVpn = true;
            Intent intent = new Intent(context, VpnServiceManager.class);
            context.startService(intent);
            preference.setVpnStateConnected(true);
        }
    }

    public void stopVpnService(Context context) {
        // Stops only through the live service instance; the caller has already cleared the stored
        // flag, and with no instance only an error is logged.
        if (VpnServiceManager.mVpnServiceManager != null) {
            VpnServiceManager.mVpnServiceManager.disconnect();
            VpnServiceManager.mVpnServiceManager.stopSelf();
        } else {
            Log.e(TAG, "stopVpnService null");
        }
    }
}
