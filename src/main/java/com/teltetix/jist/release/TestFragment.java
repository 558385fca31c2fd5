package com.teltetix.jist.release;

import android.support.v4.app.Fragment;

/**
 * Placeholder screen opened by LoginScreenFragment's "forgot login info" button until that
 * feature exists. It has no view of its own.
 */
public class TestFragment extends Fragment {

    public TestFragment() {}
}
