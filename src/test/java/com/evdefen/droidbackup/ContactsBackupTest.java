/*
 * Seeds the contacts provider with two contacts through raw contact and data rows, then drives the
 * contacts screen. It checks the XML a backup writes to the ContactsBackup folder, then restores a
 * chosen file and reads the new contact's data rows back by contact id. Only a contact with a
 * phone number is backed up, so restore adds one contact.
 */
package com.evdefen.droidbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ContactsBackupTest extends OnPhone {

	static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** Adds a contact with its data rows, each a mimetype followed by column, value pairs. */
	static void addContact(String[]... rows) {
		// The raw contact's id is parsed from the returned URI and used as the owner of every data
		// row that follows.
		long id = ContentUris.parseId(resolver().insert(RawContacts.CONTENT_URI, new ContentValues()));
		for (String[] row : rows) {
			ContentValues v = new ContentValues();
			v.put(Data.RAW_CONTACT_ID, id);
			v.put(Data.MIMETYPE, row[0]);
			// Columns and values come in pairs from index 1, so each row must have odd length. For
			// example {phone type, NUMBER, "5550101", TYPE, "2"} runs with i = 1 and 3.
			for (int i = 1; i < row.length; i += 2)
				v.put(row[i], row[i + 1]);
			resolver().insert(Data.CONTENT_URI, v);
		}
	}

	static void putContacts() {
		// Alice has one row of every kind the backup writes. Bob has only an email and no phone
		// number.
		addContact(new String[] { StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Alice Smith" },
				new String[] { Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "5550101", Phone.TYPE, "2" },
				new String[] { Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "5550199", Phone.TYPE, "1" },
				new String[] { Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "alice@mail.example", Email.TYPE, "1" },
				new String[] { Note.CONTENT_ITEM_TYPE, Note.NOTE, "Met at work" },
				new String[] { StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.POBOX, "PO 12", StructuredPostal.STREET,
						"1 Main St", StructuredPostal.CITY, "Springfield", StructuredPostal.REGION, "IL",
						StructuredPostal.POSTCODE, "62701", StructuredPostal.COUNTRY, "USA", StructuredPostal.TYPE, "1" },
				new String[] { Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "Acme", Organization.TITLE, "Engineer" });
		addContact(new String[] { StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Bob Nophone" },
				new String[] { Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "bob@mail.example", Email.TYPE, "2" });
	}

	/** The contact's rows of one kind, each as its columns joined by "|". */
	static List<String> rows(String contactId, Uri uri, String mimetype, String... columns) {
		List<String> found = new ArrayList<String>();
		// The filter is by contact id, not raw contact id, and each cursor row must have every
		// column named.
		Cursor c = resolver().query(uri, null, Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
				new String[] { contactId, mimetype }, null);
		while (c.moveToNext()) {
			StringBuilder row = new StringBuilder();
			for (String column : columns)
				row.append(row.length() > 0 ? "|" : "").append(c.getString(c.getColumnIndex(column)));
			found.add(row.toString());
		}
		c.close();
		return found;
	}

	static File folder() {
		return card("DroidBackup/ContactsBackup");
	}

	void backUp() {
		tap(R.id.btn_backup);
		tapInDialog(R.id.btDialogBackup);
	}

	@Test
	public void backupWritesEachContactWithANumber() throws Exception {
		putContacts();
		openScreen(R.id.btn_contacts_count);
		backUp();
		assertEquals("Backup Completed.", toast());
		String xml = new String(Files.readAllBytes(folder().listFiles()[0].toPath()), "UTF-8");
		// The file writes name, phone numbers, emails, note, addresses, organization and title in
		// that order. The email address goes under ID, the region under STATE and the postcode
		// under POSTALCODE.
		assertTrue(xml.contains("<NAME>Alice Smith</NAME><PHONENUMBERS><PHONENUMBER><NUMBER>5550101</NUMBER><TYPE>2</TYPE>"
				+ "</PHONENUMBER><PHONENUMBER><NUMBER>5550199</NUMBER><TYPE>1</TYPE></PHONENUMBER></PHONENUMBERS>"
				+ "<EMAILS><EMAIL><ID>alice@mail.example</ID><TYPE>1</TYPE></EMAIL></EMAILS><NOTE>Met at work</NOTE>"
				+ "<ADDRESSES><ADDRESS><POBOX>PO 12</POBOX><STREET>1 Main St</STREET><CITY>Springfield</CITY><STATE>IL</STATE>"
				+ "<POSTALCODE>62701</POSTALCODE><COUNTRY>USA</COUNTRY><TYPE>1</TYPE></ADDRESS></ADDRESSES>"
				+ "<ORGANIZATION>Acme</ORGANIZATION><TITLE>Engineer</TITLE>"));
		// Bob has no phone number, so nothing of his is written.
		assertFalse(xml.contains("Bob"));
		assertTrue(prefs().getLong(StaticAccess.CONTACTS_LAST_BACKUP, 0) > 0);
		assertEquals(View.VISIBLE, view(R.id.lin_last_backup).getVisibility());
	}

	@Test
	public void restoreAddsEveryContactWithAllThatWasBackedUp() throws Exception {
		putContacts();
		openScreen(R.id.btn_contacts_count);
		backUp();
		File backup = folder().listFiles()[0];
		// The copy carries an older dated name, so it lands at row 1 and the file from this backup
		// stays at row 0.
		Files.copy(backup.toPath(), new File(folder(), "2020-01-05-10-20-30.xml").toPath());

		tap(R.id.btn_restore);
		ListView list = (ListView) dialog().findViewById(R.id.list);
		assertEquals("5 Jan, 2020 at 10:20:30", ((RestoreItems) list.getAdapter().getItem(1)).title);
		// Restoring with no file chosen is refused.
		tapInDialog(R.id.btDialogRestore);
		assertEquals("Please select one.", toast());
		tapRow(0);
		tapInDialog(R.id.btDialogRestore);
		assertEquals("Restore Completed.", toast());

		Cursor contacts = resolver().query(ContactsContract.Contacts.CONTENT_URI, null,
				ContactsContract.Contacts.IN_VISIBLE_GROUP + "= ? ", new String[] { "1" }, null);
		// Two seeded contacts plus the one restored from the file give three. The restored Alice
		// is expected to be the last row.
		assertEquals(3, contacts.getCount());
		contacts.moveToLast();
		assertEquals("Alice Smith", contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
		String id = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts._ID));
		contacts.close();
		// containsAll is used because the order of the phone rows is not checked.
		assertTrue(rows(id, Phone.CONTENT_URI, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, Phone.TYPE)
				.containsAll(List.of("5550101|2", "5550199|1")));
		assertEquals(List.of("alice@mail.example|1"), rows(id, Email.CONTENT_URI, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, Email.TYPE));
		assertEquals(List.of("Met at work"), rows(id, Data.CONTENT_URI, Note.CONTENT_ITEM_TYPE, Note.NOTE));
		// The address columns come back in the same order they were written, with the type last.
		assertEquals(List.of("PO 12|1 Main St|Springfield|IL|62701|USA|1"), rows(id, Data.CONTENT_URI,
				StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.POBOX, StructuredPostal.STREET, StructuredPostal.CITY,
				StructuredPostal.REGION, StructuredPostal.POSTCODE, StructuredPostal.COUNTRY, StructuredPostal.TYPE));
		assertEquals(List.of("Acme|Engineer"), rows(id, Data.CONTENT_URI, Organization.CONTENT_ITEM_TYPE,
				Organization.COMPANY, Organization.TITLE));
	}

	@Test
	public void deleteRemovesExactlyTheChosenBackups() throws Exception {
		deleteJob(R.id.btn_contacts_count, folder(), StaticAccess.CONTACTS_LAST_BACKUP);
	}

	@Test
	public void scheduleSetsTheAlarmAndALongPressCancelsIt() {
		openSchedule(R.id.btn_contacts_count);
		chooseWeekly();
		// Saving the weekly schedule writes a settings file with the contacts flag set.
		assertTrue(ContactsBackup.ReadSettings(activity, StaticAccess.CONTACTS_SCHEDULE_FILE).contactsBackup);
		checkScheduleThenCancel(StaticAccess.CONTACTS_SCHEDULE_PREFERENCE, StaticAccess.CONTACTS_SCHEDULE_FILE,
				StaticAccess.CONTACTS_REQUEST_CODE);
	}
}
