/*
 * Works the docket editor opened from the personal channel tab. It covers writing a docket with
 * text and image nodes, editing, deleting and broadcasting a saved one, and the checks that stop a
 * save. The UI tests log in, wait for the channel grid, and open the editor by the floating button
 * or by tapping a grid position. They then check snackbars, toasts, the request log, the local DB
 * and rendered pixels. Some tests make the stored login fail through a password change elsewhere,
 * so a refused save, delete or upload must close its spinner and leave the editor open. Image
 * tests feed gallery, file and camera results and inspect the pending files in the cache.
 */
package com.teltetix.jist.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditDocketTest extends AppHarness {
    /**
     * Snackbar text after a successful save, checked by both save tests.
     */
    static final String SAVED = "Dokkit successfully saved!";

    /**
     * Set by showTheChannel or directly in editASavedDocketWhoseImageArrivesLater. After the
     * editor closes, checks read this tab's grid.
     */
    PersonalChannelFragment tab;

    private void showTheChannel() {
        launchLoggedIn(ANN, ANN_PASS);
        tab = find(PersonalChannelFragment.class);
        // Waiting for a known title makes sure taps by position hit loaded dockets.
        waitFor("the channel's dockets", () -> texts(tab.myGridView).contains("Shopping list"));
    }

    private EditDocketFragment openNewDocket() {
        showTheChannel();
        tab.mainView.findViewById(R.id.fab).performClick();
        idle();
        return (EditDocketFragment) shown();
    }

    /** Taps the docket at this position of the grid (newest first: "Sketch ideas", "Shopping list"). */
    private EditDocketFragment tap(int position) {
        // The position is passed as both position and row ID.
        tab.myGridView.performItemClick(tab.myGridView.getChildAt(position), position, position);
        idle();
        return (EditDocketFragment) shown();
    }

    @Test
    public void writeADocketWithTextAndAnImage() throws Exception {
        EditDocketFragment editor = openNewDocket();
        ((EditText) view(R.id.titleContent)).setText("Market day");
        view(R.id.addTextNodeButton).performClick();
        idle();
        // Each add appends a row, so the newest row is the last child.
        lastRow(editor).<EditText>findViewById(R.id.nodeContent).setText("Bread, cheese.");
        view(R.id.addTextNodeButton).performClick();
        idle();
        View unwanted = lastRow(editor);
        unwanted.<EditText>findViewById(R.id.nodeContent).setText("Never mind.");
        unwanted.findViewById(R.id.nodeContent).requestFocus();
        // This row gets text and focus before its delete button is clicked. The grid checked
        // afterward holds only the title and the first text.
        unwanted.findViewById(R.id.deleteTextNodeButton).performClick();
        view(R.id.addImgNodeButton).performClick();
        idle();
        // Picking an image starts its upload, which shows the save spinner.
        pickFromGallery("stall", Color.RED);
        waitFor("the upload", () -> !editor.saveSpinner.isShowing());
        assertEquals(Arrays.asList("Market day", "Bread, cheese."), texts(editor.myGridView));
        // Deleting a row must not leave more delete keys than entries.
        assertTrue(editor.gridAdapter.deleteKeys.size() <= editor.gridAdapter.getCount());
        view(R.id.saveButton).performClick();
        // RED in the tab's grid shows the saved docket drawn with its uploaded image.
        waitFor("the saved docket in the grid", () -> pixels(tab.myGridView).contains(Color.RED));
        assertEquals(SAVED, snackbarText());
        assertTrue(shown() instanceof MainAppFragment);
        assertEquals(Arrays.asList("Market day", "Bread, cheese."), texts(tab.myGridView).subList(0, 2));
        // Saving uploads the image and then publishes the docket.
        assertTrue(server.requestLog().containsAll(Arrays.asList("POST /imgs/publish/", "POST /publish/")));
    }

    @Test
    public void aTitleEmptyOrOver250CharactersSendsNothing() {
        openNewDocket();
        // An empty title and one of 251 characters are both refused with the same message, and
        // nothing is published.
        view(R.id.saveButton).performClick();
        idle();
        assertEquals("Unable to save dokkit: It must have a title between 1 and 250 characters long", snackbarText());
        char[] title = new char[251];
        Arrays.fill(title, 'a');
        ((EditText) view(R.id.titleContent)).setText(new String(title));
        view(R.id.saveButton).performClick();
        idle();
        assertEquals("Unable to save dokkit: It must have a title between 1 and 250 characters long", snackbarText());
        assertTrue(shown() instanceof EditDocketFragment);
        assertFalse(server.requestLog().contains("POST /publish/"));
    }

    @Test
    public void cancellingANewDocketClosesTheEditorWithoutAsking() {
        openNewDocket();
        view(R.id.cancelButton).performClick();
        idle();
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // No dialog may ever have been shown, so null is accepted.
        assertTrue(latest == null || !latest.isShowing());
        assertTrue(shown() instanceof MainAppFragment);
        // A docket that was never saved sends no delete request.
        assertTrue(server.requestLog().stream().noneMatch(r -> r.startsWith("GET /delete/")));
    }

    @Test
    public void editASavedDocketWhoseImageArrivesLater() throws Exception {
        // The login is stored and the app launched directly, so the test can step the main looper
        // while the grid is still loading.
        storeLogin(ANN, ANN_PASS);
        launch();
        waitFor("the main app", () -> shown() instanceof MainAppFragment);
        tab = find(PersonalChannelFragment.class);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one at a time until the grid holds two dockets, sleeping 5 ms
        // when idle so background work can post. It stops before the grid asks for the image.
        while (tab.gridAdapter.getCount() < 2) {
            if (looper.isIdle())
                Thread.sleep(5);
            else
                looper.runOneTask();
        }
        // the network slows down before the grid asks for the image, and "Shopping list" is tapped
        CountDownLatch slowNetwork = new CountDownLatch(1);
        // AsyncTask.execute uses AsyncTask's serial executor. AsyncTasks queued after this one
        // wait until the latch opens or ten seconds pass.
        AsyncTask.execute(() -> {
            try {
                slowNetwork.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        });
        idle();
        EditDocketFragment editor = tap(1);
        assertEquals(Arrays.asList("Shopping list", "Flour, eggs, milk, coffee."), texts(editor.myGridView));
        // The image's colour is absent before the latch opens, and the editor's texts are already
        // filled.
        assertFalse(pixels(editor.myGridView).contains(0xff808080));
        // Opening the latch lets the held image request run.
        slowNetwork.countDown();
        waitFor("the image in the editor", () -> pixels(editor.myGridView).contains(0xff808080));
        ((EditText) view(R.id.titleContent)).setText("Shopping list for Saturday");
        // Child 1 is the text node's row, and child 0 is the title.
        editor.myGridView.getChildAt(1).<EditText>findViewById(R.id.nodeContent).setText("Flour, eggs.");
        view(R.id.saveButton).performClick();
        waitFor("the grid", () -> texts(tab.myGridView).contains("Shopping list for Saturday"));
        assertEquals(SAVED, snackbarText());
        assertTrue(texts(tab.myGridView).contains("Flour, eggs."));
        // An existing docket is sent as a modification, not a new publish.
        assertTrue(server.requestLog().contains("POST /modify/"));
    }

    @Test
    public void deleteASavedDocket() throws Exception {
        showTheChannel();
        // Position 0 is the newest docket.
        tap(0);
        assertEquals("Sketch ideas", ((EditText) view(R.id.titleContent)).getText().toString());
        // Cancel on a saved docket asks to delete it.
        view(R.id.cancelButton).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to permanently delete this Dokkit?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the grid without it", () -> !texts(tab.myGridView).contains("Sketch ideas"));
        assertEquals("Dokkit successfully deleted!", snackbarText());
        assertTrue(shown() instanceof MainAppFragment);
        // The docket is gone both from the local DB and from the server, which reports zero
        // dockets for its ID.
        assertTrue(new DBconnector(activity).getDocketByID(Arrays.asList("annDok02")).isEmpty());
        assertEquals("{\"docketCount\":0}", atServer(ANN, ANN_PASS, "full_dockets/annDok02", null));
    }

    @Test
    public void aBroadcastReachesTheFeedOfASubscriber() {
        showTheChannel();
        tap(0);
        view(R.id.broadcastButton).performClick();
        waitFor("the broadcast", () -> "Dokkit successfully broadcasted!".equals(snackbarText()));
        assertTrue(shown() instanceof MainAppFragment);
        assertTrue(texts(tab.myGridView).contains("Sketch ideas"));
        assertTrue(server.requestLog().contains("POST /publish/"));
        // Logging out and back in as a subscriber shows whether the broadcast reached that user's
        // feed.
        clickMenu(R.id.logout);
        ((EditText) view(R.id.userIDinput)).setText("benB02");
        ((EditText) view(R.id.userPassInput)).setText("benpass123");
        view(R.id.loginButton).performClick();
        waitFor("Ben's main app", () -> shown() instanceof MainAppFragment);
        BroadcastFeedFragment feed = find(BroadcastFeedFragment.class);
        waitFor("Ben's feed", () -> texts(feed.expListView).contains("Sketch ideas"));
        List<String> shown = texts(feed.expListView);
        // The group starts with the author's display name and the title, followed by the relative
        // age.
        assertEquals(Arrays.asList("Ann Archer", "Sketch ideas"), shown.subList(0, 2));
        assertTrue(shown.get(2).endsWith(" ago"));
    }

    private static View lastRow(EditDocketFragment editor) {
        // The last visible row of the editor grid.
        return editor.myGridView.getChildAt(editor.myGridView.getChildCount() - 1);
    }

    /** With the stored login refused, takes the step and checks the refusal closes the spinner. */
    private void refusedByTheServer(Runnable step) throws Exception {
        annChangesHerPasswordElsewhere();
        EditDocketFragment editor = (EditDocketFragment) shown();
        step.run();
        waitFor("the refusal", () -> "Login failed. Try again, please.".equals(ShadowToast.getTextOfLatestToast()));
        // Lets any callbacks left after the refusal run before the spinner is checked.
        settle();
        assertFalse(editor.saveSpinner.isShowing());
        assertTrue(shown() instanceof EditDocketFragment);
    }

    @Test
    public void aRefusedSaveClosesItsSpinner() throws Exception {
        showTheChannel();
        tap(0);
        refusedByTheServer(() -> view(R.id.saveButton).performClick());
    }

    @Test
    public void aRefusedDeleteClosesItsSpinner() throws Exception {
        showTheChannel();
        tap(0);
        refusedByTheServer(() -> {
            view(R.id.cancelButton).performClick();
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });
    }

    @Test
    public void aFileThatIsNoPictureIsNotUploaded() throws Exception {
        EditDocketFragment editor = openNewDocket();
        view(R.id.addImgNodeButton).performClick();
        idle();
        File notes = new File(activity.getFilesDir(), "notes.txt");
        Files.write(notes.toPath(), "just text".getBytes());
        // A text file is picked as the image. With nothing decodable, no spinner is shown and no
        // upload is sent.
        pickFile("notes", "notes", notes);
        settle();
        assertFalse(editor.saveSpinner.isShowing());
        assertFalse(server.requestLog().contains("POST /imgs/publish/"));
    }

    @Test
    public void twoPicturesWithOneTitleKeepTheirOwnFiles() throws Exception {
        EditDocketFragment editor = openNewDocket();
        // the uploads are refused, so both pictures stay pending in the cache
        annChangesHerPasswordElsewhere();
        // Two distinct colours let each pending file be matched to its own pick.
        int[] colors = {Color.RED, Color.BLUE};
        for (int color : colors) {
            view(R.id.addImgNodeButton).performClick();
            idle();
            // Both picks share the title "IMG_0001", yet each must get its own cache file.
            pickFromGallery("picture" + color, "IMG_0001", color);
            settle();
        }
        for (int i = 0; i < 2; i++) {
            // The pictures are keyed "1" and "2". Pixel (1,1) of each file must match its colour,
            // so the second did not overwrite the first.
            File pending = new File(activity.getCacheDir(), editor.gridAdapter.imgNodes.get(Integer.toString(i + 1)).formattedFilePath);
            assertEquals(colors[i], BitmapFactory.decodeFile(pending.getPath()).getPixel(1, 1));
        }
    }

    @Test
    public void aCameraThatReturnsNoIntentAddsNothing() {
        EditDocketFragment editor = openNewDocket();
        view(R.id.addImgNodeButton).performClick();
        idle();
        takePhotoThatReturnsNoIntent();
        // The count stays at the one entry a new editor starts with.
        assertEquals(1, editor.gridAdapter.getCount());
    }
}
