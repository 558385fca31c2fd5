/*
 * Checks the main app's personal tab. After Ann logs in it must show her personal channel's
 * dockets in order, with their image, fetched through the subscription, channel feed, full dockets
 * and image requests and also stored locally. A second test publishes a docket at the server and
 * pulls to refresh twice. A third sends a refused reply straight to the tab's subscription
 * handler.
 */
package com.teltetix.jist.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.Arrays;

import org.json.JSONObject;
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
        // The wait ends when opaque grey 0xff808080 appears among the tab's drawn pixels, which
        // the label ties to the dockets' image.
        waitFor("the channel's dockets with their image", () -> pixels(tab.mainView).contains(0xff808080));
        // texts gives each docket's title then body in grid order; Shopping list is annDok01 yet
        // comes second, after Sketch ideas.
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
        atServer(ANN, ANN_PASS, "publish/", "{\"title\":\"From the laptop\",\"type\":\"channel\",\"channelID\":\"annPersnl1\","
                + "\"nodeCount\":1,\"nodes\":{\"0\":{\"type\":\"text\",\"content\":\"Typed elsewhere.\"}}}");
        pullDown(tab.swipeSoFresh);
        waitFor("the new docket", () -> texts(tab.myGridView).contains("Typed elsewhere."));
        // After the refresh the docket just published leads the grid, ahead of Sketch ideas.
        assertEquals(Arrays.asList("From the laptop", "Typed elsewhere.", "Sketch ideas"), texts(tab.myGridView).subList(0, 3));
        // once more, with nothing new: the grid keeps its pictures and still opens its dockets
        pullDown(tab.swipeSoFresh);
        // Checked right after the second pull, before the refresh ends, so the pictures must stay
        // drawn while it runs.
        assertTrue(pixels(tab.mainView).contains(0xff808080));
        waitFor("the end of the refresh", () -> !tab.swipeSoFresh.isRefreshing());
        // Tapping the first cell must open the new docket, whose title then shows in titleContent.
        tab.myGridView.performItemClick(tab.myGridView.getChildAt(0), 0, 0);
        idle();
        assertEquals("From the laptop", ((EditText) view(R.id.titleContent)).getText().toString());
    }

    @Test
    public void aRefusedSubscriptionReplyIsNotReadAsTheChannelList() throws Exception {
        launchLoggedIn(ANN, ANN_PASS);
        PersonalChannelFragment tab = find(PersonalChannelFragment.class);
        // as on a first load, before the personal channel is stored
        new DBconnector(activity).updateChannelSubscriptions("unaffiliated", "public", Arrays.asList("annPersnl1"));
        int before = server.requestCount();
        // A what of -1 with loginStatus "login failed" is the refused reply. No new request may
        // follow it, and the spinner must be closed.
        tab.subscriptionHandler.obtainMessage(-1, new JSONObject().put("loginStatus", "login failed")).sendToTarget();
        settle();
        assertEquals(before, server.requestCount());
        assertFalse(tab.saveSpinner.isShowing());
    }
}
