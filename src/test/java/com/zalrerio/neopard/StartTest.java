/*
 * Covers the start from the splash screen to MainActivity: on a first run the tabs, the menu and
 * the settings dialog, and a single VPN start once the settings are saved. It also covers the
 * splash timer when the splash is left early or recreated, and a later start without setup.
 * settingsDialog also serves SettingsTest to find the open settings dialog.
 */
package com.zalrerio.neopard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Menu;

import com.zalrerio.neopard.activities.MainActivity;
import com.zalrerio.neopard.activities.SplashScreen;
import com.zalrerio.neopard.model.Preference;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The start, first run included. */
public class StartTest extends NeopardTest {

    /**
     * Returns the first recorded dialog that is still showing and holds the compression_level
     * view, or null; dismissed dialogs stay in the recorded list, hence the isShowing test.
     */
    static AlertDialog settingsDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.compression_level) != null) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void firstRunShowsTabsMenuAndSetupThenSaveStartsTheVpnOnce() throws Exception {
        MainActivity main = launch();

        ActionBar bar = main.getActionBar();
        assertEquals(2, bar.getTabCount());
        assertEquals("DATA USAGE", bar.getTabAt(0).getText());
        assertEquals("DATA CONTROL", bar.getTabAt(1).getText());
        Menu menu = (Menu) getField(main, "mMenu");
        assertNotNull(menu.findItem(R.id.action_connect));
        assertNotNull(menu.findItem(R.id.action_report_bug));

        // A first run requires setup and has SSL support on before the user answers.
        assertTrue(main.setup_required);
        assertTrue(new Preference(app).isSslSupported());
        AlertDialog settings = settingsDialog();
        assertNotNull(settings);
        // The VPN waits for the user's answer to the setup.
        assertNull(nextStartedActivity(main));

        // Saving is what releases the VPN prompt; once it is accepted, setup is no longer required
        // and no second prompt follows, so the VPN starts once.
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(acceptVpnPrompt(main));
        assertFalse(main.setup_required);
        assertNull(nextStartedActivity(main));
    }

    @Test
    public void splashLeftEarlyOrTurnedOpensTheMainScreenOnlyWhenDue() {
        ActivityController<SplashScreen> splash = openSplash();
        // Back is pressed and the splash torn down before its timer fires, so idling past
        // SPLASH_TIMEOUT must start nothing.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        ShadowLooper.idleMainLooper(SplashScreen.SPLASH_TIMEOUT, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());

        splash = openSplash();
        // A recreated splash must open MainActivity once after the timeout, not once per instance;
        // the second lookup checks for a duplicate.
        splash.recreate();
        ShadowLooper.idleMainLooper(SplashScreen.SPLASH_TIMEOUT, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void laterRunHasNoSetup() {
        // launchAgain records a prior run with the VPN connected, so neither the setup flag nor
        // the settings dialog appears.
        MainActivity main = launchAgain();
        assertFalse(main.setup_required);
        assertNull(settingsDialog());
    }
}
