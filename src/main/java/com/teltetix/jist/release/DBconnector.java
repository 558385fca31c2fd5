package com.teltetix.jist.release;

import android.app.Activity;
import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single entry point for the docket, user and channel stores, and for the image cache that goes
 * with them.
 */
public class DBconnector{
    Context context; //The application context so DB files can be loaded
    DocketDB docketDB; //The feed database connector object
    UserDB userDB; //The user database connector object.
    ChannelDB channelDB; //The channels database connector
    ImgCacheConnector imgConnector;

    public DBconnector(Context context){
        this.context = context;
        docketDB = new DocketDB(context);
        userDB = new UserDB(context);
        channelDB = new ChannelDB(context);
        imgConnector = new ImgCacheConnector();
    }

    /**
     * clean out and reboot the databases from scratch
     */
    public void restartDB(){
        // Resets all three stores. The image cache is not touched.
        docketDB.restartDB();
        userDB.restartDB();
        channelDB.restartDB();
    }

    /**
     * Performs the same three resets as restartDB.
     */
    public void logoutUser(){
        docketDB.restartDB();
        userDB.restartDB();
        channelDB.restartDB();
    }

    /////////////////////////////////////////
    /////////////////////////////////////////
    //Subscription Retrieval
    /////////////////////////////////////////
    /////////////////////////////////////////
    /**
     * return a list of channelIDs that I am authorized so share to.
     * @return
     */
    public List<String> loadSharedChannels(){
        // The first argument is the subscription relation and the second is the channel type, the
        // same pair used by updateChannelSubscriptions.
        List<String> returnThis = channelDB.loadSubscribedChannels("owner", "shared");
        return returnThis;
    }

    /**
     * list of local public channels I subscribed to
     * @return
     */
    public List<String> loadSubscribedLocalChannels(){
        List<String> returnThis = channelDB.loadSubscribedChannels("local", "local");
        return returnThis;
    }

    /**
     * list of public global channels that I am subscribed to
     * @return
     */
    public List<String> loadSubscribedPublicChannels(){
        List<String> returnThis = channelDB.loadSubscribedChannels("subscriber", "public");
        return returnThis;
    }

    /**
     * list of private personal channels that I am authorized for
     * @return
     */
    public List<String> LoadSubscribedPersonalChannels(){
        List<String> returnThis = channelDB.loadSubscribedChannels("owner", "personal");
        return returnThis;
    }

    /**
     * list of user IDs that the user is subscribed to
     * @return
     */
    public List<String> loadSubscribedBroadcastUsers(){
        List<String> returnThis = userDB.loadSubscribedUsers("subscriber");
        return returnThis;
    }

    //////////////////////////////////////////
    //////////////////////////////////////////
    //Various Database Updates
    //////////////////////////////////////////
    //////////////////////////////////////////
    /**
     * Update the subscription status of channels
     * @param subType is the string representing the relationship the user has relative to the string list of channelIDs
     * @param channelType is the type of the channels
     * @param channelIDs is the list of channelIDs with the relationship subType
     */
    public void updateChannelSubscriptions(String subType, String channelType, List<String> channelIDs){
        // channelIDs must be non-null, because this log call dereferences it before any DB work.
        Log.d("dbConnector", "updateChannelSubscriptions(): channelIDs: " + channelIDs.toString());
        channelDB.updateChannelSubscriptions(subType, channelType, channelIDs);
    }

    /**
     * Update the subscription status of users
     * @param subType is the current type of broadcast user subscriptions
     * @param userIDs is the list of userIDs that have the type corresponding to subType
     */
    public void updateBroadcastSubscriptions(String subType, List<String> userIDs){
        // userIDs must be non-null, because this log call dereferences it first.
        Log.d("dbConnector", "updateBroadcastSubscriptions(): userIDs: " + userIDs.toString());
        userDB.updateBroadcastSubscriptions(subType, userIDs);
        // Only "unaffiliated" deletes the users' cached dockets, and only after the user table has
        // been updated.
        if(subType.equals("unaffiliated")){
            //if the user is not subscribed to these users anymore
            //delete the associated dockets
            docketDB.unsubscribeFromUsers(userIDs);
        }
    }

    /**
     * Delete a list of dockets
     * @param mainActivity
     * @param docketIDs
     */
    public void deleteDocketList(Activity mainActivity, List<String> docketIDs){
        // A null list does nothing. Rows are deleted first, and the image node IDs they return are
        // then removed from the image cache.
        if(docketIDs != null){
            List<String> imgNodes = docketDB.deleteDocketList(docketIDs);
            imgConnector.destroyMultiImgNodesByNodeIDs(mainActivity, imgNodes);
        }
    }

    public void cleanCachedBroadcastDockets(Activity mainActivity){
        // This is the cap on cached broadcast dockets. For example, 430 cached removes the 30
        // oldest, and exactly 400 removes none.
        int docketCacheSize = 400; //The number of broadcast dockets that will be cached locally

        //get the current total number of broadcastDockets in device cache
        int broadcastDocketCount = docketDB.getBroadcastDocketCount();
        Log.d("dbConnector", "cleanCachedBroadcastDockets(): total docket count: " + Integer.toString(broadcastDocketCount));

        //if there are more than 'docketCacheSize' broadcast dockets in the cache, get rid of the
        //oldest entries.
        if(broadcastDocketCount > docketCacheSize){

            int toUncache = broadcastDocketCount - docketCacheSize;
            // This goes to docketDB directly. The getOldestDocketIDs wrapper in this class would
            // return an empty list for this null typeID.
            List<String> unwantedIDs = docketDB.getOldestDocketIDs("broadcast", null, toUncache);
            Log.d("dbConnector", "cleanCachedBroadcastDockets(): count of unwanted dockets: " + Integer.toString(unwantedIDs.size()));
            deleteDocketList(mainActivity, unwantedIDs);
        }
        else{
            Log.d("dbConnector", "cleanCachedBroadcastDockets(): nothing to uncache");
        }
    }

