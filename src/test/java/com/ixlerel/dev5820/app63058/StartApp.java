/*
 * Prints the text a user would see on the list screen and on the episode screen, both served from
 * the harness, walking each window's visible views.
 */
package com.ixlerel.dev5820.app63058;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric on a small feed served from 127.0.0.1, prints the list
 * screen, taps the second episode and prints the episode screen. Run with
 * {@code mvn -B test -Dtest=StartApp}; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        try (Harness harness = new Harness()) {
            final Activity list = harness.startList().get();
            print(list);
            ((RecyclerView) list.findViewById(R.id.episode_list)).getChildAt(1).performClick();
            // Robolectric only records the started activity, so its index is read back from the
            // intent and the episode screen is opened through the harness.
            final Intent open = shadowOf(list).getNextStartedActivity();
            print(harness.openEpisode(open.getIntExtra("TRACK_INDEX", -1)).get());
        }
    }

    private static void print(final Activity activity) {
        // The title is read from the toolbar here because the view walk skips the toolbar.
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(final View view) {
        // An invisible or gone view ends the walk for its whole subtree, not just for itself.
        if (view.getVisibility() != View.VISIBLE || view instanceof Toolbar) {
            return;
        }
        // Only TextViews with non-empty text are printed, depth first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
