package com.zalrerio.neopard;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part: Robolectric's package manager has no package-monitor callbacks, which the share
 * action's chooser model registers. Registering does nothing here.
 */
@Implements(className = "com.android.internal.content.PackageMonitor")
public class ShadowPackageMonitor {

    @Implementation
    protected void register(Context context, UserHandle user, Handler handler) {
    }

    @Implementation
    protected void unregister() {
    }
}