    public void cleanCachedChannelDockets(Activity mainActivity, String channelID, List<String> goodIDs){
        // Nothing happens for a null channel or an empty goodIDs list, so an empty list never
        // marks every channel docket as unwanted.
        if(channelID != null && goodIDs != null && goodIDs.size() > 0){
            //Get the list of dockets that could be deleted
            List<String> badIDs = docketDB.getUnwantedChannelDocketIDs(channelID, goodIDs);
            Log.d("dbConnector","cleanCachedChannelDockets(): about to clean (" + Integer.toString(badIDs.size()) + ")s from the DB");
            Log.d("dbConnector","cleanCachedChannelDockets(): " + badIDs.toString());

            deleteDocketList(mainActivity, badIDs);
        }
    }

    public List<String> getOldestDocketIDs(String docketType, String typeID, int n){
        List<String> returnThis = new ArrayList<>();
        // Returns an empty list, never null, for a null type or typeID, for n of 0 or less, or for
        // a type other than "broadcast" or "channel".
        if(docketType != null && typeID != null && n > 0){
            if(docketType.equals("broadcast") || docketType.equals("channel")){
                returnThis = docketDB.getOldestDocketIDs(docketType, typeID, n);
            }
        }
        return returnThis;
    }

    /**
     * This will take a JSONobject from the server and compare it to docket time stamps
     * @param fullDockets
     */
    public void saveUpdatedDockets(JSONObject fullDockets){

        Long startTime = System.currentTimeMillis();
        Log.d("logTimer","dbConnector.saveUpdatedDockets(): start()");

        /*
        Generate a list of dockets in the DB and compare the timeStamps with those
        downloaded from the server
         */
        List<JSONObject> allDockets = new ArrayList<>();
        List<JSONObject> newDockets = new ArrayList<>();
        List<JSONObject> updatedDockets = new ArrayList<>();
        List<String> docketIDs = new ArrayList<>();

        //determine how many docket IDs there are
        int docketCount = 1; //stays at 1 when the object has no docketCount, i.e. it is a single docket
        try {
            // docketCount is read as a string and parsed. If it is missing or not numeric, the
            // count stays 1.
            docketCount = Integer.parseInt(fullDockets.getString("docketCount"));
        }
        catch(Exception e){

        }

        //cycle through the items to separate the docket (JSONobject), and dokkitID (String)
        JSONObject tempDocket;
        for(int i=0; i<docketCount; i++){
            try {
                // A child "i" that is missing or has no ID is skipped without a log entry.
                tempDocket = fullDockets.getJSONObject(Integer.toString(i));
                String dokkitID = tempDocket.getString("ID");
                docketIDs.add(dokkitID);
                allDockets.add(tempDocket);
            }
            catch(Exception e){

            }
            //check for the error case
            if(docketCount == 1){
                // This branch runs only when docketCount is 1, whether that came from the field or
                // from the default. It then also tries the top-level object as a docket. A bare
                // docket has no child "0", so only itself is collected. A wrapper holding one
                // docket adds child "0", and adds itself too if it carries its own ID.
                Log.d("dbConnector", "error case, but setting the docket properly... hopefully");
                tempDocket = fullDockets;
                try {
                    String dokkitID = tempDocket.getString("ID");
                    docketIDs.add(dokkitID);
                    allDockets.add(tempDocket);
                }
                catch(Exception e){

                }
            }
        }

        //use the docket ID list to load the cached timeStamps from the DB
        Long timeHash = System.currentTimeMillis();
        Log.d("logTimer","dbConnector.saveUpdatedDockets(): hash 1: " + Long.toString(timeHash - startTime));

        // There is one DB lookup for the whole batch. The map holds stamps only for IDs already
        // cached.
        Map<String, Long> dokkitTimeStamps = docketDB.getTimeStampsFromList(docketIDs);

        Long timeHash1 = System.currentTimeMillis();
        Log.d("logTimer","dbConnector.saveUpdatedDockets(): hash 2: " + Long.toString(timeHash1 - timeHash));

        //cycle through both sets of dockets and determine their timeStamps
        for(int i=0; i<allDockets.size(); i++){
            try{

                // Long.decode, not Long.parseLong: a leading 0 is read as octal ("010" gives 8)
                // and "0x" as hex. A stamp that isn't a number throws, and that docket is skipped
                // by the catch below.
                Long jsonTime = Long.decode(allDockets.get(i).getString("timeStamp"));
                Long dbTime = dokkitTimeStamps.get(allDockets.get(i).getString("ID"));
                if(jsonTime != null && dbTime != null){
                    // Only a strictly newer server stamp counts as an update. For example, server
                    // 1500 against cached 1400 is updated, while an equal or older stamp is left
                    // alone. A docket with no cached stamp goes to the new list instead.
                    if(jsonTime > dbTime) {
                        updatedDockets.add(allDockets.get(i));
                    }
                }
                else if(jsonTime != null && dbTime == null){
                    newDockets.add(allDockets.get(i));
                }
            }
            catch(Exception e){

            }
        }
        timeHash = System.currentTimeMillis();
        Log.d("logTimer","dbConnector.saveUpdatedDockets(): hash 3:  " + Long.toString(timeHash - timeHash1));
        //now use this to save these dockets to the db or update them
        docketDB.newDocketsFromList(newDockets);

        timeHash1 = System.currentTimeMillis();
        Log.d("logTimer","dbConnector.saveUpdatedDockets(): hash 4:  " + Long.toString(timeHash1 - timeHash));

        docketDB.updateDocketsFromList(updatedDockets);

        timeHash = System.currentTimeMillis();
        Log.d("logTimer","dbConnector.saveUpdatedDockets(): hash 5:  " + Long.toString(timeHash - timeHash1));

        timeHash = System.currentTimeMillis();
        Log.d("logTimer","dbConnector.saveUpdatedDockets(): end():  " + Long.toString(timeHash - startTime));
    }

