/*
 * Tests the CHANNELS tab, whose frames each hold a grid of channel cells built from the user's
 * subscriptions. Helpers find the tab's fragment, walk each grid's rows for cells that carry a
 * channel picture, and match those pictures to cached files. Tests tap cells, pull to refresh and
 * read the request log. Others announce subscription changes through
 * DBupdateEventListenerRegistry, send a login-failure reply to the handler, stop and restart or
 * recreate the activity, or log out. They then check that the grids rebuild, that no request
 * follows, and that the tab's listener is removed.
 */
package com.teltetix.jist.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The CHANNELS tab: its three grids, and a channel opened from them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding: a missing cache file decodes to null
public class ChannelSelectionScreenTest extends AppHarness {

    /**
     * Selects the third tab (index 2), then takes its fragment from the main fragment's children.
     * The final get() throws if no such fragment exists, which fails the test.
     */
    private ChannelSelectionScreenFragment openChannelsTab() {
        launchLoggedIn(ANN, ANN_PASS);
        MainAppFragment main = (MainAppFragment) shown();
        ((TabLayout) main.getView().findViewById(R.id.tab_layout)).getTabAt(2).select();
        idle();
        return (ChannelSelectionScreenFragment) main.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ChannelSelectionScreenFragment).findFirst().get();
    }

    /** The channel cells of the grid in the given frame of the tab. */
    private static List<View> cells(ChannelSelectionScreenFragment tab, int frameId) {
        List<View> out = new ArrayList<>();
        // The lookup goes through the frame first because every frame's grid uses the same root
        // ID.
        ViewGroup root = tab.getView().findViewById(frameId).findViewById(R.id.customGridViewRoot);
        // Before a grid is inflated the root is null and the list is empty, so a wait can keep
        // polling.
        for (int r = 0; root != null && r < root.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) root.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++)
                if (row.getChildAt(c).findViewById(R.id.channelPic) != null)
                    out.add(row.getChildAt(c));
        }
        return out;
    }

    /** The channel pictures a grid shows, by the cache file each one matches. */
    private List<String> picturesIn(ChannelSelectionScreenFragment tab, int frameId, String... channelIDs) {
        List<String> shown = new ArrayList<>();
        for (View cell : cells(tab, frameId))
            for (String id : channelIDs)
                if (showsCached(cell.findViewById(R.id.channelPic), "channelPics_" + id))
                    shown.add(id);
        Collections.sort(shown);
        return shown;
    }

    @Test
    public void theGridsShowEachChannelsPictureAndTheAddCellIsComingSoon() {
        ChannelSelectionScreenFragment tab = openChannelsTab();
        waitFor("the pictures", () -> picturesIn(tab, R.id.localChannels, "locMarket1", "locLibrary").size() == 2
                && picturesIn(tab, R.id.publicChannels, "pubCooking").size() == 1);
        assertEquals(2, cells(tab, R.id.localChannels).size());
        assertEquals(1, cells(tab, R.id.publicChannels).size());
        assertTrue(server.requestLog().contains("GET /imgs/imgChanYel01"));

        List<View> shared = cells(tab, R.id.sharedChannels);
        assertEquals(1, shared.size()); // no shared channels: only the add cell
        shared.get(0).performClick();
        // The add cell only shows a toast.
        assertEquals("This feature (add new channels) coming soon!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Rows without a docket header are skipped. Each header row yields "title by owner".
     */
    private static List<String> titles(ExpandableListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.docketHeader);
            TextView owner = list.getChildAt(i).findViewById(R.id.userDisplayName);
            if (title != null)
                out.add(title.getText() + " by " + owner.getText());
        }
        return out;
    }

    /** Opens the first channel of the grid in the given frame, once that grid shows count cells. */
    private void openFirstChannel(int frameId, int count) {
        ChannelSelectionScreenFragment tab = openChannelsTab();
        // Cells appear only after the subscriptions load, so tapping before the count is reached
        // would find an empty list.
        waitFor("the grid", () -> cells(tab, frameId).size() == count);
        cells(tab, frameId).get(0).performClick();
        idle();
        assertTrue(shown() instanceof PublicChannelFragment);
    }

    @Test
    public void tappingAChannelOpensItsDocketsNewestFirst() throws Exception {
        openFirstChannel(R.id.publicChannels, 1);
        ExpandableListView list = view(R.id.lvExp);
        waitFor("the channel's dockets", () -> titles(list).equals(List.of("Trail mix by Cai Chen", "Pancakes by Ben Baker")));
        // The channel feed is requested exactly once for the first load.
        assertEquals(1, requests("GET /channel_feeds/pubCooking"));
        // The dockets and their owners are each fetched in one request that names both IDs.
        assertTrue(server.requestLog().stream().anyMatch(r -> r.startsWith("GET /full_dockets/") && r.contains("cookDk01") && r.contains("cookDk02")));
        assertTrue(server.requestLog().stream().anyMatch(r -> r.startsWith("GET /users/") && r.contains("benB02") && r.contains("caiC03")));

        SwipeRefreshLayout swipe = view(R.id.freshSwipe);
        // Waiting for the first load to finish ensures the refresh observed next is the one the
        // pull starts.
        waitFor("the spinner to stop", () -> !swipe.isRefreshing());
        pullDown(swipe);
        // A second feed request shows the pull fetched the channel again.
        waitFor("the refreshed list", () -> requests("GET /channel_feeds/pubCooking") == 2 && !swipe.isRefreshing());

        // Back leaves the channel and returns to the main app.
        activity.onBackPressed();
        idle();
        assertTrue(shown() instanceof MainAppFragment);
    }

    @Test
    public void aLoginFailureReplyIsNotReadAsTheSubscriptionList() throws Exception {
        ChannelSelectionScreenFragment tab = openChannelsTab();
        int before = server.requestCount();
        // The reply carries a loginStatus instead of subscriptions, and the request count must not
        // change after it.
        tab.subscriptionHandler.obtainMessage(-1, new JSONObject().put("loginStatus", "login failed")).sendToTarget();
        settle();
        assertEquals(before, server.requestCount());
    }

    @Test
    public void leavingTheLastChannelsEmptiesTheGrids() {
        ChannelSelectionScreenFragment tab = openChannelsTab();
        waitFor("the grids", () -> cells(tab, R.id.localChannels).size() == 2 && cells(tab, R.id.publicChannels).size() == 1);
        // what the profile screen records and announces as the user leaves each channel
        new DBconnector(activity).updateChannelSubscriptions("unaffiliated", "public", Arrays.asList("locMarket1", "locLibrary", "pubCooking"));
        // Announces the change to the registered listeners, and the tab must rebuild its grids
        // from it.
        new DBupdateEventListenerRegistry().onUpdateChannelSubscriptions();
        waitFor("the emptied grids", () -> cells(tab, R.id.localChannels).isEmpty() && cells(tab, R.id.publicChannels).isEmpty());
    }

    @Test
    public void aReplyThatComesWhileTheAppIsStoppedRebuildsTheGridsLater() {
        ChannelSelectionScreenFragment tab = openChannelsTab();
        // The change is announced and the activity is stopped before the tab handles it. settle
        // runs the pending work while stopped, and after restart the grids must still be rebuilt.
        new DBupdateEventListenerRegistry().onUpdateChannelSubscriptions();
        controller.pause().stop();
        settle();
        controller.start().resume();
        waitFor("the grids", () -> cells(tab, R.id.localChannels).size() == 2 && cells(tab, R.id.publicChannels).size() == 1);
    }

    @Test
    public void theTabStopsListeningOnceItIsGone() {
        ChannelSelectionScreenFragment tab = openChannelsTab();
        // registeredListeners is static, so the tab's listener outlives the tab unless logout
        // removes it.
        assertTrue(DBupdateEventListenerRegistry.registeredListeners.contains(tab.dbUpdater));
        clickMenu(R.id.logout);
        assertFalse(DBupdateEventListenerRegistry.registeredListeners.contains(tab.dbUpdater));
    }

    @Test
    public void anEmptyChannelEndsItsRefresh() throws Exception {
        // both local channels lose their only docket
        atServer(ANN, ANN_PASS, "delete/mrktDk01", null);
        // The owner of the second local docket deletes it.
        atServer("caiC03", "caipass123", "delete/libDok01", null);
        // The first local channel now has no dockets.
        openFirstChannel(R.id.localChannels, 2);
        SwipeRefreshLayout swipe = view(R.id.freshSwipe);
        waitFor("the end of the first load", () -> !swipe.isRefreshing());
        pullDown(swipe);
        // Refreshing an empty channel must still stop the spinner.
        waitFor("the end of the refresh", () -> !swipe.isRefreshing());
    }

    @Test
    public void aRecreatedChannelScreenAsksForItsChannelAgain() {
        openFirstChannel(R.id.publicChannels, 1);
        waitFor("the channel's feed", () -> requests("GET /channel_feeds/pubCooking") == 1);
        controller.recreate();
        // recreate builds a new activity, so the field is pointed at it for later lookups.
        activity = controller.get();
        waitFor("the feed asked for again", () -> requests("GET /channel_feeds/pubCooking") == 2);
    }
}
