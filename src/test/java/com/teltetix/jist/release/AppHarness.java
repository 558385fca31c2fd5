package com.teltetix.jist.release;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StandInServer;

/** Runs each test against a fresh stand-in server on a free port of 127.0.0.1. */
public abstract class AppHarness {
    static final String ANN = "annA01", ANN_EMAIL = "ann@example.com", ANN_PASS = "annpass123";

    StandInServer server;
    MainActivity activity;

    @Before
    public void startServer() {
        DBupdateEventListenerRegistry.registeredListeners.clear();
        server = StandInServer.start(0);
        prefs().edit().putString("serverURL", "http://127.0.0.1:" + server.port() + "/").commit();
    }

    /** Lets the app's requests finish while the server still answers, then stops it. */
    @After
    public void stopServer() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 15000;
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            quiet = pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
        server.stop();
    }

    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, 0);
    }

    void storeLogin(String id, String pass) {
        prefs().edit().putString("dokkitID", id).putString("dokkitPass", pass).commit();
    }

    MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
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
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainFrameLayout);
    }

    <T extends View> T view(int id) {
        return shown().getView().findViewById(id);
    }
}