    /**
     * typeFlag 1 reads "userProfiles" into the user table, and 2 reads "channelProfiles" into the
     * channel table. Any other value throws, is caught at the end, and nothing is saved.
     */
    public void saveUpdatedUserMetaData(JSONObject downloadedMetaData, int typeFlag){

        Log.d("dbConnector","saveUpdatedUserMetaData(start): " + downloadedMetaData.toString());
        Long startTime = System.currentTimeMillis();
        Log.d("logTimer","dbConnector.saveUpdatedUserMetaData(): start()");

        //create lists for new stuff and for updates
        List<JSONObject> newUserMetaData = new ArrayList<>();
        List<JSONObject> updateUserMetaData = new ArrayList<>();

        //cycle through the users
        try{
            //load either the userMetaData or channelMetaData Array depending on the typeFlag
            JSONArray tempList;

            if (typeFlag == 1) {
                tempList = downloadedMetaData.getJSONArray("userProfiles");
            }
            else if (typeFlag == 2){
                tempList = downloadedMetaData.getJSONArray("channelProfiles");
            }
            else{
                throw new Exception("typeFlag not properly initialized");
            }

            Long hashTime = System.currentTimeMillis();
            Log.d("logTimer","dbConnector.saveUpdatedUserMetaData(): hash 1: " + Long.toString(hashTime - startTime));
            //cycle through the objects and determine if they contain data
            for(int i=0; i<tempList.length(); i++) {

                 String userID = null;
                 String timeStamp = null;
                 JSONObject tempUser = null;

                Log.d("dbConnector", "user#: " + Integer.toString(i));
                //get the relative id of either the user or channel
                try {
                    tempUser = tempList.getJSONObject(i);
                    if (typeFlag == 1) {
                        userID = tempUser.getString("userID");
                    }
                    else if (typeFlag == 2) {
                        userID = tempUser.getString("channelID");
                    }
                    else{
                        throw new Exception("typeFlag not properly initialized");
                    }
                    timeStamp = tempUser.getString("timeStamp");
                }
                catch (Exception e){
                    Log.d("dbConnector", "saveUpdatedUserMetaData(): problem loading user info.");

                }

                //check to see if the ID is in the database.
                if(userID != null && timeStamp != null && tempUser != null){
                    int entryCount; //The count of this ID in the database. Will have to run an if statement
                    if(typeFlag == 1){
                        entryCount = userDB.userIDcount(userID);

                    }
                    else if(typeFlag == 2){
                        entryCount= channelDB.channelIDcount(userID);
                    }
                    else{
                        throw new Exception("typeFlag not set properly.");
                    }
                    // An ID already in the table goes to the update list whatever its timeStamp.
                    // Otherwise it is saved as new.
                    if(entryCount > 0){
                        Log.d("dbConnector", "saveUpdatedUserMetaData(): adding user to updateList");
                        updateUserMetaData.add(tempUser);
                    } else{
                        Log.d("dbConnector", "saveUpdatedUserMetaData(): adding user to newList");
                        newUserMetaData.add(tempUser);
                    }
                }
            }
            Long hashTime1 = System.currentTimeMillis();
            Log.d("logTimer","dbConnector.saveUpdatedUserMetaData(): hash 2: " + Long.toString(hashTime1 - hashTime));

            //save and updates
            if(typeFlag == 1) {
                // New entries are saved before updates. An exception thrown by the new-entry save
                // skips the updates.
                userDB.newUserMetaDataWrapperFunction(newUserMetaData);
            }
            else if(typeFlag == 2){
                channelDB.newChannelMetaDataWrapperFunction(newUserMetaData);
            }
            hashTime = System.currentTimeMillis();
            Log.d("logTimer","dbConnector.saveUpdatedUserMetaData(): hash 3: " + Long.toString(hashTime - hashTime1));

            if(typeFlag == 1) {
                userDB.updateUserMetaDataWrapper(updateUserMetaData);
            }
            else if(typeFlag == 2){
                channelDB.updateChannelMetaDataWrapperFunction(updateUserMetaData);
            }
            hashTime1 = System.currentTimeMillis();
            Log.d("logTimer","dbConnector.saveUpdatedUserMetaData(): hash 4: " + Long.toString(hashTime1 - hashTime));
        }
        catch (Exception e2){
            // Any exception aborts the rest of the batch and is only logged. The caller is not
            // told.
            Log.d("dbConnector", "saveUpdatedUserMetaData(exception): " + e2.toString());
        }
        Long hashTime1 = System.currentTimeMillis();
        Log.d("logTimer","dbConnector.saveUpdatedUserMetaData(): end(): " + Long.toString(hashTime1 - startTime));
    }

