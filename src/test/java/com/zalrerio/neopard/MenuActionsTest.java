/*
 * Drives the main screen's menu: each test starts the app with the VPN off, picks an entry with
 * selectMenu, then inspects the intents the app started. The bug-report test follows the chooser
 * to the send intent inside it. It reads the attached log back through the content resolver and
 * compares it with the Debug object held in the activity's private mDebug field. The support test
 * checks the view intent, then the intent held by the share action's history model.
 */
package com.zalrerio.neopard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.ActivityChooserModel;
import android.widget.ShareActionProvider;

import com.zalrerio.neopard.activities.MainActivity;

import org.junit.Test;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

/** Report a bug; the support page and the share action. */
public class MenuActionsTest extends NeopardTest {
    MainActivity main;

    @Test
    public void reportBugAttachesTheDeviceLogThroughTheProvider() throws Exception {
        main = launchWithVpnOff();
        Log.i("Neopard-Test", "line before the report");
        selectMenu(main, R.id.action_report_bug);

        // The report arrives as a chooser wrapping the send intent, so the mail intent is read
        // from its EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", attachment.getScheme());
        assertEquals("com.zalrerio.neopard.provider", attachment.getAuthority());

        Debug debug = (Debug) getField(main, "mDebug");
        Calendar now = Calendar.getInstance();
        // The log name must start with year, month, day and hour joined by dashes; Calendar months
        // count from zero, hence the +1. A run crossing an hour boundary between the report and
        // this check would not match.
        assertTrue(debug.getFileName().startsWith(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-"
                + now.get(Calendar.DATE) + "-" + now.get(Calendar.HOUR_OF_DAY) + "-"));
        String text;
        try (InputStream in = app.getContentResolver().openInputStream(attachment)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The line logged just before the report must be in the attachment, and the provider must
        // serve exactly the file Debug wrote.
        assertTrue(text.contains("Neopard-Test: line before the report\n"));
        assertEquals(text, debug.fileToString(app, debug.getFileName()));

        // A second report frees the first one.
        selectMenu(main, R.id.action_report_bug);
        // mDebug is read again because the second report replaces the object: the first one's log
        // file is gone, the new one's exists.
        assertNull(debug.getLogFile());
        assertTrue(((Debug) getField(main, "mDebug")).getLogFile().exists());
    }

    @Test
    public void supportOpensTheHelpPageAndShareOffersTheMessage() throws Exception {
        main = launchWithVpnOff();
        selectMenu(main, R.id.action_open_support);
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(main.getString(R.string.help_url), help.getDataString());

        // The share intent is looked up in the chooser model of the provider's default history
        // file.
        Intent share = ActivityChooserModel.get(main, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(main.getString(R.string.share_message), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
