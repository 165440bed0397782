/*
 * An activity that only runs the base onCreate and sets no layout.
 */
package com.evdefen.droidbackup;

import android.app.Activity;
import android.os.Bundle;

public class NotificationReceiverActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
}
