/*
 * Checks how the app brings the VPN back through broadcasts. A boot-completed broadcast should
 * relaunch MainActivity only when the saved state is connected and not revoked. A connectivity
 * broadcast should start VpnServiceManager only when the saved state is connected, the network is
 * not a VPN, Wi-Fi is allowed for a Wi-Fi network, and no boot is in progress. Each step sends a
 * broadcast, idles the looper, then pops the next started activity or service, so each check sees
 * only starts made after the previous one.
 */
package com.zalrerio.neopard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.zalrerio.neopard.activities.MainActivity;
import com.zalrerio.neopard.model.Preference;
import com.zalrerio.neopard.net.VpnServiceManager;

import org.junit.Test;

/** The VPN comes back after a boot and when a network comes up. */
public class AutoStartTest extends NeopardTest {

    @Test
    public void bootRelaunchesTheAppOnlyWhenTheVpnWasOnAndNotRevoked() {
        Preference pref = new Preference(app);
        // First run is off, but the VPN state is still not connected, so this boot must start
        // nothing.
        pref.setFirstRun(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        pref.setVpnStateConnected(true);
        pref.setVpnServiceRevoked(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // With connected set and revoked cleared, every condition holds, so this boot is the one
        // expected to relaunch the activity and set the boot flag.
        pref.setVpnServiceRevoked(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(MainActivity.mBootInProgress);

        // The relaunched screen starts the VPN and leaves once the service runs.
        MainActivity main = start(relaunch).get();
        // The static flag is expected to be cleared as soon as the relaunched activity starts,
        // before the VPN prompt is answered.
        assertFalse(MainActivity.mBootInProgress);
        assertTrue(acceptVpnPrompt(main) != null);
        assertTrue(main.isFinishing());
    }

    /**
     * Wraps the NetworkInfo from networkUp in a CONNECTIVITY_ACTION broadcast under the
     * "networkInfo" extra.
     */
    Intent connectivity(int type) {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra("networkInfo", networkUp(type));
        return intent;
    }

    @Test
    public void networkUpRestartsTheServiceWhenTheVpnStateIsConnected() {
        Preference pref = new Preference(app);
        app.sendBroadcast(connectivity(ConnectivityManager.TYPE_MOBILE));
        idle();
        assertNull(shadowOf(app).getNextStartedService());

        pref.setVpnStateConnected(true);
        app.sendBroadcast(connectivity(ConnectivityManager.TYPE_MOBILE));
        idle();
        assertEquals(VpnServiceManager.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(MainActivity.mConnectVpn);

        // A VPN network never counts; Wi-Fi only while the user allows it; nothing during a boot.
        app.sendBroadcast(connectivity(ConnectivityManager.TYPE_VPN));
        // The VPN broadcast above was not idled on its own, so the single idle below runs both
        // broadcasts and the null check covers both of them.
        pref.setWifiEnabled(false);
        app.sendBroadcast(connectivity(ConnectivityManager.TYPE_WIFI));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        pref.setWifiEnabled(true);
        // Set directly to act like a boot relaunch. It is static, so it is reset before the final
        // broadcast, which must start the service again.
        MainActivity.mBootInProgress = true;
        app.sendBroadcast(connectivity(ConnectivityManager.TYPE_WIFI));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        MainActivity.mBootInProgress = false;
        app.sendBroadcast(connectivity(ConnectivityManager.TYPE_WIFI));
        idle();
        assertEquals(VpnServiceManager.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
