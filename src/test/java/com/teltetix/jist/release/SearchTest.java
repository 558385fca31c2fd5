/*
 * Searches for "b" from the menu and checks the result grid. It must have four cells, each with
 * its cached picture, handles with @ for the user and % for channels, and boxes ticked for Ann's
 * current subscriptions. Tapping the unticked box of pubHikingX subscribes her at the server and
 * locally, and a second tap unsubscribes her.
 */
package com.teltetix.jist.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The search screen: results with pictures and subscription boxes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding: a missing cache file decodes to null
public class SearchTest extends AppHarness {

    /** Each result cell by the ID it shows ("userID: benB02", "channelID: pubHikingX"). */
    private Map<String, View> results() {
        // Only the grid's current child views are read, so just the cells laid out at the time are
        // included.
        GridView grid = view(R.id.gView);
        // Keys are the text of each cell's userID view; TreeMap sorts them, and a repeated text
        // would replace the earlier cell.
        Map<String, View> out = new TreeMap<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            out.put(((TextView) grid.getChildAt(i).findViewById(R.id.userID)).getText().toString(), grid.getChildAt(i));
        return out;
    }

    private static String handle(View cell) {
        return ((TextView) cell.findViewById(R.id.atHandle)).getText().toString();
    }

    private static boolean boxTicked(View cell, boolean ticked) {
        // Compares the resource the box's background was created from with Android's checkbox
        // drawables. It is true only when the box shows the state asked for, so passing false
        // tests for the unticked drawable.
        return shadowOf(cell.findViewById(R.id.subscribeButton).getBackground()).getCreatedFromResId()
                == (ticked ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
    }

    @Test
    public void aSearchShowsUsersAndChannelsAndABoxTogglesASubscription() throws Exception {
        launchLoggedIn(ANN, ANN_PASS);
        // Waits for one stored user and one stored channel subscription, so the ticked boxes
        // checked below reflect them.
        waitFor("Ann's subscriptions", () -> new DBconnector(activity).loadSubscribedBroadcastUsers().size() == 1
                && new DBconnector(activity).loadSubscribedPublicChannels().size() == 1);
        clickMenu(R.id.search);
        assertTrue(shown() instanceof SearchFragment);
        ((SearchFragment) shown()).searchView.setQuery("b", true);
        // showsCached compares each result picture with its cache file, named by prefix and ID.
        waitFor("the results' pictures", () -> results().size() == 4
                && showsCached(results().get("userID: benB02").findViewById(R.id.resultPic), "userPics_benB02")
                && showsCached(results().get("channelID: pubHikingX").findViewById(R.id.resultPic), "channelPics_pubHikingX")
                && showsCached(results().get("channelID: pubCooking").findViewById(R.id.resultPic), "channelPics_pubCooking")
                && showsCached(results().get("channelID: locLibrary").findViewById(R.id.resultPic), "channelPics_locLibrary"));
        assertTrue(server.requestLog().contains("POST /search/"));
        Map<String, View> cells = results();
        assertEquals("@ben_b", handle(cells.get("userID: benB02")));
        assertEquals("%hiking", handle(cells.get("channelID: pubHikingX")));
        assertEquals("%cooking", handle(cells.get("channelID: pubCooking")));
        assertTrue(boxTicked(cells.get("userID: benB02"), true));
        assertTrue(boxTicked(cells.get("channelID: pubCooking"), true));
        assertTrue(boxTicked(cells.get("channelID: pubHikingX"), false));

        // This click uses the earlier map; the second click reads the cell afresh from results().
        cells.get("channelID: pubHikingX").findViewById(R.id.subscribeButton).performClick();
        waitFor("the ticked box", () -> boxTicked(results().get("channelID: pubHikingX"), true));
        // The server's list as JSON text after subscribing: pubCooking, then pubHikingX.
        assertEquals("[\"pubCooking\",\"pubHikingX\"]", annAtServer("get_subscriptions/channels/").getJSONArray("subscribedChannels").toString());
        assertTrue(new DBconnector(activity).loadSubscribedPublicChannels().contains("pubHikingX"));

        results().get("channelID: pubHikingX").findViewById(R.id.subscribeButton).performClick();
        waitFor("the cleared box", () -> boxTicked(results().get("channelID: pubHikingX"), false));
        assertEquals("[\"pubCooking\"]", annAtServer("get_subscriptions/channels/").getJSONArray("subscribedChannels").toString());
    }
}