    /**
     * Accept a JSONarray of downloaded channel docket feeds and return a list of ones that require
     * a further call to the server to fully download them.
     * @param userFeeds - a JSONarray of feeds. if there are dockets they are fully loaded so they can be merged with the
     *                  database data
     */
    public String channelsFilterNewDockets(JSONObject userFeeds){
        Log.d("dbConnector", "userFeedFilterNewDockets()");
        Map<String, String> jsonIDmap = getIDmapJSON(userFeeds);

        //get an array of dokkitIDs to send to the DB
        List<String> dokkitIDs = new ArrayList<>(jsonIDmap.keySet());

        Map<String, Long> dbIDmap = docketDB.getTimeStampsFromList(dokkitIDs);

        //create a list for the dokkitIDs that need an update
        List<String> updateList = new ArrayList<>();

        Iterator<String> i = jsonIDmap.keySet().iterator();
        while(i.hasNext()){
            String did = i.next();
            // A stamp that Long.decode cannot read throws out of this method, since nothing here
            // catches it. Leading zeros are read as octal, as above.
            Long jsonTime = Long.decode(jsonIDmap.get(did));
            Long dbTime = dbIDmap.get(did);
            // The ID is listed when it is not cached or the server stamp is strictly newer. For
            // example, cached 1400 and server 1500 is listed, while equal stamps are not.
            if(dbTime == null || jsonTime > dbTime){
                updateList.add(did);
            }
        }

        Log.d("test", "idMap: " + updateList.toString());

        // Returns a comma-separated ID list. It is an empty string when nothing needs fetching.
        String returnThis = TextUtils.join(",", updateList);
        return returnThis;
    }

    /**
     * Retrieve a list of the docket IDs in the downloaded dockets
     * @param downloadedDockets
     * @return
     */
    public List<String> getChannelFullDocketListFromJSON(JSONObject downloadedDockets){
        // The result follows the key order of the ArrayMap, not the order of the downloaded JSON.
        Map<String, String> idMap = getIDmapJSON(downloadedDockets);

        List<String> returnThis = new ArrayList<>();
        Iterator<String> keys = idMap.keySet().iterator();
        while(keys.hasNext()){
            returnThis.add(keys.next());
        }

        return returnThis;
    }

    /**
     * Accept a JSONarray of downloaded user feeds and return a list of ones that require
     * a further call to the server to fully download them.
     * @param userFeeds - a JSONarray of feeds. if there are dockets they are fully loaded so they can be merged with the
     *                  database data
     */
    public String userFeedFilterNewDockets(JSONObject userFeeds){
        Log.d("dbConnector", "userFeedFilterNewDockets()");

        //read through the userFeeds.
        Map<String, String> idMap = getIDmapJSON(userFeeds);

        //Query the DB and create a list of dockets that need an update.
        List<String> needsUpdate = docketDB.updateFilter(idMap);

        //Create a string that can easily be sent to the server with a csv format
        String returnThis = TextUtils.join(",", needsUpdate);
        return returnThis;
    }

    /**
     * A method that reads through all of the dockets in a downloaded list and puts the
     * userIDs from those dockets into a list
     * @param downloadedDockets
     * @return
     */
    public String getChannelUserIDlistFromJSON(JSONObject downloadedDockets){

        // The set removes duplicate owners across channels, so the order of the CSV is
        // unspecified.
        Set<String> idList = new HashSet<>();

        //iterate through the channel JSONobjects
        Iterator<String> channelIDs = downloadedDockets.keys();
        while(channelIDs.hasNext()){
            String channelID = channelIDs.next();
            //look for dockets in the channel
            try{
                // getInt accepts a number or a numeric string. A channel without docketCount is
                // logged and skipped. A failure partway through keeps the owner IDs already
                // collected.
                int docketCount = downloadedDockets.getJSONObject(channelID).getInt("docketCount");
                //now read through the dockets and collect their ownerIDs
                for(int i=0; i<docketCount; i++){
                    idList.add(downloadedDockets.getJSONObject(channelID).getJSONObject(Integer.toString(i)).getString("ownerID"));
                }
            }
            catch(Exception e){
                Log.d("dbConnector", "getChannelUserIDlistFromJSON(): " + e.toString());

            }
        }

        return TextUtils.join(",", idList);
    }

    /**
     * Cached images are destroyed for every channel ID that channelDB flags. The same IDs are
     * returned.
     */
    public List<String> channelsFilterUpdateAndDestroyProfilePics(Activity mainActivity, JSONObject channelMetaData){

        Long starTime = System.currentTimeMillis();
        //get the profile pic data of the channels
        List<JSONObject> picData = getPicMetaDataList(channelMetaData);
        Log.d("dbConnector", "channelsUpdateAndDestroy(): " + picData.toString());

        //now cycle though the cache and see what has changed
        List<String> needsUpdate = channelDB.updateChannelPicFilter(picData);

        //now go through this list and delete the old info.
        imgConnector.destroyMultiChannelProfileImagesByChannelIDs(mainActivity, needsUpdate);

        Log.d("logTimer","dbConnector.ChannelsFilterUandDestroyProfilePics() total time: " + Long.toString(System.currentTimeMillis() - starTime));
        return needsUpdate;
    }

