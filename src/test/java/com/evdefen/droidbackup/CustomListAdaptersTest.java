/*
 * Checks the expandable list adapters directly. One group holds three child items, and ticking the
 * group's checkbox must tick every child row the adapter builds, while a second tick clears the
 * children's selected flags. The restore adapter is then built over the same group list and map
 * and must show the same header and child texts.
 */
package com.evdefen.droidbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class CustomListAdaptersTest extends OnPhone {

	static AppItem item(String name) {
		AppItem item = new AppItem();
		item.appName = name;
		return item;
	}

	@Test
	public void tickingAGroupHeaderTicksAllItsChildren() {
		// A launched activity provides the context and themes the adapters inflate with.
		launch(true);
		AppItem calls = item("Call History");
		List<AppItem> children = List.of(item("Outgoing"), item("Incoming"), item("Missed"));
		HashMap<AppItem, List<AppItem>> map = new HashMap<AppItem, List<AppItem>>();
		map.put(calls, children);
		ExpandableListView parent = new ExpandableListView(activity);
		ExpandableListAdapter adapter = new ExpandableListAdapter(activity, List.of(calls), map);

		View group = adapter.getGroupView(0, false, null, parent);
		assertEquals("Call History", ((TextView) group.findViewById(R.id.lblListHeader)).getText().toString());
		group.findViewById(R.id.chkSelect).performClick();
		assertTrue(((CheckBox) group.findViewById(R.id.chkSelect)).isChecked());
		for (int i = 0; i < children.size(); i++) {
			// Each child view is built after the group click, so its checked state comes from the
			// children's selected flags.
			CheckedTextView row = (CheckedTextView) adapter.getChildView(0, i, false, null, parent).findViewById(R.id.lblListItem);
			assertTrue(row.isChecked());
		}
		group.findViewById(R.id.chkSelect).performClick();
		// The second click clears the selection on the items themselves, as checked on the last
		// child.
		assertFalse(children.get(2).itemSelected);

		// The same group and map are reused, so the restore adapter reads the items just changed.
		ExpandableRestoreListAdapter restore = new ExpandableRestoreListAdapter(activity, List.of(calls), map);
		assertEquals("Call History",
				((TextView) restore.getGroupView(0, true, null, parent).findViewById(R.id.lblListHeader)).getText().toString());
		assertEquals("Missed",
				((CheckedTextView) restore.getChildView(0, 2, true, null, parent).findViewById(R.id.lblListItem)).getText().toString());
	}
}
