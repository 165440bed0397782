/*
 * Holds one restore choice's title and whether it is selected; selection defaults to false.
 */
package com.evdefen.droidbackup;

public class RestoreItems 
{
	public RestoreItems()
	{		
	}

	public RestoreItems(String iTitle,boolean iSelected)
	{
		title = iTitle;
		itemSelected = iSelected;
	}

	String title;
	boolean itemSelected=false;
}
