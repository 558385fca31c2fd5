package com.teltetix.jist.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BroadcastFeedTest extends AppHarness {

    static final int GREEN = 0xff28aa46, PINK = 0xfff078aa;

    private BroadcastFeedFragment openFeed() {
        launchLoggedIn(ANN, ANN_PASS);
        ((TabLayout) view(R.id.tab_layout)).getTabAt(0).select();
        BroadcastFeedFragment feed = find(BroadcastFeedFragment.class);
        waitFor("the feed with its owner's picture", () -> pixels(feed.expListView).contains(GREEN));
        return feed;
    }

    @Test
    public void theFeedShowsTheSubscribedUsersDocketsNewestFirst() {
        BroadcastFeedFragment feed = openFeed();
        List<String> shown = texts(feed.expListView);
        assertEquals(Arrays.asList("Ben Baker", "Weekend plans"), shown.subList(0, 2));
        assertEquals(Arrays.asList("Ben Baker", "Fresh sourdough"), shown.subList(6, 8));
        assertTrue(shown.get(8).endsWith(" ago"));
        feed.expListView.performItemClick(feed.expListView.getChildAt(1), 1, 1);
        waitFor("the docket's image", () -> pixels(feed.expListView).contains(PINK));
        assertTrue(texts(feed.expListView).contains("Out of the oven at 7. Crumb shot below."));
        assertTrue(server.requestLog().contains("GET /imgs/imgNodePnk02"));
        assertTrue(new File(activity.getCacheDir(), "benBrd01n1").exists());
        feed.expListView.getChildAt(0).findViewById(R.id.userPic).performClick();
        idle();
        assertTrue(shown() instanceof ViewMetaDataFragment);
        assertEquals("Ben Baker", ((TextView) view(R.id.displayNameView)).getText().toString());
    }

    @Test
    public void pullToRefreshShowsANewBroadcast() throws Exception {
        BroadcastFeedFragment feed = openFeed();
        // Ben broadcasts meanwhile
        atServer("benB02", "benpass123", "publish/", "{\"title\":\"Rye is ready\",\"type\":\"broadcast\",\"nodeCount\":0}");
        pullDown(feed.swipeSoFresh);
        waitFor("the new broadcast", () -> texts(feed.expListView).contains("Rye is ready"));
        assertEquals(Arrays.asList("Ben Baker", "Rye is ready"), texts(feed.expListView).subList(0, 2));
        assertFalse(feed.swipeSoFresh.isRefreshing());
    }

}
