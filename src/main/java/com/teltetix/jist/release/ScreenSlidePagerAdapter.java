/*
 * Supplies the three pages of a swipeable screen: the broadcast feed at position 0, the personal
 * channel at 1 and the channel selection screen at 2. Each page fragment is created new and set to
 * retain its instance across configuration changes.
 */
package com.teltetix.jist.release;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class ScreenSlidePagerAdapter extends FragmentPagerAdapter {

    public ScreenSlidePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {

        Fragment returnThis;

        switch (position) {
            case 0:
                returnThis = BroadcastFeedFragment.newInstance();
                returnThis.setRetainInstance(true);
                break;
            case 1:
                returnThis = PersonalChannelFragment.newInstance();
                returnThis.setRetainInstance(true);
                break;

            case 2:
                returnThis = ChannelSelectionScreenFragment.newInstance();
                returnThis.setRetainInstance(true);
                break;

            default:
                returnThis = null; // should never happen
                break;
        }
        return returnThis;
    }

    @Override
    public int getCount() {
        // Must match the cases in getItem. A larger count would reach the default branch, which
        // returns null.
        return 3;
    }
}
