/*
 * Keeps one static list of applications that request the INTERNET permission, shared with the
 * screens that call getApplicationList. The constructor scans installed packages and adds a media
 * server entry for UID 1013 if it is missing. As a broadcast receiver it then adds an app when a
 * package is installed and removes one by UID when a package is removed.
 */
package com.zalrerio.neopard.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.zalrerio.neopard.model.Application;

import java.util.ArrayList;
import java.util.List;

public class InstalledApplicationHandler extends BroadcastReceiver {
	public static final String TAG = "Neopard-InstalledApplicationHandler";

	// Application capture
	private static List<Application> mListApps = new ArrayList<>();
	private Context context = null;

	/**
	 * Linear scan by UID, so apps sharing a UID are listed only once.
	 */
	boolean hasApplicationUID(int uid) {
		for (Application app: mListApps) {
			if (uid == app.getAppId()) {
				return true;
			}
		}
		return false;
	}

	InstalledApplicationHandler(Context appContext) {
		context = appContext;
		int neopardUID = android.os.Process.myUid();
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
		for (PackageInfo pi: packages) {
			int appUID = pi.applicationInfo.uid;
			// Skips this app's own UID, any UID already listed, and packages that request no
			// permissions.
			if ((appUID == neopardUID) || 
				(hasApplicationUID(appUID)) ||
				(pi.requestedPermissions == null)) {
				continue ;
			}

			for (String s: pi.requestedPermissions) {
				if (s.equalsIgnoreCase("android.permission.INTERNET")) {
					Application app = new Application(appUID, pi.applicationInfo.loadLabel(pm).toString());
					mListApps.add(app);
					// Stops at the first match, so each package adds at most one entry.
					break ;
				}
			}
		}

		// Add the media server (UID 1013) if it was not listed above
		if (!hasApplicationUID(1013)) {
			try {
				Application app = new Application(1013, "Media Server");
				app.setAppIcon(pm.getApplicationIcon("com.android.providers.media"));
				mListApps.add(app);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Uri data = intent.getData();
		// The package name is taken from the broadcast's package URI.
		String appName = data.getEncodedSchemeSpecificPart();
		PackageManager pm = context.getPackageManager();

		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			try {
				PackageInfo pi = pm.getPackageInfo(appName, PackageManager.GET_PERMISSIONS);
				if (!hasApplicationUID(pi.applicationInfo.uid) && 
					(pi.requestedPermissions != null)) {
					
					for (int i = 0; i < pi.requestedPermissions.length; i++) {
						if (pi.requestedPermissions[i].equalsIgnoreCase("android.permission.INTERNET")) {
							Application app = new Application(pi.applicationInfo.uid, pi.applicationInfo.loadLabel(pm).toString());
							app.setAppIcon(pi.applicationInfo.loadIcon(pm));
							mListApps.add(app);
						}
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			// remove specific application from array list
			for (int index = 0;index < mListApps.size(); index++) {
				// Matched by the EXTRA_UID extra, which defaults to -1 when absent; only the first
				// entry with that UID is removed.
				if (mListApps.get(index).getAppId() == intent.getIntExtra(Intent.EXTRA_UID, -1)) {
					mListApps.remove(index);
					break;
				}
			}
		}
	}

	public static List<Application> getApplicationList() {
		return mListApps;
	}

} /* InstalledApplicationHandler */
