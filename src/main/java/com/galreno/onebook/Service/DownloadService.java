/*
 * Runs one library refresh for each intent it receives, on the IntentService worker thread. It
 * clears the book database, gives the shared LibraryLoader the credentials and checkout periods,
 * and can add test items. It then logs in and parses holds, then checked-out items, then ready
 * items. After each step it updates a single progress notification and also broadcasts the same
 * message with a result code, so a listening screen and the notification show the same text.
 * onCreate builds the notification builder that every later step reuses.
 */
package com.galreno.onebook.Service;

import android.app.Activity;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.galreno.onebook.MainActivity;
import com.galreno.onebook.data.BooksDBHelper;
import com.galreno.onebook.data.BooksTable;
import com.galreno.onebook.data.LibraryLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DownloadService extends IntentService {
    public static final String CONTENT_RESOLVER = "content_resolver";
    public static final String RESULT = "result";
    public static final String USER_ID = "user_id";
    public static final String USER_PW = "user_pw";
    public static final String BOOK_PERIOD = "book_period";
    public static final int BOOK_PERIOD_DEFAULT = 21;
    public static final String DVD_PERIOD = "dvd_period";
    public static final int DVD_PERIOD_DEFAULT = 14;
    /**
     * Action of the broadcast sent by publishResults; receivers filter on it and read the RESULT
     * and MSG extras.
     */
    public static final String NOTIFICATION = "com.galreno.onebook.downloadservice";
    public static final String MSG = "message";
    private static final String TAG = DownloadService.class.getSimpleName();
    public LibraryLoader mLibraryLoader;
    NotificationCompat.Builder mBuilder;
    NotificationManager mNotifyManager;
    /**
     * Reset to RESULT_CANCELED at the start of every intent, because one service instance can
     * handle several intents in a row and would otherwise carry over the last outcome.
     */
    private int mResult = Activity.RESULT_CANCELED;
    /**
     * A fixed ID, so each notify call replaces the one notification instead of adding another, and
     * cancel removes that same one.
     */
    private int mNotifyID = 1;
    public Boolean m_bCloseNotificationWhenFinished = true;

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, before any onHandleIntent, so the manager and builder
        // exist for every notifyProgress call.
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle("Updating One Book Away")
                .setContentText("Updating Library data")
                .setSmallIcon(android.R.drawable.stat_sys_download);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping the notification opens MainActivity; CLEAR_TOP with SINGLE_TOP brings an
        // existing instance forward instead of stacking a new one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        mBuilder.setContentIntent(contentIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mResult = Activity.RESULT_CANCELED;

        // These literal keys equal USER_ID and USER_PW, so callers that use the constants are read
        // here.
        String user_id = intent.getStringExtra("user_id");
        String user_pw = intent.getStringExtra("user_pw");
        // The defaults 21 and 14 apply only when the caller put no extra under these keys.
        int book_period = intent.getIntExtra(BOOK_PERIOD, BOOK_PERIOD_DEFAULT);
        int dvd_period = intent.getIntExtra(DVD_PERIOD, DVD_PERIOD_DEFAULT);

        Boolean run_tests = intent.getBooleanExtra("run_tests", false);
        Boolean run_tests_only = intent.getBooleanExtra("run_tests_only", false);

        String message = "Initializing";
        // Progress runs out of 100: 0 here, 10 for tests, then 25 after login and 50, 75 and 100
        // after the three parse steps.
        notifyProgress(100, 0, message);
        publishResults(mResult, message);
        BooksDBHelper booksDB = new BooksDBHelper(this);
        // The clear comes before login is tried, so whatever it removes is gone even if the login
        // later fails.
        booksDB.clearDB();

        mLibraryLoader = LibraryLoader.getInstance();
        // LibraryLoader is a shared instance, so every run sets these values again before any
        // parsing.
        mLibraryLoader.setDefaultInformation(getApplicationContext().getContentResolver(), user_id, user_pw);
        mLibraryLoader.setBookCheckoutPeriod(book_period);
        mLibraryLoader.setDVDCheckoutPeriod(dvd_period);

        if (run_tests) {
            message = "Running Tests";
            if (run_tests_only) {message += " (no download)";}
            notifyProgress(100, 10, message);
            publishResults(mResult, message);

            mLibraryLoader.addTestItem(BooksTable.BOOKSTATUS_HOLD, 1,1);
            mLibraryLoader.addTestItem(BooksTable.BOOKSTATUS_OUT,1,1);
            mLibraryLoader.addTestItem(BooksTable.BOOKSTATUS_READY,1,1);
            // A test-only run reports RESULT_OK and returns here, before login and before
            // saveLastRefreshDate.
            if (run_tests_only) {
                message = "Testing complete";
                mResult = Activity.RESULT_OK;
                notifyProgress(0, 0, message);
                publishResults(mResult, message);
                return;
            }
        }

        Boolean login_success = mLibraryLoader.loginToSite();
        if (login_success) {
            message = "Login Success: Processing";
            notifyProgress(100, 25, message);
            publishResults(mResult, message);

            int numHolds = mLibraryLoader.parseHolds();
            // When a count is zero the message is left as it was, so with no holds "Login Success:
            // Processing" is sent again at progress 50.
            if (numHolds > 0){message = "Found "+String.valueOf(numHolds)+" Holds";}
            notifyProgress(100, 50, message);
            publishResults(mResult, message);

            int numItemsOut = mLibraryLoader.parseItemsOut();
            if (numItemsOut > 0){message = "Found "+String.valueOf(numItemsOut)+" items Checked out";}
            notifyProgress(100, 75, message);
            publishResults(mResult, message);

            int numReadys = mLibraryLoader.parseReadys();
            if (numReadys > 0){message = "Found "+String.valueOf(numReadys)+" items Ready";}
            notifyProgress(100, 100, message);
            publishResults(mResult, message);

            message = "Process complete";
            mResult = Activity.RESULT_OK;
        } else {
            message = "Login Failed!";
            // Its own code tells the screen the run is over, unlike the RESULT_CANCELED progress.
            mResult = Activity.RESULT_FIRST_USER;
        }
        // Reached on both the success and the failed-login paths.
        saveLastRefreshDate();

        // Done, notify User
        notifyProgress(0, 0, message);
        publishResults(mResult, message);
    }

    /**
     * Posts the builder's state under mNotifyID, and an empty message keeps the earlier text. A
     * call with max 0 and progress 0 marks the end of a run: it removes the progress bar and, when
     * m_bCloseNotificationWhenFinished is true, cancels the notification just after posting it.
     */
    private void notifyProgress(int max, int progress, String message) {
        if (!message.isEmpty()) {mBuilder.setContentText(message);}
        mBuilder.setProgress(max, progress, false);
        mNotifyManager.notify(mNotifyID, mBuilder.build());

        // Close once done
        if (m_bCloseNotificationWhenFinished && max == 0 && progress == 0){
            mNotifyManager.cancel(mNotifyID);
        }

    }

    /**
     * Called at every step, not only at the end, so receivers get each progress message as well as
     * the final outcome.
     */
    private void publishResults(int result, String message) {
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra(RESULT, result);
        intent.putExtra(MSG, message);
        sendBroadcast(intent);
    }

    private void saveLastRefreshDate() {
        // Gives the month without padding, a two-digit day and a 12-hour clock with an AM/PM
        // marker; Locale.US keeps that marker in English on any device language.
        SimpleDateFormat sdf = new SimpleDateFormat("M/dd/yyyy hh:mm aaa", Locale.US);
        String sDate = sdf.format(new Date());

        SharedPreferences sPref;
        sPref = PreferenceManager.getDefaultSharedPreferences(this);
        // commit writes synchronously, blocking this worker thread until last_updated is stored.
        sPref.edit().putString("last_updated", sDate).commit();
    }


}
