/*
 * Stores the app's options in three private Android SharedPreferences files. The settings file
 * holds named option keys and also one integer policy per uid string. The roaming and general
 * profile files each hold one boolean per app string. Each setter opens an editor, writes one or
 * more keys and commits synchronously; each getter reads with a default constant from this class,
 * so a key that was never written reads as that default. Settings is an in-memory snapshot of a
 * subset of the options: saveSettings writes it in one commit and restoreSettings fills it from
 * the getters.
 */
package com.zalrerio.neopard.model;

import android.content.Context;
import android.content.SharedPreferences;

public class Preference {
    public static final String TAG = "Neopard-Preference";

    /**
     * Mutable in-memory copy of the dialog-editable options. Every field starts at its default
     * constant, and nothing here touches storage. saveSettings and restoreSettings move seven of
     * these fields; they do not read or write phone_locked.
     */
    public static class Settings {

        /**
         * Key strings in the settings file. Changing one leaves values saved under the old string
         * unread, so the getter falls back to its default.
         */
        public static final String JPEG_COMPRESSION = "jpeg_compression";
        public static final String GZIP_COMPRESSION = "gzip_compression";
        public static final String DRE_SUPPORTED = "dre_support";

        public static final String SSL_SUPPORTED = "ssl_support";

        public static final String BACKGROUND_DISABLED = "background_disabled";

        public static final String WIFI_ENABLED = "wifi_enable";

        public static final String PHONE_LOCKED = "phone_locked";

        /**
         * The same "server" key is used by setSelectedServer, getSelectedServer, saveSettings and
         * restoreSettings.
         */
        public static final String SELECTED_SERVER = "server";

        public int jpeg_compression = DEFAULT_JPEG_COMPRESSION;
        public int gzip_compression = DEFAULT_GZIP_COMPRESSION;
        public boolean dre_supported = DEFAULT_DRE_SUPPORT;
        public boolean ssl_supported = DEFAULT_SSL_SUPPORT;
        public boolean background_disabled = DEFAULT_BACKGROUND_DISABLED;
        public boolean wifi_enabled = DEFAULT_WIFI_ENABLED;
        public boolean phone_locked = DEFAULT_PHONE_LOCKED;
        public int server = DEFAULT_SERVER;

        /**
         * Resets only the fields of this object to the defaults; persisted values are unchanged
         * until saveSettings is called.
         */
        public void reset() {
            jpeg_compression = DEFAULT_JPEG_COMPRESSION;
            gzip_compression = DEFAULT_GZIP_COMPRESSION;
            dre_supported = DEFAULT_DRE_SUPPORT;
            ssl_supported = DEFAULT_SSL_SUPPORT;
            background_disabled = DEFAULT_BACKGROUND_DISABLED;
            wifi_enabled = DEFAULT_WIFI_ENABLED;
            phone_locked = DEFAULT_PHONE_LOCKED;
            server = DEFAULT_SERVER;
        }
    }

    /**
     * Written with putLong and read with getLong. Storing this key as an int elsewhere would make
     * getLong throw ClassCastException.
     */
    public static final String CACHE_SIZE = "cache_size";

    /**
     * File names passed to getSharedPreferences. A profile's per-app flags live under these names.
     */
    public static final String GENERAL_PROFILE_PREFERENCES = "general_profile_preferences";
    public static final String ROAMING_PROFILE_PREFERENCES = "roaming_profile_preferences";
    public static final String SETTINGS_PREFERENCES = "settings_preferences";

    public static final String SORT_PREFERENCE = "sort_preference";

    public static final String VPN_STATE_CONNECTED = "vpn_state_connected";

    public static final String VPN_REVOKED = "neopard_vpn_revoked";

    public static final String KEYGUARD_DISABLE = "keyguard_disable";

    public static final String FIRST_RUN = "first_run";

