/*
 * A list adapter that draws each main-screen row from a cursor: the title, plus a status line
 * built from the row's item_status, estimated_wait and hold_status columns, both in the typewriter
 * font. It reads rows by position from the cursor it was built with. Blank filler rows with status
 * -1 get an empty status line.
 */
package com.galreno.onebook;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galreno.onebook.data.BooksTable;

public class MainActivityCursorAdapter extends SimpleCursorAdapter {
	  Cursor mCursor;
	  Context mContext;
      Typeface mTypewriterFont;

	  public MainActivityCursorAdapter(Context context, int layout, Cursor c,
		      String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		this.mCursor = c;
		this.mContext = context;
        // The font is loaded once per adapter, and loadList builds a new adapter on each reload.
        this.mTypewriterFont = Typeface.createFromAsset(context.getAssets(), "fonts/moms_typewriter.ttf");
	  }

	  public View getView(int position, View convertView, ViewGroup parent) {
	  		TextView tvTitle;
            TextView tvEstWait;
            String title;
            String est_wait;

	  		View v = convertView;
	  		if (v == null) {
	  			LayoutInflater vi = LayoutInflater.from(this.mContext);
	  			// Recycled rows are reused. Every text view is rewritten below, so nothing stale
	  			// from a previous row remains when the cursor move succeeds.
	  			v = vi.inflate(R.layout.row_activty_main, null);
	  		}

            if (mCursor.moveToPosition(position)) {
                tvTitle = (TextView) v.findViewById(R.id.title);
                title = mCursor.getString(mCursor.getColumnIndex("title"));
                tvTitle.setText(title);
                tvTitle.setTypeface(mTypewriterFont);
                tvEstWait = (TextView) v.findViewById(R.id.est_wait);
                est_wait = "";

                switch (mCursor.getInt(mCursor.getColumnIndex("item_status"))) {
                    case BooksTable.BOOKSTATUS_READY:
                  		  est_wait = "Ready for Pickup!";
                          String wait = mCursor.getString(mCursor.getColumnIndex("estimated_wait"));
                          if (wait == null) {
                              wait = "";
                          }
                          // An empty or null wait adds nothing. A wait of "4" gives "Ready for
                          // Pickup! (4 days)".
                          est_wait = est_wait + (wait.length() > 0 ? " (" + wait + " days)" : "");
                          break;
                    case BooksTable.BOOKSTATUS_OUT:
                          int due_days = mCursor.getInt(mCursor.getColumnIndex("estimated_wait"));
                          String sDue_days = Integer.toString(Math.abs(due_days));
                          if (sDue_days == null) {
                              sDue_days = "";
                          }

                          // The sign of estimated_wait selects the message. 0 gives "Due today!",
                          // -3 gives "Overdue! (3 days)", and 5 gives "Checked Out (Due 5 days)".
                          if (due_days == 0) {
                              est_wait = "Due today!";
                          } else {
                              if (due_days < 0) {
                                  est_wait = "Overdue!";
                                  est_wait = est_wait + (sDue_days.length() > 0 ? " (" + sDue_days + " days)" : "");
                              } else {
                                  est_wait = "Checked Out";
                                  est_wait = est_wait + (sDue_days.length() > 0 ? " (Due " + sDue_days + " days)" : "");
                              }
                          }
                          break;
                    // Filler rows keep the empty status text.
                    case -1:
                          break;
                    default:
                          int hold_wait_days = mCursor.getInt(mCursor.getColumnIndex("estimated_wait"));
                          // Any other status is treated as a hold. "In Transit" is matched
                          // ignoring case and takes priority over the wait estimate.
                          if (mCursor.getString(mCursor.getColumnIndex("hold_status")).compareToIgnoreCase("In Transit") == 0) {
                              est_wait = "In Transit";
                          } else {
                              // A wait of 3 days or less reads "Est. any day". A wait of 12 reads
                              // "Est. 12 days", using the column's text form.
                              if (hold_wait_days <= 3) {
                                  est_wait = "Est. any day";
                              } else {
                                  est_wait = "Est.";
                                  String hold_wait = mCursor.getString(mCursor.getColumnIndex("estimated_wait"));
                                  if (hold_wait == null) {
                                      hold_wait = "";
                                  }
                                 est_wait = est_wait + (hold_wait.length() > 0 ? " " + hold_wait + " days" : "");
                              }
                          }
                          break;
                }

                tvEstWait.setText(est_wait);
                tvEstWait.setTypeface(mTypewriterFont);
            }
	  		return v;
	  }
}
