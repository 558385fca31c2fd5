package com.teltetix.jist.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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
public class PersonalChannelTest extends AppHarness {

    @Test
    public void thePersonalTabShowsTheOwnedChannelsDockets() {
        launchLoggedIn(ANN, ANN_PASS);
        PersonalChannelFragment tab = find(PersonalChannelFragment.class);
        waitFor("the channel's dockets with their image", () -> pixels(tab.mainView).contains(0xff808080));
        assertEquals(Arrays.asList("Sketch ideas", "A heron by the canal; the old mill at dusk.",
                "Shopping list", "Flour, eggs, milk, coffee."), texts(tab.myGridView));
        assertEquals("annPersnl1", tab.channelID);
        assertTrue(server.requestLog().containsAll(Arrays.asList("GET /get_subscriptions/channels/",
                "GET /channel_feeds/annPersnl1", "GET /full_dockets/annDok01,annDok02", "GET /imgs/imgNodeGry01")));
        assertEquals("Shopping list", new DBconnector(activity).getDocketByID(Arrays.asList("annDok01")).get("annDok01").title);
    }

    @Test
    public void pullToRefreshFetchesTheChannelAgain() throws Exception {
        launchLoggedIn(ANN, ANN_PASS);
        PersonalChannelFragment tab = find(PersonalChannelFragment.class);
        waitFor("the channel's dockets", () -> texts(tab.myGridView).contains("Shopping list"));
        // written meanwhile on another device
        post("publish/", "{\"title\":\"From the laptop\",\"type\":\"channel\",\"channelID\":\"annPersnl1\","
                + "\"nodeCount\":1,\"nodes\":{\"0\":{\"type\":\"text\",\"content\":\"Typed elsewhere.\"}}}");
        pullDown(tab.swipeSoFresh);
        waitFor("the new docket", () -> texts(tab.myGridView).contains("Typed elsewhere."));
        assertEquals(Arrays.asList("From the laptop", "Typed elsewhere.", "Sketch ideas"), texts(tab.myGridView).subList(0, 3));
        // once more, with nothing new: the grid still opens its dockets
        pullDown(tab.swipeSoFresh);
        waitFor("the end of the refresh", () -> !tab.swipeSoFresh.isRefreshing());
        tab.myGridView.performItemClick(tab.myGridView.getChildAt(0), 0, 0);
        idle();
        assertEquals("From the laptop", ((EditText) view(R.id.titleContent)).getText().toString());
    }

    /** What the pull-down gesture ends in: the spinner shows and the layout's listener runs. */
    private static void pullDown(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private void post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("authorization", "Basic " + Base64.encodeToString((ANN + ":" + ANN_PASS).getBytes(), Base64.NO_WRAP));
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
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