    /**
     * Returned by getApplicationPolicy for any uid that has no stored entry.
     */
    public static final int DEFAULT_DATA_POLICY = 0;
    public static final int DEFAULT_SORT_TYPE = 2;
    public static final int DEFAULT_CACHE_SIZE = 256;
    public static final boolean DEFAULT_BACKGROUND_DISABLED = false;
    public static final boolean DEFAULT_WIFI_ENABLED = true;
    public static final int DEFAULT_SERVER = 0;
    public static final boolean DEFAULT_VPN_STATE_CONNECTED = false;
    public static final boolean DEFAULT_VPN_REVOKED = false;

    /**
     * Default read by isKeyguardDisabled when KEYGUARD_DISABLE was never written.
     */
    public static final boolean DEFAULT_KEYGUARD_DISABLE = false;
    public static final boolean DEFAULT_DISABLE_KEYGUARD = false;
    public static final boolean DEFAULT_PHONE_LOCKED = false;

    /**
     * Stored on a 0 to 100 scale. VpnConfigDialog multiplies by 40 and divides by 100 before use,
     * so this default of 50 becomes a quality of 20.
     */
    public static final int DEFAULT_JPEG_COMPRESSION = 50;
    /**
     * Read by getGzipCompressionLevel when nothing is stored.
     */
    public static final int DEFAULT_GZIP_COMPRESSION = 6;
    public static final boolean DEFAULT_DRE_SUPPORT = true;
    public static final boolean DEFAULT_SSL_SUPPORT = false;

    public static final boolean DEFAULT_FIRST_RUN = true;

    private Context context;

    private SharedPreferences mSettingsPreferences;

    private SharedPreferences mRoamingProfilePreferences;
    private SharedPreferences mGeneralProfilePreferences;

