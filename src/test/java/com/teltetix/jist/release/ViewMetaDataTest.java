/*
 * Opens profiles from the main app's tabs: a channel's from the CHANNELS tab by long press, and a
 * user's from the feed by tapping a picture. It checks the shown name, description, ID and cached
 * picture. Each profile's button switches between unsubscribe and subscribe, and the tests check
 * the server's list, the local store, and that the tab grid or the feed reloads. Two more tests
 * leave the profile before the reply, and recreate the activity while a profile is open.
 */
package com.teltetix.jist.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A channel's and a user's profile (ViewMetaDataFragment), and subscribing from there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding: a missing cache file decodes to null
public class ViewMetaDataTest extends AppHarness {

    /**
     * Logs in, selects the tab at position, and returns the first child fragment of the main app
     * of the wanted class; get() throws if there is none.
     */
    private <T extends Fragment> T openTab(int position, Class<T> page) {
        launchLoggedIn(ANN, ANN_PASS);
        MainAppFragment main = (MainAppFragment) shown();
        ((TabLayout) main.getView().findViewById(R.id.tab_layout)).getTabAt(position).select();
        idle();
        return page.cast(main.getChildFragmentManager().getFragments().stream().filter(page::isInstance).findFirst().get());
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The cell of the CHANNELS tab's subscribed grid, or null while it shows none. */
    private static View subscribedCell(ChannelSelectionScreenFragment tab) {
        ViewGroup root = tab.getView().findViewById(R.id.publicChannels).findViewById(R.id.customGridViewRoot);
        // The picture is looked up in the first child of the grid root's first child. A missing or
        // empty root gives null, which the waits read as no subscribed channel shown.
        return root == null || root.getChildCount() == 0 ? null : ((ViewGroup) root.getChildAt(0)).getChildAt(0).findViewById(R.id.channelPic);
    }

    @Test
    public void aChannelsProfileUnsubscribesAndSubscribes() throws Exception {
        ChannelSelectionScreenFragment tab = openChannelProfile();
        assertEquals("Cooking", text(R.id.displayNameView));
        assertEquals("Recipes and kitchen tips.", text(R.id.description));
        assertEquals("channelID: pubCooking", text(R.id.descriptionText));
        assertTrue(showsCached(view(R.id.userPicView), "channelPics_pubCooking"));
        Button button = view(R.id.updateMetaButton);
        assertEquals("unsubscribe", button.getText().toString());

        button.performClick();
        waitFor("the subscribe button", () -> button.getText().toString().equals("subscribe"));
        assertEquals(0, annAtServer("get_subscriptions/channels/").getJSONArray("subscribedChannels").length());
        assertTrue(new DBconnector(activity).loadSubscribedPublicChannels().isEmpty());
        // After unsubscribing, the CHANNELS tab's grid must lose its only cell.
        waitFor("the grids to reload", () -> subscribedCell(tab) == null);

        button.performClick();
        waitFor("the unsubscribe button", () -> button.getText().toString().equals("unsubscribe"));
        assertEquals("pubCooking", annAtServer("get_subscriptions/channels/").getJSONArray("subscribedChannels").getString(0));
        assertEquals("[pubCooking]", new DBconnector(activity).loadSubscribedPublicChannels().toString());
        waitFor("the grids to reload", () -> subscribedCell(tab) != null);
    }

    @Test
    public void aUsersProfileFromTheFeedUnsubscribesAndSubscribes() throws Exception {
        BroadcastFeedFragment feed = openTab(0, BroadcastFeedFragment.class);
        ExpandableListView list = feed.getView().findViewById(R.id.lvExp);
        waitFor("Ben's dockets", () -> list.getChildCount() == 2
                && showsCached(list.getChildAt(0).findViewById(R.id.userPic), "userPics_benB02"));
        list.getChildAt(0).findViewById(R.id.userPic).performClick();
        idle();
        assertTrue(shown() instanceof ViewMetaDataFragment);
        assertEquals("Ben Baker", text(R.id.displayNameView));
        assertEquals("userID: benB02", text(R.id.descriptionText));
        assertTrue(showsCached(view(R.id.userPicView), "userPics_benB02"));
        Button button = view(R.id.updateMetaButton);
        assertEquals("unsubscribe", button.getText().toString());

        button.performClick();
        waitFor("the subscribe button", () -> button.getText().toString().equals("subscribe"));
        assertEquals(0, annAtServer("get_subscriptions/broadcast/").getJSONArray("subscribedUsers").length());
        // Once Ben is removed, subscriptionList is an empty string, not null.
        assertEquals("", feed.subscriptionList);

        // Counted before resubscribing, so exactly one more GET of Ben's feed must follow.
        long feedRequests = requests("GET /user_feeds/benB02");
        button.performClick();
        waitFor("the unsubscribe button", () -> button.getText().toString().equals("unsubscribe"));
        assertEquals("benB02", annAtServer("get_subscriptions/broadcast/").getJSONArray("subscribedUsers").getString(0));
        assertEquals("benB02", feed.subscriptionList);
        waitFor("the feed's reload", () -> requests("GET /user_feeds/benB02") == feedRequests + 1);
    }

    /** Opens the subscribed channel's profile from the CHANNELS tab, once its picture shows there. */
    private ChannelSelectionScreenFragment openChannelProfile() {
        ChannelSelectionScreenFragment tab = openTab(2, ChannelSelectionScreenFragment.class);
        waitFor("the subscribed channel's picture", () -> subscribedCell(tab) != null
                && showsCached((ImageView) subscribedCell(tab), "channelPics_pubCooking"));
        ((View) subscribedCell(tab).getParent()).performLongClick();
        idle();
        assertTrue(shown() instanceof ViewMetaDataFragment);
        return tab;
    }

    @Test
    public void aSubscriptionChangeIsSavedWhenTheProfileIsLeftBeforeTheReply() {
        openChannelProfile();
        Button button = view(R.id.updateMetaButton);
        // The profile is left before the button kept from it is clicked, so the reply comes with
        // no profile shown, and the unsubscription must still be stored.
        view(R.id.notNowButton).performClick();
        button.performClick();
        waitFor("the unsubscription saved", () -> new DBconnector(activity).loadSubscribedPublicChannels().isEmpty());
        assertTrue(shown() instanceof MainAppFragment);
    }

    @Test
    public void theActivityCanBeRecreatedWhileAProfileIsOpen() {
        openChannelProfile();
        // recreate destroys and rebuilds the activity, so activity is reassigned to the new
        // instance before shown() is used.
        controller.recreate();
        activity = controller.get();
        waitFor("the main app", () -> shown() instanceof MainAppFragment);
    }
}
