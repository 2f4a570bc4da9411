/*
 * Binds DataImageView items to rows that hold a text and an image. Each row is tagged with an
 * ImageViewMap that carries this adapter's id and the row's current position. An optional
 * ViewListener is called with every bound row, so callers can attach their own handlers.
 */
package com.zalrerio.neopard.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrerio.neopard.R;
import com.zalrerio.neopard.model.DataImageView;
import com.zalrerio.neopard.model.ImageViewMap;

import java.util.ArrayList;

//
// ListView Adapter
//
public class ListViewAdapter extends ArrayAdapter<DataImageView> {
    public static final String TAG = "Neopard-ListViewAdapter";
    private int layoutResourceId;
    private Context context;
    private ArrayList<DataImageView> datalist;
    /**
     * Written into every row's tag, so a handler can tell which adapter a row came from.
     */
    private int adapterId = 0;
    private ViewListener mViewListener;


    public interface ViewListener {
        public void onNewAddListener(int pos, View view);
    }


    public ListViewAdapter(Context context, int layoutResourceId, ArrayList<DataImageView> mylist, int adapterId) {
        super(context, layoutResourceId, mylist);
        this.datalist = mylist;
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.adapterId = adapterId;
    }

    public int getCount() {
        return this.datalist.size();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageViewMap map = null;
        View v = convertView;
        if (v == null) {
            // The context must be an Activity, because it is cast to get the inflater.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            v = inflater.inflate(layoutResourceId, parent, false);
            map = new ImageViewMap(position, adapterId);
            v.setTag(map);
        } else {
            map = (ImageViewMap) v.getTag();
        }

        TextView tv = (TextView) v.findViewById(R.id.item_text);
        ImageView iv = (ImageView) v.findViewById(R.id.item_image);

        tv.setText(datalist.get(position).getName());
        iv.setImageDrawable(datalist.get(position).getDrawable());

        // Reset on each bind, because a recycled row's tag still holds the id and position from
        // its last use.
        map.setId(adapterId);
        map.setPosition(position);

        if (mViewListener != null) {
            // Called on every bind, including binds of recycled rows, so the listener may run more
            // than once for the same view.
            mViewListener.onNewAddListener(position, v);
        }
        return v;
    }

    /**
     * @brief set View listener
     */
    public void setViewListener(ViewListener l) {
        mViewListener = l;
    }


    public void removeViewListener() {
        mViewListener = null;
    }
}
