/*
 * Groups one contact's name, note, organization and lists of phone numbers, emails and addresses,
 * with each entry held as a string array.
 */
package com.evdefen.droidbackup;

import java.util.ArrayList;

public class CONTACT {

    ArrayList<String []> phoneNumbers = new ArrayList<String []> ();
    ArrayList<String []> emails  = new ArrayList<String []> ();
    ArrayList<String []> address  = new ArrayList<String []> ();
    String name,note;
    String organization[] = new String[2];

    /**
     * The given lists and array are stored by reference and replace the default empty ones.
     */
    public CONTACT(String name, String note,
			ArrayList<String[]> numbers, ArrayList<String[]> emails,
			ArrayList<String[]> address, String[] organization) {
		super();
		this.name = name;
		this.note = note;
		this.phoneNumbers = numbers;
		this.address = address;
		this.emails = emails;
		this.organization = organization;
	}

	
    
}
