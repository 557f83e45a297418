/*
 * Shows the details of one library hold, read from the books provider row whose id arrives in the
 * intent, and lets the user open the library page, run a web store search or cancel the hold.
 * onCreate loads that single row into book_cursor. The text setters read from that cursor, and the
 * URL, search keywords and cancel id are cached in fields for the later click handlers. Cancelling
 * runs cancelHold, then a confirmation dialog, then AsyncCancelHold, which posts the cancel
 * through the shared LibraryLoader off the main thread and then leaves the screen. The cursor and
 * ad view stay open for the activity's life and are released in onDestroy.
 */
package com.galreno.onebook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.content.CursorLoader;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.galreno.onebook.data.BooksTable;
import com.galreno.onebook.data.LibraryLoader;
import com.galreno.onebook.settings.SetPreferenceActivity;

public class DetailActivity extends AppCompatActivity {

    private static final String TAG = DetailActivity.class.getSimpleName();

    /**
     * Row id taken from the intent extras; 0 when the extra is absent.
     */
    public long mCurrentID=0;
	/**
	 * Status code from the intent's "iStatus" extra, defaulting to 0.
	 */
	public int m_iBookStatus = 0;

    /**
     * Library page URL, search keywords and hold cancel id start empty, so if the row fails to
     * load, openAZMLink, openLIBLink and cancelHold all see empty strings and do nothing.
     */
    private String mLibrary_URL="";
	private String mSearchKeywords="";
    private String mHoldCancelID="";

