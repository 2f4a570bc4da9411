/*
 * Wraps a native networking and compression stack, loaded from a native library, for the app's VPN
 * service manager. Instance methods forward calls to private native methods, adding locking,
 * boolean-to-int mapping or derived statistics where needed. Static methods turn event codes into
 * calls on the manager, keep the connection status that isVpnConnected reads, map uids to package
 * names, check a package's installer and walk chains of running processes. The constructor must
 * run first because it sets the static manager and the semaphore that the static and instance
 * methods share.
 */
package com.zalrerio.neopard;

import android.app.ActivityManager;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.zalrerio.neopard.net.VpnServiceManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class XlstackJNI {

    public static final String TAG = "Neopard-XlstackJNI.";
	/**
	 * Static, so each constructor call replaces it. report_event and clear_stats_by_uid notify
	 * whichever manager was set last, so it must be set before any event arrives.
	 */
	private static VpnServiceManager mVpnServiceManager = null;
    /**
     * A single permit with fair ordering, held around the native init, connect and stop calls and
     * only tried, never waited on, by report_event for the connected event. A semaphore is not
     * reentrant, so a thread already holding the permit blocks if it acquires it again.
     */
    private static Semaphore mutex;

    /**
     * Starts as disconnected, so isVpnConnected returns false until report_event records a
     * connected event.
     */
    private static int connectionStatus = XlstackJNI.XLSTACK_DISCONNECTED;
    public static long msec = 0;
    public static long xrd = 0;
    public static long crd = 0;
    public static long xwr = 0;
    public static long cwr = 0;
    public static long jpg = 0;

    /**
     * Filled by the native stats call for one uid; total_data, total_compressed and saved are then
     * overwritten in get_stats_by_uid from the other six fields.
     */
    public static class XlStackStatistics {
        public long rx = 0;
        public long rx_compressed = 0;
        public long tx = 0;
        public long tx_compressed = 0;
        public long jpg_in = 0;
        public long jpg_out = 0;
        public long total_data = 0;
        public long total_compressed = 0;
        public long saved = 0;

        /**
         * Called when the native lookup fails, so a failed call leaves every field zero rather
         * than values kept from an earlier call.
         */
        public void clear() {
            rx = 0;
            rx_compressed = 0;
            tx = 0;
            tx_compressed = 0;
            jpg_in = 0;
            jpg_out = 0;
            total_data = 0;
            total_compressed = 0;
            saved = 0;
        }
    }

    /**
     * Field defaults apply until get_config fills the object or the caller sets fields; the whole
     * object is passed to the native get and set calls.
     */
    public static class XlstackConfig {
        public int comp_level = 6;
        public boolean jpeg_compress = true;
        public boolean png_compress = true;
        public boolean webp_compress = true;
        public boolean png_to_webp = true;
        public int jpeg_level = 20;
        public boolean ssl_convert = true;
        public boolean background_disabled = false;
        public int cache_size = 256;
        public boolean wifi_enabled = true;
    }

    /**
     * Event codes read by report_event; attach, detach and any unlisted code fall through its
     * switch, do nothing and return 0.
     */
    public static final int XLSTACK_CONNECTED    = 1;
    public static final int XLSTACK_DISCONNECTED = 2;
    public static final int XLSTACK_PROTECT      = 3;
    public static final int XLSTACK_ATTACH       = 4;
    public static final int XLSTACK_DETACH       = 5;
    public static final int XLSTACK_STATS        = 6;

    public static final int ERROR_NEED_UPGRADE   = 205;
    public static final int ERROR_SERVER_DOWN    = 206;
    public static final int ERROR_SERVER_FAILED  = 207;
    public static final int ERROR_PROTECT_SOCKET = 208;

    /**
     * Policy values passed unchanged to set_application_data_policy.
     */
    public static final int APP_DATA_POLICY_ENABLED  = 0;
    public static final int APP_DATA_POLICY_DISABLED = 1;
    public static final int APP_DATA_POLICY_BYPASS   = 2;

    /**
     * Private, so callers reach them only through the wrapper methods below.
     */
    private native int     XlstackInit(String configFile, String path, String cachePath, String manufacturer, String model, String product, Object asset);
    private native int     XlstackConnect(String serverAddress, int serverPort, String deviceId, String imsi, String simOperatorName, String networkOperatorName, String interfaceName, int isRoaming);
    private native int     XlstackGetStatsByUid(int uid, XlStackStatistics stats);
    private native int     XlstackClearStatsByUid(int uid);
    private native int     XlstackDumpState();
    private native String  XlstackGetConfigVariable(String var, int idx);
    private native int     XlstackSetConfigVariable(String var, String value);
    private native int     XlstackGetConfig(XlstackConfig cfg);
    private native int     XlstackSetConfig(XlstackConfig cfg);
    private native int     XlstackGetSavedState(int defaultState);
    private native int     XlstackSetSavedState(int state);
    private native int     XlstackSetAppDataPolicy(int uid, int policy);
    private native int     XlstackStart(int tunFd);
    private native void    XlstackStop();

    /**
     * The library is loaded before init because the native methods cannot run until it is linked,
     * and the semaphore is created before init because init acquires it. A nonzero init result is
     * logged and the constructor throws, so no instance is returned for a stack that failed to
     * initialise.
     */
    public XlstackJNI(VpnServiceManager vsm) {
        super();
        mVpnServiceManager = vsm;
        System.loadLibrary("NativeXlstack");
        mutex = new Semaphore(1,true);
        int init_ret = init();
        if (init_ret != 0) {
            Log.e(TAG, "Could not initialize xlstack: " + init_ret);
            throw new NullPointerException();
        }
    }

    /**
     * Returns 0 in every case except a failed protect request, which gives -1.
     */
    public static int report_event(int event, int intarg, String strarg) {
        int ret = 0;

        switch (event) {
            case XLSTACK_CONNECTED:
                // The permit is only tried: if it is held, for example while connect() is inside
                // its native call, the manager is not told, but the status below still becomes
                // connected. Waiting here on a thread that already holds the permit would never
                // return.
                if(mutex.tryAcquire()) {
                    mVpnServiceManager.XlstackConnected(strarg, intarg);
                    mutex.release();
                }
                connectionStatus = XLSTACK_CONNECTED;
                break;
            case XLSTACK_DISCONNECTED:
                // Unlike the connected case, no permit is taken before notifying the manager.
                mVpnServiceManager.XlstackDisconnected(intarg, strarg);
                connectionStatus = XLSTACK_DISCONNECTED;
                break;
            case XLSTACK_PROTECT:
                // The integer argument goes to the manager's protect call; a false result makes
                // the method return -1.
                if (!mVpnServiceManager.protect(intarg))
                    ret = -1;
                break;
            case XLSTACK_STATS:
                mVpnServiceManager.XlstackStatsUpdated(intarg);
                break;
        }

        return ret;
    }

    /**
     * Uids 1001 to 1036 map to fixed labels without a package lookup; any other uid goes to the
     * package manager.
     */
    public static String get_package_name(int app_id) {
        String pkg = null;
        switch (app_id) {
            case 1001:
                pkg = "Telephony subsystem";
                break;
            case 1002:
                pkg = "Bluetooth subsystem";
                break;
            case 1003:
                pkg = "Graphics devices";
                break;
            case 1004:
                pkg = "Input devices";
                break;
            case 1005:
                pkg = "Audio devices";
                break;
            case 1006:
                pkg = "Camera devices";
                break;
            case 1007:
                pkg = "Log devices";
                break;
            case 1008:
                pkg = "Compass device";
                break;
            case 1009:
                pkg = "Mountd socket";
                break;
            case 1010:
                pkg = "Wifi subsystem";
                break;
            case 1011:
                pkg = "Android debug bridge";
                break;
            case 1012:
                pkg = "Group for installing packages";
                break;
            case 1013:
                pkg = "Mediaserver process";
                break;
            case 1014:
                pkg = "Dhcp client";
                break;
            case 1015:
                pkg = "External storage write access";
                break;
            case 1016:
                pkg = "Vpn system";
                break;
            case 1017:
                pkg = "Keystore subsystem";
                break;
            case 1018:
                pkg = "USB devices";
                break;
            case 1019:
                pkg = "DRM server";
                break;
            case 1020:
                pkg = "MulticastDNSResponder";
                break;
            case 1021:
                pkg = "GPS daemon";
                break;
            case 1022:
                pkg = "deprecated";
                break;
            case 1023:
                pkg = "Internal media storage write access";
                break;
            case 1024:
                pkg = "MTP USB driver access";
                break;
            case 1025:
                pkg = "deprecated";
                break;
            case 1026:
                pkg = "Group for drm rpc";
                break;
            case 1027:
                pkg = "Nfc subsystem";
                break;
            case 1028:
                pkg = "External storage read access";
                break;
            case 1029:
                pkg = "Clat part of nat464";
                break;
            case 1030:
                pkg = "Loop radio devices";
                break;
            case 1031:
                pkg = "MediaDrm plugins";
                break;
            case 1032:
                pkg = "Access to installed package details";
                break;
            case 1033:
                pkg = "External storage photos access";
                break;
            case 1034:
                pkg = "External storage audio/video access";
                break;
            case 1035:
                pkg = "Access all users external storage";
                break;
            case 1036:
                pkg = "Log daemon";
                break;
            default:
                try {
                    // Only the first package listed for the uid is used. Any exception, such as
                    // one from a null or empty result, is swallowed and null is returned.
                    pkg = VpnServiceManager.mPackageManager.getPackagesForUid(app_id)[0];
                } catch (Exception ignored) {
                }
        }
        return pkg;
    }

    public static boolean is_package_from_store(String pkg) {
        boolean fromStore = false;
        try {
            // If the installer lookup throws, or returns null so that the comparison throws, the
            // result stays false.
            fromStore = VpnServiceManager.mPackageManager.getInstallerPackageName(pkg).equalsIgnoreCase("com.android.vending");
        } catch (Exception ignored) {
        }
        return fromStore;
    }

    // Follows the chain of client processes using this uid (provider/service in use) up to its base uid
    public static int get_base_uid(int app_id) {
        List<ActivityManager.RunningAppProcessInfo> procList = VpnServiceManager.mActivityManager.getRunningAppProcesses();
        // Without a process list there is no chain to follow, so the uid comes back unchanged.
        if (procList == null) {
            return app_id;
        }
        int childId = app_id;
        // A chain that comes back to a uid it has passed ends there.
        Set<Integer> passed = new HashSet<Integer>();
        // passed.add returns false for a uid already visited, which ends the loop with the app_id
        // reached so far.
        while (passed.add(childId)) {
            int pid = 0;
            // Only the first process whose uid matches is examined. A foreground process ends the
            // walk, a provider-in-use or service-in-use reason yields the client pid, and any
            // other reason ends the walk. If no process matches, pid stays 0.
            for (ActivityManager.RunningAppProcessInfo proc : procList) {
                if (proc.uid != childId)
                    continue;
                if (proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return app_id;
                }
                if (proc.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_PROVIDER_IN_USE ||
                    proc.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_SERVICE_IN_USE) {
                    pid = proc.importanceReasonPid;
                    break;
                }
                return app_id;
            }
            if (pid == 0)
                return app_id;
            int parentId = 0;
            // The client's uid is adopted only when that client is itself held by a provider or
            // service of another process, is not its own reason and has a uid different from the
            // current app_id. Otherwise, or if no process has that pid, the current app_id is
            // returned. Example: uid 10050 is in use by pid 300 of uid 10060, which is in use by
            // pid 400; app_id becomes 10060 and the walk continues from 10060.
            for (ActivityManager.RunningAppProcessInfo proc : procList) {
                if (proc.pid == pid) {
                    if ((proc.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_PROVIDER_IN_USE ||
                            proc.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_SERVICE_IN_USE) &&
                            proc.pid != proc.importanceReasonPid && proc.uid != app_id) { // only switch to parent process if uid is different
                        parentId = proc.uid;
                        app_id = parentId;
                        break;
                    }
                    return app_id;
                }
            }
            if (parentId == 0)
                return app_id;
            childId = parentId;
        }
        return app_id;
    }

    /**
     * This is true when the uid's own process is foreground, or when a process using it, directly
     * or through a chain, is foreground and does not run as the system uid.
     */
    public static boolean is_foreground_app(int app_id) {
        List<ActivityManager.RunningAppProcessInfo> procList = VpnServiceManager.mActivityManager.getRunningAppProcesses();
        // Without a process list, nothing can be judged foreground.
        if (procList == null) {
            return false;
        }
        int childId = app_id;
        // A chain that comes back to a uid it has passed ends there.
        Set<Integer> passed = new HashSet<Integer>();
        while (passed.add(childId)) {
            int pid = 0;
            // The same first-match rule as in get_base_uid: the process's own foreground state
            // returns true, and anything other than a provider or service reason returns false.
            for (ActivityManager.RunningAppProcessInfo proc : procList) {
                if (proc.uid != childId)
                    continue;
                if (proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    return true;
                if (proc.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_PROVIDER_IN_USE ||
                        proc.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_SERVICE_IN_USE) {
                    pid = proc.importanceReasonPid;
                    break;
                }
                return false;
            }
            if (pid == 0)
                return false;
            int parentId = 0;
            // The client process decides the result. Example: uid 10050 is in use by pid 300 of
            // uid 10060 and pid 300 is foreground, so the result is true; if pid 300 ran as the
            // system uid, the walk would continue only if pid 300 were itself held by another
            // process.
            for (ActivityManager.RunningAppProcessInfo proc : procList) {
                if (proc.pid == pid) {
                    // A foreground client running as the system uid does not make the served app
                    // count as foreground.
                    if (proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && proc.uid != Process.SYSTEM_UID)
                        return true;
                    if ((proc.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_PROVIDER_IN_USE ||
                            proc.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_SERVICE_IN_USE) &&
                            proc.pid != proc.importanceReasonPid && proc.uid != childId) {
                        parentId = proc.uid;
                        break;
                    }
                    return false;
                }
            }
            if (parentId == 0)
                return false;
            childId = parentId;
        }
        return false;
    }

    /**
     * Reads the manager's static config file, paths, asset object and build fields at call time,
     * so these must be set before the constructor runs.
     */
    public int init() {
        int ret;
        mutex.acquireUninterruptibly();
        ret = XlstackInit(VpnServiceManager.mConfigFile, VpnServiceManager.mFilesAbsolutePath, VpnServiceManager.mCacheAbsolutePath, Build.MANUFACTURER, Build.MODEL, Build.PRODUCT, VpnServiceManager.mAsset);
        mutex.release();
        return ret;
    }

    public int connect() {
        int ret;
        mutex.acquireUninterruptibly();
        // Server and SIM details are also read from static manager fields at call time; the
        // roaming flag is passed as 1 or 0.
        ret = XlstackConnect(VpnServiceManager.mServerAddress, VpnServiceManager.mServerPort, VpnServiceManager.mDeviceId,
                VpnServiceManager.mIMSI, VpnServiceManager.mSimOperatorName, VpnServiceManager.mNetworkOperatorName, VpnServiceManager.mInterface,
                VpnServiceManager.mIsRoaming ? 1 : 0);
        mutex.release();
        return ret;
    }

    public int get_stats_by_uid(int uid, XlStackStatistics stats) {
        int ret = XlstackGetStatsByUid(uid, stats);
        if (ret == 0) {
            // Example: with rx 800, tx 200, jpg_in 300 and jpg_out 100, total_data is 1200. With
            // rx_compressed 500 and tx_compressed 100, total_compressed is 600, so saved is 100 *
            // 600 / 1200 = 50.
            stats.total_data = stats.rx + stats.tx + (stats.jpg_in - stats.jpg_out);
            stats.total_compressed = stats.rx_compressed + stats.tx_compressed;
            // Integer division truncates the percentage. A zero total gives 0 instead of dividing
            // by zero, and a compressed total above total_data gives a negative value.
            stats.saved = (stats.total_data == 0) ? 0 : 100 * (stats.total_data - stats.total_compressed) / stats.total_data;
        } else {
            stats.clear();
        }
        return ret;
    }

    public int clear_stats_by_uid(int uid) {
        int ret = XlstackClearStatsByUid(uid);
        // The manager is told only when the native clear succeeds, so listeners refresh that uid's
        // figures after a real change.
        if (ret == 0)
            mVpnServiceManager.XlstackStatsUpdated(uid);
        return ret;
    }

    public String get_config_variable(String var, int scope) {
        // The scope is passed unchanged as the native idx argument.
        return XlstackGetConfigVariable(var, scope);
    }

    public int set_config_variable(String var, String value) {
        return XlstackSetConfigVariable(var, value);
    }

    public int get_config(XlstackConfig cfg) {
        return XlstackGetConfig(cfg);
    }

    public int set_config(XlstackConfig cfg) {
        return XlstackSetConfig(cfg);
    }

    public int set_config(int comp_level, boolean jpeg_compress, boolean png_compress, boolean webp_compress,
                          boolean png_to_webp, int jpeg_level, boolean ssl_convert, boolean background_disabled, int cache_size, boolean wifi_enabled) {
        XlstackConfig cfg = new XlstackConfig();
        cfg.comp_level = comp_level;
        cfg.jpeg_compress = jpeg_compress;
        cfg.png_compress = png_compress;
        cfg.webp_compress = webp_compress;
        cfg.png_to_webp = png_to_webp;
        cfg.jpeg_level = jpeg_level;
        cfg.ssl_convert = ssl_convert;
        cfg.background_disabled = background_disabled;
        cfg.cache_size = cache_size;
        cfg.wifi_enabled = wifi_enabled;
        // Defaults are updated before the native call and regardless of its result.
        VpnServiceManager.updateDefaultSettings(cfg);
        return XlstackSetConfig(cfg);
    }

    public int set_application_data_policy(int uid, int policy) {
        return XlstackSetAppDataPolicy(uid, policy);
    }

    public boolean get_saved_state(boolean defaultState) {
        // The default goes to native as 1 or 0, and any nonzero reply counts as true.
        int settings_state = XlstackGetSavedState(defaultState ? 1 : 0);
        return settings_state != 0;
    }

    public void set_saved_state(boolean state) {
        // The native return value is discarded.
        XlstackSetSavedState(state ? 1 : 0);
    }

    public int start(int tunFd) {
        // Hands the tun file descriptor number to the native stack; unlike init, connect and stop,
        // this call takes no permit.
        return XlstackStart(tunFd);
    }

    public void stop() {
        // Holding the permit keeps stop from overlapping init or connect, the other calls that
        // take it.
        mutex.acquireUninterruptibly();
        XlstackStop();
        mutex.release();
    }

    public static boolean isVpnConnected() {
        // Any status other than disconnected counts, so this is true from a connected event until
        // the next disconnected event.
        return connectionStatus != XLSTACK_DISCONNECTED;
    }
}