    public List<String> usersFilterUpdateAndDestroyProfilePics(Activity mainActivity, JSONObject userMetaData){
        //get the profile pic data of the users
        List<JSONObject> picData = getPicMetaDataList(userMetaData);

        //go through the list and see if jsonPics correspond to the list of those in the databse
        List<String> needsUpdate = userDB.updateUserPicFilter(picData);

        Log.d("dbConnector", "usersFilterUpdateandDestroyPics(): " + needsUpdate.toString());
        //now go through this list and delete the old info.
        imgConnector.destroyMultiUserProfileImageByUserIDs(mainActivity, needsUpdate);

        return needsUpdate;
    }

    /**
     * Extract profilePics from the user/channel meta data
     * @param userMetaData
     * @return
     */
    public List<JSONObject> getPicMetaDataList(JSONObject userMetaData){
        // Every top-level value is expected to be an array. Any other value is logged and skipped.
        // Entries with a missing or empty "profilePic" are left out.
        List<JSONObject> returnThis = new ArrayList<>();

        //iterate through the JSONobject and accumulate the pic info
        Iterator<String> temp = userMetaData.keys();
        while(temp.hasNext()){
            String tempKey = temp.next();

            JSONArray userList = null;
            try{
                userList = userMetaData.getJSONArray(tempKey);
            }
            catch(Exception e){
                Log.d("dbConnector", "getPicMetaDataList(): " + e.toString());
            }

            if (userList != null) {
                int count = userList.length();
                for (int i=0; i < count; i++){
                    try{
                        JSONObject tempPic = userList.getJSONObject(i).getJSONObject("profilePic");
                        if(tempPic.length() > 0) {
                            returnThis.add(tempPic);
                        }
                    }
                    catch(Exception e){

                    }
                }
            }
        }

        return returnThis;
    }

    public Map<String, String> getUserMetaDataByID(String userID){

        Map<String, String> returnThis;
        if(userID == null){
            returnThis = null;
        }
        else{
            returnThis = userDB.getUserDisplayDataMapByID(userID);
            // A DB map with no "userID" means the user is not cached, and null is returned. userDB
            // must return a non-null map.
            if(returnThis.get("userID") == null){
                Log.d("dbConnector","getUserMetaDataByID(): userID is null");
                returnThis = null;
            }
        }

        return returnThis;
    }

    public Map<String, String> getChannelMetaDataByID(String channelID){
        Map<String, String> returnThis;
        if(channelID == null) {
            returnThis = null;
        }
        else{
            returnThis = channelDB.getChannelDisplayDataMapByID(channelID);
            // A DB map with no "channelID" means the channel is not cached, and null is returned.
            if(returnThis.get("channelID") == null){
                Log.d("dbConnector", "getChannelMetaDataByID(): channelID is null");
                returnThis = null;
            }
        }

        return returnThis;
    }

    /**
     * Get a map of the dokkits from a JSONobject and their timestamps, from the ID as
     * key to the timestamp as item
     * @param userFeeds
     * @return
     */
    public Map<String, String> getIDmapJSON(JSONObject userFeeds){
        // Each top-level value is either a wrapper with "docketCount" and children "0" to "n-1",
        // or a single docket with its own ID and timeStamp. A null or empty input gives an empty
        // map, never null.
        Map<String, String> returnThis = new ArrayMap<>();

        if(userFeeds != null){
            Iterator<String> userIDs = userFeeds.keys();
            while (userIDs.hasNext()) {
                String userID = userIDs.next();

                //determine number of dockets that exist in the object
                int docketCount = 0;
                try {
                    // A docketCount of "0" is treated the same as a missing one, and the value is
                    // handled as a single docket.
                    docketCount = Integer.parseInt(userFeeds.getJSONObject(userID).getString("docketCount"));
                }
                catch(Exception e){

                }

                JSONObject userObject = null;
                try{
                    userObject = userFeeds.getJSONObject(userID);
                }
                catch(Exception e){

                }

                //do a check for improperly set up JSONobject
                if(docketCount == 0 && userObject != null) {
                    String dokketID = null;
                    String timeStamp = null;
                    try {
                        dokketID = userObject.getString("ID");
                        timeStamp = userObject.getString("timeStamp");
                    }
                    catch (Exception e) {

                    }

                    if(dokketID != null && timeStamp != null){
                        // If the same docket ID appears under several keys, the last one read
                        // wins.
                        returnThis.put(dokketID, timeStamp);
                    }
                }
                else if (docketCount>0 && userObject != null){
                    for (int i=0; i<docketCount; i++) {
                        String dokketID = null;
                        String timeStamp = null;
                        try {
                            dokketID = userObject.getJSONObject(Integer.toString(i)).getString("ID");
                            timeStamp = userObject.getJSONObject(Integer.toString(i)).getString("timeStamp");
                        }
                        catch (Exception e) {

                        }
                        if(dokketID != null && timeStamp != null){
                            returnThis.put(dokketID, timeStamp);
                        }
                    }
                }

            }
        }

        return returnThis;
    }


