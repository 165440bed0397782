/*
 * Supplies list rows from two parallel arrays. The titles decide the row count and the item for
 * each position, and the position doubles as the row id. getView inflates a row and puts in the
 * title and icon at that index.
 */
package com.evdefen.droidbackup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The drawer's rows: titles and icons are parallel arrays, each row an icon and its title.
 */
public class MenuListAdapter extends BaseAdapter {
	Context context;
	String[] mTitle;
	int[] mIcon;

	public MenuListAdapter(Context context, String[] title, int[] icon) {
		this.context = context;
		this.mTitle = title;
		this.mIcon = icon;
	}

	/**
	 * The count comes from the titles alone, so the icon array must be at least as long, or
	 * getView throws ArrayIndexOutOfBoundsException.
	 */
	@Override
	public int getCount() {
		return mTitle.length;
	}

	@Override
	public Object getItem(int position) {
		return mTitle[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is ignored, so every call inflates a new row.
		View itemView = inflater.inflate(R.layout.icon_title_row, parent, false);
		((TextView) itemView.findViewById(R.id.rowTitle)).setText(mTitle[position]);
		((ImageView) itemView.findViewById(R.id.rowIcon)).setImageResource(mIcon[position]);
		return itemView;
	}
}
