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
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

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

    private String snackbarText() {
        TextView text = activity.getWindow().getDecorView().findViewById(id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Ann's profile as the stand-in's users/ answer gives it. */
    private JSONObject annAtTheServer() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/users/" + ANN).openConnection();
        c.setRequestProperty("authorization", "Basic " + Base64.getEncoder().encodeToString((ANN + ":" + ANN_PASS).getBytes()));
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes())).getJSONArray("userProfiles").getJSONObject(0);
        }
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
        assertEquals("Annie A.", annAtTheServer().getString("displayName"));
    }

    @Test
    public void anEmptyDisplayNameSendsNothing() {
        openProfileEditor();
        int before = server.requestCount();
        ((EditText) view(R.id.displayNameInput)).setText("");
        view(R.id.updateMetaButton).performClick();
        idle();
        assertEquals("Display name must be between 1 and 30 characters long.", snackbarText());
        assertEquals(before, server.requestCount());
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

        JSONObject pic = annAtTheServer().getJSONObject("profilePic");
        assertEquals(pic.getString("URL"), new DBconnector(activity).getUserProfilePicFromID(ANN).URL);
        assertNotNull(pic.getString("timeStamp"));
    }
}
