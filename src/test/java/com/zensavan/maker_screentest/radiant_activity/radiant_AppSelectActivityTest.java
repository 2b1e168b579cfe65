/*
 * Tests the app chooser reached through the main screen's apps button. Before each test, two
 * launcher apps labeled with their package names are added to Robolectric's package manager. The
 * chooser holds two lists, chosen and offered, read through each row's name text. The tests check
 * that a tap moves an app to the other list, that the choice survives reopening, and that the
 * package under test is never offered. After each test AppState.reset clears static state, so one
 * test's receivers don't reach the next.
 */
package com.zensavan.maker_screentest.radiant_activity;

import static com.zensavan.maker_screentest.radiant_activity.ListScreens.cell;
import static com.zensavan.maker_screentest.radiant_activity.ListScreens.open;
import static com.zensavan.maker_screentest.radiant_activity.ListScreens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;

import com.zensavan.AppState;
import com.zensavan.maker_screen.R;
import com.zensavan.maker_screen.data.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class radiant_AppSelectActivityTest {
    private RecyclerView chosen;
    private RecyclerView other;

    @Before
    public void installApps() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        for (String app : new String[]{"com.a.game", "com.b.chat"}) {
            ComponentName main = new ComponentName(app, app + ".Main");
            // The label is the package name, so the row texts asserted below are the package
            // names.
            pm.addActivityIfNotPresent(main).nonLocalizedLabel = app;
            // The MAIN/LAUNCHER filter is what makes each component count as a launchable app.
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    @After
    public void tearDown() {
        AppState.reset();
    }

    private void openChooser() {
        // Each call builds a fresh main screen and chooser and replaces both fields, so the second
        // open reads persisted state, not the old views.
        radiant_AppSelectActivity chooser = open(R.id.am_btn_apps, radiant_AppSelectActivity.class);
        chosen = (RecyclerView) chooser.findViewById(R.id.applist_chosed);
        other = (RecyclerView) chooser.findViewById(R.id.applist_add);
    }

    @Test
    public void tapMovesAppToChosenAndReopeningKeepsIt() {
        openChooser();
        assertEquals(Collections.emptyList(), rows(chosen, R.id.ia_txt_name));
        assertEquals(Arrays.asList("com.a.game", "com.b.chat"), rows(other, R.id.ia_txt_name));

        // Position 1 of the offered list is com.b.chat, per the order asserted just above.
        cell(other, 1).performClick();
        assertEquals(Arrays.asList("com.b.chat"), rows(chosen, R.id.ia_txt_name));
        assertEquals(Arrays.asList("com.a.game"), rows(other, R.id.ia_txt_name));

        // A new chooser still shows com.b.chat as chosen, so the choice is stored outside the
        // activity.
        openChooser();
        assertEquals(Arrays.asList("com.b.chat"), rows(chosen, R.id.ia_txt_name));
        assertEquals(Arrays.asList("com.a.game"), rows(other, R.id.ia_txt_name));
    }

    @Test
    public void ownAppIsNotOfferedAndSecondTapMovesBack() {
        openChooser();
        // the app's own launcher activity is in the package manager too
        assertEquals(2, other.getAdapter().getItemCount());

        cell(other, 0).performClick();
        cell(chosen, 0).performClick();
        assertEquals(Collections.emptyList(), rows(chosen, R.id.ia_txt_name));
        // An app moved out and back is appended after com.b.chat rather than returned to its first
        // position.
        assertEquals(Arrays.asList("com.b.chat", "com.a.game"), rows(other, R.id.ia_txt_name));
        // Choosing apps leaves the record store without recordings.
        assertTrue(RecordStore.getInstance().getRecords().isEmpty());
    }
}
