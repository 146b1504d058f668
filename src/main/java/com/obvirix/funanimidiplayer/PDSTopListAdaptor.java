/*
 * Renders each PDSTopList entry by inflating the given layout when no recycled view is supplied
 * and showing only the entry's display name; the folder is never displayed.
 */
package com.obvirix.funanimidiplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class PDSTopListAdaptor  extends ArrayAdapter<PDSTopList> {
    private LayoutInflater mInflater;
    private Context mContext;
    private int mResource;
    private ArrayList<PDSTopList> mList;

    public PDSTopListAdaptor(Context context, int resource, ArrayList<PDSTopList> objects) {
        super(context, resource, objects);
        mContext = context;
        mResource = resource;
        mList = objects;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // mList is the list PDSTop fills after download, shared with the superclass, so new rows
        // appear once the owner calls notifyDataSetChanged; a null entry keeps the view's existing
        // text.
        PDSTopList fileData = mList.get(position);

        if (convertView == null) {
            convertView = mInflater.inflate(mResource, null);
        }

        if (fileData != null) {
            TextView tvScreenName = (TextView) convertView.findViewById(R.id.listViewPDSTop);
            tvScreenName.setText(fileData.getDisplayName());
        }

        return convertView;
    }
}
