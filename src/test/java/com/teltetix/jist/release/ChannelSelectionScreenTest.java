package com.teltetix.jist.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The CHANNELS tab: its three grids, and a channel opened from them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding: a missing cache file decodes to null
public class ChannelSelectionScreenTest extends AppHarness {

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
        ViewGroup root = tab.getView().findViewById(frameId).findViewById(R.id.customGridViewRoot);
        for (int r = 0; root != null && r < root.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) root.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++)
                if (row.getChildAt(c).findViewById(R.id.channelPic) != null)
                    out.add(row.getChildAt(c));
        }
        return out;
    }

    /** Whether the view shows the image cached under the given file name. */
    private boolean showsCached(ImageView view, String fileName) {
        File cached = new File(activity.getCacheDir(), fileName);
        return cached.exists() && view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeFile(cached.getPath()));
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
        assertEquals("This feature (add new channels) coming soon!", ShadowToast.getTextOfLatestToast());
    }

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

    private long requests(String line) {
        return server.requestLog().stream().filter(line::equals).count();
    }

    /**
     * A finger pulls the list down far enough; the spinner starts. Its animation runs only as the
     * screen is drawn, which Robolectric does not do, so its end, which tells the listener, is
     * stood in for.
     */
    private void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 20; y <= 600; y += 20)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 600, 0));
        assertTrue(swipe.isRefreshing());
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void tappingAChannelOpensItsDocketsNewestFirst() throws Exception {
        ChannelSelectionScreenFragment tab = openChannelsTab();
        waitFor("the subscribed grid", () -> cells(tab, R.id.publicChannels).size() == 1);
        cells(tab, R.id.publicChannels).get(0).performClick();
        idle();
        assertTrue(shown() instanceof PublicChannelFragment);
        ExpandableListView list = view(R.id.lvExp);
        waitFor("the channel's dockets", () -> titles(list).equals(List.of("Trail mix by Cai Chen", "Pancakes by Ben Baker")));
        assertEquals(1, requests("GET /channel_feeds/pubCooking"));
        assertTrue(server.requestLog().stream().anyMatch(r -> r.startsWith("GET /full_dockets/") && r.contains("cookDk01") && r.contains("cookDk02")));
        assertTrue(server.requestLog().stream().anyMatch(r -> r.startsWith("GET /users/") && r.contains("benB02") && r.contains("caiC03")));

        SwipeRefreshLayout swipe = view(R.id.freshSwipe);
        waitFor("the spinner to stop", () -> !swipe.isRefreshing());
        pullToRefresh(swipe);
        waitFor("the refreshed list", () -> requests("GET /channel_feeds/pubCooking") == 2 && !swipe.isRefreshing());

        activity.onBackPressed();
        idle();
        assertTrue(shown() instanceof MainAppFragment);
    }
}
