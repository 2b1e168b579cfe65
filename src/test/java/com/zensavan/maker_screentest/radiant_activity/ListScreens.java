/*
 * Helpers shared by the list screen tests. open builds the main screen, clicks one of its buttons
 * and builds the activity that click started, using the very intent it was started with. rows and
 * cell drain the main looper first, so pending adapter changes and layouts have run before views
 * are read.
 */
package com.zensavan.maker_screentest.radiant_activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** Opens the chooser and the recordings list from the main screen and reads their rows. */
class ListScreens {
    static <T extends Activity> T open(int button, Class<T> cls) {
        radiant_MainActivity main = Robolectric.buildActivity(radiant_MainActivity.class).setup().get();
        // Clears any activities started during the main screen's setup, so the next started
        // activity is the one from this click.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails the test at once if the button opened a different screen than expected.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** each row's text from the first of the ids it has */
    static List<String> rows(RecyclerView list, int... ids) {
        idle();
        List<String> rows = new ArrayList<>();
        // Loops over the adapter's count. A row holding none of the ids adds nothing, so the
        // result can be shorter than the count.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            for (int id : ids) {
                TextView text = (TextView) cell(list, i).findViewById(id);
                if (text != null) {
                    rows.add(text.getText().toString());
                    break;
                }
            }
        }
        return rows;
    }

    static android.view.View cell(RecyclerView list, int position) {
        idle();
        // The position must be laid out, since findViewHolderForAdapterPosition returns null for
        // rows that are not bound.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