    /**
     * Opens all three preference files once. Each getter and setter on this instance reuses these
     * handles.
     */
    public Preference(Context context) {
        this.context = context;

        mSettingsPreferences = this.context.getSharedPreferences(SETTINGS_PREFERENCES, Context.MODE_PRIVATE);
        mRoamingProfilePreferences = this.context.getSharedPreferences(ROAMING_PROFILE_PREFERENCES, Context.MODE_PRIVATE);
        mGeneralProfilePreferences = this.context.getSharedPreferences(GENERAL_PROFILE_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The uid string itself is the key, in the same file as the named keys above, so a uid equal
     * to one of those names would share its entry. commit() writes synchronously, and its boolean
     * result is not checked.
     */
    public void setApplicationPolicy(String uid, int policy) {
        SharedPreferences.Editor editor = mSettingsPreferences.edit();
        editor.putInt(uid, policy);
        editor.commit();
    }

    /**
     * Returns DEFAULT_DATA_POLICY, which is 0, for a uid never set.
     */
    public int getApplicationPolicy(String uid) {
        return mSettingsPreferences.getInt(uid, DEFAULT_DATA_POLICY);
    }

    public void setSortType(int sortType) {
        SharedPreferences.Editor editor = mSettingsPreferences.edit();
        editor.putInt(SORT_PREFERENCE, sortType);
        editor.commit();
    }

    public int getSortType() {
        return mSettingsPreferences.getInt(SORT_PREFERENCE, DEFAULT_SORT_TYPE);
    }

    public void setSelectedServer(int server) {
        SharedPreferences.Editor editor = mSettingsPreferences.edit();
        editor.putInt(Preference.Settings.SELECTED_SERVER, server);
        editor.commit();
    }

    public int getSelectedServer() {
        return mSettingsPreferences.getInt(Preference.Settings.SELECTED_SERVER, DEFAULT_SERVER);
    }

    public boolean isVpnStateConnected() {
        return mSettingsPreferences.getBoolean(VPN_STATE_CONNECTED, DEFAULT_VPN_STATE_CONNECTED);
    }

    public void setVpnStateConnected(boolean connected) {
        SharedPreferences.Editor editor = mSettingsPreferences.edit();
        editor.putBoolean(VPN_STATE_CONNECTED, connected);
        editor.commit();
    }

    public boolean isKeyguardDisabled() {
        return mSettingsPreferences.getBoolean(KEYGUARD_DISABLE, DEFAULT_KEYGUARD_DISABLE);
    }

    public void setKeyguardDisable(boolean disable) {
        SharedPreferences.Editor editor = mSettingsPreferences.edit();
        editor.putBoolean(KEYGUARD_DISABLE, disable);
        editor.commit();
    }

    public void setFirstRun(boolean firstRun) {
        SharedPreferences.Editor editor = mSettingsPreferences.edit();
        editor.putBoolean(FIRST_RUN, firstRun);
        editor.commit();
    }

    public boolean getFirstRun() {
        return mSettingsPreferences.getBoolean(FIRST_RUN, DEFAULT_FIRST_RUN);
    }

    /**
     * The long is stored as given. getCacheSizeInMb narrows it to int when reading.
     */
    public void setCacheSizeInMb(long cacheSizeMegaBytes) {
        SharedPreferences.Editor editor = mSettingsPreferences.edit();
        editor.putLong(CACHE_SIZE, cacheSizeMegaBytes);
        editor.commit();
    }

    /**
     * The int default of 256 is widened to long for getLong. Casting back to int keeps only the
     * low 32 bits, so a stored value above Integer.MAX_VALUE comes back wrapped.
     */
    public int getCacheSizeInMb() {
        // Stored as a long by setCacheSizeInMb
        return (int) mSettingsPreferences.getLong(CACHE_SIZE, DEFAULT_CACHE_SIZE);
    }

    public boolean isSslSupported() {
        return mSettingsPreferences.getBoolean(Preference.Settings.SSL_SUPPORTED, DEFAULT_SSL_SUPPORT);
    }

    public void setSslSupported(boolean supported) {
        SharedPreferences.Editor editor = mSettingsPreferences.edit();
        editor.putBoolean(Preference.Settings.SSL_SUPPORTED, supported);
        editor.commit();
    }

    public boolean isBackgroundDisabled() {
        return mSettingsPreferences.getBoolean(Preference.Settings.BACKGROUND_DISABLED,
                DEFAULT_BACKGROUND_DISABLED);
    }

    public void setBackgroundDisabled(boolean disabled) {
        SharedPreferences.Editor editor = mSettingsPreferences.edit();
        editor.putBoolean(Preference.Settings.BACKGROUND_DISABLED, disabled);
        editor.commit();

    }

    public boolean isWifiEnabled() {
        return mSettingsPreferences.getBoolean(Preference.Settings.WIFI_ENABLED,
                DEFAULT_WIFI_ENABLED);
    }

    public void setWifiEnabled(boolean wifiEnabled) {
        SharedPreferences.Editor editor = mSettingsPreferences.edit();
        editor.putBoolean(Preference.Settings.WIFI_ENABLED, wifiEnabled);
        editor.commit();
    }

    /**
     * Reads the key shared with Settings.PHONE_LOCKED. Neither saveSettings nor restoreSettings
     * includes this key.
     */
    public boolean isPhoneLockedByUs() {
        return mSettingsPreferences.getBoolean(Preference.Settings.PHONE_LOCKED,
                DEFAULT_PHONE_LOCKED);
    }

    public void setPhoneLockedByUs(boolean isPhoneLocked) {
        SharedPreferences.Editor editor = mSettingsPreferences.edit();
        editor.putBoolean(Preference.Settings.PHONE_LOCKED, isPhoneLocked);
        editor.commit();
    }

    public boolean isVpnServiceRevoked() {
        return mSettingsPreferences.getBoolean(VPN_REVOKED, DEFAULT_VPN_REVOKED);
    }

    public void setVpnServiceRevoked(boolean revoked) {
        SharedPreferences.Editor editor = mSettingsPreferences.edit();
        editor.putBoolean(VPN_REVOKED, revoked);
        editor.commit();
    }

    public boolean isDreSupport() {
        return mSettingsPreferences.getBoolean(Preference.Settings.DRE_SUPPORTED, DEFAULT_DRE_SUPPORT);
    }

    public void setDreSupport(boolean supported) {
        SharedPreferences.Editor editor = mSettingsPreferences.edit();
        editor.putBoolean(Preference.Settings.DRE_SUPPORTED, supported);
        editor.commit();
    }

    /*
     * JPEG compression level
     */

    public int getJpegCompressionLevel() {
        return mSettingsPreferences.getInt(Preference.Settings.JPEG_COMPRESSION,
                DEFAULT_JPEG_COMPRESSION);
    }

    public void setJpegCompressionLevel(int compressionLevel) {
        SharedPreferences.Editor editor = mSettingsPreferences.edit();
        editor.putInt(Preference.Settings.JPEG_COMPRESSION, compressionLevel);
        editor.commit();
    }

    /*
     * GZIP compression level
     */

    public int getGzipCompressionLevel() {
        return mSettingsPreferences.getInt(Preference.Settings.GZIP_COMPRESSION,
                DEFAULT_GZIP_COMPRESSION);
    }

    public void setGzipCompressionLevel(int compressionLevel) {
        SharedPreferences.Editor editor = mSettingsPreferences.edit();
        editor.putInt(Preference.Settings.GZIP_COMPRESSION, compressionLevel);
        editor.commit();
    }

    /**
     * All seven puts go through one editor and a single commit(), so they are stored together.
     * phone_locked is not written here.
     */
    public void saveSettings(Settings settings) {
        SharedPreferences.Editor editor = mSettingsPreferences.edit();
        editor.putInt(Preference.Settings.GZIP_COMPRESSION, settings.gzip_compression);
        editor.putInt(Preference.Settings.JPEG_COMPRESSION, settings.jpeg_compression);
        editor.putBoolean(Preference.Settings.DRE_SUPPORTED, settings.dre_supported);
        editor.putBoolean(Preference.Settings.SSL_SUPPORTED, settings.ssl_supported);
        editor.putBoolean(Preference.Settings.BACKGROUND_DISABLED, settings.background_disabled);
        editor.putBoolean(Preference.Settings.WIFI_ENABLED, settings.wifi_enabled);
        editor.putInt(Preference.Settings.SELECTED_SERVER, settings.server);
        editor.commit();
    }

    /**
     * Each field is filled through its public getter. Any key not yet saved yields its default,
     * for example jpeg_compression 50 and wifi_enabled true.
     */
    public void restoreSettings(Settings settings) {
        settings.gzip_compression = getGzipCompressionLevel();
        settings.jpeg_compression = getJpegCompressionLevel();
        settings.dre_supported = isDreSupport();
        settings.ssl_supported = isSslSupported();
        settings.background_disabled = isBackgroundDisabled();
        settings.wifi_enabled = isWifiEnabled();
        settings.server = getSelectedServer();
    }

    /**
     * The roaming flag picks which profile file receives the entry. The app string is used
     * directly as the key.
     */
    public void setDataEnabledForApplication(String app, boolean enabled, boolean roaming) {
        SharedPreferences.Editor editor;
        if (roaming) {
            editor = mRoamingProfilePreferences.edit();
        } else {
            editor = mGeneralProfilePreferences.edit();
        }

        editor.putBoolean(app, enabled);
        editor.commit();
    }

    /**
     * The two profiles have different defaults for an app never stored. With roaming it reads
     * false, so data is off; without roaming it reads true, so data is on.
     */
    public boolean getDataEnabledForApplication(String app, boolean roaming) {
        boolean enabled = false;

        if (roaming) {
            enabled = mRoamingProfilePreferences.getBoolean(app, false);
        } else {
            enabled = mGeneralProfilePreferences.getBoolean(app, true);
        }

        return enabled;
    }
}
