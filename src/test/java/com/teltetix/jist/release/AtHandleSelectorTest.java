/*
 * Drives sign-up until the server refuses the requested @handle and the @handle selector appears,
 * then checks what submitting a new handle from that screen does. A free handle is posted to the
 * handle endpoint and leads to the profile editor, which is marked as a first login. A taken
 * handle keeps the selector open and rewrites both message lines. Each test builds its account
 * afresh through the shared helper.
 */
package com.teltetix.jist.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AtHandleSelectorTest extends AppHarness {

    /** Makes an account asking for Ann's @handle, and waits for the @handle selector. */
    private void createAccountWithATakenHandle() {
        launch();
        // The idle step lets the new-user form attach before its fields are looked up.
        view(R.id.newUserButton).performClick();
        idle();
        ((EditText) view(R.id.atHandleInput)).setText("ann");
        ((EditText) view(R.id.emailInput)).setText("dana@example.com");
        ((EditText) view(R.id.userPass1Input)).setText("danapass123");
        ((EditText) view(R.id.userPass2Input)).setText("danapass123");
        view(R.id.tosCheckBox).performClick();
        view(R.id.createAccountButton).performClick();
        // Account creation goes through the server, so the selector is awaited instead of being
        // checked right after the click.
        waitFor("the @handle selector", () -> shown() instanceof AtHandleSelectorFragment);
        // The account already exists although its handle was refused: a six-character ID is stored
        // under "dokkitID". With nothing stored, the empty default gives length 0 and fails here.
        assertEquals(6, prefs().getString("dokkitID", "").length());
        assertMessages("The @handle @ann is already taken.", "ann");
    }

    /**
     * The first line holds the whole sentence and the second line only the bare handle, without
     * its "@".
     */
    private void assertMessages(String reason, String handle) {
        assertEquals(reason, ((TextView) view(R.id.atHandleMessage1)).getText().toString());
        assertEquals(handle, ((TextView) view(R.id.atHandleMessage2)).getText().toString());
    }

    private void submit(String handle) {
        ((EditText) view(R.id.atHandleInput)).setText(handle);
        view(R.id.atHandleSubmitButton).performClick();
    }

    @Test
    public void aFreeHandleIsSetAndTheProfileEditorFollows() {
        createAccountWithATakenHandle();
        // The handle is typed with a leading "@", and the test expects the server to accept it.
        submit("@dana");
        waitFor("the profile editor", () -> shown() instanceof EditUserMetaDataFragment);
        assertTrue(server.requestLog().contains("POST /new_user2/athandle/"));
        // The profile editor must know it follows a first login, not an edit from the menu.
        assertTrue(((EditUserMetaDataFragment) shown()).firstLogin);
    }

    @Test
    public void aTakenHandleShowsTheNewMessages() {
        createAccountWithATakenHandle();
        submit("ben_b");
        // Until the reply arrives, the second line still shows the handle refused at sign-up, so
        // the wait keys on the new text.
        waitFor("the new messages", () -> "ben_b".equals(((TextView) view(R.id.atHandleMessage2)).getText().toString()));
        assertMessages("The @handle @ben_b is already taken.", "ben_b");
        assertTrue(shown() instanceof AtHandleSelectorFragment);
    }
}
