/*
 * Device-admin receiver that keeps every inherited DeviceAdminReceiver callback unchanged.
 */
package com.zalrerio.neopard;

import android.app.admin.DeviceAdminReceiver;

public class DevicePolicyBroadcastReceiver extends DeviceAdminReceiver{

}
