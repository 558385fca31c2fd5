package com.teltetix.jist.release;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    @Test
    public void withNoStoredLoginTheLoginScreenShows() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.mainFrameLayout);
        assertTrue(shown instanceof LoginScreenFragment);
        View view = shown.getView();
        assertNotNull(view.findViewById(R.id.userIDinput));
        assertNotNull(view.findViewById(R.id.userPassInput));
        assertNotNull(view.findViewById(R.id.loginButton));
        assertNotNull(view.findViewById(R.id.newUserButton));
        assertNotNull(view.findViewById(R.id.forgotLoginInfo));
    }
}
