/*
 * Shows RestoreItems in checked text rows. The check state and title of each row come from the
 * item at that position. getSelectedItem returns the first item whose itemSelected flag is set.
 */
package com.evdefen.droidbackup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

public class CheckedRestoreListAdapter extends BaseAdapter {
	Context context;
	LayoutInflater inflater;
	RestoreItems[] mItems;

	public CheckedRestoreListAdapter(Context contexts,RestoreItems[] items) {
	    this.context = contexts;
	    this.mItems = items;
	  }

	  @Override
	  public int getCount() {
	    return mItems.length;
	  }

	  @Override
	  public Object getItem(int position) {
	    return mItems[position];
	  }

	  @Override
	  public long getItemId(int position) {
	    return position;
	  }

	  
	/**
	 * The row's check mark only mirrors itemSelected; ticking it here does not change the item.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.checked_restore_list_item, parent, false);
		CheckedTextView chkTxtTitle = (CheckedTextView) itemView.findViewById(R.id.txtTitle);
		
		if(mItems[position].itemSelected){
			chkTxtTitle.setChecked(true);
		}else{
			chkTxtTitle.setChecked(false);
		}
		
		chkTxtTitle.setText(mItems[position].title);

		return itemView;
	} 	
	
	
	/**
	 * The search is in array order and stops at the first selected item, so if several are
	 * selected the earliest one wins. It returns null when the array is empty or no item is
	 * selected.
	 */
	public RestoreItems getSelectedItem(){
		 RestoreItems item = null;		
		 for (int i=0; i < mItems.length; i++) {
			 if(mItems[i].itemSelected){
				 item = mItems[i];
				 break;
			 }
		  }
		 
	     return item;		
	}
	
	

	
}
