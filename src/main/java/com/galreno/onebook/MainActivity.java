/*
 * Main screen that lists the user's library items from the books content provider, padded with
 * blank rows so the list fills the screen, and starts the background download that refreshes them.
 * Credentials and checkout periods come from default shared preferences through checkSettings,
 * which must succeed before RefreshData will start DownloadService with them. The service's
 * broadcast is received only between onResume and onPause, and on success it reloads the list
 * through loadList. loadList queries the provider in a fixed status order and rebuilds the adapter
 * over a merged cursor. Tapping an item opens a screen chosen by that row's status, and the
 * refresh menu icon animates while a download runs.
 */
package com.galreno.onebook;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.CursorLoader;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galreno.onebook.Service.DownloadService;
import com.galreno.onebook.data.BooksDBHelper;
import com.galreno.onebook.data.BooksTable;
import com.galreno.onebook.data.LibraryLoader;
import com.galreno.onebook.settings.SetPreferenceActivity;

import java.lang.reflect.Field;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = MainActivity.class.getSimpleName();
    private Tracker mAnalyticsTracker;
    private OneBook             mApp_pointer;
    /**
     * The credential and the two period fields are filled only by a successful checkSettings call,
     * and RefreshData passes them to the download service. Until then they keep their empty and
     * zero defaults.
     */
    private String              mUserID = "";
	private String              mUserPW = "";
	private int                 mBooksPeriod = 0;
	private int                 mDVDsPeriod = 0;
	public BooksDBHelper        mBooksDB;
	public ContentResolver      mContentResolver;
	public ListView             mListView;
	private SimpleCursorAdapter mAdapter;
    private DrawerLayout        mDrawerLayout;
	/**
	 * The cursor the list currently shows: database rows followed by blank filler rows. loadList
	 * closes and replaces it, onDestroy closes it, and onListItemClick reads item status from it
	 * by list position.
	 */
	private MergeCursor         mCursor = null;
    public LibraryLoader        mLibraryLoader;
	/**
	 * Stays null when ads are disabled, and CalculateMaxScreenRows uses that to fit one more row.
	 */
	private AdView              mAdView;
    /**
     * The refresh menu icon's drawable, captured when the refresh item is chosen. It is null until
     * the user first picks that item, which is why both stop sites check it.
     */
    AnimationDrawable           mRefreshAnimation = null;

	void log(String eMsg) {
		Log.d(TAG, eMsg);
	}
	
	void complain(String eMsg) {
		Log.e(TAG, "**** ERROR: " + eMsg);
	}
    
	/**
	 * Reacts to the broadcast the download service sends. The "result" and "message" extras are
	 * read, the message is always shown, and the list is reloaded only when the result is
	 * RESULT_OK. A failed run's RESULT_FIRST_USER stops the refresh icon.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();

			if (bundle != null) {
				// A missing "result" extra reads as 0, which matches neither branch below, so only
				// the message is shown.
				int resultCode = bundle.getInt("result");
				String message = bundle.getString("message");
				Snackbar.make(findViewById(R.id.main_content), message, Snackbar.LENGTH_SHORT).show();

				if (resultCode == Activity.RESULT_OK) {
					updatePostUpdate();
				} else if (resultCode == Activity.RESULT_FIRST_USER && mRefreshAnimation != null) {
					mRefreshAnimation.stop();
				}
			}
		}
	};

    public void updatePostUpdate() {
    	updateLastUpdatedView();
    	loadList();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs before the options menu is built, so the action bar already treats the device as
        // having no hardware menu key.
        getOverflowMenu();
        mApp_pointer = (OneBook) getApplication();

        //  Set up Toolbar (ActionBar) as the Activity's AppBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //  Set up Navigation Drawer (menu which slides in from left)
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        ActionBar ab = getSupportActionBar();
        if(ab!=null) {
            ab.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            ab.setDisplayHomeAsUpEnabled(true);
        }
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // Drawer items share the toolbar's handling, so each destination is
                        // defined once in onOptionsItemSelected.
                        onOptionsItemSelected(menuItem);             // delegate selection
                        mDrawerLayout.closeDrawers();                // Hide drawer
                        return true;
                    }
                });

        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(mListView, view, position, id);
            }
        });

        mAnalyticsTracker = mApp_pointer.getDefaultTracker();
        mContentResolver = getContentResolver();
        mBooksDB = new BooksDBHelper(this);
		
		SetViewFonts();
        // Missing settings send the user straight to the preferences screen. checkSettings also
        // shows a toast naming what is missing.
        if (!checkSettings()) {
			Intent i = new Intent(this, SetPreferenceActivity.class);
			startActivity(i);
		}

        mAnalyticsTracker.setScreenName("Screen: " + TAG);
        mAnalyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
        setupAds();
    }

    @Override
    protected void onPause() {
        // Pause the Adview AdListener so we don't get messages from non-existent activity.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
        // Unregistering pairs with the registration in onResume, so broadcasts that arrive while
        // the screen is paused are dropped and do not touch views.
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resume the Adview with its AdListener
        if (mAdView != null) {
            mAdView.resume();
        }

        // This action string must match the one the download service broadcasts, or the list never
        // reloads after a download.
        registerReceiver(mReceiver, new IntentFilter("com.galreno.onebook.downloadservice"));
        // onStart runs before onResume and has already called loadList, so mAdapter is set here.
        mListView.setAdapter(mAdapter);
        updateLastUpdatedView();
    }

    // Called before the activity is destroyed (may not be called).
    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        mAdView = null;
        if (mCursor != null) {
            // Releases the merged cursor, including its database part, which nothing else closes.
            mCursor.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void setupAds() {
        // Look up the AdView as a resource and load a request.
        if (((OneBook) getApplication()).noAds() == false) {
            findViewById(R.id.adView).setVisibility(View.VISIBLE);

            mAdView = (AdView) this.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                        .addTestDevice(getString(R.string.ad_test_device_id))
                        .build();
            mAdView.loadAd(adRequest);
        } else {
            //  Set the padding so white gap is not visible when no AdView is displayed over List View
            findViewById(R.id.adView).setVisibility(View.GONE);
            // Zero minimum height and zero bottom padding let the list reach the bottom edge where
            // the ad would sit.
            findViewById(R.id.adView).setMinimumHeight(0);
            View v = findViewById(R.id.main_layout);
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), 0);
        }
    }

    public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
	}

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();

        if (!checkSettings() ) {
            // Both branches load the list, so whatever is already stored is shown even before any
            // settings exist.
            loadList();
        } else {
            loadList();
        }
    }

    private void RefreshData() {
        // Checks run in order: settings first, then connectivity, and only one toast is shown.
        // checkSettings also refreshes the fields sent below.
        if (!checkSettings()) {
			Toast.makeText(this, getString(R.string.msg_missing_setting), Toast.LENGTH_SHORT).show();
        }  else if (!checkInternet()) {
              Toast.makeText(this, getString(R.string.msg_network_unavailable), Toast.LENGTH_SHORT).show();
        } else {
            mAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory(
                    "RefreshData").setAction("Start").build());
            Intent iIntent = new Intent(this, DownloadService.class);
            iIntent.putExtra("user_id", mUserID);
            iIntent.putExtra("user_pw", mUserPW);
            iIntent.putExtra("dvd_period", mDVDsPeriod);
            iIntent.putExtra("book_period", mBooksPeriod);

            //  The following is a Test mode flag
            SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            Boolean bTestData = myPrefs.getBoolean("test_data", false);         // Test mode
            // The test-only flag is read and sent only when test mode is on.
            if (bTestData) {
                Boolean bTestDataOnly = myPrefs.getBoolean("test_data_only", false);          // Test only mode
                iIntent.putExtra("run_tests", bTestData);
                iIntent.putExtra("run_tests_only", bTestDataOnly);
            }
            startService(iIntent);
            // mRefreshAnimation is set in onOptionsItemSelected just before this call. loadList
            // stops it when the service reports success, the receiver when it reports failure.
            mRefreshAnimation.start();          // Start refresh icon animation from when menu action started
        }
    }

	private void SetViewFonts(){
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/moms_typewriter.ttf");
		((TextView) findViewById(R.id.title_text)).setTypeface(tf);
		((TextView) findViewById(R.id.current_date)).setTypeface(tf);
		// Fills the date view right after its font is set, so it shows the last stored update time
		// from the start.
		updateLastUpdatedView();
	}

	private void updateLastUpdatedView() {
		TextView display_date = (TextView) findViewById(R.id.current_date);
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Shows whatever text the last update stored, and stays blank if nothing has been stored
		// yet.
		String sDate = myPrefs.getString("last_updated", "");
		display_date.setText(sDate);
	}

    public void loadList() {
    	Log.i(TAG, "Loading ListView with results");
		String order_by = buildOrderBy();
		MatrixCursor mxCursor = new MatrixCursor(BooksTable.PROJECTION);

		// Always include an initial set of blank rows to underlay the real data, to provide
		// lines on the listview of the main screen.
		// With no database cursor the mxCursor will have 10 rows.

		CursorLoader cLoader = new CursorLoader(MainActivity.this, BooksTable.CONTENT_URI,
				BooksTable.PROJECTION, null, null, order_by);
		// The query runs synchronously on the calling thread, here the UI thread, rather than
		// through a loader callback.
		Cursor dbCursor = cLoader.loadInBackground();

		if (dbCursor != null) {
            // Filler rows fill the space up to a full screen. With 3 stored rows and room for 10,
            // the loop adds 7 blank rows. With 10 or more stored rows, it adds none.
            int iMax_rows = CalculateMaxScreenRows();
            for (int i = dbCursor.getCount(); i < iMax_rows; i++) {
                mxCursor.addRow(BooksTable.EMPTY_ROW);
            }
            Log.i(TAG, "CursorLoader count: " + dbCursor.getCount());
        } else {
            for (int i = 0; i < 10; i++) {
                mxCursor.addRow(BooksTable.EMPTY_ROW);
            }
            Log.e(TAG, "CursorLoader count: Null cursor!");
		}

		// Combine the live results with the set of blank rows for the display view.
		if (mCursor != null) {
			// The old cursor is closed before it is replaced, so repeated reloads do not leak
			// cursors.
			mCursor.close();
		}
		// The blank rows come after the real rows, so positions in the list line up with database
		// rows first.
		mCursor = new MergeCursor(new Cursor[] { dbCursor, mxCursor });
		String retField[] = new String[]{"title", "estimated_wait"};
		int to[] = new int[]{R.id.title, R.id.est_wait};
		// A new adapter is built on each reload, bound to this merged cursor. Its getView sets
		// both text views itself.
		mAdapter =  new MainActivityCursorAdapter(this, R.layout.row_activty_main,
				mCursor, retField, to, 0);
		mListView.setAdapter(mAdapter);

        if (mRefreshAnimation != null) {
            // Also stops the icon when loadList runs for other reasons, such as onStart.
            mRefreshAnimation.stop();
        }
    }
    
	private String buildOrderBy() {
	  // SQL ORDER BY expression. Status 1 sorts first, then status 2 with a wait of at most 5,
	  // then status 0, then everything else. Ties are broken by estimated_wait ascending. For
	  // example, a status 2 row with wait 8 falls into the last group.
	  return " case when " +
         	     "(item_status = 1" +
                   ") then 0 " +
                 " else case when " +
         	     "(item_status = 2 and " +
         	     "estimated_wait <= 5) then 1 " +
                  " else case when " +
         	     "(item_status = 0) then 2 else 3 end end end, " +
         	     "estimated_wait asc";
  	}

    private int CalculateMaxScreenRows() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
        float density  = getResources().getDisplayMetrics().density;
        // Converts the pixel height to density-independent pixels so the row count does not depend
        // on screen density.
        float dpHeight = outMetrics.heightPixels / density;

        // Reserves 260 dp for the fixed parts of the screen, then fits 35 dp rows. On a 640 dp
        // tall screen: (640 - 260) / 35 = 10 rows, or 11 without an ad.
        int iRows = (int) dpHeight - 260;
        iRows = iRows / 35;
        if (mAdView == null) {
            iRows = iRows + 1;
        }
        return iRows;
    }

    private void getOverflowMenu() {
    	try {
	        ViewConfiguration config = ViewConfiguration.get(this);
	        // Sets the framework's private flag to false by reflection, so the overflow menu is
	        // shown in the action bar even on devices with a menu key. Any failure is only
	        // printed, and the menu keeps its default behaviour.
	        Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	        if(menuKeyField != null) {
	            menuKeyField.setAccessible(true);
	            menuKeyField.setBoolean(config, false);
	        }
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
        
    public Boolean checkSettings() {
        Boolean bResult = true;

        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String username = myPrefs.getString("username_preference", "");
        String password = myPrefs.getString("password_preference","");
        int book_checkout = 0;
        try {
        	// Limits are stored as strings. A non-numeric value counts as 0, the same as unset.
        	book_checkout =Integer.parseInt(myPrefs.getString("book_checkout_limit",
                    "0"));
        }
        catch (NumberFormatException e){
        	
        }

        int dvd_checkout = 0;
        try {
            dvd_checkout =Integer.parseInt(myPrefs.getString("dvd_checkout_limit",
                    "0"));
        } catch (NumberFormatException e) {
        }

        // The first matching case wins. Nothing set at all gives the general message. A username
        // with no password gives the credentials message even if the limits are fine. Only when
        // all four values are present are they copied into the fields.
        if (username.length() == 0 && password.length() == 0 &&
                book_checkout == 0 && dvd_checkout == 0) {
        	Toast.makeText(this, "No Settings are set, please go to the Settings screen",
                    Toast.LENGTH_SHORT).show();
            bResult = false;
        } else if (username.length() == 0 || password.length() == 0) {
            Toast.makeText(this, "Username and Password are not set.", Toast.LENGTH_SHORT).show();
            bResult = false;
        } else if (book_checkout == 0 || dvd_checkout == 0) {
            Toast.makeText(this, "Checkout time-periods are not set.", Toast.LENGTH_SHORT).show();
            bResult = false;
        } else {
        	mUserID = username;
        	mUserPW = password;
        	mBooksPeriod = book_checkout;
        	mDVDsPeriod = dvd_checkout;
        	bResult = true;
        }
        return bResult;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            mDrawerLayout.openDrawer(GravityCompat.START);
        } else if (item.getItemId() == R.id.action_store) {
            Intent iIntent = new Intent(this, StoreActivity.class);
            startActivity(iIntent);
        } else if (item.getItemId() == R.id.action_settings) {
			Intent iIntent = new Intent(this, SetPreferenceActivity.class);
			startActivity(iIntent);
		} else if (item.getItemId() == R.id.option_about) {
            Intent iIntent = new Intent(this, AboutActivity.class);
            startActivity(iIntent);
		} else if (item.getItemId() == R.id.option_refresh) {
            // Kept so RefreshData can start the animation and loadList or the receiver can stop it
            // later.
            mRefreshAnimation = (AnimationDrawable) item.getIcon();
			RefreshData();
		}
		// Every branch, including items handled above, still returns the superclass result.
		return super.onOptionsItemSelected(item);
	}
	
	protected void onListItemClick(ListView l, View v, int position, long id) {
    	int iBook_status = 0;

        // If the position cannot be reached, the status stays 0 and the row is dispatched like any
        // row with that status.
        if (mCursor.moveToPosition(position)) {
			  iBook_status = mCursor.getInt(mCursor.getColumnIndex("item_status"));
        }

		// -1 marks a blank filler row
		if (iBook_status != -1) {
			Intent i = new Intent();
	        switch (iBook_status) {
	        	case BooksTable.BOOKSTATUS_READY:
	        		i.setClass(this, ReadyActivity.class);
		            i.putExtra("id", id);
		            i.putExtra("iStatus", iBook_status);
	        		startActivity(i);
	        		break;
	        	case BooksTable.BOOKSTATUS_OUT:
	        		i.setClass(this, CheckedOutActivity.class);
		            i.putExtra("id", id);
		            i.putExtra("iStatus", iBook_status);
	        		startActivity(i);
	        		break;
	        	// Returned items open no screen.
	        	case BooksTable.BOOKSTATUS_RETURNED:
	        		break;
	        	default:
	        		i.setClass(this, DetailActivity.class);
		            i.putExtra("id", id);
		            i.putExtra("iStatus", iBook_status);
	        		startActivity(i);
	        		break;
	        }
		}
    }

    public Boolean checkInternet() {
        Boolean hasConnect = false;
        Boolean working = false;

        ConnectivityManager conMgr =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives false. Otherwise the network must be both connected and
        // available.
        NetworkInfo net_info = conMgr.getActiveNetworkInfo();

        if(net_info != null) {
            hasConnect = net_info.isConnected();
            working    = net_info.isAvailable();
        }

        return hasConnect && working;
    }
}
