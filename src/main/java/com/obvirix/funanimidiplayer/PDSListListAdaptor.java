/*
 * Turns each PDSListList entry into a list row by inflating the given layout when no recycled view
 * is supplied and writing the entry's title and uploader ID into two TextViews of that layout.
 */
package com.obvirix.funanimidiplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class PDSListListAdaptor extends ArrayAdapter<PDSListList> {
    private LayoutInflater mInflater;
    private Context mContext;
    private int mResource;
    private ArrayList<PDSListList> mList;

    public PDSListListAdaptor(Context context, int resource, ArrayList<PDSListList> objects) {
        super(context, resource, objects);
        mContext = context;
        mResource = resource;
        mList = objects;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // mList is the same list given to the superclass, so entries the owner adds to it appear
        // after notifyDataSetChanged; a null entry leaves the row's text as inflated or recycled.
        PDSListList fileData = mList.get(position);

        if (convertView == null) {
            convertView = mInflater.inflate(mResource, null);
        }

        if (fileData != null) {
            TextView tvScreenName = (TextView) convertView.findViewById(R.id.listViewPDSList);
            tvScreenName.setText(fileData.getTitle());

            TextView textID = (TextView) convertView.findViewById(R.id.listViewPDSListID);
            textID.setText(fileData.getUploaderID());
        }

        return convertView;
    }
}
