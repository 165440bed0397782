/*
 * Stand-in for the phone's contacts store (authority "com.android.contacts"), which Robolectric
 * does not serve: real SQLite tables of raw contacts and their data rows (one contact per raw
 * contact, so contact_id is raw_contact_id), under ContactsContract's column names. It answers
 * what ContactsBackup asks and no more: the visible contacts, a contact's phone, email and other
 * data rows, and the inserts of ContactsBackup.addContact's batch.
 */
package com.evdefen.droidbackup.phone;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsStore extends TableStore {

	public ContactsStore() {
		super("data", "raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT,"
				+ " data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT");
	}

	@Override
	public boolean onCreate() {
		super.onCreate();
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT,"
				+ " account_name TEXT, aggregation_mode INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> args = new ArrayList<String>();
		String rows;
		String path = uri.getPath();
		if (path.equals("/contacts")) {
			rows = "SELECT r._id AS _id,"
					+ " (SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = ?) AS display_name,"
					+ " EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = ? AND data1 IS NOT NULL)"
					+ " AS has_phone_number, CAST(1 AS INTEGER) AS in_visible_group FROM raw_contacts r";
			args.add(StructuredName.CONTENT_ITEM_TYPE);
			args.add(Phone.CONTENT_ITEM_TYPE);
		} else if (path.equals("/data/phones") || path.equals("/data/emails")) {
			rows = "SELECT *, raw_contact_id AS contact_id FROM data WHERE mimetype = ?";
			args.add(path.equals("/data/phones") ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE);
		} else {
			rows = "SELECT *, raw_contact_id AS contact_id FROM data";
		}
		if (selectionArgs != null)
			args.addAll(Arrays.asList(selectionArgs));
		return db.rawQuery("SELECT * FROM (" + rows + ")" + (selection == null ? "" : " WHERE " + selection),
				args.toArray(new String[0]));
	}

	/** RawContacts.CONTENT_URI adds a contact, Data.CONTENT_URI one of its rows. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uri.getPath().equals("/raw_contacts"))
			return ContentUris.withAppendedId(uri, db.insertOrThrow("raw_contacts", "account_type", values));
		return super.insert(uri, values);
	}
}
