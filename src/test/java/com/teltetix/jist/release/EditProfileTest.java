/*
 * Drives the profile editor through the app's UI under Robolectric: each test logs Ann in, opens
 * the editor from the menu, then edits a field or picks a picture and checks the snackbar or
 * toast, the harness server's request log, the local database and the server's own record. Native
 * graphics mode matters for the picture tests, because only a real decode tells a picture from
 * plain text. The two refusal tests call annChangesHerPasswordElsewhere before saving. They then
 * expect a login-failure toast or an error snackbar, and a closed spinner.
 */
package com.teltetix.jist.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.R.id;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding: a file that is no picture decodes to null
public class EditProfileTest extends AppHarness {

    /**
     * Shared start of every test here: it logs in and opens the editor through the updateMeta menu
     * item, and fails at once if another fragment is shown, so the later view lookups hit the
     * editor's layout.
     */
    private void openProfileEditor() {
        launchLoggedIn(ANN, ANN_PASS);
        clickMenu(R.id.updateMeta);
        assertTrue(shown() instanceof EditUserMetaDataFragment);
    }

    @Test
    public void aNewDisplayNameIsSavedLocallyAndAtTheServer() throws Exception {
        openProfileEditor();
        ((EditText) view(R.id.displayNameInput)).setText("Annie A.");
        view(R.id.updateMetaButton).performClick();
        // The snackbar text is the signal that the asynchronous save has finished; the checks
        // below only run once it has appeared.
        waitFor("the answer", () -> "Profile information successfully updated.".equals(snackbarText()));
        assertTrue(server.requestLog().contains("POST /modify_user/"));
        // The new name is checked in three places: the local database, the field itself after the
        // save, and the first userProfiles entry stored at the server.
        assertEquals("Annie A.", new DBconnector(activity).getUserMetaDataByID(ANN).get("displayName"));
        assertEquals("Annie A.", ((EditText) view(R.id.displayNameInput)).getText().toString());
        assertEquals("Annie A.", annAtServer("users/" + ANN).getJSONArray("userProfiles").getJSONObject(0).getString("displayName"));
    }

    @Test
    public void anEmptyDisplayNameSendsNothing() {
        openProfileEditor();
        ((EditText) view(R.id.displayNameInput)).setText("");
        view(R.id.updateMetaButton).performClick();
        settle();
        assertEquals("Display name must be between 1 and 30 characters long.", snackbarText());
        // Zero POSTs to modify_user shows that the 1 to 30 character rule is checked before any
        // request is built.
        assertEquals(0, requests("POST /modify_user/"));
    }

    @Test
    public void aPictureFromTheLibraryIsUploadedCachedAndShown() throws Exception {
        openProfileEditor();
        view(R.id.userPicView).performClick();
        // Magenta at pixel (0,0) marks the picked image, so every copy checked below can be traced
        // back to it.
        pickFromGallery("annface", Color.MAGENTA);
        waitFor("the upload", () -> "Profile image successfully updated.".equals(snackbarText()));
        assertTrue(server.requestLog().contains("POST /imgs/publish_profile/"));

        // The cache file name joins the prefix and the user ID, that is userPics_ followed by ANN.
        File cached = new File(activity.getCacheDir(), "userPics_" + ANN);
        assertEquals(Color.MAGENTA, BitmapFactory.decodeFile(cached.getPath()).getPixel(0, 0));
        Bitmap shownPic = ((BitmapDrawable) ((ImageButton) view(R.id.userPicView)).getDrawable()).getBitmap();
        assertEquals(Color.MAGENTA, shownPic.getPixel(0, 0));

        JSONObject pic = annAtServer("users/" + ANN).getJSONArray("userProfiles").getJSONObject(0).getJSONObject("profilePic");
        // The URL the server stored for the picture must equal the one the local database keeps
        // for Ann's profile picture.
        assertEquals(pic.getString("URL"), new DBconnector(activity).getUserProfilePicFromID(ANN).URL);
        assertNotNull(pic.getString("timeStamp"));
    }

    @Test
    public void aRefusedUpdateClosesItsSpinner() throws Exception {
        openProfileEditor();
        // Kept before the save so its spinner can still be checked after the refusal.
        EditUserMetaDataFragment editor = (EditUserMetaDataFragment) shown();
        annChangesHerPasswordElsewhere();
        ((EditText) view(R.id.displayNameInput)).setText("Annie A.");
        view(R.id.updateMetaButton).performClick();
        // This refusal shows as a toast, not a snackbar; settle then lets the spinner's dismissal
        // run before it is checked.
        waitFor("the refusal", () -> "Login failed. Try again, please.".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertFalse(editor.saveSpinner.isShowing());
    }

    @Test
    public void aRefusedPictureClosesItsSpinnerAndSaysSo() throws Exception {
        openProfileEditor();
        EditUserMetaDataFragment editor = (EditUserMetaDataFragment) shown();
        annChangesHerPasswordElsewhere();
        view(R.id.userPicView).performClick();
        pickFromGallery("annface", Color.MAGENTA);
        waitFor("the failure", () -> "Unable to update the profile image.".equals(snackbarText()));
        assertFalse(editor.saveSpinner.isShowing());
    }

    @Test
    public void aFileThatIsNoPictureIsNotUploaded() throws Exception {
        openProfileEditor();
        EditUserMetaDataFragment editor = (EditUserMetaDataFragment) shown();
        view(R.id.userPicView).performClick();
        // A text file in the app's files dir is offered as the picked picture; with native
        // decoding it is no bitmap, so the test expects no upload and no spinner left open.
        File notes = new File(activity.getFilesDir(), "notes.txt");
        Files.write(notes.toPath(), "just text".getBytes());
        pickFile("notes", "notes", notes);
        settle();
        assertFalse(editor.saveSpinner.isShowing());
        assertEquals(0, requests("POST /imgs/publish_profile/"));
    }

    @Test
    public void aCameraThatReturnsNoIntentChangesNothing() {
        openProfileEditor();
        EditUserMetaDataFragment editor = (EditUserMetaDataFragment) shown();
        view(R.id.userPicView).performClick();
        // With no intent returned, neither the spinner nor a publish_profile request may appear.
        takePhotoThatReturnsNoIntent();
        assertFalse(editor.saveSpinner.isShowing());
        assertEquals(0, requests("POST /imgs/publish_profile/"));
    }
}