    /**
     * Build a channel container from a list of channelIDs
     * @param channelIDs
     * @return a channelContainer
     */
    public ChannelContainer buildChannelContainer(List<String> channelIDs){

        ChannelContainer returnThis;

        // A null list gives a null container, and an empty list gives an empty one.
        if(channelIDs == null){
            returnThis = null;
        }
        else {

            Log.d("logTimer","dbConnector.buildChannelContainer(): start()");
            Long startTime = System.currentTimeMillis();

            Log.d("testtest", "build: " + channelIDs.toString());
            returnThis = new ChannelContainer();

            //cycle through the list of channels
            for (int i = 0; i < channelIDs.size(); i++) {
                String cID = channelIDs.get(i);
                Log.d("testtest dbConnector", "buildChannelContainer(): channelID: " + cID);
                //first check for the channelpic
                if (!returnThis.hasChannelPic(cID)) {
                    Log.d("testtest", "!returnThis.hasChannelPic(cID): " + cID);
                    ProfilePic tempPic = channelDB.buildChannelProfilePicFromID(cID);
                    if (tempPic != null) {
                        returnThis.addProfilePic(tempPic);
                    }
                }

                //now get the channel name
                if (!returnThis.hasChannelName(cID)) {
                    String displayName = channelDB.getChannelDisplayNamebyID(cID);
                    if (displayName != null) {
                        returnThis.addChannelName(cID, displayName);
                    }
                }
            }
            Log.d("logTimer","dbConnector.buildChannelContainer(): end() time: " + Long.toString(System.currentTimeMillis() - startTime));
            Log.d("testtest", "build end: " + returnThis.channelNames.keySet().toString());
        }

        return returnThis;
    }

    /**
     * load into the docketContainer format a list of dockets from a single channel.
     * @param channelID
     * @param dockets
     * @return
     */
    public DocketContainer buildChannelDocketContainerFromIDlist(String channelID, List<String> dockets){

        return buildDocketContainer(dockets);
    }

    public DocketContainer buildChannelDocketContainer(String channelID){

        Log.d("buildChannelContainer", "start building container");
        //get the list of docket IDs for this channel
        List<String> dockets = docketDB.getNewestDockets(channelID, 100);
        return buildDocketContainer(dockets);
    }

    /**
     * Build a docketContainer from a list of docketIDs by querying the DB
     * @return DocketContainer feedContainer
     */
    public DocketContainer buildDocketContainer(List<String> dockets){

        Log.d("logTimer","DBconnector.buildDocketContainer() - start");
        Long startTime = System.currentTimeMillis();
        DocketContainer returnThis = new DocketContainer();

        //create a map of the dockets in the list of docket IDs
        Map<String, Docket> docketMap = docketDB.buildDocketMapFromIDlist(dockets);

        //need to pre fill an array map for the users
        //map of user IDs and their corresponding meta data
        //the user needs to read in all of the display data for the user to create the userdocket
        Map<String, Map> displayDataMap = new ArrayMap<>();

        Long hashTime = System.currentTimeMillis();
        Log.d("logTimer","DBconnector.buildDocketContainer() - 1: " + Long.toString(hashTime - startTime));
        //cycle through the docketIDs and load them into a docketContainer object
        for(int i=0; i<dockets.size(); i++){
            //get the additional user display from this if it isn't already there

            Docket tempDocket = docketMap.get(dockets.get(i));
            // Listed IDs that are not found in the DB are skipped. The container is filled in the
            // order of the ID list.
            if(tempDocket != null) {
                // Display data is fetched once per owner for each build and reused for that
                // owner's other dockets.
                Map<String, String> displayData = displayDataMap.get(tempDocket.getOwnerID());
                if (displayData == null) {
                    displayData = userDB.getUserDisplayDataMapByID(tempDocket.getOwnerID());
                    displayDataMap.put(tempDocket.getOwnerID(), displayData);
                }
                // A missing displayName is only logged. The docket is still added, with a null
                // name.
                if (displayData.get("displayName") == null) {
                    Log.d("dbConnector", "buildDocketFromID(" + tempDocket.getOwnerID() + "): displayName is null");
                }

                //use this data to initialize the user object
                tempDocket.setOwnerDisplayName(displayData.get("displayName"));
                tempDocket.setOwnerAtHandle(displayData.get("atHandle"));

                //load the docket object into the container
                returnThis.addDocket(tempDocket);

                // Each owner's profile picture is loaded at most once per container.
                if (!returnThis.hasUserPic(tempDocket.getOwnerID())) {
                    ProfilePic tempPic = userDB.buildUserProfilePicFromID(tempDocket.getOwnerID());
                    if (tempPic != null) {
                        returnThis.addProfilePic(tempPic);
                    }
                }
            }
        }
        Log.d("buildDocketContainer", this.toString() + "end build container. Count is: " + Integer.toString(returnThis.docketCount));

        Long tempHashTime = System.currentTimeMillis();
        Log.d("logTimer","DBconnector.buildDocketContainer() - 2: " + Long.toString(tempHashTime - hashTime));
        Log.d("logTimer","DBconnector.buildDocketContainer() - total run time: " + Long.toString(System.currentTimeMillis() - startTime));
        return returnThis;
    }

    /**
     * Build a broadcast docketContainer by querying the DB for broadcastDockets
     * @return DocketContainer feedContainer
     */
    public DocketContainer buildBroadcastDocketContainer(){
        Log.d("buildDocketContainer", this.toString() + "start build container");
        //get a list of the newest broadcast docket IDs
        List<String> dockets = docketDB.getNewestDockets("broadcast", 100);
        Log.d("dbConnector",this.toString() + "buildBroadcastDocketContainer(): count of dockets in DB: " + Integer.toString(dockets.size()));
        return buildDocketContainer(dockets);
    }

