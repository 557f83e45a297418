/*
 * Shows whether each of the two upgrades has been bought and enables a buy button only for those
 * not yet bought. Pressing a button starts a billing purchase for its SKU. The purchase callback
 * sets the matching flag on the shared OneBook object and redraws this screen, so the flags live
 * in OneBook and not here.
 */
package com.galreno.onebook;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.InAppBilling;

/**
 * Lists the two upgrades with their state and buys them through in-app billing. Only a purchase
 * that billing reports as OK changes the state kept by OneBook.
 */
public class StoreActivity extends AppCompatActivity {
    /**
     * SKU strings passed to billing; the callback compares the returned sku against SKU_NO_ADS
     * only and treats any other sku as the auto-updates upgrade.
     */
    public static final String SKU_NO_ADS = "no_ads";
    public static final String SKU_AUTO_UPDATES = "auto_updates";

    private OneBook mApp;
    private final InAppBilling mBilling = new InAppBilling();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mApp = (OneBook) getApplication();
        // Drawn before the listeners are attached, so buttons for upgrades already owned start
        // disabled.
        showState();
        findViewById(R.id.buy_no_ads).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buy(SKU_NO_ADS);
            }
        });
        findViewById(R.id.buy_auto_updates).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buy(SKU_AUTO_UPDATES);
            }
        });
    }

    private void showState() {
        ((TextView) findViewById(R.id.store_no_ads)).setText(
                "No ads: " + (mApp.noAds() ? "purchased" : "not purchased"));
        ((TextView) findViewById(R.id.store_auto_updates)).setText(
                "Auto updates: " + (mApp.autoUpdates() ? "purchased" : "not purchased"));
        // Disabling a bought upgrade's button keeps it from being bought a second time from this
        // screen.
        findViewById(R.id.buy_no_ads).setEnabled(!mApp.noAds());
        findViewById(R.id.buy_auto_updates).setEnabled(!mApp.autoUpdates());
    }

    private void buy(String sku) {
        mBilling.launchPurchaseFlow(this, sku, new InAppBilling.OnPurchaseFinishedListener() {
            public void onPurchaseFinished(String sku, int response) {
                // Any response other than OK shows the same toast and leaves both flags unchanged.
                if (response != InAppBilling.BILLING_RESPONSE_RESULT_OK) {
                    Toast.makeText(StoreActivity.this, "Purchase not completed: billing is unavailable",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // A sku that is not SKU_NO_ADS falls to the else branch and turns on auto updates.
                if (sku.equals(SKU_NO_ADS)) {
                    mApp.set_noAds(true);
                } else {
                    mApp.setAutoUpdates(true);
                }
                // Redrawing turns the bought upgrade's label to "purchased" and disables its
                // button.
                showState();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
