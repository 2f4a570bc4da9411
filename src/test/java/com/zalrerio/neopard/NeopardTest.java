package com.zalrerio.neopard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;

import com.zalrerio.neopard.activities.InstalledApplicationHandler;
import com.zalrerio.neopard.activities.MainActivity;
import com.zalrerio.neopard.activities.SplashScreen;
import com.zalrerio.neopard.model.Preference;
import com.zalrerio.neopard.net.VpnServiceManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app as its host does: each test starts from a new process' static state. Every test
 * draws with native graphics, so that all share one sandbox, the one that loads the stack.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class NeopardTest {
    protected Application app;
    /** The "state" broadcasts of the VPN, in order. */
    protected final List<String> states = new ArrayList<String>();
    /** The main screen the last start opened. */
    protected ActivityController<MainActivity> screen;

    @Before
    public void newProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setStatic(VpnServiceManager.class, "mXlstackIface", null);
        setStatic(VpnServiceManager.class, "mVpnServiceManager", null);
        setStatic(VpnServiceManager.class, "mSettings", new XlstackJNI.XlstackConfig());
        setStatic(VpnServiceManager.class, "mIsStarted", false);
        setStatic(VpnServiceManager.class, "mIsVpnConnected", false);
        setStatic(VpnServiceManager.class, "mRemoteDisconnect", true);
        setStatic(VpnServiceManager.class, "mNetworkIsUp", false);
        setStatic(VpnServiceManager.class, "mSoftApRunning", false);
        setStatic(VpnServiceManager.class, "mRecoveryDelay", VpnServiceManager.DEFAULT_RECOVERY_DELAY);
        setStatic(VpnServiceManager.class, "mDeviceId", null);
        setStatic(XlstackJNI.class, "connectionStatus", XlstackJNI.XLSTACK_DISCONNECTED);
        MainActivity.mConnectVpn = false;
        MainActivity.mQuitActivity = false;
        MainActivity.mBootInProgress = false;
        MainActivity.mContext = null;
        VpnServiceManager.mContext = null;
        InstalledApplicationHandler.getApplicationList().clear();
        ShadowVpnBuilder.revoked = false;
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("state"));
            }
        }, new IntentFilter("state"));
    }

    static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object getStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static Object getField(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** The launcher's start: splash, its timer, then MainActivity as the splash starts it. */
    protected MainActivity launch() {
        SplashScreen splash = openSplash().get();
        ShadowLooper.idleMainLooper(SplashScreen.SPLASH_TIMEOUT, TimeUnit.MILLISECONDS);
        return start(nextStartedActivity(splash).intent).get();
    }

    /** The splash screen as the launcher opens it. */
    protected ActivityController<SplashScreen> openSplash() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(SplashScreen.class, launcher).setup();
    }

    /** A start after the first one, which switched the VPN on: no setup. */
    protected MainActivity launchAgain() {
        new Preference(app).setVpnStateConnected(true);
        return launchAsLeft();
    }

    /** A start after the first one: no setup, the VPN state as the user left it. */
    protected MainActivity launchAsLeft() {
        new Preference(app).setFirstRun(false);
        return launch();
    }

    /** The user picks an entry of the screen's menu. */
    protected static void selectMenu(MainActivity main, int id) throws Exception {
        main.onOptionsItemSelected(((Menu) getField(main, "mMenu")).findItem(id));
    }

    /** The next activity the app started, taken off both of Robolectric's lists. */
    protected static ShadowActivity.IntentForResult nextStartedActivity(Activity activity) {
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** A start after the user refused the VPN prompt: the VPN stays off. */
    protected MainActivity launchWithVpnOff() {
        Preference pref = new Preference(app);
        pref.setVpnServiceRevoked(true);
        pref.setVpnStateConnected(false);
        return launchAsLeft();
    }

    protected ActivityController<MainActivity> start(Intent intent) {
        screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return screen;
    }

    /** The device's mobile network is up. */
    protected void mobileNetworkUp() {
        networkUp(ConnectivityManager.TYPE_MOBILE);
    }

    protected NetworkInfo networkUp(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        return info;
    }

    /** Connects from a later start, through the VPN prompt. */
    protected VpnServiceManager connect() throws InterruptedException {
        MainActivity main = launchAgain();
        VpnServiceManager service = acceptVpnPrompt(main);
        awaitState("CONNECTED");
        return service;
    }

    /** The user accepts the system's VPN prompt, then the system starts the service the app asked for. */
    protected VpnServiceManager acceptVpnPrompt(MainActivity main) {
        ShadowActivity.IntentForResult prompt = nextStartedActivity(main);
        shadowOf(main).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        return startRequestedService();
    }

    /** The service the app asked for, started as the system would start it. */
    protected VpnServiceManager startRequestedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return null;
        }
        VpnServiceManager service = Robolectric.buildService(VpnServiceManager.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what the stack's own thread posts to the main thread until the state is broadcast. */
    protected void awaitState(String state) throws InterruptedException {
        for (int i = 0; i < 400 && !(states.size() > 0 && states.get(states.size() - 1).equals(state)); i++) {
            Thread.sleep(5);
            idle();
        }
    }

    /** A package installed on the device. */
    protected void installApp(String packageName, String label, int uid, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        info.requestedPermissions = permissions.length == 0 ? null : permissions;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Traffic figures for the stack stand-in: one line per uid. */
    protected void writeStats(long[]... lines) throws IOException {
        try (FileWriter out = new FileWriter(new File(app.getFilesDir(), "xlstack_stats"))) {
            for (long[] line : lines) {
                StringBuilder text = new StringBuilder();
                for (long value : line) {
                    text.append(value).append(' ');
                }
                out.write(text.toString().trim() + "\n");
            }
        }
    }
}