    /**
     * Convert a docket object into a JSONobject for transmission to the server
     * @param dokkit - a dokkit. All unfilled methods should have null values however ID MUST have a value.
     *
     * @return
     */
    public JSONObject docketToJSONmodify(Docket dokkit, String channelID){

        JSONObject debugObject = new JSONObject();
        try {
            debugObject.put("debug", "failure");
        }
        catch (Exception e){

        }

        //needs to return a JSONobject to the server
        JSONObject returnThis; //the json docket to be returned

        //check for a null input
        if(dokkit != null){
            returnThis = new JSONObject();
        }
        else{
            return null;
        }

        //first grab the docketID
        String tempDocketID = dokkit.getID();
        // A docket ID must be exactly 8 characters. Anything else yields null, with nothing sent.
        if(tempDocketID == null || tempDocketID.length() != 8){
            return null;
        }
        else {
            try {
                returnThis.put("ID", tempDocketID);
            }
            catch (Exception e){

                return null;
            }
        }

        //now get the title of the docket
        String tempTitle = dokkit.getTitle();
        // The title must be 1 to 250 characters long.
        if(tempTitle == null || tempTitle.length() <= 0 || tempTitle.length() > 250){
            return null;
        }
        else{
            try{
                returnThis.put("title", tempTitle);
            }
            catch (Exception e){

                return null;
            }
        }

        //now ensure that the type and ID are good
        String tempType = dokkit.getType();
        String tempCID = dokkit.getChannelID();
        if(tempType == null || !(tempType.equals("broadcast") || tempType.equals("channel")) ){
            Log.d("dbConnector", "modTest() 1: " + tempType);
            return null;
        }
        else if(!((channelID == null && tempType.equals("broadcast")) || (channelID != null && tempType.equals("channel")))){
            Log.d("dbConnector","modTest() 2");
            return null;
        }
        else if(channelID != null && (tempCID == null || !channelID.equals(tempCID))){
            Log.d("dbConnector","modTest() 3 " + channelID);
            Log.d("dbConnector","modTest() 3 " + tempCID);
            return null;
        }
        else{
            try {
                if (channelID != null) {
                    // Modifications use the type strings "channelmod" and "broadcastmod", while
                    // new dockets use "channel" and "broadcast".
                    returnThis.put("type", "channelmod");
                    returnThis.put("channelID", channelID);
                }
                else {
                    returnThis.put("type", "broadcastmod");
                }
            }
            catch (Exception e){
                Log.d("dbConnector","modTest() 4");
                return null;
            }
        }

        //now retrieve the nodes from the docket.
        int tempCount = dokkit.nodeCount; //the number of node items contained by the docket
        int realCount = 0; //the number of entries that were successfully added
        JSONObject nodesObject = new JSONObject();
        for(int i=0; i<tempCount; i ++){

            if(dokkit.getNode(i).type.equals("text")){
                String content = dokkit.getNode(i).content;
                // An empty text node is sent as a single space. Text over 500 characters is cut to
                // its first 500, so 620 characters become 500.
                if(content.length() <= 0){
                    content = " ";
                }
                if(content.length() > 500){
                    content = content.substring(0, 500);
                }
                if(content.length() > 0 && content.length() <= 500){
                    JSONObject tempNode = new JSONObject();

                    //to disambiguate the modified nodes, the ID is needed
                    String nodeID = null;
                    //new nodes will not have an ID.
                    try{
                        nodeID = dokkit.getNode(i).ID;
                    }
                    catch (Exception e){

                    }

                    try {
                        tempNode.put("type", "text");
                        tempNode.put("content", content);
                        if(nodeID != null){
                            tempNode.put("ID",nodeID);
                        }
                        // Keys are numbered by realCount, not by i, so dropped image nodes leave
                        // no gaps. For example, text, image with no ID, text gives keys "0" and
                        // "1" and a nodeCount of 2.
                        nodesObject.put(Integer.toString(realCount), tempNode);
                        realCount++;
                    }
                    catch (Exception e){

                        return null;
                    }
                }
                else{
                    return null;
                }
            }
            else if(dokkit.getNode(i).type.equals("img")) {
                JSONObject tempNode = new JSONObject();
                try {
                    tempNode.put("type", "img");
                    String nodeID = dokkit.getNode(i).ID;
                    Log.d("dbConnector", "toJSONmodify(): the node id is: " + nodeID);
                    // An image node without an ID is dropped from the output rather than failing
                    // the whole docket.
                    if(nodeID != null && !nodeID.equals("")) {
                        tempNode.put("ID", nodeID);
                        nodesObject.put(Integer.toString(realCount), tempNode);
                        realCount++;
                    }
                }
                catch (Exception e) {
                    return null;
                }


            }
            else {
                // Any node type other than "text" or "img" makes the whole conversion return null.
                Log.d("dbConnector", "JSONconverterfunctionThing(): error nodeType: " + dokkit.getNode(i).type);
                return null;
            }
        }
        //finally compile the nodeObject and count into the dokkit JSONobject
        try{
            returnThis.put("nodes", nodesObject);
            returnThis.put("nodeCount", realCount);
        }
        catch (Exception e){
            return null;
        }

        return returnThis;
    }

