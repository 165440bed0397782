/*
 * Shows AppItem entries from a list in rows built from imagelist_row_layout. For each position,
 * getView fills in the name, version, icon and checkbox state. It takes the size text from
 * sizeMnemonics, which picks a binary unit and rounds through round to two decimals.
 */
package com.evdefen.droidbackup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;

public class AppsListAdapter extends BaseAdapter {
	Context context;
	LayoutInflater inflater;
	/**
	 * The caller's list is kept by reference, so count and rows follow that list's current
	 * contents.
	 */
	ArrayList<AppItem> allApps;

	public AppsListAdapter(Context contexts,ArrayList<AppItem> apps) {
	    this.context = contexts;
	    this.allApps = apps;
	  }

	  @Override
	  public int getCount() {
	    return allApps.size();
	  }

	  @Override
	  public Object getItem(int position) {
	    return allApps.get(position);
	  }

	  @Override
	  public long getItemId(int position) {
	    return position;
	  }

	  
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Every call inflates a new row and does not reuse convertView.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.imagelist_row_layout, parent, false);
		AppItem im = (AppItem) getItem(position);
		TextView txtAppName = (TextView) itemView.findViewById(R.id.appName);
		TextView txtAppVersion = (TextView) itemView.findViewById(R.id.appVersion);
		TextView txtAppSize = (TextView) itemView.findViewById(R.id.appSize);
		ImageView imgAppIcon = (ImageView) itemView.findViewById(R.id.appIcon);
		CheckBox chkBox = (CheckBox) itemView.findViewById(R.id.check);
		
		txtAppName.setText(im.appName);
		txtAppVersion.setText(im.appVersion);
		txtAppSize.setText(sizeMnemonics(im.apkSize));
		imgAppIcon.setImageDrawable(im.appIcon);
		if(im.itemSelected){
			chkBox.setChecked(true);
		}else{
			chkBox.setChecked(false);
		}

		return itemView;
	} 
	
	/**
	 * Each unit step is a factor of 1024. For example, 500 gives "500 Bytes", 1536 gives
	 * 1536/1024.0 = 1.5, so "1.5 KB", and 2048 gives "2.0 KB" because a Double prints its decimal
	 * point.
	 */
	public String sizeMnemonics(long flSize){
		Double b=0.0;
		String fSize = null;
		// 1024,1024*1024,1024*1024*1024
		if(flSize < 1024){
			fSize=flSize+" Bytes";
		}else if(flSize < 1024*1024){
			// For 1300, 1300/1024.0 = 1.26953..., which rounds to 1.27 and shows as "1.27 KB".
			b = round(flSize/1024.0,2);
			fSize=b+" KB";
		}else if(flSize < 1024*1024*1024){
			b = round(flSize/1048576.0,2);
			fSize=b+" MB";
		}else{
			b = round(flSize/1073741824.0,2);
			fSize=b+" GB";
		}
		
		return fSize;
	}
	
	public double round(double unrounded, int precision){
	    // BigDecimal keeps the exact binary value of the double, then HALF_UP rounds it at the
	    // given number of decimals, so 1.23456 with precision 2 becomes 1.23.
	    BigDecimal bd = new BigDecimal(unrounded);
	    BigDecimal rounded = bd.setScale(precision, BigDecimal.ROUND_HALF_UP);
	    return rounded.doubleValue();
	}
	
}
