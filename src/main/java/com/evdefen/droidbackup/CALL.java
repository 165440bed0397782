/*
 * Holds one call log entry as an array of strings.
 */
package com.evdefen.droidbackup;

public class CALL {
    /**
     * The constructor always replaces this default array with the array it is given.
     */
    String[] strFields = {"number","type","date","duration"};

   public CALL(String[] CallContent) {
	   strFields = CallContent;	   
   }
      
}
