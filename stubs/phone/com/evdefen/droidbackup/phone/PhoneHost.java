/*
 * Stand-in for what the phone holds that no package serves: it mounts the storage card
 * (Robolectric's default is "removed") and registers the SMS, contacts and call log stores under
 * their authorities, the way a phone has them. The start and the tests call it first.
 */
package com.evdefen.droidbackup.phone;

import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

public class PhoneHost {

	public static void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(SmsStore.class, "sms");
		Robolectric.setupContentProvider(ContactsStore.class, "com.android.contacts");
		Robolectric.setupContentProvider(CallLogStore.class, "call_log");
	}
}
