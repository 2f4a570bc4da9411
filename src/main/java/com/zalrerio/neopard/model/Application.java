/*
 * Holds one app's uid, name, icon, usage percentage, traffic statistics and data policy, together
 * with the list views that show it. setAppStats updates the statistics in place, so the object
 * returned by getAppStats stays current. The policy is read from and written to Preference under a
 * key built from the uid, and is pushed to the native stack object when that object exists. equals
 * and hashCode compare only the icon, uid, name and usage percentage.
 */
package com.zalrerio.neopard.model;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import com.zalrerio.neopard.XlstackJNI;
import com.zalrerio.neopard.net.VpnServiceManager;

public class Application {

	public static final String TAG = "Neopard-Application";

	/**
	 * Policy values that are stored in Preference and passed to the native stack.
	 */
	public static final int DATA_SAVING = 0;
	public static final int DATA_BLOCKED = 1;
	public static final int DATA_PASSTHROUGH = 2;

    private int data_policy = DATA_SAVING;

	/**
	 * @brief Application unique id
	 */
	private int appId;
	/**
	 * @brief Application name
	 */
	private String appName;

	/**
	 * @brief Application data saving status.
	 */
	private XlstackJNI.XlStackStatistics mStats = new XlstackJNI.XlStackStatistics();

	/**
	 * @brief Application icon drawable
	 */
	private Drawable appIcon;

	/**
	 * @brief The percentage of data used by the Application.
	 */
	private int percentageUsed;

	/**
	 * @brief the list item view showing this application.
	 */
	private View mView;

	/**
	 * @brief the per cell view of list view.
	 */
	private View mViewCell;

	public Application(final int appId, final String appName) {
		this.appId = appId;
		this.appName = appName;
	}

	/**
	 * Requires a non-null icon in the source, which is given a new Drawable from its constant
	 * state; the statistics object and the row view are shared with the source, not copied.
	 */
	public Application(final Application app) {
		this.appId = app.appId;
		this.appName = app.appName;
        this.data_policy = app.data_policy;
		this.appIcon = app.appIcon.getConstantState().newDrawable();
		this.percentageUsed = app.percentageUsed;
        this.mStats = app.mStats;
		mView = app.mView;
	}

	public View getAppView() {
		return mView;
	}

	public void setAppViewCell(View view) {
		mViewCell = view;
	}

	public View getAppViewCell() {
		return mViewCell;
	}

	public void setAppView(View view) {
		mView = view;
	}

	public XlstackJNI.XlStackStatistics getAppStats() {
		return mStats;
	}

	/**
	 * Copies each field into the existing statistics object instead of replacing it, so references
	 * already handed out by getAppStats see the new values.
	 */
	public void setAppStats(XlstackJNI.XlStackStatistics mStats) {
		this.mStats.rx = mStats.rx;
		this.mStats.tx = mStats.tx;
		this.mStats.rx_compressed = mStats.rx_compressed;
		this.mStats.tx_compressed = mStats.tx_compressed;
		this.mStats.total_data = mStats.total_data;
		this.mStats.total_compressed = mStats.total_compressed;
		this.mStats.saved = mStats.saved;
	}

	/**
	 * @return the appId
	 */
	public int getAppId() {
		return appId;
	}

	/**
	 * Set the appId
	 * 
	 * @param appId
	 *            appId to set
	 */
	public void setAppId(final int appId) {
		this.appId = appId;
	}

	/**
	 * @return the appName
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * Set the appName
	 * 
	 * @param appName
	 *            appName to set
	 */
	public void setAppName(final String appName) {
		this.appName = appName;
	}

	/**
	 * Get the Application icon
	 * 
	 * @return Drawable icon
	 */
	public Drawable getAppIcon() {
		return appIcon;
	}

	/**
	 * Set AppIcon
	 * 
	 * @param appIcon
	 *            Data drawable
	 */
	public void setAppIcon(Drawable appIcon) {
		this.appIcon = appIcon;
	}

	/**
	 * Percentage useed getter
	 * 
	 * @return the percentageUsed
	 */
	public int getPercentageUsed() {
		return percentageUsed;
	}

	/**
	 * PercentagoeUsed setter
	 * 
	 * @param percentageUsed
	 *            percentage usage of data by the application
	 */
	public void setPercentageUsed(final int percentageUsed) {
		this.percentageUsed = percentageUsed;
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals, so equal objects always have equal hash codes.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((appIcon == null) ? 0 : appIcon.hashCode());
		result = prime * result + appId;
		result = prime * result
				+ ((appName == null) ? 0 : appName.hashCode());
		result = prime * result + percentageUsed;
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Application other = (Application) obj;
		if (appIcon == null) {
			if (other.appIcon != null) {
				return false;
			}
		} else if (!appIcon.equals(other.appIcon)) {
			return false;
		}
		if (appId != other.appId) {
			return false;
		}
		if (appName == null) {
			if (other.appName != null) {
				return false;
			}
		} else if (!appName.equals(other.appName)) {
			return false;
		}
		if (percentageUsed != other.percentageUsed) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "Application [appId=" + appId + ", appName=" + appName
				+ ", percentageUsed=" + percentageUsed + "]";
	}
    
	public int getApplicationPolicy(Preference pref) {
        // The key is per uid, so appId 10045 gives "uid:10045"; the value read also replaces the
        // cached field.
        String uid = "uid:" + this.appId;
		data_policy = pref.getApplicationPolicy(uid);
		return data_policy;
	}

	public void setApplicationPolicy(int data_policy, Preference pref) {
		this.data_policy = data_policy;

		String uid = "uid:" + this.appId;
        pref.setApplicationPolicy(uid, data_policy);

		// The field and the stored preference are already updated when no native object exists;
		// only the push is skipped, and an error is logged.
		XlstackJNI xlstack = VpnServiceManager.getXlstackJNIObject();
		if (xlstack != null) {
			xlstack.set_application_data_policy(this.appId, data_policy);
		} else {
            String message = "Unable to set application policy ( " + data_policy + " )";
            Log.e(TAG, message);
        }

	}

	/**
	 * Works like the two-argument form, except that nothing is written to Preference, so the value
	 * is not saved.
	 */
	public void setApplicationPolicy(int data_policy) {
        this.data_policy = data_policy;

		XlstackJNI xlstack = VpnServiceManager.getXlstackJNIObject();
		if (xlstack != null) {
			xlstack.set_application_data_policy(this.appId, data_policy);
		} else {
            String message = "Unable to set application policy ( " + data_policy + " )";
            Log.e(TAG, message);
        }

	}
}
