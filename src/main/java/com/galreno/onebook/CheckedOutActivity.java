/*
 * Shows the details of one checked-out book and links out to its library page or a store search.
 * onCreate reads the row id from the launching intent, builds a content URI from it and calls
 * loadViewData, which loads the row into book_cursor and fills the title, author, status, due
 * message, dates and description. The same load also stores the library URL and search keywords
 * that the two link handlers read later. Toolbar, drawer and menu choices all go through
 * onOptionsItemSelected, and the ad view and cursor are released in the lifecycle callbacks.
 */
package com.galreno.onebook;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.content.CursorLoader;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.galreno.onebook.data.BooksTable;
import com.galreno.onebook.settings.SetPreferenceActivity;

public class CheckedOutActivity extends AppCompatActivity {

    private static final String TAG = CheckedOutActivity.class.getSimpleName();

    /**
     * Row id of the shown book, read from the "id" extra and appended to BooksTable.CONTENT_URI to
     * address the row; stays 0 if the extra is absent.
     */
    public long mCurrentID = 0;
    /**
     * Read from the "iStatus" extra, but nothing in this activity branches on it; the status text
     * comes from the row's estimated_wait column instead.
     */
    public int m_iBookStatus = BooksTable.BOOKSTATUS_OUT;

    /**
     * Holds the result of loadCursor even when it has no rows or several, and stays open for the
     * activity's life so the Set methods can read the current row; onDestroy closes it.
     */
    private Cursor book_cursor;
    /**
     * Left null when ads are turned off, which is why each lifecycle callback checks it before
     * use.
     */
    private AdView mAdView;
    private String mLibrary_URL = "";
    private String mSearchKeywords = "";

