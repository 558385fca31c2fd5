package com.teltetix.jist.release;

import static org.junit.Assert.assertEquals;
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

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditProfileTest extends AppHarness {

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
        waitFor("the answer", () -> "Profile information successfully updated.".equals(snackbarText()));
        assertTrue(server.requestLog().contains("POST /modify_user/"));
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
        assertEquals(0, requests("POST /modify_user/"));
    }

    @Test
    public void aPictureFromTheLibraryIsUploadedCachedAndShown() throws Exception {
        openProfileEditor();
        view(R.id.userPicView).performClick();
        pickFromGallery("annface", Color.MAGENTA);
        waitFor("the upload", () -> "Profile image successfully updated.".equals(snackbarText()));
        assertTrue(server.requestLog().contains("POST /imgs/publish_profile/"));

        File cached = new File(activity.getCacheDir(), "userPics_" + ANN);
        assertEquals(Color.MAGENTA, BitmapFactory.decodeFile(cached.getPath()).getPixel(0, 0));
        Bitmap shownPic = ((BitmapDrawable) ((ImageButton) view(R.id.userPicView)).getDrawable()).getBitmap();
        assertEquals(Color.MAGENTA, shownPic.getPixel(0, 0));

        JSONObject pic = annAtServer("users/" + ANN).getJSONArray("userProfiles").getJSONObject(0).getJSONObject("profilePic");
        assertEquals(pic.getString("URL"), new DBconnector(activity).getUserProfilePicFromID(ANN).URL);
        assertNotNull(pic.getString("timeStamp"));
    }
}
