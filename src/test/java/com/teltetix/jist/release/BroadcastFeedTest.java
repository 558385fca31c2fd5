/*
 * Checks the broadcast feed tab and the caches behind it. The UI tests log in, select the first
 * tab and wait for a known colour in the rendered list. They then read its texts, expand a group,
 * pull to refresh, and check the server's request log and the cache directory. Other tests use
 * DocketContainer, DocketDB and ChannelDB directly on the Robolectric application to check
 * newest-first ordering, reading back a cached docket, and timestamp comparison beyond the int
 * range. The last two check that a refresh with no subscriptions stops its spinner and that a
 * refused subscription reply leads to no further requests.
 */
package com.teltetix.jist.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BroadcastFeedTest extends AppHarness {

    /**
     * GREEN is searched for as the owner's picture in the feed, and PINK as a docket's image once
     * its group is expanded.
     */
    static final int GREEN = 0xff28aa46, PINK = 0xfff078aa;

    private BroadcastFeedFragment openFeed() {
        launchLoggedIn(ANN, ANN_PASS);
        ((TabLayout) view(R.id.tab_layout)).getTabAt(0).select();
        BroadcastFeedFragment feed = find(BroadcastFeedFragment.class);
        // The texts can appear before the owner's picture is drawn, so the feed counts as ready
        // only once GREEN is rendered.
        waitFor("the feed with its owner's picture", () -> pixels(feed.expListView).contains(GREEN));
        return feed;
    }

    @Test
    public void theFeedShowsTheSubscribedUsersDocketsNewestFirst() {
        BroadcastFeedFragment feed = openFeed();
        List<String> shown = texts(feed.expListView);
        // Each group starts with the owner's display name and the docket title. Positions 6 and 7
        // belong to a later group, and position 8 is its relative age.
        assertEquals(Arrays.asList("Ben Baker", "Weekend plans"), shown.subList(0, 2));
        assertEquals(Arrays.asList("Ben Baker", "Fresh sourdough"), shown.subList(6, 8));
        assertTrue(shown.get(8).endsWith(" ago"));
        // Clicking the child at position 1 expands that group, which fetches its image node and
        // draws it.
        feed.expListView.performItemClick(feed.expListView.getChildAt(1), 1, 1);
        waitFor("the docket's image", () -> pixels(feed.expListView).contains(PINK));
        assertTrue(texts(feed.expListView).contains("Out of the oven at 7. Crumb shot below."));
        assertTrue(server.requestLog().contains("GET /imgs/imgNodePnk02"));
        // The downloaded image is also written to the cache directory under a file named by its
        // node ID.
        assertTrue(new File(activity.getCacheDir(), "benBrd01n1").exists());
        // The owner picture in the first row opens that user's profile view.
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
        // The spinner must stop once the refreshed data is shown.
        assertFalse(feed.swipeSoFresh.isRefreshing());
    }

    /**
     * Holds only ID, owner and timestamp, which is all the ordering in DocketContainer needs here.
     */
    private static Docket docket(String id, String timeStamp) {
        Docket d = new Docket();
        d.setID(id);
        d.setOwnerID("benB02");
        d.setTimeStamp(timeStamp);
        return d;
    }

    @Test
    public void anUpdatedDocketMovesToItsPlaceNewestFirst() {
        DocketContainer dockets = new DocketContainer();
        dockets.addDocket(docket("benBrd01", "30"));
        dockets.addDocket(docket("benBrd02", "20"));
        dockets.addDocket(docket("benBrd03", "10"));
        // The adds give 01(30), 02(20), 03(10). Updating 03 to 40 moves it to the front. Adding 04
        // with 25 places it between 01 and 02, giving 03, 01, 04, 02.
        dockets.updateDocket(docket("benBrd03", "40"));
        dockets.addDocket(docket("benBrd04", "25"));
        assertEquals(Arrays.asList("benBrd03", "benBrd01", "benBrd04", "benBrd02"), dockets.getIDlist());
    }

    @Test
    public void theCacheReadsBackADocketWithANodeItCouldNotType() throws Exception {
        DocketDB cache = new DocketDB(RuntimeEnvironment.getApplication());
        // the second node has no timeStamp, so its nodeTypeData row is stored without a type
        cache.newDocket(new JSONObject("{\"ID\":\"benBrd09\",\"ownerID\":\"benB02\",\"title\":\"Soup\",\"timeStamp\":\"1765000000\","
                + "\"type\":\"broadcast\",\"nodeCount\":3,\"nodes\":{\"0\":{\"ID\":\"benBrd09n0\",\"type\":\"text\","
                + "\"timeStamp\":\"1765000000\",\"content\":\"Leek and potato\"},\"1\":{\"ID\":\"benBrd09n1\",\"type\":\"text\"},"
                + "\"2\":{\"ID\":\"benBrd09n2\",\"type\":\"img\",\"timeStamp\":\"1765000000\",\"URL\":\"imgs/benBrd09n2\","
                + "\"format\":\"png\",\"height\":8,\"width\":8}}}"));
        // The same docket is read three ways: from a map built from an ID list, by ID, and by
        // buildDocketFromID1 on a worker thread. The timeout makes a hang fail the test instead of
        // blocking it.
        List<Docket> read = Arrays.asList(cache.buildDocketMapFromIDlist(Collections.singletonList("benBrd09")).get("benBrd09"),
                cache.buildDocketFromID("benBrd09"),
                Executors.newSingleThreadExecutor().submit(() -> cache.buildDocketFromID1("benBrd09")).get(10, TimeUnit.SECONDS));
        // Each path must drop the untyped node, so nodeCount falls from 3 to 2 and the image node
        // moves from index 2 to index 1.
        for (Docket d : read) {
            assertEquals(2, d.nodeCount);
            assertEquals("Leek and potato", d.nodeList[0].content);
            assertEquals("imgs/benBrd09n2", ((DocketImgNode) d.nodeList[1]).URL);
        }
    }

    @Test
    public void cachedTimestampsPastTheIntRangeAreStillCompared() throws Exception {
        DocketDB dockets = new DocketDB(RuntimeEnvironment.getApplication());
        // 1765000000000 has 13 digits, well past Integer.MAX_VALUE (2147483647), so parsing it as
        // an int could not compare it.
        dockets.newDocket(new JSONObject("{\"ID\":\"benBrd09\",\"ownerID\":\"benB02\",\"title\":\"Soup\","
                + "\"timeStamp\":\"1765000000000\",\"type\":\"broadcast\",\"nodeCount\":0}"));
        // Only an offered timestamp newer than the cached one returns the ID. One second later
        // (…1000) is returned, and an equal value returns nothing.
        assertEquals(Collections.singletonList("benBrd09"), dockets.updateFilter(Collections.singletonMap("benBrd09", "1765000001000")));
        assertEquals(Collections.emptyList(), dockets.updateFilter(Collections.singletonMap("benBrd09", "1765000000000")));

        ChannelDB channels = new ChannelDB(RuntimeEnvironment.getApplication());
        String pic = "{\"channelID\":\"pubCooking\",\"height\":8,\"width\":8,\"format\":\"png\",\"URL\":\"imgs/c\",\"timeStamp\":";
        // The first call stores the picture's timestamp, and its result is not checked. The second
        // call, one second newer, must name the channel.
        channels.updateChannelPicFilter(Collections.singletonList(new JSONObject(pic + "\"1765000000000\"}")));
        assertEquals(Collections.singletonList("pubCooking"),
                channels.updateChannelPicFilter(Collections.singletonList(new JSONObject(pic + "\"1765000001000\"}"))));
    }

    @Test
    public void pullingAFeedWithNoSubscriptionsEndsTheRefresh() throws Exception {
        // A user whose feed has no subscriptions, per the test name.
        launchLoggedIn("caiC03", "caipass123");
        BroadcastFeedFragment feed = find(BroadcastFeedFragment.class);
        pullDown(feed.swipeSoFresh);
        waitFor("the end of the refresh", () -> !feed.swipeSoFresh.isRefreshing());
    }

    @Test
    public void aRefusedSubscriptionReplyIsNotReadAsTheSubscriptionList() throws Exception {
        launchLoggedIn(ANN, ANN_PASS);
        BroadcastFeedFragment feed = find(BroadcastFeedFragment.class);
        int before = server.requestCount();
        // Sends the handler a login-failure reply in place of a subscription list.
        feed.subscriptionHandler.obtainMessage(-1, new JSONObject().put("loginStatus", "login failed")).sendToTarget();
        settle();
        // settle lets queued work run. An unchanged request count shows the reply started no
        // follow-up fetch.
        assertEquals(before, server.requestCount());
    }
}
