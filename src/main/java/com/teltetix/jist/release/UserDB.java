/*
 * Stores user metadata, profile picture metadata and broadcast subscription states in SQLite. It
 * turns server JSON into rows and reads them back as maps, ID lists and ProfilePic objects. The
 * batch wrappers run a single transaction under dbLock and pass their open database to per-item
 * helpers, which neither lock nor close it. buildContentValuesFromJSON does the JSON-to-row
 * conversion for every metadata write. A version change drops and recreates all three tables, so
 * stored data does not survive an upgrade.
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

/**
 * SQLite helper for three tables: user metadata, profile picture metadata and broadcast
 * subscriptions. Every method that opens and closes the shared database does so under dbLock, so
 * none closes it under another.
 */
public class UserDB extends SQLiteOpenHelper{

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which wipes all three tables.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "userDataBase";
    private static final String TABLE_userMetaData = "userMetaData";
    private static final String TABLE_userProfilePicData = "profilePic";
    /**
     * onCreate and updateBroadcastSubscriptions spell this table name out literally, so renaming
     * it means changing those places too.
     */
    private static final String TABLE_broadcastSubscriptions = "broadcastSubscriptionData";

    /**
     * A single permit makes this a mutex, and fairness gives it to waiters in arrival order. Each
     * UserDB object has its own lock, so it only orders calls made through that same object.
     */
    private Semaphore dbLock = new Semaphore(1, true);

