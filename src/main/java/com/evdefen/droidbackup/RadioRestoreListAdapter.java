/*
 * Shows an array of RestoreItems as checkable text rows, each with the item's title and checked
 * when its itemSelected flag is set. getSelectedItem hands back the first flagged item.
 */
package com.evdefen.droidbackup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

public class RadioRestoreListAdapter extends BaseAdapter
{
	Context context;
	RestoreItems mItems[];
	LayoutInflater inflater;
	
	public RadioRestoreListAdapter(
			Context context,
			RestoreItems items[]
			)
	{
		this.context = context;
		// Keeps the caller's array reference, so flag changes made to those items show on the next
		// redraw.
		this.mItems = items;	
	}
	
	@Override
	public int getCount()
	{
		return mItems.length;
	}

	@Override
	public Object getItem(int position)
	{
		return mItems[position];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Each call inflates a fresh row instead of using convertView.
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
		View itemView = inflater.inflate(R.layout.radio_restore_list_item,parent, false);	
		
		CheckedTextView txtTitle = (CheckedTextView) itemView.findViewById(R.id.txtTitle);
	
		if(mItems[position].itemSelected)
		{
			txtTitle.setChecked(true);
		}
		else
		{
			txtTitle.setChecked(false);
		}
		
		txtTitle.setText(mItems[position].title);
		return itemView;
	}

	/**
	 * Returns the first item flagged as selected, or null when none is; any later flagged items
	 * are ignored.
	 */
	public RestoreItems getSelectedItem()
	{
		RestoreItems res = null;
		
		for(int i = 0; i < mItems.length; i++)
		{
			if(mItems[i].itemSelected)
			{
				res = mItems[i];
				break;
			}
		}
		
		return res;
	}
	
}
