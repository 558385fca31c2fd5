/*
 * Logs Ann in and waits until her feed is stored in the local database. It then logs out through
 * the menu and checks that the password and each tested table are cleared, while her user ID stays
 * in the login field. A new launch must then show the login screen.
 */
package com.teltetix.jist.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest extends AppHarness {

    @Test
    public void loggingOutEmptiesTheTablesAndTheNextStartShowsTheLoginScreen() {
        launchLoggedIn(ANN, ANN_PASS);
        DBconnector db = new DBconnector(activity);
        // Each of the three stores must hold data first, otherwise the emptiness checked after
        // logout would prove nothing.
        waitFor("the feed saved", () -> db.getUserMetaDataByID("benB02") != null
                && db.getDocketByID(Arrays.asList("benBrd01")).size() == 1 && !db.loadSubscribedBroadcastUsers().isEmpty());
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // quiet[0] counts polls in a row on which no pooled AsyncTask is active and the main
        // looper is idle, and any busy poll resets it to 0. The wait therefore ends on the fifth
        // quiet poll in a row, for example 1, 2, 0, 1, 2, 3, 4, 5, so no late reply can refill the
        // tables after logout.
        int[] quiet = {0};
        waitFor("the main app's other requests", () ->
                (quiet[0] = pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle() ? quiet[0] + 1 : 0) > 4);

        clickMenu(R.id.logout);
        assertTrue(shown() instanceof LoginScreenFragment);
        assertEquals(ANN, ((EditText) view(R.id.userIDinput)).getText().toString());
        // The password is removed, while the ID checked just above stays in the field.
        assertNull(prefs().getString("dokkitPass", null));
        assertNull(db.getUserMetaDataByID("benB02"));
        assertTrue(db.getDocketByID(Arrays.asList("benBrd01")).isEmpty());
        assertTrue(db.loadSubscribedBroadcastUsers().isEmpty());

        launch();
        assertTrue(shown() instanceof LoginScreenFragment);
    }
}