    public UserDB(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // setup userMetaData
		String createMetaDataTable = "CREATE TABLE " +
                TABLE_userMetaData + " ("
                + "ID TEXT PRIMARY KEY, displayName TEXT, atHandle TEXT, "
                + "description TEXT, timeStamp TEXT" + ")";

        db.execSQL(createMetaDataTable);

        // height and width are declared INTEGER but written as strings. SQLite's column affinity
        // stores numeric text as integers, and buildUserProfilePicFromID reads them back with
        // getString and parseInt.
        String createProfilePicTable = "CREATE TABLE " +
            TABLE_userProfilePicData + " ("
            + "userID TEXT PRIMARY KEY, timeStamp TEXT, "
            + "format TEXT, height INTEGER, width INTEGER, URL TEXT" + ")";

        db.execSQL(createProfilePicTable);

        // Holds only states other than unaffiliated, because updateBroadcastSubscriptions deletes
        // the row for "unaffiliated". A missing row therefore means no subscription.
        String createBroadcastSubscriptionTable = "CREATE TABLE "
            + "broadcastSubscriptionData" + " ("
            + "userID TEXT PRIMARY KEY, subscriptionType TEXT"
            + ")";

        db.execSQL(createBroadcastSubscriptionTable);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_userMetaData);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_userProfilePicData);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_broadcastSubscriptions);

        // Create tables again
        onCreate(db);
    }

    /**
     * Wipes all stored data on demand, using the same drop-and-create as onUpgrade. It waits for
     * the lock uninterruptibly, so an interrupt cannot stop it before the wipe.
     */
    public void restartDB(){
        dbLock.acquireUninterruptibly();
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_userMetaData);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_userProfilePicData);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_broadcastSubscriptions);
        onCreate(db);
        db.close();
        dbLock.release();

    }

    /**
     * Sets every listed ID to subType in one transaction. For any state but "unaffiliated" it
     * inserts; if the primary key already exists, insertOrThrow throws and the row is updated
     * instead. For example, ID a stored as "waitlisted" and set to "subscriber" ends up as one row
     * with "subscriber". "unaffiliated" deletes the row. If the wait for the lock is interrupted,
     * nothing is written.
     */
    public void updateBroadcastSubscriptions(String subType, List<String> userIDs){
        try{
            Log.d("userDB","attempting to get semaphore 1 - updateSubscriptions()");
            dbLock.acquire();
            Log.d("userDB","got semaphore 1 - updateSubscriptions()");

            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();

            for(int i = 0; i<userIDs.size(); i++){
                ContentValues metaDataValues = new ContentValues(); //create table values to insert
                metaDataValues.put("userID", userIDs.get(i));
                metaDataValues.put("subscriptionType", subType);

                if(!subType.equals("unaffiliated")){
                    try{
                        db.insertOrThrow("broadcastSubscriptionData", null, metaDataValues);
                        Log.d("test3","inserted an entry");
                    }catch(Exception e){
                        Log.d("test3","updateBroadcastSubscriptions(): error inserting db entry, updating instead: " + e.toString());
                        db.update("broadcastSubscriptionData", metaDataValues, "userID = ?", new String[]{userIDs.get(i)});
                    }
                }else{ // remove from db entirely
                    try{
                        Log.d("test3","attempting to delete subscription: " + userIDs.get(i));
                        db.delete("broadcastSubscriptionData", "userID = ?", new String[]{userIDs.get(i)});
                    }catch(Exception e){
                        Log.d("test3","updateBroadcastSubscriptions(): error deleting db entry: " + userIDs.get(i));
                    }
                }
            }

            // Marking success before endTransaction commits the batch; without it, every change
            // above would be rolled back.
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();

            dbLock.release();
        }catch(InterruptedException ie){
            Log.d("userDB","updateBroadcastSubscriptions(): error getting semaphore: " + ie.toString());
        }
    }

    /**
     * Returns the IDs stored with exactly this state. Only "subscriber" and "waitlisted" are
     * queried; any other value returns an empty list without taking the lock or opening the
     * database.
     */
    public List<String> loadSubscribedUsers(String subType){

        List<String> returnThis = new ArrayList<String>();

        if(subType.equals("subscriber") || subType.equals("waitlisted")){
            try{
                Log.d("userDB","attempting to get semaphore 2");
                dbLock.acquire();
                Log.d("userDB","got semaphore 2");

                SQLiteDatabase db = this.getReadableDatabase();
                String[] selectCol = {"userID"};
                String selectionString = "subscriptionType = ?";
                String[] selectionVals = {subType};

                Cursor cursor = db.query(TABLE_broadcastSubscriptions, selectCol, selectionString, selectionVals,null,null,null, null);

                if(cursor != null && cursor.moveToFirst()){
                    do{
                        returnThis.add(cursor.getString(0));
                    }while(cursor.moveToNext());
                }

                cursor.close();
                db.close();
                dbLock.release();
            }catch(InterruptedException ie){
                Log.d("userDB","loadBoradcastSubscriptions(): error getting semaphore: " + ie.toString());
            }
        }

        return returnThis;
    }

    /**
     * Returns the display fields for one ID. A stored row gives userID, displayName (the ID when
     * none is stored), atHandle and description, and the last two may be null. An unknown ID such
     * as "abc" gives only displayName "abc". A null ID or an interrupted wait gives an empty map.
     */
    public Map<String,String> getUserDisplayDataMapByID(String userID){ // lock enforced here
        Map<String,String> returnThis = new ArrayMap<String,String>();
        if(userID != null){
            try{
                Log.d("userDB","about to get semaphore n");
                dbLock.acquire();
                Log.d("userDB","got semaphore n");
                SQLiteDatabase db = this.getReadableDatabase();
                String[] selectCol = {"ID", "displayName", "atHandle","description"};
                String selectionString = "ID=?";
                String[] selectionVals = {userID};

                Cursor cursor = db.query(TABLE_userMetaData, selectCol, selectionString, selectionVals,null,null,null);
                if(cursor!= null && cursor.moveToFirst()){
                    String id;
                    String displayName;
                    String atHandle;
                    String description;

                    id = cursor.getString(0);
                    displayName = cursor.getString(1);
                    atHandle = cursor.getString(2);
                    description = cursor.getString(3);

                    returnThis.put("userID", id);
                    if(displayName != null)
                        returnThis.put("displayName", displayName);
                    else
                        returnThis.put("displayName", id); // no displayName stored, show userID instead
                    returnThis.put("atHandle", atHandle);
                    returnThis.put("description", description);
                }else{
                    Log.d("userDB", "no data for this userID: "+ userID);
                    returnThis.put("displayName", userID);
                }

                cursor.close();
                db.close();
                dbLock.release();
            }catch(InterruptedException e){
                Log.d("userDB","getUserMetaDataMapByID(): error getting semaphore");
            }
        }

        return returnThis;
    }

    /**
     * ID is the primary key, so the result is 0 or 1.
     */
    public int userIDcount(String userID){
        int count = 0;
        dbLock.acquireUninterruptibly();
        SQLiteDatabase db = this.getReadableDatabase();
        String[] selectCol = {"ID"};
        Cursor cursor = db.query(TABLE_userMetaData, selectCol, "ID=?", new String[]{userID}, null, null, null, null);
        if(cursor!=null && cursor.moveToFirst()){
            count = cursor.getCount();
            cursor.close();
            db.close();
        }else{
            cursor.close();
            db.close();
        }
        dbLock.release();

        return count;
    }

    /**
     * Updates existing metadata rows for the whole list in one transaction under the lock. Entries
     * whose ID has no row are not inserted, because the helper only updates.
     */
    public void updateUserMetaDataWrapper(List<JSONObject> userMetaDatas){ // lock enforced here
        try{
            Log.d("userDB","attempting to get semaphore updateUserMetaDataWrapper()");
            dbLock.acquire();
            Log.d("userDB","got semaphore updateUserMetaDataWrapper()");
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            for(int i = 0; i<userMetaDatas.size(); i++){
                updateUserMetaDataRewrite(userMetaDatas.get(i),db);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            dbLock.release();
        }catch(InterruptedException ie){
            Log.d("userDB","updateUserMetaDataWrapper(): error getting semaphore: " + ie.toString());
        }
    }

    /**
     * Transaction helper: it writes through the caller's open database and takes no lock, so call
     * it only from a method that already holds dbLock. Entries missing a required field are
     * skipped, and update errors are caught so one bad entry does not abort the batch.
     */
    public void updateUserMetaDataRewrite(JSONObject userMetaData, SQLiteDatabase db){

        ContentValues userData = buildContentValuesFromJSON(userMetaData);

        if(userData != null){
            String ID = userData.getAsString("ID");
            try{
                    Log.d("userDB","userData:" + userData.toString());
                    Log.d("userDB","userData: userID: " + ID);
                    db.update(TABLE_userMetaData, userData, "ID=?", new String[]{ID});
                }catch(Exception e){
                    Log.d("userDB", "update exception: " + e.toString());
                }
            Log.d("userDB","just updated userMetaData: " + userMetaData.toString());

        }
    }


    /**
     * Opens and closes its own connection under dbLock. Update only, like the transactional
     * version.
     */
    public void updateUserMetaData(JSONObject userMetaData){

        // The JSON is converted before the lock is taken, so malformed input returns without
        // locking or opening the database.
        ContentValues userData = buildContentValuesFromJSON(userMetaData);

        if(userData != null){
            String ID = userData.getAsString("ID");
        	dbLock.acquireUninterruptibly();
        	SQLiteDatabase db = this.getWritableDatabase();
            	try{
                    Log.d("userDB","userData:" + userData.toString());
                    Log.d("userDB","userData: userID: " + ID);
                	db.update(TABLE_userMetaData, userData, "ID=?", new String[]{ID});
                }catch(Exception e){
                	Log.d("userDB", "update exception: " + e.toString());
                }
            Log.d("userDB","just updated userMetaData: " + userMetaData.toString());
			db.close();
			dbLock.release();

        }
    }

    /**
     * Returns the IDs whose picture must be fetched: those with no stored row, or whose timeStamp
     * is greater as a long integer. For example, "1700" over a stored "1699" is stored and returned.
     * An equal or older stamp does nothing. A missing field discards the whole entry. A
     * non-numeric stamp throws NumberFormatException.
     */
    public List<String> updateUserPicFilter(List<JSONObject> picData){ // return an ArrayList of userIDs to download
        //return the userIDs which need to be downloaded
        List<String> returnThis = new ArrayList<String>();

        // The whole list runs under one hold of the lock but with no transaction, so each insert
        // or update is committed on its own.
        dbLock.acquireUninterruptibly();
        SQLiteDatabase db = this.getWritableDatabase();
        String[] selectCol = {"userID", "timeStamp"};

        for(int i = 0; i < picData.size(); i++){
            JSONObject tempPic = picData.get(i);
            String userID = null;
            String timeStamp = null;
            String height = null;
            String width = null;
            String format = null;
            String URL = null;

            // getString throws on any missing key, and the catch then nulls all six values, so an
            // entry missing even just URL is skipped entirely.
            try{
                userID = tempPic.getString("userID");
                timeStamp = tempPic.getString("timeStamp");
                height = tempPic.getString("height");
                width = tempPic.getString("width");
                format = tempPic.getString("format");
                URL = tempPic.getString("URL");
            }catch(Exception e){
                userID = null;
                timeStamp = null;
                height = null;
                width = null;
                format = null;
                URL = null;
                Log.d("userDB", "updateUserPicFilter: malformed JSON picData");
            }


            if(userID != null && timeStamp != null){
                ContentValues picValues = new ContentValues(); //create table values to insert
                picValues.put("userID", userID);
                picValues.put("timeStamp", timeStamp);
                picValues.put("format", format);
                picValues.put("height", height);
                picValues.put("width", width);
                picValues.put("URL", URL);

                Cursor cursor = db.query(TABLE_userProfilePicData, selectCol, "userID=?", new String[]{userID}, null, null, null, null);

                // A stored row whose timeStamp is null leaves oldTime null, so that ID is neither
                // updated nor returned.
                if(cursor!=null && cursor.moveToFirst()){
                    String oldTime = null;
                    try{
                        int temp = cursor.getColumnIndex("timeStamp");
                        oldTime = cursor.getString(temp);
                    }catch(Exception e){
                        Log.d("userDB","updateUserPicFilter(): something is wrong with the DB");
                    }

                    if(oldTime != null){
                        // If one ID appears twice in the input with the same stamp, the first
                        // occurrence inserts it and the second compares equal, so the ID is
                        // returned only once.
                        if(Long.parseLong(timeStamp) > Long.parseLong(oldTime)){//need to update pic

                            returnThis.add(userID);
                            db.update(TABLE_userProfilePicData, picValues, "userID = ?", new String[]{userID});
                            Log.d("userDB","updateUserPicFilter(): just updated userPic: " + userID);
                        }
                    }

                }else{ // not stored yet

                    returnThis.add(userID);
                    // userID is passed as insert's null-column argument, which only matters for
                    // empty values; picValues always has six keys here.
                    db.insert(TABLE_userProfilePicData, userID, picValues);
                    Log.d("userDB","updateUserPicFilter(): just inserted userPic: " + userID);
                }
                cursor.close();

            }
        }

        db.close();
        dbLock.release();

        return returnThis;
    }

    /**
     * Inserts one metadata row under the lock. SQLiteDatabase.insert returns -1 instead of
     * throwing on a conflict, so an ID that is already stored keeps its old row.
     */
    public void newUserMetaData(JSONObject userMetaData){

        ContentValues userData = buildContentValuesFromJSON(userMetaData);

        if(userData != null){
            String ID = userData.getAsString("ID");
            Log.d("userDB", "ID: " + ID);

		dbLock.acquireUninterruptibly();
		SQLiteDatabase db = this.getWritableDatabase();
        	db.insert(TABLE_userMetaData, ID, userData);
        	Log.d("userDB","just inserted userMetaData: " + ID);
        	db.close();
        	dbLock.release();
        }
    }

    /**
     * Inserts everything in one transaction, under dbLock. Duplicate IDs are skipped silently,
     * as in newUserMetaData.
     */
    public void newUserMetaDataWrapperFunction(List<JSONObject> userMetaDatas){
        dbLock.acquireUninterruptibly();
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        for(int i = 0; i<userMetaDatas.size(); i++){
            newUserMetaDataUsingTransaction(userMetaDatas.get(i),db);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        dbLock.release();
    }

    /**
     * Helper for newUserMetaDataWrapperFunction: it writes into the caller's transaction on the
     * caller's open database, takes no lock and closes nothing.
     */
    public void newUserMetaDataUsingTransaction(JSONObject userMetaData, SQLiteDatabase db){
            ContentValues userData = buildContentValuesFromJSON(userMetaData);
            if(userData != null){
                String ID = userData.getAsString("ID");
                Log.d("userDB", "ID: " + ID);
                db.insert(TABLE_userMetaData, ID, userData);
                Log.d("userDB","just inserted userMetaData: " + ID);
            }

    }


    /**
     * Maps server JSON to a metaData row. userID, displayName, description and timeStamp are
     * required; if any is missing the method returns null and each caller skips the entry.
     * atHandle is optional and is stored as NULL when absent, so JSON with just the four required
     * keys gives a row with a null atHandle.
     */
    public ContentValues buildContentValuesFromJSON(JSONObject userMetaData){
        ContentValues values = null;

        Log.d("userDB", "newUserMetaData(): " + userMetaData.toString());

        String userID = null;
        String displayName = null;
        String atHandle = null;
        String description = null;
        String timeStamp = null;

        try{

            userID = userMetaData.getString("userID");
            displayName = userMetaData.getString("displayName");
            description = userMetaData.getString("description");
            timeStamp = userMetaData.getString("timeStamp");


        }catch(Exception e){
            Log.d("userDB","buildContentValuesFromJSON(): failed to access data");
            return null;
        }
	 try{
            	atHandle = userMetaData.getString("atHandle");
	  }catch(Exception e){

            }
	    //id, displayname,athandle, description, timestamp

        values = new ContentValues();
        // The JSON key userID becomes the table's ID column, which is the column every metadata
        // query selects on.
        values.put("ID", userID);
        values.put("displayName", displayName);
        values.put("atHandle", atHandle);
        values.put("description",description);
        values.put("timeStamp", timeStamp);

        Log.d("userDB", "buildContentValuesFromJSON(): metaDataValues: " + values.toString());

        return values;
    }

    /**
     * Returns null for a null ID or when no picture row exists. Height and width are stored as
     * text and parsed back, so a non-numeric value throws. The type is always set to "user" here.
     */
    public ProfilePic buildUserProfilePicFromID(String userID){
        ProfilePic pic = null;

        if(userID != null){
            ProfilePic newProfilePic = new ProfilePic();


            // The lock is taken only for a non-null ID, and both branches close the cursor and the
            // database before it is released.
            dbLock.acquireUninterruptibly();
            SQLiteDatabase db = this.getReadableDatabase();
            String[] selectCol = {"userID", "URL","format","height","width"};
            String selectionString = "userID=?";
            String[] selectionVals = {userID};

            Cursor cursor2 = db.query(TABLE_userProfilePicData, selectCol, selectionString, selectionVals,null,null,null);

            if(cursor2!= null && cursor2.moveToFirst()){
                newProfilePic.setUserID(cursor2.getString(0));
                newProfilePic.setURL(cursor2.getString(1));
                newProfilePic.setFormat(cursor2.getString(2));
                newProfilePic.setHeight(Integer.parseInt(cursor2.getString(3)));
                newProfilePic.setWidth(Integer.parseInt(cursor2.getString(4)));
                newProfilePic.setProfileType("user");
                cursor2.close();
                db.close();

                pic = newProfilePic;
            }else{
                cursor2.close();
                db.close();
            }
            dbLock.release();


        }

        return pic;
    }

	/**
	 * Looks up the stored state of every listed ID in one query. IDs with no row are left out of
	 * the map, which under the delete rule in updateBroadcastSubscriptions means unaffiliated.
	 */
	public Map<String, String> getUserSubscriptionMap(List<String> userIDs){
        Map<String,String> returnThis = new ArrayMap<String,String>();

        try{
            Log.d("userDB","attepting to get semaphore subscriptionMap");
            dbLock.acquire();
            Log.d("userDB","got semaphore subscriptionMap");

            SQLiteDatabase db = this.getReadableDatabase();
            String[] selectCol = {"userID", "subscriptionType"};
            List<String> tempQs = new ArrayList<String>();
            String[] whereArgs = new String[userIDs.size()];
            // One ? placeholder per ID keeps the IDs as bound arguments. For example, [a, b] gives
            // "userID in ( ?,?)" with arguments a and b.
            for(int i = 0; i<userIDs.size(); i++){
                tempQs.add("?");
                whereArgs[i] = userIDs.get(i);
                }

            String whereClause = "userID in ( ";
            whereClause += TextUtils.join(",",tempQs);
            whereClause += ")";

            Cursor cursor = db.query(TABLE_broadcastSubscriptions,selectCol,whereClause,whereArgs,null,null,null);
            if(cursor != null && cursor.moveToFirst()){
                do{
                    returnThis.put(cursor.getString(0),cursor.getString(1));
                }while(cursor.moveToNext());
            }

            cursor.close();
            db.close();
            dbLock.release();
        }catch(InterruptedException e){
            // An interrupted wait lands here before any permit was taken, and the method returns
            // an empty map.
            Log.d("userDB","error getting semaphore: subscriptionMap()");
        }catch(RuntimeException e){
            // a failed query (too many IDs to bind, say) hands the permit back before it goes on
            dbLock.release();
            throw e;
        }
        return returnThis;
	}

}
