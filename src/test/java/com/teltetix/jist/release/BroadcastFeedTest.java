package com.teltetix.jist.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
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
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/publish/").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("authorization", "Basic " + Base64.encodeToString("benB02:benpass123".getBytes(), Base64.NO_WRAP));
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"title\":\"Rye is ready\",\"type\":\"broadcast\",\"nodeCount\":0}").getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        feed.swipeSoFresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(feed.swipeSoFresh)).onRefresh();
        waitFor("the new broadcast", () -> texts(feed.expListView).contains("Rye is ready"));
        assertEquals(Arrays.asList("Ben Baker", "Rye is ready"), texts(feed.expListView).subList(0, 2));
        assertFalse(feed.swipeSoFresh.isRefreshing());
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView)
            out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    private static List<Integer> pixels(View v) {
        List<Integer> out = new ArrayList<>();
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable)
            out.add(((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getPixel(1, 1));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            out.addAll(pixels(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    private <T extends Fragment> T find(Class<T> type) {
        List<Fragment> todo = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        while (!todo.isEmpty()) {
            Fragment f = todo.remove(0);
            if (type.isInstance(f))
                return type.cast(f);
            todo.addAll(f.getChildFragmentManager().getFragments());
        }
        return null;
    }
}
