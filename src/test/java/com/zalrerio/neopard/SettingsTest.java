/*
 * Exercises the settings dialog opened from the menu, the HTTPS certificate install it can lead
 * to, and the screen-lock removal. Each test starts with launchWithVpnOff and drives dialogs by
 * clicking their buttons. It calls idle so posted work runs, then checks both the stored
 * Preference values and the configuration the stack reports through get_config. Answers from the
 * system's install and device-admin screens are fed back to the activity with receiveResult.
 */
package com.zalrerio.neopard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.security.KeyChain;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.zalrerio.neopard.activities.MainActivity;
import com.zalrerio.neopard.model.Preference;
import com.zalrerio.neopard.net.VpnServiceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;

/** The settings dialog, the HTTPS CA install and the screen-lock removal. */
public class SettingsTest extends NeopardTest {
    MainActivity main;

    /**
     * Picks the settings entry and returns the dialog StartTest.settingsDialog finds by its
     * compression_level view, or null if none is showing.
     */
    AlertDialog openSettings() throws Exception {
        selectMenu(main, R.id.action_setting);
        return StartTest.settingsDialog();
    }

    /**
     * Reads the stack's current configuration into a fresh object, so each call reflects what the
     * app last handed over.
     */
    XlstackJNI.XlstackConfig stackConfig() {
        XlstackJNI.XlstackConfig config = new XlstackJNI.XlstackConfig();
        VpnServiceManager.getXlstackJNIObject().get_config(config);
        return config;
    }

    /** The stack's certificate, where its ssl_cert names it. */
    byte[] putCertificate() throws Exception {
        // Copies the test resource into the app's files directory and returns the certificate's
        // DER encoding, for a byte-for-byte comparison with the install intent.
        try (InputStream pem = getClass().getResourceAsStream("/ssl_ca.pem")) {
            byte[] bytes = pem.readAllBytes();
            Files.write(new File(app.getFilesDir(), "ssl_ca.pem").toPath(), bytes);
            return CertificateFactory.getInstance("X509")
                    .generateCertificate(new java.io.ByteArrayInputStream(bytes)).getEncoded();
        }
    }

    @Test
    public void saveStoresTheSettingsAndHandsThemToTheStack() throws Exception {
        main = launchWithVpnOff();
        AlertDialog dialog = openSettings();
        SeekBar quality = (SeekBar) dialog.findViewById(R.id.compression_level);
        ImageView preview = (ImageView) dialog.findViewById(R.id.image_compressed);
        CheckBox wifi = (CheckBox) dialog.findViewById(R.id.enable_wifi);
        // What the dialog shows before any save: quality 50, a rendered preview, wifi on, HTTPS
        // off.
        assertEquals(50, quality.getProgress());
        assertNotNull(((BitmapDrawable) preview.getDrawable()).getBitmap());
        assertTrue(wifi.isChecked());
        assertFalse(((CheckBox) dialog.findViewById(R.id.enable_security)).isChecked());

        // Moving the bar re-renders the preview, so the drawable is fetched again and must still
        // hold a bitmap.
        quality.setProgress(75);
        BitmapDrawable rendered = (BitmapDrawable) preview.getDrawable();
        assertNotNull(rendered.getBitmap());
        wifi.setChecked(false);
        // Save is the positive button; idle lets the posted work that forwards the settings run
        // before the checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Preference pref = new Preference(app);
        assertEquals(75, pref.getJpegCompressionLevel());
        assertFalse(pref.isWifiEnabled());
        // The preference keeps the slider's 75 while the stack gets 30, a value on the stack's own
        // smaller scale.
        assertEquals(30, stackConfig().jpeg_level);
        assertTrue(stackConfig().jpeg_compress);
        assertFalse(stackConfig().wifi_enabled);

        // Cancel keeps what is stored.
        dialog = openSettings();
        ((SeekBar) dialog.findViewById(R.id.compression_level)).setProgress(10);
        // The negative button discards the slider move to 10.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(75, pref.getJpegCompressionLevel());
    }

