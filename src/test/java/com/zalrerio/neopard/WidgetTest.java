/*
 * Drives the home-screen widget through Robolectric's AppWidgetManager shadow. placeWidget creates
 * one widget instance; icon and click read that instance's current views, so placeWidget must run
 * first. The tests check the icons an update broadcast draws. They check that the buttons open the
 * main screen, connect and disconnect, and toggle image compression and the SSL option, with the
 * preferences and the native stack's config following. They also check that the background-disable
 * broadcast flips its preference each time it arrives.
 */
package com.zalrerio.neopard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ImageView;

import com.zalrerio.neopard.activities.MainActivity;
import com.zalrerio.neopard.model.Preference;
import com.zalrerio.neopard.net.VpnServiceManager;
import com.zalrerio.neopard.widget.MainWidget;
import com.zalrerio.neopard.widget.MainWidgetBroadcastReceiver;

import org.junit.Test;

/** The home-screen widget. */
public class WidgetTest extends NeopardTest {
    AppWidgetManager manager;
    /**
     * Id of the widget instance made by placeWidget; zero until then.
     */
    int widget;

    void placeWidget() {
        manager = AppWidgetManager.getInstance(app);
        widget = shadowOf(manager).createWidget(MainWidget.class, R.layout.widget_layout);
        // Each update replaces the views, as on a device.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
    }

    /**
     * Returns the drawable resource id shown by view id, looking the views up again on each call
     * because every update replaces them.
     */
    int icon(int id) {
        ImageView view = (ImageView) shadowOf(manager).getViewFor(widget).findViewById(id);
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * idle runs queued work so the click's effects are in place before the caller asserts.
     */
    void click(int id) {
        shadowOf(manager).getViewFor(widget).findViewById(id).performClick();
        idle();
    }

    @Test
    public void updateBroadcastKeepsTheStateIcons() {
        placeWidget();
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget});
        // The update goes straight to this widget's provider, naming only its id.
        shadowOf(manager).getAppWidgetProviderFor(widget).onReceive(app, update);
        // With no screen or VPN running, only the image compression button is drawn highlighted.
        assertEquals(R.drawable.ic_widget_imaage_highlight, icon(R.id.image_compression_enable_disable));
        assertEquals(R.drawable.ic_widget_https_dark, icon(R.id.http_compression_enable_disable));
        assertEquals(R.drawable.ic_widget_connect_dark, icon(R.id.neopard_connect_disconnect));
        assertEquals(R.drawable.ic_widget_neopard_dark, icon(R.id.neopard_open));

        // The open button shows whether the app's screen is alive.
        launchWithVpnOff();
        // Once the main screen exists, a redraw shows the open button highlighted.
        MainWidget.updateMainWidget(app, false);
        assertEquals(R.drawable.ic_widget_neopard_highlight, icon(R.id.neopard_open));
    }

    @Test
    public void buttonsOpenConnectAndToggleSettingsOfARunningStack() throws Exception {
        placeWidget();
        click(R.id.neopard_open);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Connecting with the app closed opens it, and the opened screen starts the VPN.
        mobileNetworkUp();
        click(R.id.neopard_connect_disconnect);
        // Tapping connect with the app closed starts MainActivity, not the service; starting that
        // intent gives the screen whose VPN prompt is then accepted.
        MainActivity main = start(shadowOf(app).getNextStartedActivity()).get();
        acceptVpnPrompt(main);
        awaitState("CONNECTED");
        Preference pref = new Preference(app);

        click(R.id.neopard_connect_disconnect);
        assertEquals("DISCONNECTED", states.get(states.size() - 1));
        assertFalse(pref.isVpnStateConnected());
        assertEquals(R.drawable.ic_widget_connect_dark, icon(R.id.neopard_connect_disconnect));
        // Reconnecting from the widget sets the preference at once but only requests the service;
        // startRequestedService runs it so CONNECTED can arrive.
        click(R.id.neopard_connect_disconnect);
        assertTrue(pref.isVpnStateConnected());
        startRequestedService();
        awaitState("CONNECTED");
        assertEquals(R.drawable.ic_launcher_connect_highlight, icon(R.id.neopard_connect_disconnect));
        MainWidget.updateWidget(app, true);
        // An update with true requests VpnServiceManager again.
        assertEquals(VpnServiceManager.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        XlstackJNI.XlstackConfig config = new XlstackJNI.XlstackConfig();
        click(R.id.image_compression_enable_disable);
        // Image compression switches between level 100, drawn dark with jpeg_compress off in the
        // stack, and 50, drawn highlighted.
        assertEquals(100, pref.getJpegCompressionLevel());
        assertEquals(R.drawable.ic_widget_imaage_dark, icon(R.id.image_compression_enable_disable));
        VpnServiceManager.getXlstackJNIObject().get_config(config);
        assertFalse(config.jpeg_compress);
        click(R.id.image_compression_enable_disable);
        assertEquals(50, pref.getJpegCompressionLevel());
        assertEquals(R.drawable.ic_widget_imaage_highlight, icon(R.id.image_compression_enable_disable));

        click(R.id.http_compression_enable_disable);
        assertTrue(pref.isSslSupported());
        assertEquals(R.drawable.ic_widget_https_highlight, icon(R.id.http_compression_enable_disable));
        VpnServiceManager.getXlstackJNIObject().get_config(config);
        // Turning SSL on reaches the stack as ssl_convert.
        assertTrue(config.ssl_convert);
        assertEquals(20, config.jpeg_level);
    }

    @Test
    public void backgroundActionTogglesBothWays() {
        Preference pref = new Preference(app);
        // Sending the same action twice turns background disabling on, then off again.
        Intent toggle = new Intent(MainWidgetBroadcastReceiver.ACTION_NEOPARD_BACKGROUND_DISABLE);
        new MainWidgetBroadcastReceiver().onReceive(app, toggle);
        assertTrue(pref.isBackgroundDisabled());
        new MainWidgetBroadcastReceiver().onReceive(app, toggle);
        assertFalse(pref.isBackgroundDisabled());
    }
}
