/*
 * Checks the app list kept by InstalledApplicationHandler. Only packages that ask for INTERNET are
 * listed. A second package with the same uid adds no second entry. The media providers package is
 * listed as "Media Server" with id 1013 instead of its uid. Package-added and package-removed
 * broadcasts, carrying EXTRA_UID, then update the list. A new INTERNET app goes at the end, and
 * removal goes by uid.
 */
package com.zalrerio.neopard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import com.zalrerio.neopard.activities.InstalledApplicationHandler;
import com.zalrerio.neopard.model.Application;

import org.junit.Test;

/** The apps asking for INTERNET, plus the media server, kept up to date. */
public class InstalledAppsTest extends NeopardTest {

    /**
     * Joins entries as "name:id" in the handler's order, so each assertion checks order as well as
     * content.
     */
    static String names() {
        StringBuilder names = new StringBuilder();
        for (Application app : InstalledApplicationHandler.getApplicationList()) {
            names.append(app.getAppName()).append(':').append(app.getAppId()).append(' ');
        }
        return names.toString().trim();
    }

    void packageBroadcast(String action, String packageName, int uid) {
        Intent intent = new Intent(action, Uri.fromParts("package", packageName, null));
        intent.putExtra(Intent.EXTRA_UID, uid);
        app.sendBroadcast(intent);
        idle();
    }

    @Test
    public void listFollowsInstallsAndRemovals() {
        installApp("com.example.mail", "Mail", 10001, DataUsageTest.INTERNET);
        installApp("com.example.clock", "Clock", 10003, "android.permission.VIBRATE");
        installApp("com.example.notes", "Notes", 10005);
        // Shares uid 10001 with Mail, and only one Mail entry is expected, so the list holds one
        // entry per uid.
        installApp("com.example.mailplugin", "Mail plug-in", 10001, DataUsageTest.INTERNET);
        installApp("com.android.providers.media", "Media", 10010);
        shadowOf(app.getPackageManager()).setApplicationIcon("com.android.providers.media", new ColorDrawable(Color.GRAY));
        launchWithVpnOff();
        assertEquals("Mail:10001 Media Server:1013", names());

        installApp("com.example.browser", "Browser", 10002, DataUsageTest.INTERNET);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.browser", 10002);
        // Game asks for no INTERNET permission, so its added broadcast must leave the list as it
        // was.
        installApp("com.example.game", "Game", 10006);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.game", 10006);
        assertEquals("Mail:10001 Media Server:1013 Browser:10002", names());

        // After Mail's removal the other entries keep their relative order.
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.mail", 10001);
        assertEquals("Media Server:1013 Browser:10002", names());
    }
}
