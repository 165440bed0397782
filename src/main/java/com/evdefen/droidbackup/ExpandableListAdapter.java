/*
 * Adapts a list of header AppItems and a map from each header to its child AppItems into rows of
 * an expandable list for picking what to back up. Group and child rows reuse recycled views when
 * given, and each row's check state is copied from its item's itemSelected flag. Ticking a group's
 * checkbox writes itemSelected on that header and on all of its children, then
 * notifyDataSetChanged makes the list redraw from the updated flags. The header list and child map
 * are held by reference, so the caller and the adapter share the same items and their selection
 * state.
 */
package com.evdefen.droidbackup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

	private Context _context;
	private List<AppItem> _listDataHeader; // header items
	// child items keyed by their header item
	private HashMap<AppItem, List<AppItem>> _listDataChild;

	public ExpandableListAdapter(Context context, List<AppItem> listDataHeader,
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
		// Ids are plain positions and hasStableIds returns false, so ids carry no meaning across
		// data changes.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		final AppItem childItem = getChild(groupPosition, childPosition);
		final String childText = childItem.appName;

		// A recycled row is reused as it is, so each field below must be set again to drop the
		// previous item's icon, text and check state.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.custom_backup_item,
					null);
		}

		CheckedTextView txtListChild = (CheckedTextView) convertView
				.findViewById(R.id.lblListItem);
		ImageView imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
		// Children of the first group get fixed icons by position: 0 outgoing, 1 incoming, 2
		// missed.
		if (groupPosition == 0) { // Call History
			switch (childPosition) {
			case 0:
				imgIcon.setImageResource(R.drawable.ic_btn_outgoing);
				break;
			case 1:
				imgIcon.setImageResource(R.drawable.ic_btn_incoming);
				break;
			case 2:
				imgIcon.setImageResource(R.drawable.ic_btn_missed);
				break;
			}

		} else {
			// Every other group shows the child item's own drawable.
			imgIcon.setImageDrawable(childItem.appIcon);
		}

		txtListChild.setText(childText);
		// Both branches are needed because a recycled view still carries the check state of the
		// row it last showed.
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

		// A header with no map entry counts as zero children instead of throwing.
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
		final AppItem parentItem = getGroup(groupPosition);
		String headerTitle = parentItem.appName;
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.custom_backup_group,
					null);
		}

		ImageView imgIndicator = (ImageView) convertView
				.findViewById(R.id.expandIndicator);

		// Only groups 0 and 3 show an expand/collapse arrow; groups 1 and 2 show a fixed icon in
		// the same view regardless of expansion.
		if (groupPosition == 0 || groupPosition == 3) {
			if (isExpanded) {
				imgIndicator.setImageResource(R.drawable.navigation_collapse);
			} else {
				imgIndicator.setImageResource(R.drawable.navigation_expand);
			}
		}
		if (groupPosition == 1) {
			imgIndicator.setImageResource(R.drawable.ic_contacts_backup);
		}
		if (groupPosition == 2) {
			imgIndicator.setImageResource(R.drawable.ic_sms_backup);
		}

		TextView lblListHeader = (TextView) convertView
				.findViewById(R.id.lblListHeader);

		lblListHeader.setText(headerTitle);
		final CheckBox chkSelect = (CheckBox) convertView
				.findViewById(R.id.chkSelect);

		if (parentItem.itemSelected) {
			chkSelect.setChecked(true);
		} else {
			chkSelect.setChecked(false);
		}
		// A new listener replaces the one from the view's previous use on each bind, so the
		// closure refers to this group's item and position.
		chkSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// isChecked already holds the state the click produced, so that state is pushed to
				// every child and to the header.
				if (chkSelect.isChecked()) {
					List<AppItem> allChildItems = _listDataChild
							.get(parentItem);

					if (allChildItems != null) {
						for (int i = 0; i < allChildItems.size(); i++) {
							allChildItems.get(i).itemSelected = true;
						}
					}
					_listDataHeader.get(groupPosition).itemSelected = true;
				} else {
					List<AppItem> allChildItems = _listDataChild
							.get(parentItem);

					if (allChildItems != null) {
						for (int i = 0; i < allChildItems.size(); i++) {
							allChildItems.get(i).itemSelected = false;
						}
					}
					_listDataHeader.get(groupPosition).itemSelected = false;
				}
				// Redraws the rows so child check marks and the group checkbox match the new
				// flags.
				notifyDataSetChanged();
			}
		});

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

	/**
	 * Returns the live child list for the group's header, or null when the header has no map
	 * entry; changing its items changes what the adapter shows.
	 */
	public List<AppItem> getAllChildren(int position) {
		List<AppItem> list = _listDataChild.get(_listDataHeader.get(position));

		return list;
	}
}