    // Used to reference the navigation drawer
    private DrawerLayout mDrawerLayout;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_checkedout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Find the nav view
        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        // Find the drawer
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);

        // Get Actionbar and setup
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle("Checked Out");
        }

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                onOptionsItemSelected(menuItem);
                mDrawerLayout.closeDrawers();
                return true;
            }
        });

        // Read the book id and status from the intent extras
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        mCurrentID = bundle.getLong("id", 0);
        m_iBookStatus = bundle.getInt("iStatus", BooksTable.BOOKSTATUS_OUT);

        // The id is appended straight onto the URI text with no separator added here, so id 42
        // yields the CONTENT_URI text followed by "42".
        String uri_string = BooksTable.CONTENT_URI + String.valueOf(mCurrentID);

        // The views must be filled before setupFonts runs only in the sense that both touch the
        // same TextViews; loading first means the fonts are applied to views that already hold
        // their text.
        loadViewData(Uri.parse(uri_string));
        setupFonts();
        setupAds();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Resume the AdView.
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    protected void onPause() {
        // Pause the AdView.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Destroy the AdView.
        if (mAdView != null) {
            mAdView.destroy();
        }
        // Closing here releases the cursor opened in loadCursor, which is otherwise kept open
        // while the screen is shown.
        if (book_cursor != null) {
            book_cursor.close();
        }
        super.onDestroy();
    }

    private void setupAds() {
        // The application object decides whether ads show; when they don't, the view is hidden and
        // mAdView stays null.
        if (!((OneBook) getApplication()).noAds()) {
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
            mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice(getString(R.string.ad_test_device_id))
                    .build();
            mAdView.loadAd(adRequest);
        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.checked_out, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Drawer selections are routed here too, so the home, store, settings and about items open
        // the same screens from either place.
        if (item.getItemId() == android.R.id.home) {
            // Go back to the main screen
            Intent intent = new Intent(CheckedOutActivity.this, MainActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.action_store) {
            Intent intent = new Intent(CheckedOutActivity.this, StoreActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.action_settings) {
            Intent intent = new Intent(CheckedOutActivity.this, SetPreferenceActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.option_about) {
            Intent intent = new Intent(CheckedOutActivity.this, AboutActivity.class);
            startActivity(intent);
        }

        // Passing null is allowed because openLIBLink never reads its View argument; it is the
        // same handler the layout's button uses.
        if (item.getItemId() == R.id.action_openLibrary) {
            openLIBLink(null);
        }

        // Every item still reaches the superclass, whose result is returned, so an item handled
        // above can report false.
        return super.onOptionsItemSelected(item);
    }

    public void setupFonts() {
        applyTextViewFont(R.id.title);
        applyTextViewFont(R.id.author);
        applyTextViewFont(R.id.status);
        applyTextViewFont(R.id.information);
        applyTextViewFont(R.id.label_date_checkedout);
        applyTextViewFont(R.id.date_checkedout);
        applyTextViewFont(R.id.label_date_due);
        applyTextViewFont(R.id.date_due);
        applyTextViewFont(R.id.desc);
    }

    public void applyButtonFont(int TextViewID) {
        Button button = (Button) findViewById(TextViewID);

        Typeface tf = Typeface.createFromAsset(this.getAssets(), "fonts/underwood_champion.ttf");

        if (tf != null) {
            Typeface currentTF = button.getTypeface();
            if (currentTF != null) {
                if (currentTF.getStyle() == Typeface.BOLD) {
                    // Support bold fonts if needed
                    button.setTypeface(tf, Typeface.BOLD);
                } else {
                    button.setTypeface(tf);
                }
            } else {
                button.setTypeface(tf);
            }
        }
    }

    /**
     * The font asset is loaded on every call; only a current style exactly equal to BOLD keeps
     * bold, so italic or bold-italic text gets the plain face.
     */
    public void applyTextViewFont(int TextViewID) {
        TextView textview = (TextView) findViewById(TextViewID);

        Typeface tf = Typeface.createFromAsset(this.getAssets(), "fonts/underwood_champion.ttf");

        if (tf != null) {
            Typeface currentTF = textview.getTypeface();
            if (currentTF != null) {
                if (currentTF.getStyle() == Typeface.BOLD) {
                    // Support bold fonts if needed
                    textview.setTypeface(tf, Typeface.BOLD);
                } else {
                    textview.setTypeface(tf);
                }
            } else {
                textview.setTypeface(tf);
            }
        }
    }

    /**
     * Returns true only for a non-null cursor with exactly one row; zero or several rows, or a
     * null cursor, return false and leave the views as laid out.
     */
    public boolean loadCursor(Uri content_uri) {
        CursorLoader cl = new CursorLoader(
                this,
                content_uri,
                BooksTable.PROJECTION,
                null,
                null,
                null
        );

        Boolean bReturn = false;
        // The query runs synchronously on the calling thread, here the main thread during
        // onCreate, rather than through a loader callback.
        book_cursor = cl.loadInBackground();
        if (book_cursor != null) {
            Log.i(TAG, "CursorLoader count: " + book_cursor.getCount());
            if (book_cursor.getCount() == 1) {
                bReturn = true;
            }
        } else {
            Log.e(TAG, "CursorLoader count: Null cursor!");
        }

        return bReturn;
    }

    public void loadViewData(Uri content_uri) {
        if (loadCursor(content_uri)) {
            // The cursor must be positioned on its single row before any get call, since every
            // helper below reads from the current position.
            if (book_cursor.moveToFirst()) {

                setTextViewFromCursor(R.id.title, book_cursor.getColumnIndex("title"), "");

                SetAuthorText(
                        book_cursor.getColumnIndex("type"),
                        book_cursor.getColumnIndex("author")
                );

                SetBookStatusMessage();

                SetInformationMessage();

                setTextViewFromCursor(R.id.date_checkedout, book_cursor.getColumnIndex("date_placed"), "");

                setTextViewFromCursor(R.id.date_due, book_cursor.getColumnIndex("date_due"), "");

                setTextViewFromCursor(R.id.desc, book_cursor.getColumnIndex("desc"), "");

                // The URL and keywords are set only after a successful single-row load. Otherwise
                // they stay "" and both link handlers do nothing.
                mLibrary_URL = book_cursor.getString(book_cursor.getColumnIndex("url"));
                // The ISBN is used as the store search text when present.
                mSearchKeywords = book_cursor.getString(book_cursor.getColumnIndex("isbn"));
                // When the ISBN is null or empty the title is used instead, so the search link
                // still has keywords.
                if (mSearchKeywords == null || mSearchKeywords.isEmpty()) // Make sure we have something
                {
                    mSearchKeywords = book_cursor.getString(book_cursor.getColumnIndex("title"));
                }
            }
        }
    }

    /**
     * Joins the upper-cased type, a space, and the author; a row with type "ebook" and author
     * "Smith" shows "EBOOK Smith", and a null type shows the author alone.
     */
    public void SetAuthorText(int idx_type, int idx_author) {
        String sType = "";
        String sAuthor = "";

        if (!book_cursor.isNull(idx_type)) {
            sType = book_cursor.getString(idx_type).toUpperCase() + " ";
        }

        if (!book_cursor.isNull(idx_author)) {
            sAuthor = book_cursor.getString(idx_author);
        }

        sAuthor = sType + sAuthor;

        TextView textview = (TextView) findViewById(R.id.author);
        textview.setText(sAuthor);
    }

    /**
     * The estimated_wait column is read as a day count relative to the due date: 0 gives "DUE
     * TODAY!", any negative value "OVERDUE!", and any positive value "CHECKED OUT".
     */
    private void SetBookStatusMessage() {
        String status_text;
        int due_days = book_cursor.getInt(book_cursor.getColumnIndex("estimated_wait"));
        if (due_days == 0) {
            status_text = "DUE TODAY!";
        } else if (due_days < 0) {
            status_text = "OVERDUE!";
        } else {
            status_text = "CHECKED OUT";
        }

        TextView tvStatus = (TextView) findViewById(R.id.status);
        tvStatus.setText(status_text);
    }

    /**
     * Builds the day count text from the absolute value, so -3 gives "Overdue by 3 days" and 5
     * gives "Due in 5 days"; 0 leaves the line empty because the status already says due today.
     * The unit is always "days", so 1 reads "1 days".
     */
    private void SetInformationMessage() {
        String due_text;
        int due_days = book_cursor.getInt(book_cursor.getColumnIndex("estimated_wait"));
        String sDue_days = Integer.toString(Math.abs(due_days));
        if (sDue_days == null) {
            sDue_days = "";
        }

        if (due_days == 0) {
            due_text = "";  // No message
        } else if (due_days < 0) {
            if (sDue_days.length() > 0) {
                due_text = "Overdue by " + sDue_days + " days";
            } else {
                due_text = "";  // No message
            }
        } else {
            if (sDue_days.length() > 0) {
                due_text = "Due in " + sDue_days + " days";
            } else {
                due_text = ""; // No message
            }
        }

        TextView tvInformation = (TextView) findViewById(R.id.information);
        tvInformation.setText(due_text);
    }


    /**
     * SQL NULL columns show the given default instead of text from the cursor.
     */
    private void setTextViewFromCursor(int tvID, int cursor_index, String default_value) {
        TextView textview = (TextView) findViewById(tvID);
        String text_value;

        if (book_cursor.isNull(cursor_index)) {
            text_value = default_value;
        } else {
            text_value = book_cursor.getString(cursor_index);
        }
        textview.setText(text_value);
    }


    // Opens an Amazon search for the book's ISBN (or title)
    public void openAZMLink(View v) {
        // Does nothing until loadViewData has stored keywords, so a failed load leaves the button
        // inert.
        if (!mSearchKeywords.isEmpty()) {
            String amzURL = "http://www.amazon.com/gp/search?ie=UTF8&index=blended&linkCode=ur2&camp=1789&creative=9325&tag=YOUR_AFFILIATE_TAG&keywords=";

            // The keywords are URI-encoded so spaces and symbols in a title stay inside the
            // keywords parameter.
            amzURL = amzURL + Uri.encode(mSearchKeywords);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(amzURL));
            startActivity(i);
        }
    }

    // Opens the book's library page
    public void openLIBLink(View v) {
        // The null check matters here because the stored value comes straight from the url column,
        // which can be NULL even after a successful load.
        if (mLibrary_URL != null && !mLibrary_URL.isEmpty()) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // The stored URL is opened as is, with no encoding, and any app that handles
            // ACTION_VIEW for it is launched.
            i.setData(Uri.parse(mLibrary_URL));
            startActivity(i);
        }
    }
}
