/*
 * Keeps channel display names in a map and channel profile pictures in a ProfilePicContainer, both
 * keyed by channel ID, and forwards lookups and destroyView to the matching store.
 */
package com.teltetix.jist.release;

import java.util.HashMap;
import java.util.Map;

/**
 * Grouping of profile pics and names for multiple channels.
 */
public class ChannelContainer {

    // profile pics and channel names, both keyed by channel ID
    ProfilePicContainer picContainer;
    Map<String, String> channelNames;


    public ChannelContainer() {

        picContainer = new ProfilePicContainer();
        channelNames = new HashMap<>();

    }


    public void destroyView() {

        picContainer.destroyView();

    }


    /**
     * A null ID answers false without touching the map.
     */
    public boolean hasChannelName(String channelID) {

        if (channelID == null) return false;

        return channelNames.containsKey(channelID);
    }


    public String getChannelName(String channelID) {

        return channelNames.get(channelID);
    }


    public void addChannelName(String channelID, String channelName) {

        // Null IDs or names are dropped, so a null from getChannelName means no name was stored; a
        // repeated ID overwrites the old name.
        if (channelID != null && channelName != null) {

            channelNames.put(channelID, channelName);

        }

    }


    public boolean hasChannelPic(String channelID) {

        if (channelID == null) return false;

        return picContainer.doesUserPicExist(channelID);
    }


    public ProfilePic getProfilePic(String channelID) {

        return picContainer.getUserPic(channelID);

    }


    public void addProfilePic(ProfilePic tempPic) {

        // The picture's userID field is used as the channel key, matching the IDs passed to
        // hasChannelPic and getProfilePic.
        picContainer.addUserProfilePic(tempPic.userID, tempPic);

    }


    public int getCount() {

        // Counts stored names only; a channel that has just a picture is not counted.
        return channelNames.size();
    }
}
