/*
 * Sorts the installed applications into three drop zones (saving, blocked and passthrough) by each
 * one's stored policy, and lets the user move an app by long-pressing its row and dropping it on
 * another zone. Each zone is a ListView whose adapter is backed by one of the three DataImageView
 * lists. The adapters hand their row views back through onNewAddListener, where each row gets the
 * long-click listener. A long press records the row's ImageViewMap in lastViewMap, and the drop
 * handler reads it to find the source list and position. A drop therefore relies on the long press
 * that began the drag.
 */
package com.zalrerio.neopard.activities;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrerio.neopard.R;
import com.zalrerio.neopard.adapters.ListViewAdapter;
import com.zalrerio.neopard.model.Application;
import com.zalrerio.neopard.model.DataImageView;
import com.zalrerio.neopard.model.ImageViewMap;
import com.zalrerio.neopard.model.Preference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DataControlFragment extends Fragment implements ListViewAdapter.ViewListener {
	public static final String TAG = "Neopard-DataControlFragment";
	
	/**
	 * These IDs equal the Application policy values of their zones (DATA_SAVING, DATA_BLOCKED,
	 * DATA_PASSTHROUGH), so they must stay in step.
	 */
	private static final int ADAPTER_ID_NEOPARD = 0;
	private static final int ADAPTER_ID_BLOCKED = 1;
	private static final int ADAPTER_ID_PASSTHROUGH = 2;
	/**
	 * Length of the haptic pulse given when a drag starts, in milliseconds.
	 */
	private static final int VIBRATOR_PERIOD_MS = 50;
	private View rootView;

	private List<Application> listApps;
	
	private LinearLayout passthroughZone;
	private LinearLayout neopardZone;
	private LinearLayout blockedZone;
	
	/**
	 * The zone lists are fields of the fragment, so they outlive a recreated view and are handed
	 * to the new adapters on the next onCreateView.
	 */
	private ArrayList<DataImageView> blocked_list = new ArrayList<DataImageView>();
	private ArrayList<DataImageView> neopard_list = new ArrayList<DataImageView>();
	private ArrayList<DataImageView> passthrough_list = new ArrayList<DataImageView>();
	
	/**
	 * Set by the long press that starts a drag and read on drop: its id names the source zone and
	 * its position indexes that zone's list, so the list must not change between the two events.
	 */
	private ImageViewMap lastViewMap;
	private ListViewAdapter listBlockedAdapter;
	private ListViewAdapter listNeopardAdapter;
	private ListViewAdapter listPassThroughAdapter;
	private Context context;
	/**
	 * Guards the one-time fill of the zone lists; without it each new view would add every app
	 * again and create duplicates.
	 */
	private boolean initialized = false;
	private Vibrator mVibrator;
	private Preference mPreference;
	
	/**
	 * Orders a zone list by application name, ignoring case, so "alpha" comes before "Beta"; it
	 * sorts in place, so the caller must notify the adapter afterwards.
	 */
	private void sortList(ArrayList<DataImageView> list) {
		Collections.sort(list, new Comparator<DataImageView>() {
			public int compare(DataImageView dataImage1, DataImageView dataImage2) {
				Application app1 = dataImage1.getApplication();
				Application app2 = dataImage2.getApplication();
				return app1.getAppName().compareToIgnoreCase(app2.getAppName());
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Same list instance the installed-applications receiver keeps, so it holds the apps it
		// found requesting the INTERNET permission.
		listApps = InstalledApplicationHandler.getApplicationList();
		context = getActivity();
		mPreference = new Preference(context);
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		rootView = inflater.inflate(R.layout.fragment_data_control2, container, false);

		// List of Blocked Applications
		ListView blockedListView = (ListView) rootView.findViewById(R.id.blocked_app_list);
		listBlockedAdapter = new ListViewAdapter(context, R.layout.row_data_grid, blocked_list, ADAPTER_ID_BLOCKED);
		blockedListView.setAdapter(listBlockedAdapter);
		
		// List of PassThrough Applications
		ListView passthroughListView = (ListView) rootView.findViewById(R.id.passthrough_app_list);
		listPassThroughAdapter = new ListViewAdapter(context, R.layout.row_data_grid, passthrough_list, ADAPTER_ID_PASSTHROUGH);
		passthroughListView.setAdapter(listPassThroughAdapter);
		
		// List of Neopard Managed Applications
		ListView neopardListView = (ListView) rootView.findViewById(R.id.neopard_app_list);
		listNeopardAdapter = new ListViewAdapter(context, R.layout.row_data_grid, neopard_list, ADAPTER_ID_NEOPARD);
		neopardListView.setAdapter(listNeopardAdapter);
		
		// Registering the fragment lets each adapter hand back its row views through
		// onNewAddListener, where they get the long-click listener that starts a drag.
		listPassThroughAdapter.setViewListener(this);
		listNeopardAdapter.setViewListener(this);
		listBlockedAdapter.setViewListener(this);
		
		if (!initialized) {
			for (Application app: listApps) {
				DataImageView imageView = new DataImageView(context, rootView, app);
				// The stored policy picks the zone; for example a stored DATA_BLOCKED puts the
				// app's view in blocked_list.
				int policy = app.getApplicationPolicy(mPreference);
				switch (policy) {
				case Application.DATA_SAVING: // neopard managed
					neopard_list.add(imageView);
					break;
					
				case Application.DATA_BLOCKED:
					blocked_list.add(imageView);
					break;
					
				case Application.DATA_PASSTHROUGH:
					passthrough_list.add(imageView);
					break;
					
				// Any other policy puts the app in no zone, but the policy is still applied
				// below.
				default:
					break;
				} /* switch (.) */
				
				/* apply the policy saved in preferences */
				app.setApplicationPolicy(policy);
			} /* For (...) */
			
			// Each list is sorted once, after all apps are placed, and then the adapters are told
			// their data changed.
			sortList(blocked_list);
			sortList(neopard_list);
			sortList(passthrough_list);
			listBlockedAdapter.notifyDataSetChanged();
			listPassThroughAdapter.notifyDataSetChanged();
			listNeopardAdapter.notifyDataSetChanged();
			initialized  = true;
		} /* if (!initialized) */
		
		passthroughZone = (LinearLayout) rootView.findViewById(R.id.passthrough_zone);
		neopardZone = (LinearLayout) rootView.findViewById(R.id.neopard_zone);
		blockedZone = (LinearLayout) rootView.findViewById(R.id.blocked_zone);
		
		// Handle Drag Event on every zone
		passthroughZone.setOnDragListener(new DragDataViewListener());
		// Every zone gets its own listener, but they behave the same; the drop handler tells the
		// zones apart by the view it is given.
		neopardZone.setOnDragListener(new DragDataViewListener());
		blockedZone.setOnDragListener(new DragDataViewListener());

		TextView tv;
		// Set Blocking Panel
		tv = (TextView) rootView.findViewById(R.id.blocking_panel_description);
		// A zone's description text is shown only while its list is empty and hidden otherwise.
		if (blocked_list.size() == 0) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(context.getResources().getString(R.string.blocking_panel_description_string));
		} else {
			tv.setVisibility(View.GONE);
		}
		
		// Set Saving Panel
		tv = (TextView) rootView.findViewById(R.id.saving_panel_description);
		if (neopard_list.size() == 0) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(context.getResources().getString(R.string.saving_panel_description_string));
		} else {
			tv.setVisibility(View.GONE);
		}
		
		// Set PassThrough Panel
		tv = (TextView) rootView.findViewById(R.id.passthrough_panel_description);
		if (passthrough_list.size() == 0) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(context.getResources().getString(R.string.passthrough_panel_description_string));
		} else {
			tv.setVisibility(View.GONE);
		}
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	private final class DataViewLongClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			// The clip carries no data; the dragged row is passed as the local state, and its
			// ImageViewMap tag is kept in lastViewMap for the drop.
			ClipData data = ClipData.newPlainText("", "");
			View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
			v.startDrag(data, shadowBuilder, v, 0);
			lastViewMap = (ImageViewMap) v.getTag();
			mVibrator.vibrate(VIBRATOR_PERIOD_MS);
			// Returning true consumes the long press.
			return true;
		}
	}
	
	@Override
	public void onNewAddListener(int position, View view) {
		// The listener casts the row's tag to ImageViewMap, so every row passed here must carry
		// such a tag for a drag to work.
		view.setOnLongClickListener(new DataViewLongClickListener());
	}
	
	private class DragDataViewListener implements View.OnDragListener {
		@SuppressLint("CutPasteId")
		@Override
        public boolean onDrag(View v, DragEvent event) {
			TextView tv_src = null;
			TextView tv_dest = null;
			String description = null;

	        // Only ACTION_DROP does work; every other action, including the drag start, returns
	        // true so the zone keeps receiving the drag's events.
	        int dragEvent = event.getAction();
	        switch (dragEvent) {
		        case DragEvent.ACTION_DROP:
		        	ArrayList<DataImageView> targetlist = null;
		        	ArrayList<DataImageView> sourcelist = null;
		        	LinearLayout ll = (LinearLayout) v;
		        	
		        	// The target is chosen by matching the dropped-on layout with one of the three
		        	// zones; the policy starts at DATA_SAVING.
		        	int policy = Application.DATA_SAVING;
		        	if (passthroughZone.hashCode() == ll.hashCode()) {
		        		targetlist = passthrough_list;
		        		policy = Application.DATA_PASSTHROUGH;
		        		tv_dest = (TextView) rootView.findViewById(R.id.passthrough_panel_description);
		        	}
		        	else if (neopardZone.hashCode() == ll.hashCode()) {
		        		targetlist= neopard_list;
		        		policy = Application.DATA_SAVING;
		        		tv_dest = (TextView) rootView.findViewById(R.id.saving_panel_description);
		        	}
		        	else if (blockedZone.hashCode() == ll.hashCode()) {
		        		targetlist= blocked_list;
		        		policy = Application.DATA_BLOCKED;
		        		tv_dest = (TextView) rootView.findViewById(R.id.blocking_panel_description);

		        	}
		        	
		        	// The adapter ID recorded at the long press picks the source list, its
		        	// description view and the text to show if it becomes empty.
		        	switch (lastViewMap.getId()) {
		        		case ADAPTER_ID_NEOPARD:
		        			sourcelist = neopard_list;
		        			description = context.getResources().getString(R.string.saving_panel_description_string);
		        			tv_src = (TextView) rootView.findViewById(R.id.saving_panel_description);
		        			break;
		        			
		        		case ADAPTER_ID_BLOCKED:
		        			sourcelist = blocked_list;
		        			description = context.getResources().getString(R.string.blocking_panel_description_string);
		        			tv_src = (TextView) rootView.findViewById(R.id.blocking_panel_description);
		        			break;
		        			
		        		case ADAPTER_ID_PASSTHROUGH:
		        			sourcelist = passthrough_list;
		        			description = context.getResources().getString(R.string.passthrough_panel_description_string);
		        			tv_src = (TextView) rootView.findViewById(R.id.passthrough_panel_description);
		        			break;
		        		default:
		        			Log.e(TAG, "unexpected adapter ID !");
		        			break;
		        	}
		        	
		        	// The recorded position indexes the source list, and a new DataImageView is
		        	// built for the same Application rather than moving the existing view.
		        	DataImageView toclone = sourcelist.get(lastViewMap.getPosition());
		        	DataImageView clone = new DataImageView(context, rootView, toclone.getApplication());

		        	// For example, dragging from the blocked zone (ID 1) to the saving zone
		        	// appends the clone to neopard_list and sets DATA_SAVING.
		        	targetlist.add(clone);
		        	tv_dest.setVisibility(View.GONE);
		        	// Removal keeps the rest of the source list in name order, so only the target
		        	// list is re-sorted below.
		        	sourcelist.remove(toclone);
		        	if ((sourcelist.size() == 0) && (tv_src != null)) {
		        		tv_src.setVisibility(View.VISIBLE);
		        		tv_src.setText(description);
		        	}
		        	// Unlike the one-argument call in onCreateView, this form is given the
		        	// Preference object that onCreateView reads policies from.
		        	clone.getApplication().setApplicationPolicy(policy, mPreference);
		        	
		        	sortList(targetlist);
		        	
		        	// All three adapters are refreshed, since the source and target lists both
		        	// changed.
		        	listPassThroughAdapter.notifyDataSetChanged();
					listNeopardAdapter.notifyDataSetChanged();
					listBlockedAdapter.notifyDataSetChanged();
					return true;

        		default:
	        		break;
	        }

	        return true;
		}
	}
}
