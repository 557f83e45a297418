/*
 * Stand-in for Google Play's in-app billing: there is no store here, so every purchase answers
 * that billing is unavailable, and nothing is ever owned.
 */
package com.android.vending.billing;

import android.app.Activity;

public class InAppBilling {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(String sku, int response);
    }

    public void launchPurchaseFlow(Activity activity, String sku, OnPurchaseFinishedListener listener) {
        listener.onPurchaseFinished(sku, BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
    }
}
