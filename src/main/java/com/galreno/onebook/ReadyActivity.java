package com.galreno.onebook;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.widget.TextView;

/**
 * Shows an item that is ready for pickup. It reads the same row fields as a hold (title, type and
 * author, pickup place, date placed, expiry, description, links), but there is no queue to show
 * and no hold to cancel.
 */
public class ReadyActivity extends DetailActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Ready for Pickup");
        }
    }

    @Override
    public boolean loadHoldViewData(Uri content_uri) {
        boolean bSuccess = super.loadHoldViewData(content_uri);
        if (bSuccess) {
            ((TextView) findViewById(R.id.status)).setText("READY FOR PICKUP");
            ((TextView) findViewById(R.id.information)).setText("");
        }
        return bSuccess;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.checked_out, menu);
        return true;
    }
}
