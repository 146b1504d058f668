/*
 * Renders MidiFileFolder items as single text rows inflated from the given layout. Folder rows are
 * blue on black and file rows white on black. The folder at the index passed to setSelect is shown
 * yellow on dark blue. setSelect only stores the index, so colours change only when getView runs
 * again for a row.
 */
package com.obvirix.funanimidiplayer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class InkiFileAdaptor extends ArrayAdapter<MidiFileFolder>{
	  private Context mContext;
	  private int mResource;
	  private ArrayList<MidiFileFolder> mList;
	  private LayoutInflater mInflater;

	  /**
	   * -1 means nothing is selected; any index outside the list also highlights nothing.
	   */
	  private int m_nPosition=-1;
	  
	  public InkiFileAdaptor(Context context, int layoutResource, ArrayList<MidiFileFolder> objects)
	  {
	    super(context, layoutResource, objects);

	    mContext = context;
	    mResource = layoutResource;
	    mList = objects;
	    mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	  }	
	  
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent)
	  {
	    MidiFileFolder fileData = mList.get(position);

	    if (convertView == null) {
	    	// Recycled rows are reused as they are, so every branch below sets both colours to
	    	// overwrite the previous row's styling.
	    	convertView = mInflater.inflate(mResource, null);
	    }
	    
	    if (fileData != null) {
	      TextView tvScreenName = (TextView) convertView.findViewById(R.id.listViewFileName);
	      tvScreenName.setText(fileData.getDisplayName());   	      

	      if( fileData.isFolder() )
	      {	    	  
	    	  // The check compares the getFile results by reference, not by equals.
	    	  if( m_nPosition >= 0 && m_nPosition < mList.size() && fileData.getFile() == mList.get(m_nPosition).getFile() )
	    	  {
	    		  tvScreenName.setBackgroundColor(Color.rgb(0, 64,128));
	    		  tvScreenName.setTextColor(Color.rgb(240,240,100));	    		  
	    	  }
	    	  else
	    	  {
		    	  tvScreenName.setBackgroundColor(Color.rgb(0, 0,0));
	    		  tvScreenName.setTextColor(Color.rgb(0,196,255));
	    	  }
	      }
	      else
	      {
	    	  tvScreenName.setBackgroundColor(Color.rgb(0, 0,0));
	    	  tvScreenName.setTextColor(Color.rgb(255,255,255));
	      }
	    }

	    return convertView;
	  }
	  
		public void setSelect(int p_nPosition)
		{
			m_nPosition = p_nPosition;
		}
}
