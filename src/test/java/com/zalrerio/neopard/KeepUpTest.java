/*
 * Checks how VpnServiceManager keeps the VPN up and how it reacts to native stack events. Events
 * are injected through XlstackJNI.report_event. The main looper is idled, or advanced with
 * ShadowLooper, to run posted work and delayed reconnects. The static reconnect delay is read and
 * set by reflection. Cases cover the growing, capped delay after a remote disconnect, and no
 * reconnect after a user disconnect or a revoke. They also cover a refused tunnel, Wi-Fi taken
 * away by a soft access point or the settings, and error codes that stop the VPN and tell the
 * user.
 */
package com.zalrerio.neopard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;

import com.zalrerio.neopard.activities.MainActivity;
import com.zalrerio.neopard.model.Preference;
import com.zalrerio.neopard.net.VpnServiceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Keeping the VPN up, and the stack's fatal errors. */
public class KeepUpTest extends NeopardTest {

    /**
     * Reads the private static field by reflection. Being static, it holds the service-wide delay
     * for the next failure, not a per-instance value.
     */
    static int recoveryDelay() throws Exception {
        return (Integer) getStatic(VpnServiceManager.class, "mRecoveryDelay");
    }

    /**
     * Moves the looper clock forward and runs every delayed message that comes due, so scheduled
     * reconnects fire without real waiting.
     */
    static void later(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void remoteDisconnectReconnectsAfterAGrowingCappedDelay() throws Exception {
        mobileNetworkUp();
        connect();
        XlstackJNI.report_event(XlstackJNI.XLSTACK_DISCONNECTED, 0, "");
        idle();
        assertFalse(VpnServiceManager.isConnected());
        assertFalse(VpnServiceManager.isStarted());
        // The delay has already grown past the default, yet the pending reconnect fires at exactly
        // the default: not at 1 ms before, but at the default itself. The grown value is kept for
        // the next failure.
        assertTrue(recoveryDelay() > VpnServiceManager.DEFAULT_RECOVERY_DELAY);
        later(VpnServiceManager.DEFAULT_RECOVERY_DELAY - 1);
        assertFalse(VpnServiceManager.isStarted());
        later(1);
        assertTrue(VpnServiceManager.isStarted());
        awaitState("CONNECTED");
        // A completed connection puts the delay back to the default.
        assertEquals(VpnServiceManager.DEFAULT_RECOVERY_DELAY, recoveryDelay());

        // With the delay forced to 200000 ms, the next disconnect is expected to clamp it to
        // RECOVERY_LIMIT_MSECS instead of growing it further.
        setStatic(VpnServiceManager.class, "mRecoveryDelay", 200000);
        XlstackJNI.report_event(XlstackJNI.XLSTACK_DISCONNECTED, 0, "");
        idle();
        assertEquals(VpnServiceManager.RECOVERY_LIMIT_MSECS, recoveryDelay());
    }

    @Test
    public void userDisconnectAndRevokeDoNotReconnect() throws Exception {
        mobileNetworkUp();
        VpnServiceManager service = connect();
        MainActivity main = MainActivity.mContext;
        // Choosing connect while connected is a user disconnect. Waiting the full cap would let
        // any scheduled reconnect fire, so the service must stay stopped.
        selectMenu(main, R.id.action_connect);
        idle();
        later(VpnServiceManager.RECOVERY_LIMIT_MSECS);
        assertFalse(VpnServiceManager.isStarted());

        selectMenu(main, R.id.action_connect);
        acceptVpnPrompt(main);
        awaitState("CONNECTED");
        // Called directly, the way the system withdraws the VPN. Preferences are then expected to
        // show revoked set and connected cleared.
        service.onRevoke();
        idle();
        later(VpnServiceManager.RECOVERY_LIMIT_MSECS);
        assertFalse(VpnServiceManager.isStarted());
        Preference pref = new Preference(app);
        assertTrue(pref.isVpnServiceRevoked());
        assertFalse(pref.isVpnStateConnected());
    }

    @Test
    public void refusedTunnelMarksTheVpnRevoked() throws Exception {
        mobileNetworkUp();
        // The shadow builder refuses the tunnel, and the service is expected to stop on its own.
        // The loop polls up to 400 times at 5 ms, about 2 s, because a single idle does not
        // complete the stop.
        ShadowVpnBuilder.revoked = true;
        launchAgain();
        acceptVpnPrompt(MainActivity.mContext);
        for (int i = 0; i < 400 && VpnServiceManager.isStarted(); i++) {
            Thread.sleep(5);
            idle();
        }
        assertFalse(VpnServiceManager.isStarted());
        assertTrue(new Preference(app).isVpnServiceRevoked());
    }

    @Test
    public void wifiPreferenceChangeAndSoftAccessPointTakeWifiAway() throws Exception {
        networkUp(ConnectivityManager.TYPE_WIFI);
        VpnServiceManager service = connect();

        Intent softAp = new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED");
        // State 13 is expected to take the network away and state 11 to bring it back, with the
        // service running through both.
        app.sendBroadcast(softAp.putExtra("wifi_state", 13));
        idle();
        assertFalse(service.isNetworkUp());
        // putExtra replaces the value under the same key on the reused intent, so this broadcast
        // carries only the new state.
        app.sendBroadcast(softAp.putExtra("wifi_state", 11));
        idle();
        assertTrue(service.isNetworkUp());
        assertTrue(VpnServiceManager.isStarted());

        MainActivity main = MainActivity.mContext;
        selectMenu(main, R.id.action_setting);
        AlertDialog dialog = StartTest.settingsDialog();
        ((CheckBox) dialog.findViewById(R.id.enable_wifi)).setChecked(false);
        // Wi-Fi is the only network here, so confirming the settings with Wi-Fi unchecked is
        // expected to stop the service, with DISCONNECTED as the last recorded state.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(VpnServiceManager.isStarted());
        assertEquals("DISCONNECTED", states.get(states.size() - 1));
    }

    @Test
    public void fatalStackErrorsStopTheVpnAndTellTheUser() throws Exception {
        mobileNetworkUp();
        connect();
        // This error is expected to open the store page for this package, mark the VPN revoked,
        // clear the connected state and stop the service.
        XlstackJNI.report_event(XlstackJNI.XLSTACK_DISCONNECTED, XlstackJNI.ERROR_NEED_UPGRADE, "");
        idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.zalrerio.neopard", store.getDataString());
        Preference pref = new Preference(app);
        assertTrue(pref.isVpnServiceRevoked());
        assertFalse(pref.isVpnStateConnected());
        assertFalse(VpnServiceManager.isStarted());

        // The service is already stopped, yet each later error is still expected to reach the
        // user: ERROR_PROTECT_SOCKET as the reboot dialog, ERROR_SERVER_FAILED as a toast of the
        // event's own text.
        XlstackJNI.report_event(XlstackJNI.XLSTACK_DISCONNECTED, XlstackJNI.ERROR_PROTECT_SOCKET, "");
        idle();
        assertEquals(app.getString(R.string.reboot_required),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        XlstackJNI.report_event(XlstackJNI.XLSTACK_DISCONNECTED, XlstackJNI.ERROR_SERVER_FAILED, "server failed");
        idle();
        assertEquals("server failed", ShadowToast.getTextOfLatestToast());
    }
}
