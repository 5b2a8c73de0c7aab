/*
 * Exercises the list screen on the served feed, the episode screen's fields, the share intent, and
 * the list's column-counting grid layout manager and adapter-dropping RecyclerView. Most tests go
 * through Harness.startList and openEpisode, so the feed is parsed and the shared playlist set
 * before any screen is read. Dates are compared with strings built from the same DateParser and
 * DateUtils calls the screen would need to match, so the test holds in any locale. The grid tests
 * set screen qualifiers per test and lay views out at a given pixel width; mdpi makes dp and px
 * equal.
 */
package com.ixlerel.dev5820.app63058;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The list screen, the episode screen's text, sharing, and the list's two RecyclerView helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Harness harness;

    @Before
    public void setUp() throws Exception {
        harness = new Harness();
    }

    @After
    public void tearDown() {
        harness.close();
    }

    private static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheFeedsEpisodesAndATapOpensOne() {
        final Activity list = harness.startList().get();
        final RecyclerView recyclerView = list.findViewById(R.id.episode_list);
        // One row for each of the feed's three items, each row a single TextView.
        assertEquals(3, recyclerView.getChildCount());
        assertEquals("First", ((TextView) recyclerView.getChildAt(0)).getText().toString());
        assertEquals("Third", ((TextView) recyclerView.getChildAt(2)).getText().toString());

        recyclerView.getChildAt(1).performClick();
        final Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Harness.EPISODE, started.getComponent().getClassName());
        // The -1 default tells a missing extra apart from a real index 0.
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void aFeedThatCannotBeFetchedLeavesTheListEmpty() {
        final Intent intent = new Intent(harness.app, Podcast_1577998788_e97b5fef2b_6420e48fda.class)
                .putExtra(Podcast_1577998788_e97b5fef2b_6420e48fda.EXTRA_FEED_URL, harness.url("/missing.xml"));
        final Activity list = Robolectric.buildActivity(Podcast_1577998788_e97b5fef2b_6420e48fda.class, intent).setup().get();
        // The only request is the 404 for the missing feed; once it is counted, the idle lets the
        // failure reach the screen.
        Harness.waitFor(() -> harness.requests.get() == 1);
        Harness.idle();
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.episode_list)).getAdapter().getItemCount());
        // A failed fetch never sets the shared playlist.
        assertNull(Podcast_1577998788_e97b5fef2b_6420e48fda_PlaylistManager.getPlaylist());
    }

    @Test
    public void episodeScreenShowsTheEpisodeAndUpReturnsToTheList() {
        harness.startList();
        final Activity episode = harness.openEpisode(1).get();
        assertEquals("Second", text(episode, R.id.title_text));
        // TRACK_INDEX 1 is shown one-based against the three items.
        assertEquals("2 of 3", text(episode, R.id.track_text));
        final long pubDate = DateParser.parse(Harness.Rfc822.DAY_AGO).getTime();
        assertEquals(DateUtils.getRelativeTimeSpanString(pubDate, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString(), text(episode, R.id.date_text));
        assertEquals("About two", text(episode, R.id.description_text));
        // The total comes from the item's itunes:duration text of 30:00.
        assertEquals("30:00", text(episode, R.id.time_total));

        shadowOf(episode).clickMenuItem(android.R.id.home);
        assertEquals(Podcast_1577998788_e97b5fef2b_6420e48fda.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
        // Up both starts the list screen and finishes the episode screen.
        assertTrue(episode.isFinishing());
    }

    @Test
    public void episodeWithoutDescriptionSaysSoAndShowsHours() {
        harness.startList();
        final Activity third = harness.openEpisode(2).get();
        assertEquals("No description", text(third, R.id.description_text));
        // The third item has no pubDate, so the date line is hidden rather than left blank.
        assertEquals(View.GONE, third.findViewById(R.id.date_text).getVisibility());
        // A bare seconds value of 45 is shown as 0:45, while 1:02:03 keeps its hours.
        assertEquals("0:45", text(third, R.id.time_total));
        // openEpisode is called again here, which builds and registers new services for this
        // second screen.
        assertEquals("1:02:03", text(harness.openEpisode(0).get(), R.id.time_total));
    }

    @Test
    public void shareSendsTitleFeedDateAndUri() {
        harness.startList();
        final Activity episode = harness.openEpisode(1).get();
        shadowOf(episode).clickMenuItem(R.id.share);
        final Intent share = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        final String date = DateUtils.formatDateTime(episode, DateParser.parse(Harness.Rfc822.DAY_AGO).getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        // Title, then the channel title and the abbreviated date in parentheses, then the
        // enclosure URL.
        assertEquals("Listening to Second (Show, " + date + ") " + harness.url("/two.mp3"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static RecyclerView gridOfWidth(final Activity activity, final int width) {
        // Width is in pixels, and the qualifiers make them equal to dp; the idle runs the layout
        // pass in which the manager sets its count.
        final RecyclerView recyclerView = new DetachingRecyclerView(activity);
        // The manager is given a base of 3 columns.
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(width, 100));
        Harness.idle();
        return recyclerView;
    }

    @Test
    @Config(qualifiers = "sw800dp-w1200dp-h800dp-mdpi")
    public void onATabletTheSpanCountFollowsTheWorkedExample() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Under these qualifiers the screen is 1,200 wide, and the 3-column base becomes 4.
        assertEquals(1200, ThemeUtils.getScreenWidth(activity));
        // Laid out after attach: the layout listener applies the count.
        final RecyclerView recyclerView = gridOfWidth(activity, 1600);
        assertEquals(4, ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
        // Attached again: computed from the same base, the count stays.
        final ViewGroup parent = (ViewGroup) recyclerView.getParent();
        parent.removeView(recyclerView);
        parent.addView(recyclerView);
        // Had the count been worked out from the current 4 instead of the base, it would have
        // grown on each attach.
        assertEquals(4, ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
        // Attached when already laid out: the count is computed at once.
        final RecyclerView again = new RecyclerView(activity);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(again, new FrameLayout.LayoutParams(1600, 100));
        Harness.idle();
        // This RecyclerView is a plain one already laid out, so the manager is set after layout
        // has happened.
        again.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        assertEquals(4, ((GridLayoutManager) again.getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-mdpi")
    public void onAPhoneTheBaseSpanCountStays() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // On a 400 dp wide screen the base of 3 is kept even though the view is 1,600 px wide.
        assertEquals(3, ((GridLayoutManager) gridOfWidth(activity, 1600).getLayoutManager()).getSpanCount());
    }

    @Test
    public void detachingDropsTheAdapterAndShowingTheListAgainSetsIt() {
        // The list is stopped before its view is detached, so the restart below is what gives the
        // adapter back.
        final org.robolectric.android.controller.ActivityController<Podcast_1577998788_e97b5fef2b_6420e48fda> controller = harness.startList().pause().stop();
        final Activity list = controller.get();
        final RecyclerView recyclerView = list.findViewById(R.id.episode_list);
        final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        final ViewGroup parent = (ViewGroup) recyclerView.getParent();
        parent.removeView(recyclerView);
        assertNull(recyclerView.getAdapter());
        parent.addView(recyclerView);
        controller.restart();
        // The same adapter instance comes back, not a new one.
        assertSame(adapter, recyclerView.getAdapter());
    }
}
