/*
 * Shows a list of apps with their data use and a summary pie chart of data saved versus consumed,
 * reading statistics from the native stack through VpnServiceManager's JNI object. On resume and
 * on each local "stats" broadcast it redraws the summary, then refreshes every listed app's stats
 * and re-sorts the list. The sort order is loaded from and saved to Preference and changed through
 * a popup opened by MainActivity's sort action. The list, adapter, views and stats buffers are
 * static, so every instance of the fragment shares them.
 */
package com.zalrerio.neopard.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zalrerio.neopard.R;
import com.zalrerio.neopard.XlstackJNI;
import com.zalrerio.neopard.adapters.AppListAdapter;
import com.zalrerio.neopard.model.Application;
import com.zalrerio.neopard.model.Preference;
import com.zalrerio.neopard.net.VpnServiceManager;
import com.zalrerio.neopard.widget.PieChartView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DataUsageControl extends Fragment implements AdapterView.OnItemSelectedListener, MainActivity.SortActionListener {
	/**
	 * These values double as popup menu indexes: onSortActionListener checks the item whose index
	 * equals mSortType, so the menu order must match these numbers.
	 */
	public static final int SORT_BY_NAME = 0;
	public static final int SORT_BY_VOLUME = 1;
    public static final int SORT_BY_SAVING_IN_BYTES = 2;
    public static final int SORT_BY_SAVING_IN_PERCENT = 3;
    public static final String TAG = "Neopard-DataUsageControl";

    private static ListView listViewApps;
    private static AppListAdapter mAdapter;
    private static View rootView;
    
	private static PieChartView mPieChart;
	private static List<Application> listApps = null;
    /**
     * Buffers filled by get_stats_by_uid; mStats is reused for the summary and for each app in
     * turn, mGlobalStats only for the adapter's global total.
     */
    private static XlstackJNI.XlStackStatistics mStats = new XlstackJNI.XlStackStatistics();
    private static XlstackJNI.XlStackStatistics mGlobalStats = new XlstackJNI.XlStackStatistics();
    private TextView mTvSaved;
    private TextView mTvConsumed;
    private TextView mTvSavedPercentage;

    /**
     * Default only until onCreateView loads the stored sort type.
     */
    private int mSortType = SORT_BY_SAVING_IN_BYTES;
    private Preference mPreference;
    private Context context;

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts are handled only while the
     * fragment is resumed.
     */
    private BroadcastReceiver mStatsBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updatePieChart();
			refreshDataControlView();
		}
    };
    
    /**
     * Sorts in place with the largest value first and ties broken by case-insensitive name; an
     * unknown type leaves the list unchanged.
     */
    private void sortAppsBy(List<Application> list, int type) {
    	switch (type) {
    	case SORT_BY_NAME:
			Collections.sort(list, new Comparator<Application>() {
				@Override
				public int compare(Application app1, Application app2) {
	
					// Sort according to the application name
					return app1.getAppName().compareToIgnoreCase(app2.getAppName());
				}
			});
    		break;
    		
    	case SORT_BY_VOLUME:
			Collections.sort(list, new Comparator<Application>() {
				@Override
				public int compare(Application app1, Application app2) {
					XlstackJNI.XlStackStatistics stats1 = app1.getAppStats();
					XlstackJNI.XlStackStatistics stats2 = app2.getAppStats();
									
					if (stats1.total_data > stats2.total_data)
						return -1;
					else if (stats1.total_data < stats2.total_data)
						return 1;

					// Last step is sorting according to the application name
					return app1.getAppName().compareToIgnoreCase(app2.getAppName());
				}
			});
    		break;
    		
    	case SORT_BY_SAVING_IN_BYTES:
			Collections.sort(list, new Comparator<Application>() {
				@Override
				public int compare(Application app1, Application app2) {
					XlstackJNI.XlStackStatistics stats1 = app1.getAppStats();
					XlstackJNI.XlStackStatistics stats2 = app2.getAppStats();

					// Bytes saved is total_data minus total_compressed; for example 1000 and 600
					// gives 400, ranking above an app with 900 and 600, which gives 300.
					if ((stats1.total_data - stats1.total_compressed) > (stats2.total_data - stats2.total_compressed))
						return -1;
					else if ((stats1.total_data - stats1.total_compressed) < (stats2.total_data - stats2.total_compressed))
						return 1;

					// Last step is sorting according to the application name
					return app1.getAppName().compareToIgnoreCase(app2.getAppName());
				}
			});
    		break;
    		
    	case SORT_BY_SAVING_IN_PERCENT:
			Collections.sort(list, new Comparator<Application>() {
				@Override
				public int compare(Application app1, Application app2) {
					XlstackJNI.XlStackStatistics stats1 = app1.getAppStats();
					XlstackJNI.XlStackStatistics stats2 = app2.getAppStats();
									
					// saved is compared as is; updatePieChart treats it as a percentage out of
					// 100.
					if (stats1.saved > stats2.saved)
						return -1;
					else if (stats1.saved < stats2.saved)
						return 1;

					// Last step is sorting according to the application name
					return app1.getAppName().compareToIgnoreCase(app2.getAppName());
				}
			});
    		break;

    	default:
    		break;
    	} /* switch */
    } /* sortAppsBy() */
    
    /**
     * Sorts the shared list in place, then notifies the adapter so the list redraws in the new
     * order.
     */
    private void sortAppsBy(int type) {
    	sortAppsBy(listApps, type);
		mAdapter.notifyDataSetChanged();
    }
    
    public void refreshDataControlView() {
    	// Does nothing until onCreateView has built the adapter.
    	if (mAdapter != null) {
    		/* Grab updated global stats */
            if (VpnServiceManager.getXlstackJNIObject() != null) {
            	// UID 0 is queried for the overall totals given to the adapter; without a JNI
            	// object the previous values are passed again.
            	VpnServiceManager.getXlstackJNIObject().get_stats_by_uid(0, mGlobalStats);
            }
    		AppListAdapter.updateGlobalData(mGlobalStats.total_data);

    		/* Grab individual stats by UIDs */
    		for (int index = 0; index < mAdapter.getCount(); index++) {
    			// Items come from the list view, whose adapter is backed by listApps, so each
    			// index maps to one application.
    			Application app = (Application) listViewApps.getItemAtPosition(index);
                if (VpnServiceManager.getXlstackJNIObject() != null) {
                	VpnServiceManager.getXlstackJNIObject().get_stats_by_uid(app.getAppId(), mStats);
                }
                app.setAppStats(mStats);
    		} /* for */
    		// Re-sorted after the refresh because three of the four orders depend on the stats
    		// just read.
    		sortAppsBy(mSortType);
        }
    }
    
    public void updatePieChart() {
        if (VpnServiceManager.getXlstackJNIObject() != null) {
        	VpnServiceManager.getXlstackJNIObject().get_stats_by_uid(0, mStats);
        }

        mPieChart.setOriginAngle(-90);
        mPieChart.removeAllSlices();
        // A zero saving is drawn as 1 so the green slice is never empty, while the white slice
        // still uses 100 minus saved; for example saved 30 gives slices of 30 and 70.
        mPieChart.addSlice((mStats.saved==0)?1:mStats.saved, Color.parseColor("#ff669900"));
        mPieChart.addSlice(100-mStats.saved, Color.parseColor("#ffffff"));

        mTvSavedPercentage.setText(mStats.saved + rootView.getResources().getString(R.string.percent_saved_in_data_plan));

        String sign = "";
        // Compressed bytes can exceed the original data, making the difference negative; it is
        // then formatted as a positive size with a leading minus, so 500 data and 700 compressed
        // shows a minus before 200 bytes.
        long saved = mStats.total_data - mStats.total_compressed;
        if (saved < 0) {
        	saved = -saved;
        	sign="-";
        }
		mTvSaved.setText(sign + Formatter.formatFileSize(context, saved) + " " +
				rootView.getResources().getString(R.string.saved_in_data_plan));
		mTvConsumed.setText(Formatter.formatFileSize(context, mStats.total_compressed) + " " +
				rootView.getResources().getString(R.string.consumed_in_data_plan));
		// Called after all slices are added, so the path is built from the full set.
		mPieChart.generatePath();
	} /* updatePieChart() */
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Every static field is rebound here, so the most recently created instance owns the
		// shared views and adapter.
		rootView = inflater.inflate(R.layout.fragment_control, container, false);
		context = getActivity();
		mPreference = new Preference(context);

		//Restore mSortType from preferences
		mSortType = mPreference.getSortType();
		
		listApps = InstalledApplicationHandler.getApplicationList();
		mAdapter = new AppListAdapter(context, listApps);
		listViewApps = (ListView) rootView.findViewById(R.id.listViewApps);
		listViewApps.setAdapter(mAdapter);
		listViewApps.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// Initialize Summary View
		mTvSaved = (TextView) rootView.findViewById(R.id.header_control_saved);
		mTvConsumed = (TextView) rootView.findViewById(R.id.header_control_consumed);
		mTvSavedPercentage = (TextView) rootView.findViewById(R.id.header_control_percentage);
		mPieChart = (PieChartView) rootView.findViewById(R.id.app_pie_chart);
		
		((MainActivity) context).setSortActionListener(this);
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
        updatePieChart();
		refreshDataControlView();
		// The view is refreshed once before the receiver is registered, so it is current even if
		// no broadcast arrives.
		LocalBroadcastManager.getInstance(context).registerReceiver(mStatsBroadcastReceiver, new IntentFilter("stats"));
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(mStatsBroadcastReceiver);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
	
	@Override
	public void onSortActionListener() {
		LinearLayout view = (LinearLayout) rootView.findViewById(R.id.summary_layout);
		PopupMenu popup = new PopupMenu(context, view);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.sort_list_menu, popup.getMenu());
		// Checks only the menu item for the current sort type.
		for (int index = 0; index<popup.getMenu().size(); index++)
			popup.getMenu().getItem(index).setChecked(index == mSortType);
		
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.sort_by_name:
					mSortType = SORT_BY_NAME;
					break;
					
				case R.id.sort_by_volume:
					mSortType = SORT_BY_VOLUME;
					break;
					
				case R.id.sort_by_saving_in_bytes:
					mSortType = SORT_BY_SAVING_IN_BYTES;
					break;
					
				case R.id.sort_by_saving_in_percent:
					mSortType = SORT_BY_SAVING_IN_PERCENT;
					break;
					
				// An unknown item keeps the previous sort type, which is still saved and applied.
				default:
					Log.e(TAG, "Unknown sort type selected !");
					break;
				}
				mPreference.setSortType(mSortType);
				sortAppsBy(mSortType);
				return true;
			}} );
		popup.show();
	}
}
