/*
 * Caches channel data in a local SQLite database with three tables, each keyed by channelID:
 * metadata, profile pictures and subscriptions. Each public method that opens the database first
 * takes the one-permit fair semaphore dbLock. It then opens a connection, does its reads or
 * writes, closes the connection and releases the permit. The "Rewrite" methods take an already
 * open database and hold no lock; the wrapper functions run them one record at a time inside a
 * single transaction while holding dbLock. JSON records become row values through
 * buildContentValuesFromJSON, and profile-picture writes are filtered by timestamp.
 */
package com.teltetix.jist.release;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

// implements all of the interation with the local db
public class ChannelDB extends SQLiteOpenHelper {

    /**
     * One permit with fair ordering, so callers holding this lock run their database work one at a
     * time, in the order they asked. The semaphore is not reentrant, so a method that already
     * holds the permit must not call another locking method of this class, or it waits forever.
     */
    private Semaphore dbLock = new Semaphore(1, true);

    // database version
    private static final int DATABASE_VERSION = 2;
    // database name
    private static final String DATABASE_NAME = "channelDataBase";
    // table names
    private static final String TABLE_channelMetaData = "channelMetaData";
    /**
     * Profile-picture rows are keyed by channelID, so each channel has at most one stored picture.
     */
    private static final String TABLE_channelProfilePicData = "profilePic";
    private static final String TABLE_channelSubscriptions = "channelSubscriptionData";

