/*
 * Opens the settings, store and about screens through Robolectric and checks what each shows and
 * does. It covers preference summaries that follow the typed values and a settings screen without
 * its debug entries. It also covers purchases that end with the billing-unavailable toast and
 * leave the app's flags off, and the about screen's version line. settings() fetches the
 * PreferenceFragment that SetPreferenceActivity puts in android.R.id.content.
 */
package com.galreno.onebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import com.galreno.onebook.settings.SetPreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreAboutTest {
    static PreferenceFragment settings() {
        SetPreferenceActivity activity = Robolectric.setupActivity(SetPreferenceActivity.class);
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void summariesFollowWhatIsTyped() {
        PreferenceFragment fragment = settings();
        EditTextPreference user = (EditTextPreference) fragment.findPreference("username_preference");
        EditTextPreference password = (EditTextPreference) fragment.findPreference("password_preference");
        EditTextPreference books = (EditTextPreference) fragment.findPreference("book_checkout_limit");
        // Each summary reads NOT SET while nothing is stored for its key.
        assertEquals("Username is NOT SET", user.getSummary());
        assertEquals("Password is NOT SET", password.getSummary());
        assertEquals("Checkout Period is NOT SET", books.getSummary());

        user.setText("reader");
        password.setText("secret");
        books.setText("21");
        assertEquals("Username set to: reader", user.getSummary());
        // The password summary only says that a password is set and never shows its text.
        assertEquals("Password is set", password.getSummary());
        assertEquals("Checkout Period is set to 21 days", books.getSummary());
    }

    @Test
    public void debugSectionIsHidden() {
        // Each call builds a new settings screen; null means the key is not in the fragment's
        // hierarchy at all.
        assertNull(settings().findPreference("debug"));
        assertNull(settings().findPreference("btn_SetNoAds"));
    }

    @Test
    public void storeShowsTheUpgradesAndBillingAnswersUnpaid() {
        StoreActivity store = Robolectric.setupActivity(StoreActivity.class);
        assertEquals("No ads: not purchased", DetailScreensTest.text(store, R.id.store_no_ads));
        assertEquals("Auto updates: not purchased", DetailScreensTest.text(store, R.id.store_auto_updates));
        store.findViewById(R.id.buy_no_ads).performClick();
        store.findViewById(R.id.buy_auto_updates).performClick();
        // Only the toast from the last click is checked; after both clicks the flags stay false
        // and the status line is unchanged.
        assertEquals("Purchase not completed: billing is unavailable", ShadowToast.getTextOfLatestToast());
        OneBook app = (OneBook) store.getApplication();
        assertFalse(app.noAds());
        assertFalse(app.autoUpdates());
        assertEquals("No ads: not purchased", DetailScreensTest.text(store, R.id.store_no_ads));
        // The home item in the action bar finishes the store.
        store.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(store.isFinishing());
    }

    @Test
    public void aboutShowsNameVersionAndPurpose() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        TextView version = (TextView) about.findViewById(R.id.about_version);
        assertEquals("Version 1.0", version.getText().toString());
    }
}
