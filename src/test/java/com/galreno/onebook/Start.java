package com.galreno.onebook;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import catalog.CatalogServer;

/**
 * The app's start under its host here: the catalog stand-in runs on 127.0.0.1 with the shipped
 * data and the onebook.site setting points the app at it; Robolectric launches MainActivity through
 * the manifest (application OneBook), and this prints what the main screen shows. Run it with the
 * command in README.md; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        System.out.println("Catalog stand-in: " + CatalogServer.startOnce());
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        System.out.println("== " + ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        System.out.println("Last updated: " + ((TextView) main.findViewById(R.id.current_date)).getText());
        ListView list = main.mListView;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.est_wait)).getText());
        }
    }
}
