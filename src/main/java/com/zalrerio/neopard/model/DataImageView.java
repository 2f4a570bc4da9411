/*
 * Wraps an Application with a context and a view to give a list item its name, icon and saved-data
 * label. Each getter returns a fallback when no Application is set: a null icon, a null name and
 * an empty label.
 */
package com.zalrerio.neopard.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.zalrerio.neopard.R;
import com.zalrerio.neopard.XlstackJNI;

/**
 * @brief Class for Data Image view
 */
public class DataImageView {

    public static final String TAG = "Neopard-CustomImageView";
    private Application app;
    private View view;
    private Context context;

    /**
     * @brief set class instance variables.
     * @param app Application instance
     */
    public DataImageView(Context context, View view, Application app) {
        this.app = app;
        this.view = view;
        this.context = context;
    }

    /**
     * @brief Getter method for Application class instance.
     * @return Application instance
     */
    public Application getApplication() {
        return app;
    }

    /**
     * Get the Application icon
     * @return Drawable icon
     */
    public Drawable getDrawable() {

        Drawable appIcon = null;
        if (app != null) {
            appIcon = app.getAppIcon();
            // Uses the same lookup as the app list: the package icon by uid, then the system
            // default icon when the name is missing or loading runs out of memory.
            if (appIcon == null) {
                try {
                    PackageManager pm = context.getPackageManager();
                    String pname = pm.getNameForUid(app.getAppId());
                    appIcon = pm.getApplicationIcon(pname);
                } catch (PackageManager.NameNotFoundException | OutOfMemoryError e) {
                    appIcon = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
                }

            }
        }
        return appIcon;
    }

    public String getSavedData() {
        String result = "";
        if (app != null) {
            XlstackJNI.XlStackStatistics mStats = app.getAppStats();

			// The label text comes from the stored view's resources; a saved value of 40 gives "40
			// % " followed by the localized saved string.
			result = String.valueOf(mStats.saved) + " % " + view.getResources().getString(R.string.string_saved);
        }
        return result;
    }

    /**
     * @return Application name
     */
    public String getName() {
        if (app != null)
            return app.getAppName();

        return null;
    }
}
