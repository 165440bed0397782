/*
 * Stand-in for the phone's SMS store (authority "sms"), which Robolectric does not serve: a real
 * SQLite table that lists every message, takes the restored ones and deletes a conversation by its
 * thread id, as SmsBackup asks, and no more.
 */
package com.evdefen.droidbackup.phone;

import android.net.Uri;

public class SmsStore extends TableStore {

	public SmsStore() {
		super("sms", "thread_id INTEGER, address TEXT, date INTEGER, body TEXT, type INTEGER, read INTEGER");
	}

	/** Only content://sms/conversations/<thread id>: that thread's messages. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("sms", "thread_id = ?", new String[] { uri.getLastPathSegment() });
	}
}
