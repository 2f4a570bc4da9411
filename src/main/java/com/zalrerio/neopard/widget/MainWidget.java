/*
 * Draws the app's home-screen widget: four buttons, each sending its own action broadcast to
 * MainWidgetBroadcastReceiver, which carries out the toggle and then calls updateMainWidget back.
 * updateViews only wires the click intents. updateMainWidget rebuilds those views and picks a
 * highlight or dark icon for each button from the saved settings, from whether
 * MainActivity.mContext is set, and from the connect flag passed in. The framework callbacks
 * onUpdate and onEnabled both end in updateMainWidget, so a newly placed widget shows the current
 * state. updateWidget starts VpnServiceManager with extras naming the VPN state and a widget
 * refresh.
 */
package com.zalrerio.neopard.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.zalrerio.neopard.R;
import com.zalrerio.neopard.activities.MainActivity;
import com.zalrerio.neopard.model.Preference;
import com.zalrerio.neopard.net.VpnServiceManager;

public class MainWidget extends AppWidgetProvider {
    public static final String TAG = "Neopard-MainWidget";

    public static final int WIDGET_NEOPARD = 0;
    public static final int WIDGET_VPN = 1;
    public static final int WIDGET_IMAGE = 2;
    public static final int WIDGET_HTTPS = 3;

    static final ComponentName THIS_APPWIDGET = new ComponentName("com.zalrerio.neopard", "com.zalrerio.neopard.widget.MainWidget");

    /**
     * Returns fresh views with click handlers only and no state icons; callers that need the icons
     * must set them afterwards, as updateMainWidget does.
     */
    public static RemoteViews updateViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_layout);

        Intent open_neopard_active = new Intent(
                MainWidgetBroadcastReceiver.ACTION_NEOPARD_OPEN);
        open_neopard_active.setClass(context, MainWidgetBroadcastReceiver.class);
        // All four PendingIntents use request code 0 and flags 0, yet stay distinct because their
        // intents carry different actions.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                open_neopard_active, 0);
        views.setOnClickPendingIntent(R.id.neopard_open,
                pendingIntent);


        Intent connect_disconnect = new Intent(
                MainWidgetBroadcastReceiver.ACTION_NEOPARD_CONNECT);
        connect_disconnect.setClass(context, MainWidgetBroadcastReceiver.class);
        PendingIntent connectPendingIntent = PendingIntent.getBroadcast(context,
                0, connect_disconnect, 0);
        views.setOnClickPendingIntent(R.id.neopard_connect_disconnect,
                connectPendingIntent);


        Intent image_neopard_compression = new Intent(
                MainWidgetBroadcastReceiver.ACTION_NEOPARD_IMAGE_ENABLE);
        image_neopard_compression.setClass(context, MainWidgetBroadcastReceiver.class);
        PendingIntent image_compressionPendingIntent = PendingIntent
                .getBroadcast(context, 0, image_neopard_compression, 0);
        views.setOnClickPendingIntent(R.id.image_compression_enable_disable,
                image_compressionPendingIntent);

        Intent https_neopard_compression = new Intent(
                MainWidgetBroadcastReceiver.ACTION_NEOPARD_HTTPS_ENABLE);
        https_neopard_compression.setClass(context, MainWidgetBroadcastReceiver.class);
        PendingIntent https_compressionPendingIntent = PendingIntent
                .getBroadcast(context, 0, https_neopard_compression, 0);
        views.setOnClickPendingIntent(
                R.id.http_compression_enable_disable,
                https_compressionPendingIntent);
        return views;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        // Each widget first gets the bare views, then updateMainWidget below redraws every
        // instance of this provider with its icons, so this loop's result is replaced straight
        // away.
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            RemoteViews views = updateViews(context);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        updateMainWidget(context, VpnServiceManager.isConnected());

    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Draws the icons as soon as the first instance is placed, using the live connection state
        // from the service.
        updateMainWidget(context, VpnServiceManager.isConnected());
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The standard dispatch: onUpdate and onEnabled send the layouts with their state icons.
        super.onReceive(context, intent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * connect only chooses the connect button icon; image and HTTPS state come from the stored
     * settings, so callers must save settings before calling this.
     */
    public static void updateMainWidget(Context context, boolean connect) {
        boolean imageCompression = false, httpsCompression = false;

        // With a null context nothing is drawn and the method returns quietly.
        if (context != null) {
            AppWidgetManager appWidgetManager = AppWidgetManager
                    .getInstance(context);

            Preference preference = new Preference(context);

            Preference.Settings settings = new Preference.Settings();
            preference.restoreSettings(settings);

            // Any JPEG quality below 100 counts as image compression on, e.g. 20 lights the icon,
            // while exactly 100 means it is off.
            if (settings.jpeg_compression < 100)
                imageCompression = true;
            else
                imageCompression = false;

            if (settings.ssl_supported)
                httpsCompression = true;
            else
                httpsCompression = false;

            ComponentName thisWidget = new ComponentName(context,
                    MainWidget.class);

            // Looks up every placed instance of this provider; with none placed the loop does
            // nothing.
            int[] appWidgetIds = appWidgetManager
                    .getAppWidgetIds(thisWidget);
            for (int i = 0; i < appWidgetIds.length; i++) {
                int appWidgetId = appWidgetIds[i];
                RemoteViews views = updateViews(context);

                // The open button is highlighted whenever MainActivity holds a static context, and
                // dark otherwise.
                if (MainActivity.mContext != null) {
                    views.setImageViewResource(R.id.neopard_open,
                            R.drawable.ic_widget_neopard_highlight);
                } else {
                    views.setImageViewResource(R.id.neopard_open,
                            R.drawable.ic_widget_neopard_dark);
                }


                if (!connect) {
                    views.setImageViewResource(R.id.neopard_connect_disconnect,
                        R.drawable.ic_widget_connect_dark);
                } else {
                    views.setImageViewResource(R.id.neopard_connect_disconnect,
                            R.drawable.ic_launcher_connect_highlight);
                }

                if (imageCompression) {
                    views.setImageViewResource(R.id.image_compression_enable_disable,
                        R.drawable.ic_widget_imaage_highlight);
                } else {
                    views.setImageViewResource(R.id.image_compression_enable_disable,
                            R.drawable.ic_widget_imaage_dark);
                }


                if (httpsCompression) {
                    views.setImageViewResource(R.id.http_compression_enable_disable,
                        R.drawable.ic_widget_https_highlight);

                } else {
                    views.setImageViewResource(R.id.http_compression_enable_disable,
                            R.drawable.ic_widget_https_dark);
                }

                // Each instance gets its own freshly built views, so the icons chosen above apply
                // identically to all of them.
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
        }

    }

    /**
     * Sets mConnectVpn before starting VpnServiceManager by its class. The service gets the "vpn"
     * and "update_widget" extras.
     */
    public static void updateWidget(Context context, boolean vpn) {
            MainActivity.mConnectVpn = true;
            Intent updateIntent = new Intent(context, VpnServiceManager.class);
            updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            updateIntent.putExtra("vpn", vpn);
            updateIntent.putExtra("update_widget", true);

            context.startService(updateIntent);
    }
}
