/*
 * Binds a list of Application entries to rows that show the name, icon, saved percentage, total
 * traffic, saved bytes and a progress bar. getView reads each item's statistics object and fills
 * either a recycled row or a newly inflated one. A long press asks for confirmation and, on yes,
 * clears that uid's statistics through the native stack object. The static global_data, set by
 * updateGlobalData, is shared by every instance and decides whether the bars show the saved value
 * or zero.
 */
package com.zalrerio.neopard.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrerio.neopard.R;
import com.zalrerio.neopard.XlstackJNI;
import com.zalrerio.neopard.model.Application;
import com.zalrerio.neopard.net.VpnServiceManager;

import java.util.List;

@SuppressLint("DefaultLocale")
public class AppListAdapter extends BaseAdapter {
    public static final String TAG = "Neopard-AppListAdapter";
    private Context context;
    private List<Application> apps;
    public static final int VIBRATOR_DELAY_MS = 100;
    private Vibrator mVibrator = null;
    /**
     * Shared by all adapter instances; while it is 0, every progress bar is set to 0.
     */
    private static long global_data = 0;

    public AppListAdapter(Context context, List<Application> listItems) {
        this.context = context;
        this.apps = listItems;
    }

    public int getCount() {
        return apps.size();
    }

    @Override
    public Application getItem(int aPosition) {
        // Returns null when the list is null; otherwise a position out of range throws from
        // List.get.
        return apps != null ? apps.get(aPosition) : null;
    }

    @Override
    public long getItemId(int anId) {
        // The row position itself serves as the id.
        return anId;
    }

    public View getView(int aPosition, View convertView, ViewGroup aViewGroup) {
        Application app = getItem(aPosition);
        TextView tv = null;
        ImageView iv = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row is reused as it is, and every field below is rewritten, so no value from
        // its previous item remains.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.app_item_list, aViewGroup, false);

        XlstackJNI.XlStackStatistics mStats = app.getAppStats();

        // Appliaction Name
        tv = (TextView) convertView.findViewById(R.id.title);
        tv.setText(app.getAppName());

        // Application Icon :
        iv = (ImageView) convertView.findViewById(R.id.icon);
        Drawable appIcon = app.getAppIcon();
        // Falls back to the package icon looked up by uid, and then to the system default icon
        // when the name is not found or loading runs out of memory.
        if (appIcon == null) {
            try {
                PackageManager pm = context.getPackageManager();
                String pname = pm.getNameForUid(app.getAppId());
                appIcon = pm.getApplicationIcon(pname);

            } catch (PackageManager.NameNotFoundException|OutOfMemoryError e) {
                appIcon = context.getResources()
                        .getDrawable(android.R.drawable.sym_def_app_icon);
            }
        }
        iv.setImageDrawable(appIcon);

        // Saved in % :
        tv = (TextView) convertView.findViewById(R.id.summary);
        tv.setText("" + mStats.saved + " %");
        // Received /sent data:
        tv = (TextView) convertView.findViewById(R.id.report1);
        // A total of zero means no traffic was counted, so a message replaces the byte count.
        if (mStats.total_data != 0) {
            tv.setText(convertView.getResources().getString(R.string.string_total) + " " + Formatter.formatFileSize(context, mStats.total_data));
        } else {
            tv.setText(convertView.getResources().getString(R.string.string_no_traffic));
        }

        // Saved data
        tv = (TextView) convertView.findViewById(R.id.report2);
        if (mStats.total_data != 0) {
            // Negative when the compressed size exceeds the original: a total of 1000 and a
            // compressed size of 1200 give -200, which is shown as "-" before the formatted 200
            // bytes.
            long data = mStats.total_data - mStats.total_compressed;
            String sign = "";
            if (data < 0) {
                data = -data;
                sign = "-";
            }
            tv.setText(sign + Formatter.formatFileSize(context, data) + " " + convertView.getResources().getString(R.string.string_saved_traffic));
        } else {
            tv.setText(convertView.getResources().getString(R.string.string_no_traffic));
        }
        // Because rows are recycled, the same row view may later be stored on another Application.
        app.setAppView(convertView);

        // Percentage saving bar
        ProgressBar mProgress = (ProgressBar) convertView.findViewById(R.id.progress);
        // The bar shows the saved percentage only after a non-zero global total has been set
        // through updateGlobalData.
        if (global_data != 0) {
            int saved = (int) mStats.saved;
            mProgress.setProgress(saved);
        } else {
            mProgress.setProgress(0);
        }

        // Adding long click implementation
        convertView.setTag(aPosition);
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(final View v) {
                final int position = (Integer) v.getTag();
                String app_name = apps.get(position).getAppName();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // The vibrator service is looked up on the first long press and kept for later
                // ones.
                if (mVibrator == null) {
                    mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                }
                mVibrator.vibrate(VIBRATOR_DELAY_MS);
                builder.setMessage(R.string.ssl_alert_dialog_message).setTitle(app_name);
                builder.setPositiveButton(R.string.ssl_alert_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Application app = getItem(position);
                        XlstackJNI jni_object = VpnServiceManager.getXlstackJNIObject();
                        // Statistics are cleared by uid in the native stack object held by
                        // VpnServiceManager.
                        jni_object.clear_stats_by_uid(app.getAppId());
                    }
                });

                builder.setNegativeButton(R.string.ssl_alert_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });
        return convertView;
    }

    /**
     * Sets the shared total that gates the progress bars in every adapter.
     */
    public static void updateGlobalData(long data) {
        global_data = data;
    }
}
