/*
 * Deletes cached image files from the activity's cache directory. Files are named by user, channel
 * or node ID: "userPics_" or "channelPics_" followed by the ID, or the bare node ID.
 */
package com.teltetix.jist.release;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.util.List;

public class ImgCacheConnector {

    /**
     * A null ID is skipped. The delete result is ignored, so a missing file raises no error, and
     * the log line runs either way.
     */
    public void destroyUserProfileImageByUserID(Activity currentActivity, String userID) {
        if (userID != null) {
            File img = new File(currentActivity.getCacheDir(), "userPics_" + userID);
            img.delete();
            Log.d("imgCacheConnector()", "userProfilePic should be deleted now");
        }
    }

    /**
     * Null entries are skipped, and an empty list does nothing; a null list throws at size().
     */
    public void destroyMultiImgNodesByNodeIDs(Activity currentActivity, List<String> nodeIDs) {
        for(int i = 0; i < nodeIDs.size(); i++) {
            if (nodeIDs.get(i) != null) {
                File img = new File(currentActivity.getCacheDir(), nodeIDs.get(i));
                img.delete();
                Log.d("imgCacheConnector()", "deleting image node's img from cache: " + nodeIDs.get(i));
            }
        }
    }

    public void destroyMultiUserProfileImageByUserIDs(Activity currentActivity, List<String> userIDs) {
        for(int i = 0; i < userIDs.size(); i++) {
            // Unlike the other loops, this one also skips each item when the activity is null.
            if (userIDs.get(i) != null && currentActivity != null) {
                File img = new File(currentActivity.getCacheDir(), "userPics_" + userIDs.get(i));
                img.delete();
                Log.d("imgCacheConnector()", "deleting userProfilePic from cache: " + userIDs.get(i));
            }
        }
    }

    public void destroyMultiChannelProfileImagesByChannelIDs(Activity currentActivity, List<String> channelIDs) {
        for(int i = 0; i < channelIDs.size(); i++) {
            if (channelIDs.get(i) != null) {
                File img = new File(currentActivity.getCacheDir(), "channelPics_" + channelIDs.get(i));
                img.delete();
                Log.d("imgCacheConnector()", "deleting channelProfilePic from cache: " + channelIDs.get(i));
            }
        }
    }
}
