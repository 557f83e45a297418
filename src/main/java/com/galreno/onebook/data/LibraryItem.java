/*
 * Holds one library item's details in public fields, with no methods. Every string starts empty
 * and every number starts at zero, so an unset field is never null. Most fields match a column of
 * the books table.
 */
package com.galreno.onebook.data;

public class LibraryItem {
    public int status_id = 0;
    public String title = "";
    public String author = "";
    public String item_type = "";
    public String page_url = "";
    public String call_number="";
    public String upc="";
    public String isbn="";
    public String item_description="";
    public String date_placed="";
    public String date_expires="";
    public int position_in_line=0;
    public int number_of_copies=0;
    public int estimated_wait_days=0;
    public String current_status="";
    public String cancel_hold_id="";
    public String pickup_location="";
    public String date_due="";
    public String date_returned="";
}