    /**
     * The name and version go to SQLiteOpenHelper, which runs onCreate or onUpgrade the first time
     * getReadableDatabase or getWritableDatabase is called. The null factory selects the default
     * cursor.
     */
    public ChannelDB(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    /**
     * Every table uses channelID as its PRIMARY KEY, so inserting a duplicate ID fails.
     * updateChannelSubscriptions relies on that failure to switch from insert to update.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // All metadata columns are TEXT, timeStamp included, so values are stored exactly as the
        // JSON strings give them.
        String CREATE_channelMetaData_TABLE =
                "CREATE TABLE " + TABLE_channelMetaData + " (channelID TEXT PRIMARY KEY, "
                        + "displayName TEXT, " + "atHandle TEXT, " + "description TEXT, "
                        + "timeStamp TEXT)";
        db.execSQL(CREATE_channelMetaData_TABLE);

        // height and width are INTEGER columns, but they are written from strings; SQLite's
        // integer affinity stores numeric text such as "128" as a number.
        String CREATE_channelProfilePicData_TABLE =
                "CREATE TABLE " + TABLE_channelProfilePicData + " (channelID TEXT PRIMARY KEY, "
                        + "timeStamp TEXT, " + "format TEXT, "
                        + "height INTEGER, " + "width INTEGER, " + "URL TEXT)";
        db.execSQL(CREATE_channelProfilePicData_TABLE);

        String CREATE_channelSubscription_TABLE =
                "CREATE TABLE " + TABLE_channelSubscriptions + " (channelID TEXT PRIMARY KEY, "
                        + "subscriptionType TEXT, " + "channelType TEXT)";
        db.execSQL(CREATE_channelSubscription_TABLE);

    }

    /**
     * Upgrading from any older version drops all three tables and recreates them, so cached data
     * is discarded, not migrated. Raising DATABASE_VERSION past 2 therefore clears every user's
     * cache.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Drop older table if exists
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_channelMetaData);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_channelProfilePicData);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_channelSubscriptions);
        // Create tables again
        onCreate(db);

    }


    /**
     * Like the other methods, this takes dbLock. It empties all three tables.
     */
    public void restartDB (){

        // The other methods use acquire and give up when interrupted; this one keeps waiting
        // through interrupts, so a reset always runs once the permit is free.
        dbLock.acquireUninterruptibly();
        SQLiteDatabase db = this.getWritableDatabase();
        // Dropping and recreating, rather than deleting rows, leaves the schema exactly as
        // onCreate defines it.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_channelMetaData);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_channelProfilePicData);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_channelSubscriptions);
        // Create tables again
        onCreate(db);

        // Closing database connection
        db.close();
        // The permit is released only after close, so the next holder opens its own connection.
        dbLock.release();

    }


    /**
     * Upserts every ID in channelIDs with the same subType and channelType in one transaction. For
     * example, if "abc" is stored as subscriber/public, a call with owner/personal fails to insert
     * "abc" and then updates that row to owner/personal. An empty list commits an empty
     * transaction.
     */
    public void updateChannelSubscriptions (String subType, String channelType,
                                             List<String> channelIDs){

        // Used only by the timing log at the end, which is written even when acquiring the
        // semaphore was interrupted.
        Long startTime = System.currentTimeMillis();
        try{
            Log.d("channelDB", "attepting to get semaphore 1");
            dbLock.acquire();
            Log.d("channelDB", "got semaphore 1");

            SQLiteDatabase db = this.getWritableDatabase();

            // The transaction groups all rows so they commit together in one write.
            db.beginTransaction();
            for (int i = 0; i < channelIDs.size(); i++){

                ContentValues metaDataValues = new ContentValues();

                metaDataValues.put("channelID", channelIDs.get(i));
                metaDataValues.put("subscriptionType", subType);
                metaDataValues.put("channelType", channelType);

                try{
                    // insertOrThrow is used because plain insert returns -1 on a primary-key
                    // conflict instead of throwing, which would never reach the update below.
                    db.insertOrThrow(TABLE_channelSubscriptions, null, metaDataValues);
                    Log.d("channelDB", "inserted an entry: " + channelIDs.get(i));
                } catch (Exception e){
                    Log.d("channelDB", "updateChannelSubscriptions(): error inserting db entry(" +channelIDs.get(i)+ "), updating instead: "+ e.toString() );
                    // The update rewrites subscriptionType and channelType for the existing row;
                    // channelID is set to its own value.
                    db.update(TABLE_channelSubscriptions, metaDataValues, "channelID = ?", new String[]{channelIDs.get(i)});
                }

            }
            // setTransactionSuccessful must come before endTransaction; without it, endTransaction
            // rolls back every row written in the loop.
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            dbLock.release();
        } catch (InterruptedException ie){
            Log.d ("channelDB", "updateChannelSubscriptions(): error getting semaphore, " + ie.toString());
        }
        Log.d ("logTimer","channelDB.updateChannelSubscriptions(): total time: " + Long.toString(System.currentTimeMillis() - startTime));
    }


    /**
     * Returns the stored displayName for the ID. The result is null when the ID is null, no row
     * matches, the stored name is null, or acquiring the semaphore is interrupted.
     */
    public String getChannelDisplayNamebyID (String channelID){

        String displayName = null;

        if (channelID != null){
            try{
                Log.d("channelDB","attepting to get semaphore 2");
                dbLock.acquire();
                Log.d("channelDB","got semaphore 2");
                SQLiteDatabase db = this.getReadableDatabase();

                String[] selectCol =
                        new String[] {"displayName"};

                String selectionString = "channelID=?";

                String[] selectionVals = new String[]{channelID};

                Cursor cursor = db.query(TABLE_channelMetaData, selectCol, selectionString,
                        selectionVals, null, null, null);

                // channelID is the primary key, so there is at most one row; moveToFirst is false
                // when there is none.
                if (cursor != null && cursor.moveToFirst()) {
                    displayName = cursor.getString(0);
                }
                cursor.close();
                db.close();
                dbLock.release();
            } catch (InterruptedException ie){
                Log.d("channelDB", "getChannelDisplayNamebyID(): error getting semaphore, " + ie.toString());
            }

        }
        return displayName;
    }

    /**
     * Fills a ProfilePic from the channel's picture row, or returns null when the ID is null or no
     * row exists. If acquiring the semaphore is interrupted, the ProfilePic created before the
     * acquire is returned without any of its fields set.
     */
    public ProfilePic buildChannelProfilePicFromID (String channelID){
        ProfilePic newProfilePic;
        if (channelID == null){
            newProfilePic = null;
        }
        else{
            newProfilePic = new ProfilePic();

            try {
                Log.d("testtest channelDB", "attepting to get semaphore 3");
                dbLock.acquire();
                Log.d("testtest channelDB", "got semaphore 3");

                SQLiteDatabase db = this.getReadableDatabase();

                String[] selectCol =
                        new String[]{"channelID", "URL", "format", "height", "width"};

                String selectionString = "channelID=?";

                String[] selectionVals = new String[]{channelID};

                Cursor channelCursor = db.query(TABLE_channelProfilePicData, selectCol, selectionString,
                        selectionVals, null, null, null);


                if (channelCursor != null && channelCursor.moveToFirst()) {

                    Log.d("testtest", "channelCursor: " + channelCursor.getString(0));
                    newProfilePic.setUserID(channelCursor.getString(0));
                    newProfilePic.setURL(channelCursor.getString(1));
                    newProfilePic.setFormat(channelCursor.getString(2));
                    // height and width are read back as text and parsed, so a stored 128 becomes
                    // "128" and then 128.
                    newProfilePic.setHeight(Integer.parseInt(channelCursor.getString(3)));
                    newProfilePic.setWidth(Integer.parseInt(channelCursor.getString(4)));
                    // Every picture built from this table is given the profile type "channel".
                    newProfilePic.setProfileType("channel");

                    channelCursor.close();
                    db.close();
                    dbLock.release();
                } else {
                    channelCursor.close();
                    db.close();
                    dbLock.release();
                    newProfilePic = null;
                }
            } catch (InterruptedException ie) {
                Log.d("channelDB", "buildChannelProfilePicFromID(): error getting semaphore, " + ie.toString());
            }
        }
        return newProfilePic;
    }


    /**
     * Returns the IDs of all channels stored with exactly this subscription type and channel type.
     * Only the listed values are accepted; any other pair, for example ("admin", "public"),
     * returns an empty list without opening the database. A null argument throws
     * NullPointerException from equals.
     */
    public List<String> loadSubscribedChannels (String subType, String channelType){

        List<String> returnThis = new ArrayList<>();

        if ((subType.equals("owner") || subType.equals("operator") ||
                subType.equals("subscriber") || subType.equals("waitlisted") ||
                subType.equals("local")) &&
                (channelType.equals("personal") || channelType.equals("shared") ||
                        channelType.equals("public") || channelType.equals("local"))) {

            try {
                Log.d("channelDB", "attepting to get semaphore 4");
                dbLock.acquire();
                Log.d("channelDB", "got semaphore 4");
                SQLiteDatabase db = this.getReadableDatabase();

                String[] selectCol =
                        new String[]{"channelID"};

                String selectionString = "subscriptionType = ? AND channelType = ?";

                String[] selectionVals = new String[]{subType, channelType};

                Cursor cursor = db.query(TABLE_channelSubscriptions, selectCol, selectionString,
                        selectionVals, null, null, null, null);
                // moveToFirst already positions the cursor, so a do-while reads the first row
                // before advancing. IDs are collected in cursor order.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        returnThis.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }

                cursor.close();
                db.close();
                dbLock.release();
            } catch (InterruptedException ie) {
                Log.d("channelDB", "loadSubscribedChannels(): error getting semaphore, " + ie.toString());
            }
        }

        return returnThis;
    }


    /**
     * Inserts each picture record whose channel has no stored picture, and updates it when the
     * incoming timeStamp is newer. It returns the IDs that were inserted or updated, in input
     * order. No transaction is opened, so each insert or update commits on its own.
     */
    public List<String> updateChannelPicFilter (List<JSONObject> picData){

        List<String> returnThis = new ArrayList<>();

        try{
            Log.d("channelDB", "attepting to get semaphore 5");
            dbLock.acquire();
            Log.d("channelDB", "got semaphore 5");

            SQLiteDatabase db = this.getWritableDatabase();

            String[] selectCol =
                    new String[]{"channelID", "timeStamp"};

            for (int i = 0; i<picData.size(); i++){

                JSONObject tempPic = picData.get(i);
                String channelID = null;
                String timeStamp = null;
                String height = null;
                String width = null;
                String format = null;
                String URL = null;

                // All six keys are required. If any getString throws, every field is reset to null
                // and the check below skips the record.
                try{
                    channelID = tempPic.getString("channelID");
                    timeStamp = tempPic.getString("timeStamp");
                    height = tempPic.getString("height");
                    width = tempPic.getString("width");
                    format = tempPic.getString("format");
                    URL = tempPic.getString("URL");
                } catch (Exception e){
                    channelID = null;
                    timeStamp = null;
                    height = null;
                    width = null;
                    format = null;
                    URL = null;
                    Log.d("channelDB","updateChannelPicFilter: malformed JSON picData");
                }


                // Because the catch clears all six fields together, a record that passes this
                // check has every field set.
                if (channelID != null && timeStamp != null){

                    ContentValues picValues = new ContentValues();

                    picValues.put("channelID", channelID);
                    picValues.put("timeStamp", timeStamp);
                    picValues.put("format", format);
                    picValues.put("height", height);
                    picValues.put("width", width);
                    picValues.put("URL", URL);


                    // Only the stored timeStamp is needed, to decide whether the incoming record
                    // is newer.
                    Cursor cursor = db.query(TABLE_channelProfilePicData, selectCol, "channelID=?",
                            new String[]{channelID}, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        String oldTime = null;
                        try{
                            // The column is looked up by name, so it does not depend on the order
                            // in selectCol.
                            int columnIndex = cursor.getColumnIndex("timeStamp");
                            oldTime = cursor.getString(columnIndex);
                        } catch (Exception e){
                            Log.d("channelDB", "updateChannelPicFilter(): something is wrong with the DB");

                        }
                        if (oldTime != null){
                            // Both timestamps must be decimal strings within long range, or
                            // parseLong throws. For example, a stored "100" and an incoming "150"
                            // update the row and return the channelID; an incoming "100" is
                            // skipped.
                            if (Long.parseLong(timeStamp) > Long.parseLong(oldTime)){
                                returnThis.add(channelID);
                                db.update(TABLE_channelProfilePicData, picValues, "channelID = ?",
                                        new String[] {channelID});
                                Log.d("channelDB", "updateChannelPicFilter(): just updated channelPic: " + channelID);
                            }
                        }

                    }
                    else {
                        returnThis.add(channelID);
                        // channelID is passed as the nullColumnHack, which SQLite uses only for an
                        // empty ContentValues; picValues always has six entries.
                        db.insert(TABLE_channelProfilePicData, channelID, picValues);
                        Log.d("channelDB", "updateChannelPicFilter(): just inserted channelPic: " + channelID);
                    }
                    cursor.close();
                }
            }
            // One connection serves the whole loop and is closed only after the last record.
            db.close();
            dbLock.release();
        } catch (InterruptedException ie){
            Log.d ("channelDB", "updateChannelPicFilter()): error getting semaphore, " + ie.toString());
        }
        return returnThis;
    }

    /**
     * Counts the metadata rows for the ID. Because channelID is the primary key, the result is 0
     * or 1; an interrupted acquire also returns 0.
     */
    public int channelIDcount (String channelID){

        int count;

        try {
            Log.d("channelDB", "attepting to get semaphore 6");
            dbLock.acquire();
            Log.d("channelDB", "got semaphore 6");

            SQLiteDatabase db = this.getReadableDatabase();

            String[] selectCol =
                    new String[]{"channelID"};

            Cursor cursor = db.query(TABLE_channelMetaData, selectCol,
                    "channelID=?", new String[]{channelID}, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // With at most one matching row, getCount is 1 here.
                count = cursor.getCount();
                cursor.close();
                db.close();
                dbLock.release();
            } else {
                cursor.close();
                db.close();
                dbLock.release();
                count = 0;
            }
        } catch (InterruptedException ie){
            Log.d ("channelDB", "channelIDcount()): error getting semaphore, " + ie.toString());
            count = 0;
        }
        return count;
    }

    /**
     * Holds dbLock for the whole batch and runs updateChannelMetaDataRewrite on each record with
     * the shared connection in one transaction. Calling the locking updateChannelMetaData from
     * inside would wait forever on the single permit.
     */
    public void updateChannelMetaDataWrapperFunction(List<JSONObject> channelMetaDatas){

        try{
            Log.d("channelDB", "attempting to get semaphore8-rewrite");
            dbLock.acquire();
            Log.d("channelDB", "got semaphore8-rewrite");

            SQLiteDatabase db = this.getWritableDatabase();

            db.beginTransaction();
            for (int i = 0; i<channelMetaDatas.size(); i++){
                // Only existing rows change; a record whose channelID has no row updates nothing
                // and is not inserted.
                updateChannelMetaDataRewrite(channelMetaDatas.get(i), db);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            dbLock.release();
        } catch (InterruptedException ie){
            Log.d("channelDB", "updateChannelMetaData(): error getting semaphore, " + ie.toString());
        }
    }

    /**
     * The insert counterpart of the update wrapper: one lock, one connection and one transaction
     * for the whole list.
     */
    public void newChannelMetaDataWrapperFunction (List<JSONObject> channelMetaDatas){
        try{
            Log.d("channelDB", "attempting to get semaphore7-rewrite");
            dbLock.acquire();
            Log.d("channelDB", "got semaphore7-rewrite");

            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            for (int i = 0; i<channelMetaDatas.size(); i++){

                // SQLiteDatabase.insert returns -1 on a duplicate primary key rather than
                // throwing, so a record for an ID that is already stored leaves the existing row
                // as it was and the batch continues.
                newChannelMetaDataRewrite(channelMetaDatas.get(i), db);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            dbLock.release();
        } catch (InterruptedException ie){
            Log.d("channelDB", "newChannelMetaData(): error getting semaphore, " + ie.toString());
        }
    }

    /**
     * Inserts one record on the caller's open database without locking or closing it, so the
     * caller owns the connection, the transaction and dbLock. Records missing a required key are
     * skipped.
     */
    public void newChannelMetaDataRewrite (JSONObject channelMetaData, SQLiteDatabase db){
        ContentValues channelData = buildContentValuesFromJSON(channelMetaData);

        if (channelData != null){

            String ID = channelData.getAsString("channelID");
            Log.d("channelDB", "channelID: " + ID);

            db.insert(TABLE_channelMetaData, ID, channelData);
            Log.d("channelDB", "just inserted channelMetaData: " + ID);
        }
    }

    /**
     * Single-record insert that takes dbLock and opens and closes its own connection. The JSON is
     * converted before the lock is taken, so invalid records never wait for the permit.
     */
    public void newChannelMetaData (JSONObject channelMetaData){

        ContentValues channelData = buildContentValuesFromJSON(channelMetaData);

        if (channelData != null){
            String ID = channelData.getAsString("channelID");
            Log.d("channelDB", "channelID: " + ID);

            try{
                Log.d("channelDB", "attepting to get semaphore 7");
                dbLock.acquire();
                Log.d("channelDB", "got semaphore 7");

                SQLiteDatabase db = this.getWritableDatabase();
                db.insert(TABLE_channelMetaData, ID, channelData);

                Log.d("channelDB", "just inserted channelMetaData: " + ID);
                db.close();
                dbLock.release();
            } catch (InterruptedException ie){
                Log.d("channelDB", "newChannelMetaData(): error getting semaphore, " + ie.toString());
            }
        }
    }

    /**
     * Requires channelID, displayName, description and timeStamp; if any is missing the result is
     * null and callers skip the record. atHandle is optional. For example,
     * {"channelID":"c1","displayName":"A","description":"d","timeStamp":"5"} gives values with
     * atHandle set to null.
     */
    public ContentValues buildContentValuesFromJSON (JSONObject channelMetaData){

        Log.d("channelDB", "newChannelMetaData(): " +  channelMetaData.toString() );
        String channelID;
        String displayName;
        String atHandle = null;
        String description;
        String timeStamp;
        try {
            channelID = channelMetaData.getString("channelID");
            displayName = channelMetaData.getString("displayName");
            description = channelMetaData.getString("description");
            timeStamp = channelMetaData.getString("timeStamp");
        } catch (Exception e){
            Log.d("channelDB", "buildContentValuesFromJSON(): failed to access data");
            return null;
        }
        try{
            atHandle = channelMetaData.getString("atHandle");
        } catch (Exception e){
            // atHandle is optional
        }
        ContentValues metaDataValues = new ContentValues();

        metaDataValues.put("channelID", channelID);
        metaDataValues.put("displayName", displayName);
        // A null atHandle is stored as SQL NULL; on an update it overwrites a handle already
        // stored for that channel.
        metaDataValues.put("atHandle", atHandle);
        metaDataValues.put("description", description);
        metaDataValues.put("timeStamp", timeStamp);
        Log.d("userDB", "buildContentValuesFromJSON(): metaDataValues: " + metaDataValues.toString());

        return metaDataValues;
    }


    /**
     * Updates one row on the caller's open database. An exception from update is logged and
     * swallowed, so the wrapper's loop goes on to the next record.
     */
    public void updateChannelMetaDataRewrite (JSONObject channelMetaData, SQLiteDatabase db){
        ContentValues channelData = buildContentValuesFromJSON(channelMetaData);

        if (channelData != null){


            String ID = channelData.getAsString("channelID");

            try {
                Log.d("channelDB", "channelData:" + channelData.toString());
                Log.d("channelDB", "channelData: userID: " + ID);
                db.update(TABLE_channelMetaData, channelData, "channelID=?",
                        new String[]{ID});
            } catch (Exception e){
                Log.d("channelDB","update exception: "+ e.toString());
            }
            Log.d("channelDB", "just updated channelMetaData: " + channelMetaData.toString());
        }

    }


    /**
     * Single-record update that takes dbLock and opens and closes its own connection. An ID with
     * no stored row changes nothing.
     */
    public void updateChannelMetaData (JSONObject channelMetaData){

        ContentValues channelData = buildContentValuesFromJSON(channelMetaData);

        if (channelData != null){


            String ID = channelData.getAsString("channelID");
            try{
                Log.d("channelDB", "attepting to get semaphore 8");
                dbLock.acquire();
                Log.d("channelDB", "got semaphore 8");
                SQLiteDatabase db = this.getWritableDatabase();

                try {
                    Log.d("channelDB", "channelData:" + channelData.toString());
                    Log.d("channelDB", "channelData: userID: " + ID);
                    db.update(TABLE_channelMetaData, channelData, "channelID=?",
                            new String[]{ID});
                } catch (Exception e){
                    Log.d("channelDB","update exception: "+ e.toString());
                }
                Log.d("channelDB", "just updated channelMetaData: " + channelMetaData.toString());
                db.close();
                dbLock.release();

            } catch (InterruptedException ie){
                Log.d("channelDB", "updateChannelMetaData(): error getting semaphore, " + ie.toString());
            }


        }


    }


    /**
     * Returns display fields for the ID, with displayName falling back to the ID itself. A stored
     * row gives channelID, displayName, atHandle and description; no row gives only {displayName:
     * channelID}; a null ID or an interrupted acquire gives an empty map.
     */
    public Map<String, String> getChannelDisplayDataMapByID (String channelID){
        Map<String, String> returnThis = new ArrayMap<>();
        if(channelID != null) {

            try {
                Log.d("channelDB", "attepting to get semaphore 9");
                dbLock.acquire();
                Log.d("channelDB", "got semaphore 9");

                SQLiteDatabase db = this.getReadableDatabase();

                String[] selectCol =
                        new String[]{"channelID", "displayName", "atHandle", "description"};

                String selectionString = "channelID=?";

                String[] selectionVals = new String[]{channelID};

                Cursor cursor = db.query(TABLE_channelMetaData, selectCol, selectionString,
                        selectionVals, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    String id = cursor.getString(0);
                    String displayName = cursor.getString(1);
                    String atHandle = cursor.getString(2);
                    String description = cursor.getString(3);
                    returnThis.put("channelID", id);
                    if (displayName != null) {
                        returnThis.put("displayName", displayName);
                    } else {
                        // A stored row whose displayName is NULL shows the raw ID instead.
                        returnThis.put("displayName", id);
                    }
                    returnThis.put("atHandle", atHandle);
                    returnThis.put("description", description);

                } else {
                    Log.d("channelDB", "no data for this channelID: " + channelID);
                    // Callers that need only a name can use this map even for channels not yet
                    // cached.
                    returnThis.put("displayName", channelID);
                }
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
                dbLock.release();

            } catch (InterruptedException e) {
                Log.d("channelDB", "error getting semaphore: getChannelMetaDataMapThingy()");
            }
        }
            return returnThis;
    }

    /**
     * Maps each listed ID to its stored subscriptionType; IDs with no row are left out. One
     * placeholder is added per ID and the IDs are bound as arguments, so ["a","b"] gives
     * "channelID in ( ?,?)" with whereArgs {"a","b"}.
     */
    public Map<String, String> getChannelSubscriptionMap (List<String> channelIDs){
        Map<String, String> returnThis = new ArrayMap<>();
        try{
            Log.d("channelDB","attepting to get semaphore subscriptionMap");
            dbLock.acquire();
            Log.d("channelDB","got semaphore subscriptionMap");
            SQLiteDatabase db = this.getReadableDatabase();

            String[] selectCol =
                    new String[] {"channelID", "subscriptionType"};

            List<String> tempQs = new ArrayList<>();
            String[] whereArgs = new String[channelIDs.size()];

            for (int i = 0; i < channelIDs.size(); i++){
                tempQs.add("?");
                whereArgs[i] = channelIDs.get(i);
            }

            String whereClause = "channelID in ( ";
            whereClause += TextUtils.join(",", tempQs);
            whereClause+= ")";

            Cursor cursor = db.query(TABLE_channelSubscriptions, selectCol, whereClause,
                    whereArgs, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    returnThis.put(cursor.getString(0), cursor.getString(1));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
            dbLock.release();
        } catch (InterruptedException e){
            Log.d("channelDB", "error getting semaphore: subscriptionMap()");
        } catch (RuntimeException e){
            // a failed query (too many IDs to bind, say) hands the permit back before it goes on
            dbLock.release();
            throw e;
        }

        // After an interrupted acquire, the map is returned empty.
        return returnThis;
    }



}
