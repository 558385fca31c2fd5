package com.teltetix.jist.release;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubserver.StandInServer;

/**
 * Starts the app on this machine: MainActivity under Robolectric, its host here, against the
 * stand-in server on 127.0.0.1 (-Dstub.port, 7777 by default), which it starts unless one is
 * running there. -Dstart.id and -Dstart.pass store a login, as the app does after one. It prints
 * the app's own log lines as it runs. Run through the README's start command, not with the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        int port = Integer.getInteger("stub.port", 7777);
        try (Socket running = new Socket("127.0.0.1", port)) {
            System.out.println("StartApp: the stand-in server is running on port " + port);
        } catch (java.io.IOException notRunning) {
            StandInServer.start(port);
            System.out.println("StartApp: started the stand-in server on port " + port);
        }
        SharedPreferences.Editor prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(MainActivity.PREFS_NAME, 0).edit()
                .putString("serverURL", "http://127.0.0.1:" + port + "/");
        if (System.getProperty("start.id") != null)
            prefs.putString("dokkitID", System.getProperty("start.id"))
                    .putString("dokkitPass", System.getProperty("start.pass"));
        prefs.commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 10) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        for (Fragment shown : activity.getSupportFragmentManager().getFragments())
            System.out.println("StartApp: showing " + shown.getClass().getSimpleName());
    }
}
