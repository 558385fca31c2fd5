/*
 * Hosts PublicChannelSelectionScreenFragment in the main frame after Ann's login and checks its
 * one grid. The subscribed channel pubCooking must show with the picture cached as
 * channelPics_pubCooking, a tap opens the channel, and a long press opens its profile. The last
 * test changes Ann's password at the server first, so the screen's requests are refused, and
 * checks that the stored channel list survives.
 */
package com.teltetix.jist.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** PublicChannelSelectionScreenFragment, which nothing in the app opens, hosted as a caller would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding: a missing cache file decodes to null
public class PublicChannelSelectionScreenTest extends AppHarness {

    /**
     * Adds the screen on top of the main app and waits until its single cell shows a bitmap equal
     * to the cache file's decoded image. sameAs compares pixels, so the wait goes on while the
     * cell shows anything else.
     */
    private GridView hostTheScreen() {
        launchLoggedIn(ANN, ANN_PASS);
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.mainFrameLayout, new PublicChannelSelectionScreenFragment()).addToBackStack(null).commit();
        idle();
        assertTrue(shown() instanceof PublicChannelSelectionScreenFragment);
        GridView grid = view(R.id.gView);
        File cached = new File(activity.getCacheDir(), "channelPics_pubCooking");
        // cached.exists is checked before decoding; a missing file decodes to null, and
        // sameAs(null) is false.
        waitFor("the subscribed channel's picture", () -> grid.getChildCount() == 1 && cached.exists()
                && ((ImageView) grid.getChildAt(0).findViewById(R.id.channelPic)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) grid.getChildAt(0).findViewById(R.id.channelPic)).getDrawable())
                        .getBitmap().sameAs(BitmapFactory.decodeFile(cached.getPath())));
        return grid;
    }

    @Test
    public void aTapOpensTheSubscribedChannel() {
        GridView grid = hostTheScreen();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        idle();
        assertTrue(shown() instanceof PublicChannelFragment);
        assertEquals("pubCooking", ((PublicChannelFragment) shown()).channelID);
        waitFor("the channel's feed", () -> server.requestLog().contains("GET /channel_feeds/pubCooking"));
    }

    @Test
    public void aLongPressOpensTheChannelsProfile() {
        GridView grid = hostTheScreen();
        grid.getChildAt(0).performLongClick();
        idle();
        assertTrue(shown() instanceof ViewMetaDataFragment);
        assertEquals("Cooking", ((TextView) view(R.id.displayNameView)).getText().toString());
        assertEquals("unsubscribe", ((TextView) view(R.id.updateMetaButton)).getText().toString());
    }

    @Test
    public void aRejectedLoginKeepsTheCachedChannels() throws Exception {
        launchLoggedIn(ANN, ANN_PASS);
        // Changes the password at the server while Ann's stored login still works, so later
        // requests with the stored password are refused.
        atServer(ANN, ANN_PASS, "change_password/", "{\"newPassword\":\"changedElsewhere\"}");
        int before = server.requestCount();
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.mainFrameLayout, new PublicChannelSelectionScreenFragment()).commitNow();
        // all three of its requests reach the server before any reply is handled
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Polls for up to 15 seconds until three new requests are logged and no pooled AsyncTask
        // is running, calling pause on each turn.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end
                && (server.requestCount() < before + 3 || pool.getActiveCount() > 0); )
            pause();
        settle();
        // The refusal is recorded in preferences, yet the grid keeps one cell and the database
        // still lists only pubCooking.
        assertEquals("login failed", prefs().getString("loginStatus", null));
        assertEquals(1, ((GridView) view(R.id.gView)).getAdapter().getCount());
        assertEquals("[pubCooking]", new DBconnector(activity).loadSubscribedPublicChannels().toString());
    }
}
