/*
 * Shows an AlertDialog for the VPN options: SSL interception, use over Wi-Fi, a JPEG compression
 * level with a live preview image, and a keyguard button. Widget listeners change only the
 * in-memory Settings object. The Save button persists it, then pushes the values to the native
 * stack object if one exists, sends a Wi-Fi-preference intent to the running service's network
 * listener and refreshes the home widget. Both buttons start the VPN when the activity is flagged
 * setup_required. The parent context is kept in a static field and cast to MainActivity, so it
 * must be a MainActivity.
 */
package com.zalrerio.neopard.net;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.zalrerio.neopard.R;
import com.zalrerio.neopard.activities.MainActivity;
import com.zalrerio.neopard.model.Preference;
import com.zalrerio.neopard.widget.MainWidget;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VpnConfigDialog {
    public static final String TAG = "Neopard-VpnConfigDialog";

    private Preference mPreference;

    /**
     * Pending edits from the dialog. show reloads it from storage each time, so edits from a
     * dialog closed without saving do not carry over.
     */
    private Preference.Settings settings;

    // TODO: there must be a cleaner way to achieve this from inside this class
    public static Context mParentContext = null;
    public static VpnConfigDialog mInstance;

    private View mView = null;

    private SeekBar mJpeglevelSeekBar;

    private CheckBox mEnableWifiCheckbox;

    private CheckBox mSslSupportCheckbox;

    private Button mKeyguard_disable_btn;

    DialogInterface.OnClickListener mNegativeButtonListener;

    /**
     * Both widgets are null until show has run, hence the checks. The SSL box ends up checked only
     * when appForeground is true and the activity reports an installed CA. The keyguard button is
     * shown and enabled only when the device is secured and the phone was locked by this app.
     */
    public void setSslSupport(boolean appForeground) {
        MainActivity activity = (MainActivity)mParentContext;

        if (mSslSupportCheckbox != null) {
            mSslSupportCheckbox.setChecked(
                    appForeground
                            && activity.hasSSLCA());
        }

        if (mKeyguard_disable_btn != null) {
            if (activity.isDeviceSecured() && mPreference.isPhoneLockedByUs()) {
                mKeyguard_disable_btn.setEnabled(true);
                mKeyguard_disable_btn.setVisibility(View.VISIBLE);
            } else {
                mKeyguard_disable_btn.setEnabled(false);
                mKeyguard_disable_btn.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * A null context leaves mPreference and settings null, so show() on that instance throws.
     * mInstance always points at the most recently constructed dialog.
     */
    public VpnConfigDialog(Context context) {
        if (context != null) {
            mParentContext = context;
            mPreference = new Preference(mParentContext);
            settings = new Preference.Settings();
        }
        mInstance = this;
    }

    /**
     * Each call inflates a new layout and builds a new dialog. The widget fields are rebound to
     * the new layout's views.
     */
    public void show() {

        final LayoutInflater inflater = (LayoutInflater) mParentContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final AlertDialog.Builder builder = new AlertDialog.Builder(mParentContext);
        final View layout = inflater.inflate(R.layout.vpn_config_dialog,
                null, false);

        final MainActivity activity = (MainActivity)mParentContext;

        // Only the layout from the first show is kept in mView.
        if (mView == null) {
            mView = layout;
        }

        // Loads persisted values into settings before the widgets are initialised.
        mPreference.restoreSettings(settings);

        mKeyguard_disable_btn = (Button)layout.findViewById(R.id.keyguard_disable_btn);
        // The button is hidden when the device is not secured, but its click listener is still
        // attached.
        if (!activity.isDeviceSecured()) {
            mKeyguard_disable_btn.setEnabled(false);
            mKeyguard_disable_btn.setVisibility(View.INVISIBLE);
        }

        mKeyguard_disable_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MainActivity activity = (MainActivity)mParentContext;
                // Check if phone is locked using Neopard
                if (!activity.isDeviceSecured() && mPreference.isKeyguardDisabled()) {
                    Toast.makeText(mParentContext,
                            mParentContext.getResources().getString(R.string.toast_screen_lock_action),
                            Toast.LENGTH_LONG).show();
                    // TODO:  We should ideally handle screen unlock activity here.
                }
                // Runs whether or not the toast was shown.
                activity.keyguardDisable();
            }
        });

        mSslSupportCheckbox = (CheckBox)layout.findViewById(R.id.enable_security);
        // setChecked runs before the listener is attached, so no change callback fires here. As a
        // result, settings.ssl_supported can stay true from storage while the box shows unchecked,
        // if no CA is present.
        mSslSupportCheckbox.setChecked(mPreference.isSslSupported() && activity.hasSSLCA());
        mSslSupportCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final MainActivity activity = (MainActivity)mParentContext;
                // Tries to install the CA only when the box is checked and none is present. If the
                // install throws, the box is unchecked, which calls this listener again with
                // false.
                if (isChecked && !activity.hasSSLCA()) {
                    try {
                        settings.ssl_supported = true;
                        activity.installSSLCA();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mSslSupportCheckbox.setChecked(false);
                    }
                }

                // This assignment overrides the one inside the try, so the saved value always
                // matches the box's final state.
                settings.ssl_supported = mSslSupportCheckbox.isChecked();
            }
        });

        mEnableWifiCheckbox = (CheckBox)layout.findViewById(R.id.enable_wifi);
        // Set before the listener is attached, so settings.wifi_enabled keeps its restored value
        // unless the user toggles the box.
        mEnableWifiCheckbox.setChecked(mPreference.isWifiEnabled());
        mEnableWifiCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.wifi_enabled = isChecked;
            }
        });

        mJpeglevelSeekBar = (SeekBar)layout.findViewById(R.id.compression_level);
        // Set before the listener is attached, so no preview is drawn from the callback. The
        // initial preview is drawn below.
        mJpeglevelSeekBar.setProgress(mPreference.getJpegCompressionLevel());
        mJpeglevelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            // Each progress change decodes the drawable and re-encodes it at the new level, then
            // swaps the preview image.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                settings.jpeg_compression = progress;
                Bitmap bmp = compressJpegImage(mParentContext, R.drawable.ic_high_res_leopard, progress);
                ImageView image = (ImageView)layout.findViewById(R.id.image_compressed);
                image.setImageBitmap(bmp);
            }
        });

        final Bitmap bmp = compressJpegImage(mParentContext, R.drawable.ic_high_res_leopard, mPreference.getJpegCompressionLevel());
        final ImageView image = (ImageView)layout.findViewById(R.id.image_compressed);
        image.setImageBitmap(bmp);

        // Create an ArrayAdapter using the string array and a default spinner
        // layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mParentContext,
                R.array.server_list, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        builder.setView(layout)
                .setTitle(R.string.app_name)
                .setCancelable(true)
                .setPositiveButton(mParentContext.getResources().getString(R.string.action_save), new DialogInterface.OnClickListener() {
                    // Persists first, so the stored values match what is sent on to the native
                    // stack and the service.
                    public void onClick(DialogInterface dialog, int id) {
                        mPreference.saveSettings(settings);
                        // Only a level of exactly 100 turns the four compression flags off.
                        boolean doCompress = settings.jpeg_compression != 100;

                        if (VpnServiceManager.getXlstackJNIObject() != null) {
                            // The gzip argument is the default constant, not
                            // settings.gzip_compression. The JPEG level is scaled to 0 to 40: 50
                            // gives 20, and 100 gives 40.
                            VpnServiceManager.getXlstackJNIObject().set_config(
                                    Preference.DEFAULT_GZIP_COMPRESSION,
                                    doCompress, doCompress, doCompress, doCompress,
                                    ((settings.jpeg_compression * 40) / 100),
                                    settings.ssl_supported,
                                    settings.background_disabled,
                                    mPreference.getCacheSizeInMb(),
                                    settings.wifi_enabled);
                        }

                        if (VpnServiceManager.mVpnServiceManager != null) {
                            String ACTION_WIFI_PREF_CHANGED =
                                    "com.zalrerio.neopard.intent.action.WIFI_PREF_CHANGED";
                            Intent wifiPrefChanged = new Intent(ACTION_WIFI_PREF_CHANGED);
                            // Calls the service's network listener directly with a custom action
                            // intent, instead of sending a broadcast.
                            VpnServiceManager.mVpnServiceManager.mNetworkStateListener.
                                    onReceive(mParentContext,wifiPrefChanged);
                        }
                        MainWidget.updateMainWidget(mParentContext, VpnServiceManager.isConnected());

                        // After setup, the first save or cancel clears the flag and starts the
                        // VPN, so this happens only once.
                        if (activity.setup_required) {
                            activity.setup_required = false;
                            activity.startVpnService();
                        }
                    }
                })
                .setNegativeButton(mParentContext.getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int id) {
                        builder.setCancelable(true);
                        if (activity.setup_required) {
                            activity.setup_required = false;
                            activity.startVpnService();
                        }
                    }
                })
                .show();
    }

    /**
     * Builds the preview. The level is scaled with integer division by factor = value * 40 / 100,
     * so 50 gives 20, 99 gives 39 and 2 gives 0. The image is encoded to JPEG in memory and
     * decoded back, so the returned bitmap shows the compression artefacts.
     */
    public Bitmap compressJpegImage(Context context, int resId, int compressionValue) {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int factor = (compressionValue * 40) / 100;

        Bitmap bitmap1 = BitmapFactory.decodeResource(context.getResources(), resId);

        // On failure the code only logs. Decoding the empty buffer then returns null, which is
        // passed to setImageBitmap.
        if (!bitmap1.compress(Bitmap.CompressFormat.JPEG, factor, bos)) {
            Log.e(TAG, "Unable to compress JPEG image");
        }

        byte [] b = bos.toByteArray();

        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    /**
     * Unlike the preview method, this uses compressionValue unscaled as the JPEG quality. On
     * success the source file is deleted. Any failure in decode, open, compress or close deletes
     * the target instead. A missing source returns before the target is created.
     */
    public void compressJpegImage(File src, File trgt, int compressionValue) {
        InputStream in;
        try {
            in = new FileInputStream(src);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            try {
                OutputStream out = new FileOutputStream(trgt);
                try {
                    if (bitmap.compress(Bitmap.CompressFormat.JPEG, compressionValue, out)) {
                        src.delete();
                    } else {
                        // The exception is caught by the Throwable handler below, which removes
                        // the partial target file.
                        throw new Exception("Failed to save the image as a JPEG");
                    }
                } finally {
                    out.close();
                }
            }
            catch (Throwable e) {
                trgt.delete();
                e.printStackTrace();
            }
        }
        finally {
            // The input stream is closed on every path after it was opened, including failures.
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