    /**
     * Convert a docket object into a JSONobject for transmission to the server
     * @param dokkit - a dokkit. must it have a null for ID.
     * @return
     */
    public JSONObject docketToJSONpublishNew(Docket dokkit, String channelID){
        // Here the docket ID and docket type are not checked. The output type comes only from
        // whether channelID is null.
        JSONObject debugObject = new JSONObject();
        try {
            debugObject.put("debug", "failure");
        }
        catch (Exception e){

        }
        //needs to return a JSONobject to the server
        JSONObject returnThis; //the json docket to be returned

        //check for a null input
        if(dokkit != null){
            returnThis = new JSONObject();
        }
        else{
            return null;
        }

        //now get the title of the docket
        String tempTitle = dokkit.getTitle();
        if(tempTitle == null || tempTitle.length() <= 0 || tempTitle.length() > 250){
            return null;
        }
        else{
            try{
                returnThis.put("title", tempTitle);
            }
            catch (Exception e){

                return null;
            }
        }

        //now retrieve the nodes from the docket.
        int tempCount = dokkit.nodeCount; //the number of node items contained by the docket
        int realCount = 0; //the number of entries that were successfully added
        JSONObject nodesObject = new JSONObject();
        for(int i=0; i<tempCount; i ++){


            if(dokkit.getNode(i).type.equals("text")){
                String content = dokkit.getNode(i).content;
                if(content.length() <= 0){
                    content = " ";
                }
                if(content.length() > 500){
                    content = content.substring(0, 500);
                }
                if(content.length() > 0 && content.length() <= 500){
                    JSONObject tempNode = new JSONObject();

                    try {
                        tempNode.put("type", "text");
                        // Text nodes in a new docket never carry a node ID. Image nodes below
                        // still need one and are dropped without it.
                        tempNode.put("content", content);
                        nodesObject.put(Integer.toString(realCount), tempNode);
                        realCount++;
                    }
                    catch (Exception e){

                        return null;
                    }
                }
                else{
                    return null;
                }
            }
            else if(dokkit.getNode(i).type.equals("img")) {
                JSONObject tempNode = new JSONObject();

                try {
                    tempNode.put("type", "img");
                    String nodeID = dokkit.getNode(i).ID;
                    Log.d("dbConnector", "toJSONmodify(): the node id is: " + nodeID);
                    if(nodeID != null && !nodeID.equals("")) {
                        tempNode.put("ID", nodeID);
                        nodesObject.put(Integer.toString(realCount), tempNode);
                        realCount++;
                    }
                }
                catch (Exception e) {
                    return null;
                }
            }
            else {
                Log.d("dbConnector", "JSONconverterfunctionThing(): error nodeType: " + dokkit.getNode(i).type);
                return null;
            }
        }
        //finally compile the nodeObject and count into the dokkit JSONobject
        try{

            returnThis.put("nodes", nodesObject);
            returnThis.put("nodeCount", realCount);
        }
        catch (Exception e){
            return null;
        }

        //now set the type and channel ID
        try {
            if (channelID == null) {
                returnThis.put("type", "broadcast");
            }
            else {
                returnThis.put("type", "channel");
                returnThis.put("channelID", channelID);
            }
        }
        catch (Exception e){

            returnThis = null;
        }

        return returnThis;
    }

    public Map<String, Docket> getDocketByID(List<String> docketIDs){
        Map<String, Docket> temp =  docketDB.buildDocketMapFromIDlist(docketIDs);
        // Node details are logged only when exactly one docket comes back. The map is returned
        // unchanged.
        if(temp.size() == 1){
            Docket tempD = temp.get(temp.keySet().toArray()[0]);
            Log.d("reuploadImages()", "docketInfo: did: " + tempD.getID());
            for(int i=0; i<tempD.nodeCount; i++){
               Log.d("reuploadImages()", tempD.getNode(i).type + " nodeID: " + tempD.getNode(i).ID + " did: " + tempD.getNode(i).docketID);
            }
        }
        return temp;
    }

    public ProfilePic getUserProfilePicFromID(String userID){
        // An empty ID is treated like null and returns null without a DB query.
        if(userID == null || userID.length() == 0){
            return null;
        }
        else{
            return userDB.buildUserProfilePicFromID(userID);
        }
    }

    public ProfilePic getChannelProfilePicFromID(String channelID){
        // An empty ID is treated like null and returns null without a DB query.
        if(channelID == null || channelID.length() == 0){
            return null;
        }
        else{
            return channelDB.buildChannelProfilePicFromID(channelID);
        }
    }

    public List<String> updateUserProfilePics(List<JSONObject> serverObjects){
        return userDB.updateUserPicFilter(serverObjects);
    }

    public Map<String, String> getSearchSubscriptionMap(List<String> searchIDs){
        List<String> userIDs = new ArrayList<>();
        List<String> channelIDs = new ArrayList<>();

        ArrayMap<String,String> returnThis = new ArrayMap<String, String>();

        //first put all of the searchIDs in their lists
        for(int i=0; i<searchIDs.size(); i++){
            // IDs are sorted by length: 6 characters is a user and 10 is a channel. Any other
            // length is queried nowhere and ends up "unaffiliated".
            if(searchIDs.get(i).length() == 6){
                userIDs.add(searchIDs.get(i));
            }
            else if(searchIDs.get(i).length() == 10){
                channelIDs.add(searchIDs.get(i));
            }
        }


        //now query the user and channel returns to see if we have relations with them
        returnThis.putAll(channelDB.getChannelSubscriptionMap(channelIDs));
        // User entries are added after channel entries, so they win if both maps hold the same
        // key.
        returnThis.putAll(userDB.getUserSubscriptionMap(userIDs));

        //now for any searchIDs that don't have associate keys put them in the unaffiliated category
        for(int i=0; i<searchIDs.size(); i++){
            // Every search ID gets a value. Those with no known relation default to
            // "unaffiliated".
            if(!returnThis.containsKey(searchIDs.get(i))){
                returnThis.put(searchIDs.get(i),"unaffiliated");
            }
        }

        return returnThis;
    }
}