	/**
	 * Kept open after onCreate because the text setters read it, and closed only in onDestroy.
	 */
	private Cursor book_cursor;
    private DrawerLayout mDrawerLayout;
    /**
     * Stays null when ads are turned off, which is why every lifecycle method checks it before
     * use.
     */
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_detail_hold);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final NavigationView navigationView = (NavigationView)findViewById(R.id.nav_view);
        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("On Hold");
        }

        // Drawer items reuse the options-menu handler, so one set of item ids drives both menus.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    // This method will trigger on item Click of navigation menu
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
						DetailActivity.this.onOptionsItemSelected(menuItem);
                        mDrawerLayout.closeDrawers();
                        return true;
                    }
                });



		// Capture the item id passed to this activity from the intent extras
		Bundle b = getIntent().getExtras();
		mCurrentID = b.getLong("id", 0);
        m_iBookStatus = b.getInt("iStatus", 0);

        // Get the specified record from the provider
		String uri_string = BooksTable.CONTENT_URI + String.valueOf(mCurrentID);
		// Runs synchronously, so every view is filled before setupFonts and setupAds run.
		loadHoldViewData(Uri.parse(uri_string));

		setupFonts();
        setupAds();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdView!=null){
            mAdView.resume();
        }
    }

    @Override
    protected void onPause() {
        if (mAdView!=null){
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mAdView!=null){
            mAdView.destroy();
        }
        if (book_cursor != null) {
            book_cursor.close();
        }
        super.onDestroy();
    }

    private void setupAds(){

        OneBook myApp = (OneBook)getApplication();
        // With ads on, the view is shown and a request is loaded that registers the emulator and
        // the configured device as test devices; with ads off, the view is hidden and mAdView
        // stays null.
        if( !myApp.noAds()) {
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
            // Look up the AdView as a resource and load a request.
            mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice(getString(R.string.ad_test_device_id))
                    .build();
            mAdView.loadAd(adRequest);
        }else {
            findViewById(R.id.adView).setVisibility(View.GONE);
        }
    }
	
	/**
	 * Applies the asset font to every text view on the hold layout, keeping bold where a view is
	 * already bold.
	 */
	public void setupFonts(){
		
		applyTextViewFont(R.id.title);

		applyTextViewFont(R.id.author);
		applyTextViewFont(R.id.status);
		applyTextViewFont(R.id.information);

		applyTextViewFont(R.id.label_pickup);
		applyTextViewFont(R.id.pickup_location);
		applyTextViewFont(R.id.label_hold_date_placed);
		applyTextViewFont(R.id.hold_date_placed);
		applyTextViewFont(R.id.label_date_expires);
		applyTextViewFont(R.id.date_expires);
		
		applyTextViewFont(R.id.desc);
		applyTextViewFont(R.id.label_callnum);
		applyTextViewFont(R.id.call_number);
	}
	
	public void applyTextViewFont(int TextViewID){
		
		TextView textview = (TextView) findViewById(TextViewID);
    	// The typeface is created from the asset again on each call, once per text view.
    	Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/underwood_champion.ttf");
    	if (tf != null){
    		Typeface currentTF = textview.getTypeface();
    		if (currentTF != null){
    			// Only an exact BOLD style is kept: a view with style BOLD (1) stays bold, while
    			// ITALIC (2) or BOLD_ITALIC (3) falls to the else branch and gets the plain font.
    			if (currentTF.getStyle() == Typeface.BOLD){
    				textview.setTypeface(tf, Typeface.BOLD);
    			}else {
    				textview.setTypeface(tf);	
    			}
    		}else {
    			textview.setTypeface(tf);
    		}
    	}
	}

	/**
	 * Styles the first character of the header with DetailHeader1 and the rest with DetailHeader2,
	 * so "Title" becomes a styled "T" followed by a styled "itle". The view's text must be
	 * non-empty, because substring(0,1) throws on an empty string.
	 */
	public void formatHeaderText(int id){
		
		
        TextView tvHeader = (TextView)findViewById(id);
		String header_value = (String)tvHeader.getText();
		
		String first = header_value.substring(0,1);
		String rest = header_value.substring(1, header_value.length());
		
		SpannableStringBuilder builder = new SpannableStringBuilder();
		SpannableString firstLetter = new SpannableString(first);
		firstLetter.setSpan(new TextAppearanceSpan(getApplicationContext(), R.style.DetailHeader1), 0, 1, 0);
		builder.append(firstLetter);
		
		SpannableString secondLetter = new SpannableString(rest);
		// Span offsets are relative to rest, so the second style covers all of it.
		secondLetter.setSpan(new TextAppearanceSpan(getApplicationContext(), R.style.DetailHeader2), 0, rest.length(), 0);
		builder.append(secondLetter);
		tvHeader.setText(builder, TextView.BufferType.SPANNABLE);
		
		
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The first chain handles navigation to other screens; the second, separate chain handles
        // the hold actions. Every path ends in the superclass call.
        if (item.getItemId() == android.R.id.home) {

            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);

        }else if (item.getItemId() == R.id.action_store){

            Intent intent = new Intent(this, StoreActivity.class);
            startActivity(intent);

        } else if (item.getItemId() == R.id.action_settings){

            Intent intent = new Intent(this, SetPreferenceActivity.class);
            startActivity(intent);

        }

        else if (item.getItemId() == R.id.option_about){

            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);

        }

        if (item.getItemId() == R.id.action_openLibrary) {

            // Neither openLIBLink nor cancelHold reads its View argument, so passing null works
            // here.
            openLIBLink(null);

        }else if (item.getItemId() == R.id.action_cancelHold) {

            cancelHold(null);

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Calls the superclass back action directly, so the previous screen is shown once the cancel
     * finishes.
     */
    public void navigateBack(){
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ((OneBook) this.getApplication()).detach(this);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ((OneBook) this.getApplication()).attach(this);
    }

	
	/**
	 * Loads the row synchronously on the calling thread. It returns true only when exactly one row
	 * comes back, so 0 or 2 rows give false. The cursor is stored even when it is invalid, so
	 * onDestroy still closes it.
	 */
	public boolean loadCursor(Uri content_uri) {
		
		// Load the cursor
		CursorLoader cl = new CursorLoader(this, content_uri, BooksTable.PROJECTION,
                null, null, null);

		book_cursor = cl.loadInBackground();

        Boolean isValid = false;
        if (book_cursor != null) {
            Log.i(TAG, "CursorLoader count: " + book_cursor.getCount());
            isValid = (book_cursor.getCount() == 1);
        }else {
            Log.e(TAG, "CursorLoader count: Null cursor!");
        }
		
		return isValid;
	}

    /**
     * Returns true only when the row loaded and moveToFirst succeeded. On success, each helper
     * below reads the current row, so they must run before the cursor moves or closes.
     */
    public boolean loadHoldViewData(Uri content_uri){

        boolean bSuccess = false;

        if (loadCursor(content_uri)){
            if (book_cursor.moveToFirst()){

                bSuccess = true;

                // Title
                setTextViewFromCursor(R.id.title, book_cursor.getColumnIndex("title"),"");
                SetAuthorText(book_cursor.getColumnIndex("type"), book_cursor.getColumnIndex("author") );
                SetBookStatusMessage(R.id.status);

                SetHoldText();

                // Call Number
                setTextViewFromCursor(R.id.call_number, book_cursor.getColumnIndex("call_number"),"");

                // date placed
                setTextViewFromCursor(R.id.hold_date_placed, book_cursor.getColumnIndex("date_placed"),"");


                setTextViewText(R.id.pickup_location, book_cursor.getString(book_cursor.getColumnIndex("pickup_location")));
                setTextViewText(R.id.date_expires, book_cursor.getString(book_cursor.getColumnIndex("date_expires")));

                // Description
                setTextViewText(R.id.desc, book_cursor.getString(book_cursor.getColumnIndex("desc")));

                // These fields are cached here because the click handlers run later, independent
                // of the cursor.
                mLibrary_URL=book_cursor.getString(book_cursor.getColumnIndex("url"));

                // Fall back to the title when there is no ISBN
                mSearchKeywords=book_cursor.getString(book_cursor.getColumnIndex("isbn"));
                // A null or empty ISBN makes the title the search keyword for openAZMLink.
                if (mSearchKeywords == null || mSearchKeywords.isEmpty())
                    mSearchKeywords=book_cursor.getString(book_cursor.getColumnIndex("title"));

                // An empty cancel id stops cancelHold from opening the confirmation dialog.
                mHoldCancelID =book_cursor.getString(book_cursor.getColumnIndex("hold_cancel_id"));
            } // if move
        } //if loadCursor

        return bSuccess;
    }

    /**
     * Builds a sentence from the position, copies and wait columns. For example, "3", "5" and "14"
     * give "Hold 3 on 5 copies; Estimate 14 days". A null column becomes an empty string, which
     * leaves a gap in the sentence instead of the word "null".
     */
    public void SetHoldText(){
        TextView textview = (TextView) findViewById(R.id.information);
        if (textview!=null){

            String position = book_cursor.getString(book_cursor.getColumnIndex("position"));
            String copies = book_cursor.getString(book_cursor.getColumnIndex("num_copies"));
            String wait = book_cursor.getString(book_cursor.getColumnIndex("estimated_wait"));
            if (position==null)
                position ="";
            if (copies==null)
                copies ="";
            if (wait==null)
                wait ="";

            String information = "Hold " + position + " on " + copies + " copies; Estimate " + wait + " days";
            textview.setText(information);
        }


    }


    /**
     * Joins the upper-cased type and the author with a space, so "ebook" and "A. Writer" show as
     * "EBOOK A. Writer". A null type shows only the author, and a null author leaves "EBOOK " with
     * its trailing space.
     */
    public void SetAuthorText(int idx_type, int idx_author){
        String sType="";
        String sAuthor="";

        if (!book_cursor.isNull(idx_type))
            sType = book_cursor.getString(idx_type).toUpperCase()+" ";

        if (!book_cursor.isNull(idx_author))
            sAuthor = book_cursor.getString(idx_author);
        sAuthor = sType+sAuthor;
        setTextViewText(R.id.author,sAuthor);
    }

    private void SetBookStatusMessage(int tvID){

        String book_status;
        // For example, "ready" shows "HOLD - ready", while a null or empty status shows just
        // "HOLD".
        String reported_status = book_cursor.getString(book_cursor.getColumnIndex("hold_status"));
        if (reported_status==null)
            reported_status="";

        if ( reported_status.length() > 0) {
            book_status = "HOLD - " + reported_status;
        }else{
            book_status = "HOLD";
        }
        setTextViewText(tvID, book_status);

    }


	/**
	 * Turns a null value into empty text and always returns true.
	 */
	private Boolean setTextViewText(int tvID, String value) {
		
		if (value==null)
			value="";
		
		TextView textview = (TextView) findViewById(tvID);
		textview.setText(value);

        return true;
	}

	/**
	 * Uses the cursor's isNull test, so a SQL NULL shows default_value instead of being handed to
	 * setText.
	 */
	private void setTextViewFromCursor(int tvID, int cursor_index, String default_value) {

        String text_value;

        TextView textview = (TextView) findViewById(tvID);

		if (book_cursor.isNull(cursor_index)){
            text_value = default_value;
        }else {
            text_value = book_cursor.getString(cursor_index);
		}
        textview.setText(text_value);
	}



    /**
     * Opens a browser on a store search for the cached ISBN, or for the title when there is no
     * ISBN. It does nothing when the keywords are empty.
     */
    public void openAZMLink(View v){

        // The ISBN, or title as fallback, is URL-encoded so spaces and symbols in a title stay
        // inside the keywords parameter.
        if( !mSearchKeywords.isEmpty() ) {
            String amzURL = "http://www.amazon.com/gp/search?ie=UTF8&index=blended&linkCode=ur2&camp=1789&creative=9325&tag=YOUR_ASSOCIATE_TAG&keywords=";
            amzURL = amzURL + Uri.encode(mSearchKeywords);

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(amzURL));
            startActivity(i);
        }
	}

	
	public void openLIBLink(View v){
        // Does nothing when the row had no library URL.
        if( mLibrary_URL != null && !mLibrary_URL.isEmpty() ){
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(mLibrary_URL));
            startActivity(i);
        }
	}

    /**
     * The network check comes first, so offline users see a toast and no dialog, even when the
     * cancel id is set.
     */
    public void cancelHold(View v){

        if (!checkInternet()){
            Toast.makeText(this, getString(R.string.msg_network_unavailable), Toast.LENGTH_SHORT).show();
        } else {

            if( !mHoldCancelID.isEmpty() ){
                confirmCancelhold();
            }
        }
    }



    /**
     * Returns true only when an active network exists and reports itself both connected and
     * available; with no active network, both flags stay false.
     */
    public Boolean checkInternet(){

        Boolean isConnected=false;
        Boolean isAvailable=false;

        final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net_info = conMgr.getActiveNetworkInfo();
        if (net_info != null){
            isConnected = net_info.isConnected();
            isAvailable = net_info.isAvailable();
        }

        if ( (isConnected && isAvailable) ){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Cancelling is irreversible, so it runs only from the YES button; NO just closes the dialog.
     */
    public void confirmCancelhold(){

        new AlertDialog.Builder(DetailActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Are you Sure?")
                .setMessage("Cancel this Hold?\nThis cannot be undone.")
                .setPositiveButton("YES", new DialogInterface.OnClickListener()
                {

                    public void onClick(DialogInterface dialog, int which)
                    {
                        startCancelHold();
                    }

                })
                .setNegativeButton("NO", null)
                .show();
    }

    public void startCancelHold(){
        new AsyncCancelHold(this).execute();
    }

    //------- PostHoldCancel loading class

    private class AsyncCancelHold extends CustomAsyncTask<Void, Void, Void>  {
        private ProgressDialog mProgress;
        private LibraryLoader mLibraryLoader;

        public AsyncCancelHold(DetailActivity activity) {
            super(activity);
        }

        /**
         * Runs on the main thread before doInBackground. It reads the saved credentials and gives
         * them to the shared loader only when the loader has none, so existing credentials are
         * never replaced by the stored preferences.
         */
        protected void onPreExecute() {

            String userID;
            String userPW;

            SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(DetailActivity.this);
            userID = myPrefs.getString("username_preference", "");
            userPW = myPrefs.getString("password_preference", "");

            mLibraryLoader = LibraryLoader.getInstance();

            // Only set the credentials if the loader has none yet
            if (!mLibraryLoader.UserCredentialsSet()) {
                mLibraryLoader.setUserCredentials(userID, userPW);
            }

            showProgressDialog();

            super.onPreExecute();
        }

        /**
         * Drops the dialog while no activity is attached; onActivityAttached builds a fresh one.
         */
        protected void onActivityDetached() {
            dismissProgressDialog();

        }

        protected void onActivityAttached() {
            showProgressDialog();
        }

        /**
         * Nulls the field after dismissing, so a second call does nothing.
         */
        private void dismissProgressDialog() {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        }

        private void showProgressDialog() {
            // Built on mActivity, the activity currently held by the task, so after a reattach the
            // dialog belongs to the live screen.
            mProgress = new ProgressDialog(mActivity);

            mProgress.setTitle("Updating Information...");
            mProgress.setMessage("Please wait");
            mProgress.setCanceledOnTouchOutside(false);
            mProgress.show();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            dismissProgressDialog();
            // The loader reference is cleared so this task no longer holds the shared loader.
            mLibraryLoader = null;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // The result of the post is not checked; the toast below is shown either way.
            mLibraryLoader.postHoldCancel(mHoldCancelID);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dismissProgressDialog();

            // The screen's data is not reloaded here; the message asks the user to refresh.
            Toast.makeText(DetailActivity.this, "Hold Cancelled: refresh to see results", Toast.LENGTH_SHORT).show();

            ((DetailActivity)mActivity).navigateBack();
        }
    }



}
