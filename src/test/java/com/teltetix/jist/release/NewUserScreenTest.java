/*
 * Covers account creation on the new-user screen opened from the login screen. fillIn types the
 * four fields and ticks the terms box if asked. refusedLocally runs one invalid form and checks
 * the toast, an unchanged request count and no stored user ID, so each validation rule is shown to
 * stop the request inside the app. Other tests follow a successful creation into the profile
 * editor and main app, a server refusal for an email in use, and going back before the reply. One
 * also sends an APIconnector built with a null activity, whose handler must still get the answer.
 */
package com.teltetix.jist.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewUserScreenTest extends AppHarness {

    private void openNewUserScreen() {
        launch();
        view(R.id.newUserButton).performClick();
        idle();
        assertTrue(shown() instanceof NewUserScreenFragment);
    }

    private void fillIn(String handle, String email, String pass1, String pass2, boolean terms) {
        ((EditText) view(R.id.atHandleInput)).setText(handle);
        ((EditText) view(R.id.emailInput)).setText(email);
        ((EditText) view(R.id.userPass1Input)).setText(pass1);
        ((EditText) view(R.id.userPass2Input)).setText(pass2);
        // performClick toggles the box, so it is clicked only when terms are wanted; the terms
        // test expects a refusal without a click, so the box starts unticked.
        if (terms)
            view(R.id.tosCheckBox).performClick();
    }

    /** Fills the form, taps "create account" and checks that the screen's toast came and nothing was sent. */
    private void refusedLocally(String handle, String email, String pass1, String pass2, boolean terms, String toast) {
        openNewUserScreen();
        fillIn(handle, email, pass1, pass2, terms);
        // Counted just before the tap, so any request the tap sends would raise the count checked
        // below.
        int before = server.requestCount();
        view(R.id.createAccountButton).performClick();
        idle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals(before, server.requestCount());
        // No ID may be stored when the form was refused.
        assertNull(prefs().getString("dokkitID", null));
    }

    @Test
    public void anAccountIsMadeAndTheProfileEditorOpensForTheNewUser() {
        openNewUserScreen();
        // The handle is typed with its @ here and without it elsewhere; the email-in-use test
        // shows "dana" also gets past the handle check to the server.
        fillIn("@dana", "dana@example.com", "danapass123", "danapass123", true);
        view(R.id.createAccountButton).performClick();
        waitFor("the profile editor", () -> shown() instanceof EditUserMetaDataFragment);
        assertEquals("New account created successfully! Welcome!", ShadowToast.getTextOfLatestToast());
        // Only the length of the stored ID is checked: 6 characters.
        assertEquals(6, prefs().getString("dokkitID", "").length());
        assertEquals("danapass123", prefs().getString("dokkitPass", null));
        assertTrue(server.requestLog().contains("POST /new_user2/"));

        view(R.id.notNowButton).performClick();
        waitFor("the main app", () -> shown() instanceof MainAppFragment);
        // the new account's personal channel is empty: its first load still ends
        waitFor("the personal tab's first load", () -> !find(PersonalChannelFragment.class).saveSpinner.isShowing());
    }

    @Test
    public void withoutTheTermsNothingIsSent() {
        refusedLocally("dana", "dana@example.com", "danapass123", "danapass123", false,
                "You must agree to the Terms of Service and the Privacy Policy to create an account.");
    }

    @Test
    public void aShortPasswordSendsNothing() {
        refusedLocally("dana", "dana@example.com", "short", "short", true,
                "Passwords must be at least 8 characters long. Enter a longer password.");
    }

    @Test
    public void passwordsThatDifferSendNothing() {
        // The two passwords differ only in their last digit.
        refusedLocally("dana", "dana@example.com", "danapass123", "danapass124", true, "Passwords must be the same.");
    }

    @Test
    public void anInvalidEmailSendsNothing() {
        // The email has no @, which the local check refuses.
        refusedLocally("dana", "dana.example.com", "danapass123", "danapass123", true, "Enter a valid email address.");
    }

    @Test
    public void anEmailAlreadyUsedShowsTheServersMessageAndClearsTheEmail() {
        openNewUserScreen();
        fillIn("dana", ANN_EMAIL, "danapass123", "danapass123", true);
        view(R.id.createAccountButton).performClick();
        waitFor("the server's message", () ->
                "An account with this email address already exists.".equals(ShadowToast.getTextOfLatestToast()));
        // The wait above ends on the server's message as the latest toast, so showedToast is
        // needed to prove the generic failure toast was shown as well.
        assertTrue(ShadowToast.showedToast("Unable to create a new account with the provided data."));
        // The rejected email is cleared, while the screen and the empty stored ID stay as they
        // were.
        assertEquals("", ((EditText) view(R.id.emailInput)).getText().toString());
        assertTrue(shown() instanceof NewUserScreenFragment);
        assertNull(prefs().getString("dokkitID", null));
    }

    @Test
    public void goBackReturnsToTheLoginScreen() {
        openNewUserScreen();
        view(R.id.goBack).performClick();
        idle();
        assertTrue(shown() instanceof LoginScreenFragment);
    }

    @Test
    public void aRegistrationSentWithoutAnActivityStillGetsItsAnswer() throws Exception {
        List<Integer> answers = new ArrayList<>();
        // as when getActivity() is null because the screen has gone: no activity, so no dialog
        APIconnector api = new APIconnector(null);
        // Points the connector at the harness's local server on its port.
        api.serverURL = "http://127.0.0.1:" + server.port() + "/";
        api.setAPIendpoint("new_user2");
        api.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answers.add(msg.what);
            }
        });
        api.connectPayload(new JSONObject().put("emailAddress", "dana@example.com").put("desiredPassword", "danapass123")
                .put("atHandle", "dana").put("acceptsConditions", "true"));
        api.execute();
        waitFor("the server's answer", () -> !answers.isEmpty());
        // The handler got one message, with what 2; comparing with singletonList also fails if a
        // second message had come by then.
        assertEquals(Collections.singletonList(2), answers);
    }

    @Test
    public void anInvalidHandleIsNamed() {
        // A space inside the handle makes it invalid.
        refusedLocally("da na", "dana@example.com", "danapass123", "danapass123", true, "Enter a valid @handle.");
    }

    @Test
    public void goingBackBeforeTheAccountIsMadeLeavesTheLoginScreen() {
        openNewUserScreen();
        fillIn("@dana", "dana@example.com", "danapass123", "danapass123", true);
        view(R.id.createAccountButton).performClick();
        // Tapped straight after create, before any reply, so the reply comes once the screen has
        // gone back.
        view(R.id.goBack).performClick();
        idle();
        waitFor("the server's answer", () -> server.requestLog().contains("POST /new_user2/"));
        settle();
        // The late reply must not move the app away from the login screen.
        assertTrue(shown() instanceof LoginScreenFragment);
    }
}
