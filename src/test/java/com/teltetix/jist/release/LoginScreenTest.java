/*
 * Covers the login screen under Robolectric: typing into its two fields, tapping login, and what
 * follows. That is either the main app with the ID and password stored in shared preferences, or a
 * toast with the login screen kept. Tests with a stored login skip the typing: storeLogin fills
 * the preferences before launch, so the app logs in on its own. The last test stops the activity
 * while the login is held back and then restarts it, so an answer that arrives in the background
 * must not be lost.
 */
package com.teltetix.jist.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.widget.EditText;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest extends AppHarness {

    @Test
    public void withNoStoredLoginTheLoginScreenShows() {
        launch();
        assertTrue(shown() instanceof LoginScreenFragment);
        assertNotNull(view(R.id.userIDinput));
        assertNotNull(view(R.id.userPassInput));
        assertNotNull(view(R.id.loginButton));
        assertNotNull(view(R.id.newUserButton));
        assertNotNull(view(R.id.forgotLoginInfo));
    }

    /**
     * Fills both fields and taps login; the login screen must already be shown.
     */
    private void logIn(String id, String pass) {
        ((EditText) view(R.id.userIDinput)).setText(id);
        ((EditText) view(R.id.userPassInput)).setText(pass);
        view(R.id.loginButton).performClick();
    }

    private void logInAndReachTheMainApp(String id) {
        launch();
        logIn(id, ANN_PASS);
        waitFor("the main app", () -> shown() instanceof MainAppFragment);
        // Even when the email was typed, the stored dokkitID is Ann's user ID, not the typed text.
        assertEquals(ANN, prefs().getString("dokkitID", null));
        assertEquals(ANN_PASS, prefs().getString("dokkitPass", null));
    }

    @Test
    public void logInWithAUserID() {
        logInAndReachTheMainApp(ANN);
    }

    @Test
    public void logInWithAnEmail() {
        logInAndReachTheMainApp(ANN_EMAIL);
        // The email used goes into its own key, lastUsedEmail, besides the ID above.
        assertEquals(ANN_EMAIL, prefs().getString("lastUsedEmail", null));
    }

    @Test
    public void aWrongPasswordIsRefused() {
        launch();
        logIn(ANN, "wrongpass1");
        waitFor("the toast", () -> "Login failed. Try again, please.".equals(ShadowToast.getTextOfLatestToast()));
        // After a refusal the password field is emptied while the screen stays.
        assertEquals("", ((EditText) view(R.id.userPassInput)).getText().toString());
        assertTrue(shown() instanceof LoginScreenFragment);
    }

    @Test
    public void aShortPasswordSendsNothing() {
        launch();
        // Comparing the request count before and after shows the 8-character rule is checked
        // locally: "short" has only 5 characters.
        int before = server.requestCount();
        logIn(ANN, "short");
        // Only idle here, since no request and so no asynchronous answer is expected.
        idle();
        assertEquals("Password must be at least 8 characters long. Enter a longer password.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(before, server.requestCount());
    }

    @Test
    public void aStoredLoginGoesStraightToTheMainApp() {
        storeLogin(ANN, ANN_PASS);
        launch();
        waitFor("the main app", () -> shown() instanceof MainAppFragment);
    }

    @Test
    public void aStoredWrongPasswordShowsTheLoginScreen() {
        storeLogin(ANN, "wrongpass1");
        launch();
        // It first waits for the stored login to reach the server. It then waits for the login
        // screen with no what-0 message still queued on its loginHandler, so a late message cannot
        // replace the screen after the check.
        waitFor("a login answer", () -> server.requestCount() > 0);
        waitFor("the login screen", () -> shown() instanceof LoginScreenFragment
                && !((LoginScreenFragment) shown()).loginHandler.hasMessages(0));
    }

    @Test
    public void aStoredLoginAnsweredWhileTheAppIsInTheBackgroundShowsTheMainAppOnReturn() {
        storeLogin(ANN, ANN_PASS);
        // the network holds the login request until the app has gone to the background
        CountDownLatch network = new CountDownLatch(1);
        // AsyncTask.execute(Runnable) runs on the serial executor, so this blocking runnable keeps
        // the AsyncTasks started with execute() queued behind it until countDown or its 10-second
        // timeout.
        AsyncTask.execute(() -> {
            try {
                network.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        });
        // The activity is built here rather than through launch, so it can be paused and stopped
        // before the held login task runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        controller.pause().stop();
        // Releases the queued login only once the activity is stopped, so its answer comes in the
        // background.
        network.countDown();
        settle();
        // The answer arrived while the activity was stopped; the main app must still show once the
        // activity resumes.
        controller.start().resume();
        waitFor("the main app", () -> shown() instanceof MainAppFragment);
    }
}
