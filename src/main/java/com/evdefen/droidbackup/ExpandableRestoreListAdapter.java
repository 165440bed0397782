/*
 * Adapts header AppItems and their child lists into an expandable list used when choosing what to
 * restore. It keeps the same data layout as the backup adapter, but group rows carry no checkbox:
 * a group shows only a title and an expand/collapse arrow, which is hidden when its child list is
 * empty. Child rows show a check mark taken from each item's itemSelected flag, and
 * setAllChildrenFalse clears those flags for one group without calling notifyDataSetChanged
 * itself.
 */
package com.evdefen.droidbackup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class ExpandableRestoreListAdapter extends BaseExpandableListAdapter {

	private Context _context;
	private List<AppItem> _listDataHeader; // header items
	// child items keyed by their header item
	private HashMap<AppItem, List<AppItem>> _listDataChild;

	public ExpandableRestoreListAdapter(Context context,
			List<AppItem> listDataHeader,
			HashMap<AppItem, List<AppItem>> listChildData) {
		this._context = context;
		this._listDataHeader = listDataHeader;
		this._listDataChild = listChildData;
	}

	@Override
	public AppItem getChild(int groupPosition, int childPosititon) {
		// Throws if the header has no entry in the map, since get then returns null;
		// getChildrenCount reports zero for such a group.
		return this._listDataChild.get(this._listDataHeader.get(groupPosition))
				.get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		final AppItem childItem = getChild(groupPosition,
				childPosition);
		final String childText = childItem.appName;
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.custom_restore_item,
					null);
		}

		CheckedTextView txtListChild = (CheckedTextView) convertView
				.findViewById(R.id.lblListItem);
		ImageView imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);

		// Children of every group except index 3 share one file icon; group 3 children show their
		// own drawable.
		if (groupPosition != 3) {
			imgIcon.setImageResource(R.drawable.backup_file);
		} else {
			imgIcon.setImageDrawable(childItem.appIcon);
		}

		txtListChild.setText(childText);
		// Both branches are needed because a recycled view keeps the check state of the row it
		// last showed.
		if (childItem.itemSelected) {
			txtListChild.setChecked(true);
		} else {
			txtListChild.setChecked(false);
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {

		int count = 0;

		if (this._listDataChild.get(this._listDataHeader.get(groupPosition)) != null) {
			count = this._listDataChild.get(
					this._listDataHeader.get(groupPosition)).size();
		}

		return count;
	}

	@Override
	public AppItem getGroup(int groupPosition) {
		return this._listDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this._listDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		AppItem parentItem = getGroup(groupPosition);
		String headerTitle = parentItem.appName;

		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.custom_restore_group,
					null);
		}

		ImageView imgIndicator = (ImageView) convertView
				.findViewById(R.id.expandIndicator);


			// Every group gets the arrow here, set from its current expanded state.
			if (isExpanded) {
				imgIndicator.setImageResource(R.drawable.navigation_collapse);
			} else {
				imgIndicator.setImageResource(R.drawable.navigation_expand);
			}


		// Hidden only for an existing empty list; a null list, meaning no map entry, leaves the
		// arrow visible. INVISIBLE keeps the view's space in the layout, unlike GONE.
		if (getAllChildren(groupPosition) != null
				&& getAllChildren(groupPosition).size() <= 0) {
			imgIndicator.setVisibility(View.INVISIBLE);
		} else {
			imgIndicator.setVisibility(View.VISIBLE);
		}
		TextView lblListHeader = (TextView) convertView
				.findViewById(R.id.lblListHeader);
		lblListHeader.setText(headerTitle);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public boolean checkToTick(int position) {
		List<AppItem> list = _listDataChild
				.get(_listDataHeader.get(position));
		return false;
	}

	public List<AppItem> getAllChildren(int position) {
		List<AppItem> list = _listDataChild.get(_listDataHeader.get(position));

		return list;
	}

	/**
	 * Needs a map entry for the group's header; clears each child's flag in place, so the list
	 * shows it only after a later refresh.
	 */
	public void setAllChildrenFalse(int position) {
		List<AppItem> list = _listDataChild.get(_listDataHeader.get(position));
		for (int i = 0; i < list.size(); i++) {
			list.get(i).itemSelected = false;
		}

	}
}
