/*
 * Stand-in for the phone's call log (authority "call_log"), which Robolectric does not serve: a
 * real SQLite table that lists calls by the caller's projection, selection and order and takes the
 * restored ones, as CallsBackup asks, and no more.
 */
package com.evdefen.droidbackup.phone;

public class CallLogStore extends TableStore {

	public CallLogStore() {
		super("calls", "number TEXT, type INTEGER, date INTEGER, duration INTEGER");
	}
}
