package com.teltetix.jist.release;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StandInServer;

/** Runs each test against a fresh stand-in server on a free port of 127.0.0.1. */
public abstract class AppHarness {
    static final String ANN = "annA01", ANN_EMAIL = "ann@example.com", ANN_PASS = "annpass123";

    StandInServer server;
    MainActivity activity;
    ActivityController<MainActivity> controller;

    @Before
    public void startServer() {
        DBupdateEventListenerRegistry.registeredListeners.clear();
        server = StandInServer.start(0);
        prefs().edit().putString("serverURL", "http://127.0.0.1:" + server.port() + "/").commit();
    }

    /** Lets the app's requests finish while the server still answers, then stops it. */
    @After
    public void stopServer() {
        settle();
        server.stop();
    }

    /** Idles until no request of the app's is under way and the main looper is idle. */
    void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 15000;
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end; pause()) {
            idle();
            quiet = pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
    }

    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, 0);
    }

    void storeLogin(String id, String pass) {
        prefs().edit().putString("dokkitID", id).putString("dokkitPass", pass).commit();
    }

    MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Starts with a seed user's stored login and waits for the main app and its first loads. */
    MainActivity launchLoggedIn(String id, String pass) {
        storeLogin(id, pass);
        launch();
        waitFor("the main app", () -> shown() instanceof MainAppFragment);
        settle();
        return activity;
    }

    void clickMenu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    /**
     * Stands in for the device's gallery: picks "Choose from Library" in the open chooser dialog,
     * then hands back, as the gallery's result, a content Uri whose DATA column is a PNG of the
     * given colour written here, as MediaStore answers.
     */
    File pickFromGallery(String title, int color) throws Exception {
        return pickFromGallery(title, title, color);
    }

    /** The same, for a picture stored as name whose MediaStore title is title. */
    File pickFromGallery(String name, String title, int color) throws Exception {
        File png = new File(activity.getFilesDir(), name + ".png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pickFile(name, title, png);
        return png;
    }

    /** Picks the given file from the gallery stand-in, whatever it holds. */
    void pickFile(String name, String title, File file) {
        Gallery.files.put(name, file);
        Gallery.titles.put(name, title);
        Robolectric.setupContentProvider(Gallery.class, Gallery.AUTHORITY);
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(chooser).clickOnItem(1);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://" + Gallery.AUTHORITY + "/" + name)));
        idle();
    }

    /**
     * Stands in for a camera given no output location: picks "Take Photo" in the open chooser and
     * hands back RESULT_OK with no Intent.
     */
    void takePhotoThatReturnsNoIntent() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.standin";
        camera.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        Intent take = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(take, Activity.RESULT_OK, null);
        idle();
    }

    /** Changes Ann's password at the server, as she might on another device: the app's stored login is then refused. */
    void annChangesHerPasswordElsewhere() throws Exception {
        atServer(ANN, ANN_PASS, "change_password/", "{\"newPassword\":\"changedElsewhere\"}");
    }

    public static class Gallery extends ContentProvider {
        static final String AUTHORITY = "gallery.standin";
        static final Map<String, File> files = new HashMap<>();
        static final Map<String, String> titles = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String name = uri.getLastPathSegment();
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.TITLE});
            cursor.addRow(new Object[] {files.get(name).getPath(), titles.get(name)});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(files.get(uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper in short steps until the condition holds, for 15 seconds at most. */
    void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            pause();
        }
    }

    static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainFrameLayout);
    }

    <T extends View> T view(int id) {
        return shown().getView().findViewById(id);
    }

    long requests(String line) {
        return server.requestLog().stream().filter(line::equals).count();
    }

    /** Calls the stand-in directly as the given user, as another device would: a GET, or a POST of the body. */
    String atServer(String id, String pass, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/" + path).openConnection();
        c.setRequestProperty("authorization", "Basic " + Base64.getEncoder().encodeToString((id + ":" + pass).getBytes()));
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    JSONObject annAtServer(String path) throws Exception {
        return new JSONObject(atServer(ANN, ANN_PASS, path, null));
    }

    /** Searches the fragments and their children. */
    <T extends Fragment> T find(Class<T> type) {
        List<Fragment> todo = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        while (!todo.isEmpty()) {
            Fragment f = todo.remove(0);
            if (type.isInstance(f))
                return type.cast(f);
            todo.addAll(f.getChildFragmentManager().getFragments());
        }
        return null;
    }

    String snackbarText() {
        TextView text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** The texts shown in a view and its children, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView)
            out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** A pixel of each bitmap shown in a view and its children, in order. */
    static List<Integer> pixels(View v) {
        List<Integer> out = new ArrayList<>();
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable)
            out.add(((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getPixel(1, 1));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            out.addAll(pixels(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    boolean showsCached(ImageView view, String fileName) {
        File cached = new File(activity.getCacheDir(), fileName);
        return cached.exists() && view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeFile(cached.getPath()));
    }

    /**
     * What the pull-down gesture ends in: the spinner shows and the layout's listener runs (the
     * spinner's animation, which calls it on a device, never ends where nothing is drawn).
     */
    static void pullDown(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }
}
