/*
 * Holds one message's fields in the string array passed to the constructor.
 */
package com.evdefen.droidbackup;

public class SMS {
	
	 String[] columns = new String[] {
             "address","date","body","type"
     };
	
	 public SMS(String[] SMSContent) {		
		 columns=SMSContent;
		}
}
