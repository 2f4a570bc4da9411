/*
 * Runs a full VPN cycle from the main screen. After connecting, it checks that the service, the
 * native stack's saved state, the stored preference and the connect menu icon all agree on
 * "connected". It then taps that menu item to disconnect and checks each of these again. A
 * pause-to-resume pass over the screen must keep the VPN off and launch no activity. A last tap,
 * with the VPN prompt accepted, must bring the state back to CONNECTED.
 */
package com.zalrerio.neopard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.MenuItem;

import com.zalrerio.neopard.activities.MainActivity;
import com.zalrerio.neopard.model.Preference;
import com.zalrerio.neopard.net.VpnServiceManager;

import org.junit.Test;

/** Connect and disconnect. */
public class VpnConnectionTest extends NeopardTest {

    @Test
    public void connectsThroughTheServiceAndDisconnectsFromTheMenu() throws Exception {
        mobileNetworkUp();
        connect();
        MainActivity main = MainActivity.mContext;

        assertTrue(VpnServiceManager.isConnected());
        assertTrue(VpnServiceManager.getXlstackJNIObject().get_saved_state(false));
        Preference pref = new Preference(app);
        assertTrue(pref.isVpnStateConnected());
        // The item is taken from the activity's own mMenu field, so its icon shows the changes the
        // activity makes later in the test.
        MenuItem connect = ((Menu) getField(main, "mMenu")).findItem(R.id.action_connect);
        assertEquals(R.drawable.ic_launcher_stop, shadowOf(connect.getIcon()).getCreatedFromResId());

        main.onOptionsItemSelected(connect);
        idle();
        assertFalse(VpnServiceManager.isConnected());
        assertFalse(VpnServiceManager.isStarted());
        // The last entry in states is the latest recorded state.
        assertEquals("DISCONNECTED", states.get(states.size() - 1));
        assertFalse(VpnServiceManager.getXlstackJNIObject().get_saved_state(true));
        assertFalse(pref.isVpnStateConnected());
        assertEquals(R.drawable.ic_launcher_start, shadowOf(connect.getIcon()).getCreatedFromResId());

        // Leaving the screen and coming back keeps the VPN off.
        screen.pause().stop().restart().start().resume();
        idle();
        assertFalse(pref.isVpnStateConnected());
        assertNull(nextStartedActivity(main));
        assertEquals(R.drawable.ic_launcher_start, shadowOf(connect.getIcon()).getCreatedFromResId());

        main.onOptionsItemSelected(connect);
        acceptVpnPrompt(main);
        awaitState("CONNECTED");
        assertTrue(VpnServiceManager.isConnected());
        assertEquals("CONNECTED", states.get(states.size() - 1));
    }
}
