package com.galreno.onebook;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under its host here: Robolectric launches MainActivity through the manifest
 * (application OneBook), and this prints what the main screen shows. Run it with the command in
 * README.md; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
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
