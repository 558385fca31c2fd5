/*
 * Changes the password through the menu screen and checks both outcomes. On success the main app
 * returns with a toast, the new password is stored under "dokkitPass", and after logout only the
 * new password logs in. With a wrong current password the screen stays open, its current-password
 * field is cleared, and the stored password is unchanged.
 */
package com.teltetix.jist.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest extends AppHarness {

    /**
     * The same new password goes into both new-password fields, so only the current password
     * decides the outcome.
     */
    private void changePassword(String current, String newPass) {
        launchLoggedIn(ANN, ANN_PASS);
        clickMenu(R.id.updatePassword);
        assertTrue(shown() instanceof ChangePasswordFragment);
        ((EditText) view(R.id.currentPassInput)).setText(current);
        ((EditText) view(R.id.userPass1Input)).setText(newPass);
        ((EditText) view(R.id.userPass2Input)).setText(newPass);
        view(R.id.updatePassButton).performClick();
    }

    private void logIn(String pass) {
        ((EditText) view(R.id.userPassInput)).setText(pass);
        view(R.id.loginButton).performClick();
    }

    @Test
    public void thePasswordIsChangedStoredAndTheNextLoginNeedsTheNewOne() {
        changePassword(ANN_PASS, "annNewPass9");
        waitFor("the main app again", () -> shown() instanceof MainAppFragment);
        assertEquals("Password changed successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("annNewPass9", prefs().getString("dokkitPass", null));

        clickMenu(R.id.logout);
        logIn(ANN_PASS);
        // The server must now refuse the old password.
        waitFor("the refusal", () -> "Login failed. Try again, please.".equals(ShadowToast.getTextOfLatestToast()));
        logIn("annNewPass9");
        waitFor("the main app", () -> shown() instanceof MainAppFragment);
    }

    @Test
    public void aWrongCurrentPasswordChangesNothing() {
        changePassword("wrongpass1", "annNewPass9");
        waitFor("the server's message", () ->
                "The current password is incorrect.".equals(ShadowToast.getTextOfLatestToast()));
        // The server's message is the latest toast, so this toast is found among those shown
        // earlier.
        assertTrue(ShadowToast.showedToast("Password was not changed."));
        assertTrue(shown() instanceof ChangePasswordFragment);
        // The current-password field is emptied after a refusal.
        assertEquals("", ((EditText) view(R.id.currentPassInput)).getText().toString());
        assertEquals(ANN_PASS, prefs().getString("dokkitPass", null));
    }
}
