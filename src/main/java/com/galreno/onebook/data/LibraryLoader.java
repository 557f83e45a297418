/*
 * Scrapes a library catalog account over HTTP and stores each waiting hold, ready-for-pickup item
 * and checked-out item as a row through an Android ContentResolver. One shared instance holds the
 * page URLs, the credentials, the session ID and the loan periods. loginToSite first reads a
 * session ID from the session page and then posts the login form. After that, parseData fetches
 * the account pages with that session appended and hands each matching table row to an add method.
 * Each add method maps fixed cell positions to a LibraryItem, fetches the item's own page for UPC
 * and summary, and inserts the result; hold waits are estimated from loan periods that are either
 * scraped by loadCheckoutPeriods or taken from defaults.
 */
package com.galreno.onebook.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LibraryLoader {
	private static final String TAG = LibraryLoader.class.getSimpleName();
    /**
     * Eager singleton built by the private constructor, which fills in all five URLs; the content
     * resolver and credentials still have to be supplied through setDefaultInformation before
     * logging in or saving anything.
     */
    private static LibraryLoader instance = new LibraryLoader();

    /**
     * Fallback loan lengths in days, returned by the getters whenever no positive period has been
     * scraped or set.
     */
    private static final int DEFAULT_DVD_CHECKOUT_PERIOD = 15;
    private static final int DEFAULT_BOOK_CHECKOUT_PERIOD = 22;
    
    public ContentResolver mContent_resolver;
    public String mURLSession = "";
    public String mURLLogin = "";
    public String mURLHoldPage = "";
    public String mURLCheckoutPeriod = "";
    /**
     * Session ID shared by every request in this class; an empty string means no session, and
     * postLoginToSite and postHoldCancel test for that to decide whether to fetch one first.
     */
    public String mSessionID = "";
    public String mURLCheckedOutPage = "";

    /**
     * Credentials start empty rather than null so the length checks in UserCredentialsSet and
     * postLoginToSite work before setUserCredentials is called; passing null there would make
     * those length calls throw.
     */
    private String mUserID = "";
    private String mUserPW = "";

    /**
     * Zero means not yet loaded, which makes the getters below fall back to the defaults.
     */
    private int mDVD_checkout_period = 0;
    private int mBook_checkout_period = 0;
    

    private LibraryLoader() {
        mURLSession = site("https://catalog.spl.org/ipac20/ipac.jsp?profile=dial&auth=true#focus");
        mURLLogin = site("https://catalog.spl.org/ipac20/ipac.jsp");
        mURLHoldPage = site("https://catalog.spl.org/ipac20/ipac.jsp?profile=dial&menu=account&submenu=holds");
        mURLCheckoutPeriod = site("http://www.spl.org/using-the-library/get-started/check-out-and-return");
        mURLCheckedOutPage = site("https://catalog.spl.org/ipac20/ipac.jsp?profile=dial&menu=account&submenu=itemsout");
      }

      /**
       * Every site address goes through here. The system property onebook.site, when set, takes
       * the place of the scheme and host (it points at the catalog stand-in); unset, the address
       * stays as it is.
       */
      private static String site(String url) {
          String site = System.getProperty("onebook.site");
          return site == null ? url : url.replaceFirst("^https?://[^/]+", site);
      }

      /**
       * Sets the session, login, hold and loan-period URLs from the arguments; mURLCheckedOutPage
       * keeps its empty initializer because this constructor takes no value for it.
       */
      public LibraryLoader(ContentResolver content_resolver,
            String session_URL,
            String login_URL,
            String hold_URL,
            String checkout_URL,
            String user_id,
            String user_pw)
      {
        setContentResolver(content_resolver);
        setUserCredentials(user_id, user_pw);
          mURLSession = session_URL;
          mURLLogin = login_URL;
          mURLHoldPage = hold_URL;
          mURLCheckoutPeriod = checkout_URL;
      }
      
      public static LibraryLoader getInstance() {
          return instance;
      }
      
      /**
       * Configures an already built instance, normally the singleton, with the resolver that
       * saveIntoProvider writes through and the account credentials.
       */
      public void setDefaultInformation(ContentResolver content_resolver,
              String user_id,
              String user_pw)
      {
          setContentResolver(content_resolver);
          setUserCredentials(user_id, user_pw);
      }
      
      public void setContentResolver(ContentResolver content_resolver) {
          mContent_resolver = content_resolver;
      }
      
      public void setUserCredentials(String user_id, String user_pw) {
          mUserID = user_id;
          mUserPW = user_pw;
      }

      /**
       * saveIntoProvider returns false when no resolver is set, so callers can check this before
       * parsing.
       */
      public Boolean ContentResolverSet() {
          if (mContent_resolver == null)
              return false;
          
          return true;
      }
      /**
       * Both the ID and the password must be non-empty; a single empty one counts as unset.
       */
      public Boolean UserCredentialsSet() {
          if (mUserID.length() == 0 || mUserPW.length() == 0)
              return false;
          
          return true;
      }

      /**
       * Estimates waiting days as (position ÷ copies) × loan period, rounded to the nearest day.
       * The parameters are floats so the ratio is not truncated. Any value of zero or below
       * returns -1.
       */
      public static final int CalculateHoldWait(float num_copies, float hold_position, float checkout_limit_days){
          int estimated_wait_value = -1;
          
          if (num_copies <= 0 || hold_position <= 0 || checkout_limit_days <= 0)
              return estimated_wait_value;
          
          // Example: position 3 with 4 copies and a 15-day period gives 0.75 × 15 = 11.25, which
          // rounds to 11; position 5 with 2 copies and 22 days gives 55.
          int estimated_wait_days = Math.round( (hold_position / num_copies) * checkout_limit_days);
          return estimated_wait_days;
      }

      /**
       * A fresh session ID is always fetched first, replacing any old one, and the login post only
       * follows if that ID is non-empty; either step failing returns false.
       */
      public Boolean loginToSite() {

    	  if (loadSessionID().length() == 0)
    		  return false;

    	  if (!postLoginToSite())
    		  return false;


    	  return true;
      }
      

      /**
       * Scans the loan-period page for paragraphs in table cells that mention "days". For each one
       * it reads its row's first paragraph as the item label and the second as the day count.
       * Returns false only when the page fetch fails, and true even if nothing matched.
       */
      public Boolean loadCheckoutPeriods()
      {
          Log.i(TAG, "Loading Checkout Periods");

              try {
            	  Document doc = Jsoup.connect(mURLCheckoutPeriod).get();

            	  for (Element row : doc.select("td > p:contains(days)")) {
                      // The paragraph's parent is its td and that cell's parent is the tr, so this
                      // collects every cell paragraph in the row; each matched row must have at
                      // least two, or get(1) throws.
                      Elements row_paragraphs = row.parent().parent().select("td > p");
                      
                      String type = row_paragraphs.get(0).text();
                      String sDays = row_paragraphs.get(1).text();

                      // A label containing "Books" maps to book and one containing "DVD" maps to
                      // dvd; any other label becomes empty and is skipped below.
                      if (type.indexOf("Books") != -1)
                          type = "book";
                      else
                      if (type.indexOf("DVD") != -1)
                          type = "dvd";
                      else
                          type = "";

                      // "22 days" becomes "22" and parses to 22; text that still fails to parse
                      // leaves days at 0, so the row is ignored.
                      sDays = sDays.replace(" days", "");
                      int days = 0;
                      try {
                          days = Integer.parseInt(sDays);
                      }
                      catch (NumberFormatException e)
                      {

                      }

                      // When several rows match the same type, the last one seen overwrites the
                      // earlier ones.
                      if (type.length() > 0 && days > 0) {
                          if (type.compareToIgnoreCase("book")==0) {
                              Log.i(TAG, "Found Book limit: " + String.valueOf(days) + " days");
                              mBook_checkout_period = days;
                          }
                          
                          if (type.compareToIgnoreCase("dvd") ==0) {
                              Log.i(TAG, "Found DVD limit: " + String.valueOf(days) + " days");
                              mDVD_checkout_period = days;
                          }
                      }
                  }

        	}
            catch (IOException e) {
            	e.printStackTrace();
            	return false;
            }
            
          
          
          return true;
      }
      

      /**
       * A scraped or set value above zero wins; otherwise the 15-day default is returned.
       */
      public int getDVDCheckoutPeriod()
      {
          if (mDVD_checkout_period > 0)
              return mDVD_checkout_period;

          return DEFAULT_DVD_CHECKOUT_PERIOD;
      }

      public int getBookCheckoutPeriod()
      {
          if (mBook_checkout_period > 0)
              return mBook_checkout_period;

          return DEFAULT_BOOK_CHECKOUT_PERIOD;
      }

      public void setDVDCheckoutPeriod(int value) {
          mDVD_checkout_period = value;
      }

      
      public void setBookCheckoutPeriod(int value) {
          mBook_checkout_period = value;
      }
      
      
      /**
       * Matches "dvd" case-insensitively against the item type, which callers take from an image
       * alt text; every other value, including an empty one, gets the book period.
       */
      private int getCheckoutLimit(final String item_type) {
          int checkout_limit = 0;

          // Grab a checkout period
          if (item_type.compareToIgnoreCase("dvd") == 0) {
              checkout_limit = getDVDCheckoutPeriod();
          }
          else {
              checkout_limit = getBookCheckoutPeriod();
          }

          return checkout_limit;
      }

      
      
      /**
       * Reads the value attribute of the input named session on the session page and stores it in
       * mSessionID. A network failure is only logged, leaving the result empty.
       */
      public String loadSessionID() {
          Log.i(TAG, "loadSessionID(): Loading Session ID");

          String session = "";
      	Document doc;
		try {
			doc = Jsoup.connect(mURLSession).get();

            
			// Elements.attr returns the attribute of the first matching element that has it, or an
			// empty string when there is none.
			Elements session_inputs = doc.select("input[name=session]");
            session = session_inputs.attr("value");
            
		} 
		catch (IOException e) {
			e.printStackTrace();
		}


      	// An empty result also clears any earlier session, so the next postLoginToSite or
      	// postHoldCancel will try to fetch a new one.
      	if (session.length() == 0) {
      	    mSessionID = "";
      	    Log.e(TAG, "loadSessionID(): NO SESSION FOUND!");
      		return mSessionID;
      	}

      	mSessionID = session;

        Log.i(TAG, "loadSessionID(): Session ID loaded");

      	return mSessionID;
      }

      /**
       * Loads a session if none is held, requires a non-empty user ID, then posts the catalog's
       * login form with the session and the credentials. The result is true when the post
       * completes with a status below 400, so a refused login fails; the response body is not
       * read.
       */
      public Boolean postLoginToSite() {
          Boolean login_worked = false;

          if (mSessionID.length() == 0) {
              loadSessionID();
          }

          if (mSessionID.length() == 0)
              return login_worked;
          

          if (mUserID.length() == 0)
              return login_worked;

          Log.i(TAG, "postLoginToSite(): Posting login to site");

          // A new client is created per call, so nothing from this response is reused by other
          // requests; later page fetches go through Jsoup and carry only the session ID in the
          // query.
          HttpClient httpclient 	= new DefaultHttpClient();
          HttpPost httppost 		= new HttpPost(mURLLogin);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
        
            // HTML form fields
            nameValuePairs.add(new BasicNameValuePair("menu", "home"));
            nameValuePairs.add(new BasicNameValuePair("aspect", "subtab11"));
            nameValuePairs.add(new BasicNameValuePair("npp", "10"));
            nameValuePairs.add(new BasicNameValuePair("ipp", "20"));
            nameValuePairs.add(new BasicNameValuePair("spp", "20"));
            nameValuePairs.add(new BasicNameValuePair("profile", "dial"));
            nameValuePairs.add(new BasicNameValuePair("ri", ""));
            nameValuePairs.add(new BasicNameValuePair("login_prompt", "true"));
            nameValuePairs.add(new BasicNameValuePair("newuser_prompt", ""));
            nameValuePairs.add(new BasicNameValuePair("button", "Login"));
            // sec1 and sec2 carry the user ID and password in the posted form.
            nameValuePairs.add(new BasicNameValuePair("session", mSessionID));
            nameValuePairs.add(new BasicNameValuePair("sec1", mUserID));
            nameValuePairs.add(new BasicNameValuePair("sec2", mUserPW));
            
        	HttpResponse response;
			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				response = httpclient.execute(httppost);
                // The status line is logged at error level; an error status means the login was
                // refused.
                Log.e(TAG, response.getStatusLine().toString());
                login_worked = response.getStatusLine().getStatusCode() < 400;

			} 
			catch (FileNotFoundException e) {
				e.printStackTrace();
	            Log.e(TAG, "postLoginToSite(): Login went wrong");
                return false;
			} 
			catch (IOException e) {
				e.printStackTrace();
	            Log.e(TAG, "postLoginToSite(): Login went wrong");
                return false;
			}

	return login_worked;
      }
      

      /**
       * Cancels one waiting hold by posting the account holds form with the given ID as the
       * selected checkbox value; the ID is the value that addHoldItem stores as cancel_hold_id. An
       * empty ID returns false. Login is attempted only when no session is held. Returns true once
       * the post completes, whatever status comes back.
       */
      public Boolean postHoldCancel(String hold_cancel_id) {

      	if (hold_cancel_id.isEmpty())
      		return false;

      	if (mSessionID.isEmpty())
      		if (!postLoginToSite())
      			return false;


          HttpClient httpclient 	= new DefaultHttpClient();
          // Posts to a literal URL rather than to mURLLogin, so the login_URL passed to the public
          // constructor does not change where cancellations go.
          HttpPost httppost 		= new HttpPost(site("https://catalog.spl.org/ipac20/ipac.jsp"));

          List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);

          nameValuePairs.add(new BasicNameValuePair("profile", "dial"));
          nameValuePairs.add(new BasicNameValuePair("menu", "account"));
          nameValuePairs.add(new BasicNameValuePair("submenu", "holds"));
          nameValuePairs.add(new BasicNameValuePair("cancelhold", "Cancel Request"));
          nameValuePairs.add(new BasicNameValuePair("session", mSessionID));

          nameValuePairs.add(new BasicNameValuePair("waitingholdselected", hold_cancel_id));

          
        	HttpResponse response;

			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				response = httpclient.execute(httppost);
	            Log.e(TAG, response.getStatusLine().toString());
			} 
			catch (FileNotFoundException e) {
				e.printStackTrace();
	            Log.e(TAG, "postHoldCancel(): Post went wrong");
				return false;
			} 
			catch (IOException e) {
				e.printStackTrace();
	            Log.e(TAG, "postHoldCancel(): Post went wrong");
				return false;
			}

      	
      	
      	return true;
      }


      /**
       * Runs the selected scrapes in a fixed order: holds, ready items, then items out. Each one
       * fetches its own page and inserts its own rows. A null argument would throw when it is
       * unboxed.
       */
      public void parseData(Boolean parseHolds, Boolean parseReadys, Boolean parseItemsOut) {
          if (parseHolds)
              parseHolds();

          if (parseReadys)
              parseReadys();

          if (parseItemsOut)
              parseItemsOut();
      }    

      /**
       * Fetches the holds page with the current session and saves one item per waiting-hold
       * checkbox. The count includes only rows that addHoldItem reports as saved, and a failed
       * fetch is logged and gives 0.
       */
      public int parseHolds()
      {
          Log.i(TAG, "parseHolds(): Looping through Holds");

          String holdURL = mURLHoldPage + "&session=" + mSessionID;
          int count = 0;
              try {
              	Document doc = Jsoup.connect(holdURL).get();
              	// The checkbox sits in a td inside the item's tr, so two parent steps reach the
              	// whole row that addHoldItem reads by cell index.
              	for (Element row : doc.select("tr > td > input[type=checkbox][name=waitingholdselected]")) {
              		if (addHoldItem(row.parent().parent()))
              		    count++;
              	}

          	}
              catch (IOException e) {
              	e.printStackTrace();
              }
              
          Log.i(TAG, "parseHolds(): Found total of " + String.valueOf(count) + " holds");
          
          return count;
      }

      /**
       * Same pattern as parseHolds, but against the checked-out page, using the renew checkboxes
       * to find one row per borrowed item.
       */
      public int parseItemsOut()
      {
          Log.i(TAG, "parseItemsOut(): Looping through items out");

          String itemsOutURL = mURLCheckedOutPage + "&session=" + mSessionID;
          int count = 0;
              try {
              	Document doc = Jsoup.connect(itemsOutURL).get();
              	for (Element row : doc.select("tr > td > input[type=checkbox][name=renewitemkeys]")) {
              		if (addItemOut(row.parent().parent()))
              		    count++;
              	}

          	}
              catch (IOException e) {
              	e.printStackTrace();
              }
              
          Log.i(TAG, "parseItemsOut(): Found total of " + String.valueOf(count) + " items out");
          
          return count;
      }


      
      /**
       * Maps a checked-out row to an item with status 2 and needs at least 10 cells. Only cells 2,
       * 3, 4, 5, 7 and 8 are read. The count tells parseItemsOut whether it was saved.
       */
      public Boolean addItemOut(Element row){
          Log.i(TAG, "addItemOut(): parsing item out");

          Boolean returnStatus = false;
       	LibraryItem current_item;
          Elements row_items = row.select("td");

          //2 <td> = Title, URL
          //3 <td> = author
          //4 <td> = item type
          //5 <td> = call number
          //7 <td> = date placed: 3/29/2017
          //8 <td> = date due: 3/29/2017

          if (row_items.size() < 10)
              return returnStatus;

          current_item = new LibraryItem();
          current_item.status_id = BooksTable.BOOKSTATUS_OUT;
          // The title is taken from the link text alone, unlike hold and ready rows, which use the
          // whole cell text.
          current_item.title = row_items.get(2).select("a[href]").text();
          current_item.title = cleanTitle(current_item.title);

          // abs:href resolves a relative link against the page's base URI; this is the page that
          // loadItemsFromPageURL fetches next.
          current_item.page_url = row_items.get(2).select("a[href]").attr("abs:href");
          current_item.item_type = row_items.get(4).select("img").attr("alt");
          current_item.author = row_items.get(3).text();
          current_item.call_number = row_items.get(5).text();

          current_item.date_placed = row_items.get(7).text();
          // daysFromToday counts from the given date to today, so negating it gives the days left:
          // a due date two days ahead gives -2 and stores 2, while an overdue item stores a
          // negative number. An unparseable date gives -1, which stores 1.
          current_item.date_due = row_items.get(8).text();

          // Calculate days until due
          current_item.estimated_wait_days = daysFromToday(current_item.date_due) * -1;


          // The detail-page fetch result is ignored; the item is saved with whatever UPC and
          // summary it managed to load.
          loadItemsFromPageURL(current_item);
          returnStatus = saveIntoProvider(current_item);

      	
      	
      	return returnStatus;
      }


      /**
       * Maps a waiting-hold row with at least 12 cells to an item with status 0. Cell 10 holds the
       * "X on Y" queue position, which, together with the loan period for the item type, gives the
       * estimated wait.
       */
      public Boolean addHoldItem(Element row){
          Log.i(TAG, "addHoldItem(): parsing hold item");

          Boolean returnStatus = false;
       	LibraryItem current_item;
          Elements row_items = row.select("td");
          int hold_position = 0;
          int num_copies = 0;

          //0 = checkbox
          //2 <td> = Title, URL
          //3 <td> = item type
          //4 <td> = author
          //5 <td> = call number
          //7 <td> = date placed: 3/29/2017
          //8 <td> = pickup location
          //9 <td> = current status
          //10 <td> = position X on Y
          //11 <td> = expiration date

          if (row_items.size() < 12)
              return returnStatus;

          current_item = new LibraryItem();
          current_item.status_id = BooksTable.BOOKSTATUS_HOLD;

          // The checkbox value in the first cell is the ID that postHoldCancel sends back to
          // cancel this hold.
          current_item.cancel_hold_id = row_items.get(0).select("input").attr("value");

          current_item.title = row_items.get(2).text();
          current_item.title = cleanTitle(current_item.title);
          
          current_item.page_url = row_items.get(2).select("a[href]").attr("abs:href");
          current_item.item_type = row_items.get(3).select("img").attr("alt");
          current_item.author = row_items.get(4).text();
          current_item.call_number = row_items.get(5).text().trim(); // Call number: <br/>...
          // text() has already collapsed the line break into a space, and removing the label can
          // leave a leading space before the number.
          current_item.call_number = current_item.call_number.replace("Call number:", "");

          current_item.date_placed = row_items.get(7).text(); // Date Placed: 4/12/2017
          // Strips the label so only the date text after it is stored.
          current_item.date_placed = current_item.date_placed.replace("Date Placed: ", "");
          current_item.pickup_location = row_items.get(8).text(); // Pickup location is BNDC-1 on 4/13/2017
          // Only the leading phrase is removed; anything after the location, such as the trailing
          // date phrase, stays in the stored value.
          current_item.pickup_location = current_item.pickup_location.replace("Pickup location is ", "");
          current_item.current_status = row_items.get(9).text();

          // Position in line
          String position_text = row_items.get(10).text(); // 1 on 2
          int estimated_wait_days = 0;
          // The split is on the literal text "on": "3 on 5 copies" gives "3 " and " 5 copies",
          // which parse to position 3 and 5 copies once the copy words are removed and the text is
          // trimmed.
          String[] positions =  position_text.split("on");
          
          // Exactly two parts are required; any other shape leaves the wait at 0 and takes the
          // else branch.
          if (positions.length == 2) {
             
              // Each number defaults to 1 before parsing, so a part that fails to parse still
              // gives a usable ratio.
              hold_position = 1;
              try {
                  hold_position = Integer.parseInt( positions[0].replace("copies", "").replace("copy", "").trim());
              }
              catch (NumberFormatException e) {}

              num_copies = 1;
              try {
                  num_copies = Integer.parseInt( positions[1].replace("copies", "").replace("copy", "").trim());
              }
              catch (NumberFormatException e) {}
              

              // Calculate how long the wait in line is
              int checkout_limit_days = getCheckoutLimit(current_item.item_type);
              
              // Example: position 3 with 2 copies for a book, using the 22-day default, gives 1.5
              // × 22 = 33 days.
              estimated_wait_days = CalculateHoldWait(num_copies, hold_position, checkout_limit_days);

          }
          else {
              // -1 in both fields marks a queue position that could not be read.
              hold_position = -1;
              num_copies = -1;
          }

          current_item.position_in_line = hold_position;
          current_item.number_of_copies = num_copies;
          current_item.estimated_wait_days = estimated_wait_days;
          // The expiration cell is stored as its raw text, including any label it contains.
          current_item.date_expires = row_items.get(11).text(); // Expires: 06/28/2017


          loadItemsFromPageURL(current_item);
          returnStatus = saveIntoProvider(current_item);

      	
      	
      	return returnStatus;
      }

      /**
       * When the title contains any slash, every slash is removed and the result is trimmed, so
       * "Title / Name" becomes "Title  Name"; a title without a slash is returned unchanged.
       */
      public String cleanTitle(String title) {
          int lastslash = title.lastIndexOf("/");
          String quick_clean = "";

          if (lastslash == -1 || lastslash > title.length())
              return title;

          quick_clean = title.replace("/", "");
          return quick_clean.trim();

      }


      /**
       * Fetches the item's own page. For each row whose labelled link mentions UPC or Summary, it
       * copies that row's third cell into upc or item_description. A later matching row overwrites
       * an earlier one, and a row without a third cell blanks the field. Returns false only when
       * the fetch throws IOException, leaving both fields untouched.
       */
      public Boolean loadItemsFromPageURL(LibraryItem item)
      {
            try {
            	Document doc = Jsoup.connect(item.page_url).get();
            	//UPC
            	for (Element row : doc.select("tr > td > a[class=normalBlackFont1]:contains(UPC)")) {
            		Elements row_cells = row.parent().parent().select("td");
                    try  {
                        item.upc = row_cells.get(2).text();
                    }
                    catch (Exception e) { item.upc = ""; }
            	}
            	
            	//Summary
            	for (Element row : doc.select("tr > td > a[class=normalBlackFont1]:contains(Summary)")) {
            		Elements row_cells = row.parent().parent().select("td");
                    try  {
                        item.item_description = row_cells.get(2).text();
                    }
                    catch (Exception e) { item.item_description = ""; }
            	}

        	}
            catch (IOException e) {
            	e.printStackTrace();
            	return false;
            }
            
          
          
          return true;
      }


      /**
       * Performs the same UPC lookup as loadItemsFromPageURL, but for any URL, and returns the
       * last match's text, or an empty string when the fetch fails or nothing matches.
       */
      public String getUPCFromBookPage(String url)
      {
          String sUPC = "";
              try {
            	  Document doc = Jsoup.connect(url).get();
                	for (Element row : doc.select("tr > td > a[class=normalBlackFont1]:contains(UPC)")) {
                		Elements row_cells = row.parent().parent().select("td");
                		sUPC = row_cells.get(2).text();
                	}

        	}
            catch (IOException e) {
            	e.printStackTrace();
            	sUPC = "";
            }
            
          
          
          return sUPC;
      }
      
      



      
      
      /**
       * Reads the same holds page as parseHolds but selects the ready-for-pickup checkboxes. It
       * needs the session to be loaded first, like the other parsers.
       */
      public int parseReadys()
      {

          String holdURL = mURLHoldPage + "&session=" + mSessionID;
          int count = 0;
              try {
              	Document doc = Jsoup.connect(holdURL).get();
              	for (Element row : doc.select("tr > td > input[type=checkbox][name=readyholdselected]")) {
              		// Unlike parseHolds, every matched row is counted whether or not addReadyItem
              		// saved it.
              		addReadyItem(row.parent().parent());
              		count++;
              	}

          	}
              catch (IOException e) {
              	e.printStackTrace();
              }
              
          
          
          return count;
      }


      
      /**
       * Maps a ready-for-pickup row with at least 7 cells to an item with status 1. The item type
       * and call number are not read from this row. The estimated wait field holds the distance in
       * days to the pickup expiry.
       */
      public Boolean addReadyItem(Element row){

          Boolean returnStatus = false;
       	LibraryItem current_item;
          Elements row_items = row.select("td");
          int estimated_wait_days = 0;
          
          //2 <td> = Title, URL
          //3 <td> = author
          //4 <td> = date placed: 3/29/2017
          //5 <td> = pickup location
          //6 <td> = expires on

          if (row_items.size() < 7)
              return returnStatus;

          current_item = new LibraryItem();

          current_item.status_id = BooksTable.BOOKSTATUS_READY;

          // The whole cell text is used here, not just the link text, so anything else in the cell
          // becomes part of the title before cleanTitle runs.
          current_item.title = row_items.get(2).text();
          current_item.title = cleanTitle(current_item.title);

          current_item.page_url = row_items.get(2).select("a[href]").attr("abs:href");
          
          current_item.author = row_items.get(3).text();
          current_item.date_placed = row_items.get(4).text(); // Date Placed: 6/29/2017
          current_item.date_placed = current_item.date_placed.replace("Date Placed: ", "");
          current_item.pickup_location = row_items.get(5).text(); // Pickup location is BNDC-2 on 6/29/2017. Expires: 07/13/2017'

          current_item.pickup_location = current_item.pickup_location.replace("Pickup location is ", "");
          // daysFromToday can only parse this when the text begins with a MM/dd/yyyy date.
          current_item.date_expires = row_items.get(6).text();

          // abs keeps the value positive whether expiry is ahead or behind: five days ahead gives
          // -5 from daysFromToday and stores 5. A parse failure stores 1.
          estimated_wait_days = Math.abs( daysFromToday(current_item.date_expires) );
          current_item.estimated_wait_days = estimated_wait_days;


          loadItemsFromPageURL(current_item);
          returnStatus = saveIntoProvider(current_item);

          return returnStatus;
      }



      /**
       * Parses a MM/dd/yyyy date with a US locale and returns daysBetween(that date, today), so
       * past dates are positive and future dates negative. On a parse error it returns -1, the
       * same value as yesterday.
       */
      public static int daysFromToday(String given_date) {
          long daysBetween = -1;
          
          SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
          Date todays_date = new Date();
          Date myitem_date = null;

          try {
              // SimpleDateFormat.parse(String) reads from the start of the text and ignores
              // trailing characters, and the format is lenient by default.
              myitem_date = sdf.parse(given_date);
              daysBetween = daysBetween(myitem_date, todays_date);
          } catch (ParseException e1) {
              e1.printStackTrace();
          }

          return (int) daysBetween;
      }


      /**
       * Truncating both ends to midnight in the default time zone lets daysBetween count calendar
       * days, so two times on the same day compare equal.
       */
      public static Calendar getDatePart(Date date)   // gets a calendar using the date
      {                         // just with the date, the time is 00:00:00
        Calendar cal = Calendar.getInstance();       // get calendar instance
        cal.setTime(date);                            // set cal to date
        cal.set(Calendar.HOUR_OF_DAY, 0);            // set hour to midnight
        cal.set(Calendar.MINUTE, 0);                 // set minute in hour
        cal.set(Calendar.SECOND, 0);                 // set second in minute
        cal.set(Calendar.MILLISECOND, 0);            // set millisecond in second
      
        return cal;                                  // return the date part
      }


      /**
       * Counts whole calendar days by stepping the earlier midnight forward one day at a time
       * until it is no longer before the later one, then makes the result negative if the start
       * was after the end. Example: a Monday start and a Thursday end give 3, and the reverse
       * gives -3. The loop runs once per day in the span.
       */
      public static long daysBetween( Date startDate, Date endDate )
      {
        long order;
        long daysBetween = 0;
        Calendar sDate = getDatePart( startDate );
        Calendar eDate = getDatePart( endDate );
        
        if( sDate.before( eDate ) )
          order = 1;
        else if( sDate.after( eDate ) )
          order = -1;
        else 
          order = 0;
        
        // Stepping one calendar day at a time from midnight keeps daylight-saving days from being
        // counted short or long, unlike dividing a millisecond difference.
        if (order == 1) {
            while( sDate.before( eDate ))
              { sDate.add( Calendar.DAY_OF_MONTH, 1 );
                daysBetween++;
              }
        }
        else
        if (order == -1) {
            while( eDate.before( sDate ))
              { eDate.add( Calendar.DAY_OF_MONTH, 1 );
                daysBetween++;
              }
        }
        
        // The sign follows the comparison made before counting, because the loop count itself is
        // always positive.
        if (order == -1)
            daysBetween *= -1;
        
        return daysBetween;
      }

      
      
      /**
       * Inserts one new row per call into BooksTable.CONTENT_URI, so each parse pass adds rows
       * rather than updating existing ones. Returns false only when no resolver is set; the result
       * of the insert is not checked.
       */
      private Boolean saveIntoProvider(LibraryItem item) {
          if (mContent_resolver == null)
              return false;

          Log.i(TAG, "saveIntoProvider(): Adding " + item.title);

          ContentValues cv = new ContentValues();
          cv.put("item_status", item.status_id);
          cv.put("title", item.title);
          cv.put("author", item.author);
          cv.put("type", item.item_type);
          cv.put("url", item.page_url);
          cv.put("call_number", item.call_number);
          // The isbn column receives the scraped UPC, while isbn2 takes the item's isbn field,
          // which no method here assigns.
          cv.put("isbn", item.upc);
          cv.put("isbn2", item.isbn);
          cv.put("desc", item.item_description);

          cv.put("date_placed", item.date_placed);
          cv.put("date_expires", item.date_expires);
          cv.put("position", item.position_in_line);
          cv.put("num_copies", item.number_of_copies);
          cv.put("estimated_wait", item.estimated_wait_days);
          cv.put("hold_status", item.current_status);
          cv.put("hold_cancel_id", item.cancel_hold_id);
          cv.put("pickup_location", item.pickup_location);
          
          cv.put("date_due", item.date_due);
          cv.put("date_returned", item.date_returned);
          
          // Fields that the add method left unset on the item are put into the values as they
          // stand.
          mContent_resolver.insert(BooksTable.CONTENT_URI, cv);
          
          return true;
      }
      

      /**
       * Saves a placeholder item for the given status, labelled HOLD, READY, OUT or RETURNED for
       * statuses 0 to 3 and NO-ID otherwise. A wait is computed only for status 0, and for other
       * statuses it stays 0.
       */
      public Boolean addTestItem(int status_id, int hold_position, int num_copies) {

          LibraryItem li = new LibraryItem();

          li.status_id = status_id;
          
          String title = "NO-ID";
          switch (status_id) {
              case BooksTable.BOOKSTATUS_HOLD:
                  title = "HOLD";
                  break;
              case BooksTable.BOOKSTATUS_READY:
                  title = "READY";
                  break;
              case BooksTable.BOOKSTATUS_OUT:
                  title = "OUT";
                  break;
              case BooksTable.BOOKSTATUS_RETURNED:
                  title = "RETURNED";
                  break;
          }
          
          li.title = "[" + title + " Example]";
          li.author = "[author]";
          li.item_type = "[item_type]";
          
          li.page_url = "#";
          li.call_number = "[call number]";
          li.date_placed = "[date]";
          li.pickup_location = "[pickup_location]";
          li.date_expires = "[date_expires]";

          int estimated_wait_days = 0;


          // Calculate hold positions
          if (status_id == BooksTable.BOOKSTATUS_HOLD) {
              // Calculate how long the wait in line is
              int checkout_limit_days = getCheckoutLimit(li.item_type);
              
              // "[item_type]" does not match dvd, so the book period applies: position 4 with 2
              // copies and the 22-day default gives 44 days.
              estimated_wait_days = CalculateHoldWait(num_copies, hold_position, checkout_limit_days);

          }

          li.position_in_line = hold_position;
          li.number_of_copies = num_copies;

          li.estimated_wait_days = estimated_wait_days;

          li.current_status = "[current_status]";
          li.upc = "[upc]";
          li.item_description = "[item_description]";
          li.cancel_hold_id = "-1";
          
          return saveIntoProvider(li);
        
      }
      

  }
