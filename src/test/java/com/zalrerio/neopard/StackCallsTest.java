/*
 * Checks the static XlstackJNI callbacks the stack makes once the VPN service runs: uid-to-name
 * lookup, store origin, base uid and foreground. Each test starts the service through launchAgain
 * and acceptVpnPrompt. It then sets what Robolectric's package and activity managers report, such
 * as installed packages, installer names and running processes. The process lists form chains of
 * clients: each entry names, by importanceReasonPid, the process that keeps it alive.
 */
package com.zalrerio.neopard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import org.junit.Test;

import java.util.Arrays;

/** The calls the stack makes into Java once the service runs. */
public class StackCallsTest extends NeopardTest {

    /**
     * A later start with the VPN on, whose prompt is accepted so the service is created and
     * started; the returned service is unused.
     */
    void startService() {
        acceptVpnPrompt(launchAgain());
    }

    /**
     * The process name is "p" plus the pid; the tests pass 0 for both reason fields when a process
     * has no client.
     */
    static RunningAppProcessInfo process(int uid, int pid, int importance, int reasonCode, int reasonPid) {
        RunningAppProcessInfo info = new RunningAppProcessInfo("p" + pid, pid, null);
        info.uid = uid;
        info.importance = importance;
        info.importanceReasonCode = reasonCode;
        info.importanceReasonPid = reasonPid;
        return info;
    }

    @Test
    public void packageNamesAndStoreOrigin() {
        // Two packages with different installers: mail from com.android.vending, notes from
        // another store.
        installApp("com.example.mail", "Mail", 10001, DataUsageTest.INTERNET);
        installApp("com.example.notes", "Notes", 10005);
        app.getPackageManager().setInstallerPackageName("com.example.mail", "com.android.vending");
        app.getPackageManager().setInstallerPackageName("com.example.notes", "org.example.store");
        startService();

        // The expected answers are fixed labels for these two system uids, the package name for an
        // installed uid, and null for an unknown one.
        assertEquals("Mediaserver process", XlstackJNI.get_package_name(1013));
        assertEquals("Log daemon", XlstackJNI.get_package_name(1036));
        assertEquals("com.example.mail", XlstackJNI.get_package_name(10001));
        assertNull(XlstackJNI.get_package_name(10099));

        // Only the package from com.android.vending counts as from the store; another installer or
        // a missing package gives false.
        assertTrue(XlstackJNI.is_package_from_store("com.example.mail"));
        assertFalse(XlstackJNI.is_package_from_store("com.example.notes"));
        assertFalse(XlstackJNI.is_package_from_store("com.example.missing"));
    }

    @Test
    public void baseUidAndForegroundFollowTheClientChain() throws Exception {
        startService();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Expected: 10001's base uid is 10002, its direct service client. It counts as foreground
        // because the chain goes on to the foreground 10003. A process without a client, or
        // without an entry, keeps its own uid.
        int inUse = RunningAppProcessInfo.REASON_SERVICE_IN_USE;
        // A service of 10001 used by 10002, whose provider is used by the foreground 10003.
        shadowOf(am).setProcesses(Arrays.asList(
                process(10001, 100, RunningAppProcessInfo.IMPORTANCE_SERVICE, inUse, 200),
                process(10002, 200, RunningAppProcessInfo.IMPORTANCE_VISIBLE, RunningAppProcessInfo.REASON_PROVIDER_IN_USE, 300),
                process(10003, 300, RunningAppProcessInfo.IMPORTANCE_FOREGROUND, 0, 0),
                process(10004, 400, RunningAppProcessInfo.IMPORTANCE_BACKGROUND, 0, 0)));
        assertEquals(10002, XlstackJNI.get_base_uid(10001));
        assertTrue(XlstackJNI.is_foreground_app(10001));
        assertEquals(10003, XlstackJNI.get_base_uid(10003));
        assertTrue(XlstackJNI.is_foreground_app(10003));
        assertEquals(10004, XlstackJNI.get_base_uid(10004));
        assertFalse(XlstackJNI.is_foreground_app(10004));
        assertEquals(10099, XlstackJNI.get_base_uid(10099));
        assertFalse(XlstackJNI.is_foreground_app(10099));

        // A foreground client running as the system (uid 1000) does not count.
        shadowOf(am).setProcesses(Arrays.asList(
                process(10001, 100, RunningAppProcessInfo.IMPORTANCE_SERVICE, inUse, 200),
                process(1000, 200, RunningAppProcessInfo.IMPORTANCE_FOREGROUND, 0, 0)));
        assertFalse(XlstackJNI.is_foreground_app(10001));
        assertEquals(10001, XlstackJNI.get_base_uid(10001));

        // Two background apps each using a service of the other: both walks end.
        shadowOf(am).setProcesses(Arrays.asList(
                process(10001, 100, RunningAppProcessInfo.IMPORTANCE_SERVICE, inUse, 200),
                process(10002, 200, RunningAppProcessInfo.IMPORTANCE_SERVICE, inUse, 100)));
        // The two processes name each other as clients, so a walk that did not stop would loop.
        // The daemon thread and five-second join make the test fail instead of hang, and a stuck
        // thread cannot keep the JVM alive.
        final Object[] results = new Object[2];
        Thread walks = new Thread(new Runnable() {
            public void run() {
                results[0] = XlstackJNI.get_base_uid(10001);
                results[1] = XlstackJNI.is_foreground_app(10001);
            }
        });
        walks.setDaemon(true);
        walks.start();
        walks.join(5000);
        assertFalse(walks.isAlive());
        // The cycle yields the starting uid and no foreground.
        assertEquals(10001, results[0]);
        assertEquals(false, results[1]);
    }
}
