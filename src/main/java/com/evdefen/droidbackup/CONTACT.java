package com.evdefen.droidbackup;

import java.util.ArrayList;

public class CONTACT {

    ArrayList<String []> phoneNumbers = new ArrayList<String []> ();
    ArrayList<String []> emails  = new ArrayList<String []> ();
    ArrayList<String []> address  = new ArrayList<String []> ();
    String name,note;
    String organization[] = new String[2];

    /**
     * Keeps the name, numbers, emails and organization; note stays null and address stays an empty
     * list.
     */
    public CONTACT(String name, String note,
			ArrayList<String[]> numbers, ArrayList<String[]> emails,
			ArrayList<String[]> address, String[] organization) {
		super();
		this.name = name;
		this.phoneNumbers = numbers;
		this.emails = emails;
		this.organization = organization;
	}

	
    
}