    @Test
    public void qualityIsScaledToTheStackRangeAndFullQualityTurnsCompressionOff() throws Exception {
        main = launchWithVpnOff();
        // Rows are slider, expected stack level, compression expected on (1) or off (0). The
        // expected levels fit slider × 40 / 100 rounded down: 99 gives 39.6, so 39; 75 gave 30
        // above. At 100 the level is 40, but both JPEG compression and PNG-to-WebP must be off; 0
        // gives 0 with both still on.
        int[][] levels = {{99, 39, 1}, {100, 40, 0}, {0, 0, 1}};
        for (int[] level : levels) {
            AlertDialog dialog = openSettings();
            ((SeekBar) dialog.findViewById(R.id.compression_level)).setProgress(level[0]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(level[1], stackConfig().jpeg_level);
            // The 1 or 0 becomes the boolean that both flags must equal.
            assertEquals(level[2] == 1, stackConfig().jpeg_compress);
            assertEquals(level[2] == 1, stackConfig().png_to_webp);
        }
    }

    @Test
    public void httpsBoxInstallsTheStackCertificate() throws Exception {
        main = launchWithVpnOff();
        // The certificate file is written before the box is ticked; without it the first-run test
        // sees no install.
        byte[] certificate = putCertificate();
        AlertDialog dialog = openSettings();
        ((CheckBox) dialog.findViewById(R.id.enable_security)).setChecked(true);
        // Ticking the box first shows a confirmation with the confirm_disable_keyguard message;
        // its positive button leads on to the install.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.confirm_disable_keyguard), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The install is an activity started for result, carrying the same bytes putCertificate
        // returned.
        ShadowActivity.IntentForResult install = nextStartedActivity(main);
        assertEquals(KeyChain.createInstallIntent().getAction(), install.intent.getAction());
        assertArrayEquals(certificate, install.intent.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE));
        // An OK result turns SSL support on without the app having locked the phone itself.
        shadowOf(main).receiveResult(install.intent, Activity.RESULT_OK, null);
        Preference pref = new Preference(app);
        assertTrue(pref.isSslSupported());
        assertFalse(pref.isPhoneLockedByUs());

        // A refused install turns HTTPS support off.
        ((CheckBox) dialog.findViewById(R.id.enable_security)).setChecked(true);
        // The same dialog's box is ticked and confirmed again, this time to be answered with a
        // cancel.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        install = nextStartedActivity(main);
        shadowOf(main).receiveResult(install.intent, Activity.RESULT_CANCELED, null);
        assertFalse(pref.isSslSupported());
    }

    @Test
    public void firstRunOffersTheCertificateOnlyWhenTheStackHasOne() throws Exception {
        // A plain launch is a first run; its latest dialog is accepted here, and with no
        // certificate file no install is started.
        main = launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // No ssl_ca.pem: nothing to install.
        assertNull(nextStartedActivity(main));

        // Once the file exists, installSSLCA is called directly, and its confirmation must lead to
        // an install intent carrying certificate bytes.
        putCertificate();
        main.installSSLCA();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(nextStartedActivity(main).intent.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE));
    }

    @Test
    public void screenLockRemovalAsksForDeviceAdminFirst() throws Exception {
        // With keyguard removal stored before the launch, the start itself asks for device admin
        // as its first activity for result.
        new Preference(app).setKeyguardDisable(true);
        main = launchWithVpnOff();
        ShadowActivity.IntentForResult request = nextStartedActivity(main);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());

        // Refused: nothing changes.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // After a refusal no toast is shown and FLAG_DISMISS_KEYGUARD stays clear on the window.
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // Accepted: the system makes the app an admin, the password is reset, the keyguard dismissed.
        main.keyguardDisable();
        request = nextStartedActivity(main);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, DevicePolicyBroadcastReceiver.class);
        // The receiver must be listed as active admin before the OK result; the app then sets an
        // empty password, stores the keyguard state, toasts and dismisses the keyguard.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals("", shadowOf(dpm).getLastSetPassword());
        assertTrue(new Preference(app).isKeyguardDisabled());
        assertEquals(main.getString(R.string.toast_screen_lock_removed), ShadowToast.getTextOfLatestToast());
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);
    }
}
