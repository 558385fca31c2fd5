/*
 * Caches dockets and their text and image nodes in a local SQLite database with four tables: one
 * row per docket, one row per node recording its docket and type, and separate tables holding text
 * and image node contents. Writers take JSON docket objects, read the docket fields and a "nodes"
 * object keyed "0" to "nodeCount-1", and insert rows inside a transaction. Readers rebuild Docket
 * objects by walking a docket's node-type rows and looking each node up in the text or image
 * table. Each method that opens the database itself first takes the one-permit semaphore dbLock,
 * and on its normal path closes the database and releases the permit before returning, so those
 * methods run one at a time on an instance. newDocket2, newImgJsonToDB and the two cursor-to-map
 * builders instead work on a database their caller has opened, and are called while the caller
 * holds the lock; update paths delete a docket's rows with deleteDocketList before inserting it
 * again.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

/**
 * SQLiteOpenHelper subclass, so the database file is created or upgraded the first time
 * getReadableDatabase or getWritableDatabase is called, not in the constructor.
 */
public class DocketDB extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "docketDataBase";
    /**
     * Raising this number makes the helper call onUpgrade on the next open, which drops and
     * recreates every table and so empties the cache.
     */
    private static final int DATABASE_VERSION=3;
    /**
     * One permit, so only one locked method runs at a time; the fair flag hands the permit to
     * waiting threads in arrival order. The semaphore does not count per thread, so a method
     * holding it must not call another method that acquires it, or it waits on itself forever.
     */
    private Semaphore dbLock = new Semaphore(1,true); // we need a lock!

    /**
     * The null argument selects the default cursor factory; no database is opened here.
     */
    public DocketDB(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Table names are concatenated into every CREATE, DROP and query below; the column layouts are
     * defined only in onCreate.
     */
    private static final String TABLE_Dockets = "docketData";
    private static final String TABLE_nodeTypes = "nodeTypeData";
    private static final String TABLE_textNodes = "textNodeData";
    private static final String TABLE_imgNodes = "imgNodeData";

    /**
     * MAIN TABLE STRUCTURE
     *
     * docketData: ID, ownerID, title, timeStamp, nodeCount, type, channelID
     * nodeTypeData: docketID, ID, type
     * textNodeData: ID, docketID, content, timeStamp
     * imgNodeData: ID, docketID, timeStamp, URL, format, height, width, cached, localAddress
     *
     */

    @Override
    public void onCreate(SQLiteDatabase db) {

        // ID is the primary key, so inserting a docket whose ID already exists fails and
        // SQLiteDatabase.insert returns -1 instead of replacing the row; this is why updateDocket
        // and updateDocketsFromList delete before inserting.
        String docketCommand = "CREATE TABLE " + TABLE_Dockets + " (ID TEXT PRIMARY KEY, "
                + "ownerID TEXT,"
                + "title TEXT,"
                + "timeStamp TEXT,"
                + "nodeCount INTEGER,"
                + "type TEXT, "
                + "channelID TEXT)";
        db.execSQL(docketCommand);

        // This table has no key, so nothing stops two rows for the same node; every docket read
        // walks these rows to decide which nodes a docket has and in what order.
        String nodeTypeCommand = "CREATE TABLE " + TABLE_nodeTypes + " (docketID TEXT, "
                + "ID TEXT,"
                + "type TEXT)";
        db.execSQL(nodeTypeCommand);

        // Text node IDs are unique across all dockets because ID is the primary key here, not the
        // pair of docket and node ID.
        String textCommand = "CREATE TABLE " + TABLE_textNodes + " (ID TEXT PRIMARY KEY,"
                + "docketID TEXT,"
                + "content TEXT,"
                + "timeStamp TEXT)";
        db.execSQL(textCommand);

        // cached holds 0 or 1; the readers below only read localAddress when cached is 1.
        String imgCommand = "CREATE TABLE " + TABLE_imgNodes + " (ID TEXT PRIMARY KEY,"
                + "docketID TEXT,"
                + "timeStamp TEXT,"
                + "URL TEXT,"
                + "format TEXT,"
                + "height INTEGER, "
                + "width INTEGER, "
                + "cached INTEGER, "
                + "localAddress TEXT)";
        db.execSQL(imgCommand);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards all cached data rather than migrating it; the tables are
        // dropped in an order that does not matter because none references another.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_Dockets);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_nodeTypes);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_textNodes);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_imgNodes);
        // Recreating the tables through onCreate keeps the schema defined in one place.
        onCreate(db);
    }

    /**
     * On-demand form of the same wipe, under dbLock. The database is closed once the empty tables
     * exist.
     */
    public void restartDB(){
        // Unlike most methods here, this waits without giving up on thread interruption, so the
        // wipe always runs once the permit is free.
        dbLock.acquireUninterruptibly();
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_Dockets);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_nodeTypes);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_textNodes);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_imgNodes);
        onCreate(db);
        // Closing here means the next locked method reopens the database through the helper.
        db.close();
        dbLock.release();
    }

    //// DATABASE CACHE MANAGEMENT

    public List<String> unsubscribeFromUsers(List<String> userIDs){
        // Two separate locked steps: first the IDs of dockets owned by the given users, then
        // deletion of those dockets and their nodes. The returned list holds the IDs of deleted
        // image nodes, not docket IDs, because that is what deleteDocketList returns.
        List<String> docketIDs = getCachedDokkitListFromUserIDlist(userIDs);
        List<String> returnThis = deleteDocketList(docketIDs);
        return returnThis;
    }

    /**
     * Returns the IDs of cached dockets whose ownerID is any of the given user IDs; if the wait
     * for the lock is interrupted, the catch logs it and an empty list is returned without
     * touching the database.
     */
    public List<String> getCachedDokkitListFromUserIDlist(List<String> userIDs){
        List<String> returnThis = new ArrayList<>();
        try{
            Log.d("docketDB","about to acquire the semaphore: getCachedDokkitListFromUserIDlist()");
            dbLock.acquire();
            Log.d("docketDB","got the semaphore: getCachedDokkitListFromUserIDlist()");
            SQLiteDatabase db = this.getReadableDatabase();

            String[] selectCol = {"ID"};
            List<String> tempQs = new ArrayList<>();
            // The user IDs are bound as arguments, one per placeholder in the same order, so they
            // never become part of the SQL text.
            String[] whereArgs = new String[userIDs.size()];
            for (int i=0; i<userIDs.size();i++){
                tempQs.add("?");
                whereArgs[i] = userIDs.get(i);
            }
            // With two user IDs the clause becomes "ownerID IN ( ?,?)", matching the two whereArgs
            // entries.
            String whereClause = "ownerID IN ( ";
            whereClause += TextUtils.join(",",tempQs);
            whereClause += ")";

            Log.d("docketDB", "getCachedDokkitListFromUserIDlist(): whereClause: "+whereClause);
            Log.d("docketDB", "getCachedDokkitListFromUserIDlist(): whereArgs: "+whereArgs.toString());

            // Only the ID column is selected, so getString(0) below reads the docket ID.
            Cursor cursor = db.query(TABLE_Dockets, selectCol, whereClause, whereArgs, null, null, null, null);

            // moveToFirst returns false on an empty result, which leaves the list empty.
            if ((cursor != null) && (cursor.moveToFirst())){
                do{
                    returnThis.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();

            db.close();
            dbLock.release();
        }catch(InterruptedException ie){
            Log.d("docketDB","getCachedDokkitListFromUserIDlist(): error getting semaphore: "+ie.toString());
        }

        return returnThis;
    }

    /**
     * Delete a list of dockets together with their nodes, and return a string list of the IDs
     * of the deleted image nodes
     */

    public List<String> deleteDocketList(List<String> docketIDs){
        List<String> returnThis = new ArrayList<>();
        // Returns before taking the lock, so an empty request costs no database work.
        if ((docketIDs == null) || (docketIDs.size() == 0)){
            return returnThis;
        }
        try{
            Log.d("docketDB", "about to acquire the semaphore: deleteDocketList()");
            dbLock.acquire();
            Log.d("docketDB","got the semaphore: deleteDocketList()");

            SQLiteDatabase db = this.getWritableDatabase();
            // The four deletes run in one transaction so a docket and its node rows are removed
            // together.
            db.beginTransaction();

            String whereClause;

            // One argument array serves every statement below because each clause is built with
            // exactly docketIDs.size() placeholders in the same order.
            String[] whereArgs = new String[docketIDs.size()];
            for (int i=0; i<docketIDs.size();i++){
                whereArgs[i] = docketIDs.get(i);
            }
            Log.d("docketDB","deleteDocketList(): whereArgs: "+whereArgs.toString());

            // delete docket data
            whereClause="ID=?";
            // The loop adds size minus one extra terms: for three IDs the clause is "ID=? OR ID =?
            // OR ID =?".
            for (int i=0;i<docketIDs.size()-1;i++){
                whereClause+=" OR ID =?";
            }
            db.delete(TABLE_Dockets, whereClause, whereArgs);


            // delete node type data
            whereClause="docketID=?";
            // Rebuilt for the docketID column; the same clause is then reused for the text and
            // image tables, which name their docket column the same way.
            for (int i=0;i<docketIDs.size()-1;i++){
                whereClause+=" OR docketID =?";
            }
            db.delete(TABLE_nodeTypes,whereClause,whereArgs);

            // delete all text nodes
            db.delete(TABLE_textNodes,whereClause,whereArgs);

            // img nodes -- get the IDs before deleting
            String[] selectCol = {"ID"};
            // Image node IDs are read before their rows are deleted, since they cannot be queried
            // afterwards; they are the method's return value.
            Cursor cursor = db.query(TABLE_imgNodes, selectCol, whereClause, whereArgs, null, null, null, null);

            if ((cursor != null) && (cursor.moveToFirst())){
                do{
                    returnThis.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            db.delete(TABLE_imgNodes, whereClause, whereArgs);

            cursor.close();
            // Marking the transaction successful before endTransaction is what commits it; ending
            // without this mark rolls back every delete above.
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            dbLock.release();
        } catch (InterruptedException ie){
            Log.d("docketDB", "deleteDocketList(): error getting semaphore, "+ie.toString());
        }

        return returnThis;
    }

    /**
     * Returns the IDs of cached dockets in the given channel whose ID is not in goodIDs. A null
     * channel, null goodIDs or an empty goodIDs list returns an empty list rather than every
     * docket in the channel.
     */
    public List<String> getUnwantedChannelDocketIDs(String channelID, List<String> goodIDs){
        List<String> returnThis = new ArrayList<>();
        if ((channelID == null) || (goodIDs == null) || (goodIDs.size() <= 0)){
            return returnThis;
        }

        try{
            Log.d("docketDB","about to acquire the semaphore: getUnwantedDocketIDs()");
            dbLock.acquire();
            Log.d("docketDB","got the semaphore: getUnwantedDocketIDs()");
            SQLiteDatabase db = this.getReadableDatabase();

            String[] selectCol = {"ID"};
            List<String> tempQs = new ArrayList<>();
            String[] whereArgs = new String[goodIDs.size()+1];

            // The channel goes first and the good IDs follow at offset one, matching the
            // placeholder order: channel "c" with goodIDs ["a","b"] gives "channelID = ? AND ID
            // NOT IN ( ?,?)" with arguments ["c","a","b"].
            whereArgs[0] = channelID;
            for (int i=0; i<goodIDs.size();i++){
                tempQs.add("?");
                whereArgs[i+1] = goodIDs.get(i);
            }

            String whereClause = "channelID = ?";
            whereClause += " AND ID NOT IN ( ";
            whereClause += TextUtils.join(",",tempQs);
            whereClause += ")";

            Log.d("docketDB","getUnwantedDocketIDs(): whereClause: "+whereClause);
            Log.d("docketDB","getUnwantedDocketIDs(): whereArgs: "+whereArgs.toString());

            Cursor cursor = db.query(TABLE_Dockets, selectCol, whereClause, whereArgs, null, null, null, null);

            if ((cursor != null) && (cursor.moveToFirst())){
                do{
                    returnThis.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();

            db.close();
            dbLock.release();
        }catch(InterruptedException ie){
            Log.d("docketDB","getUnwantedDocketIDs(): error getting semaphore: "+ie.toString());
        }

        return returnThis;
    }

    /**
     * Returns the number of cached dockets whose type is "broadcast", or -1 when the wait for the
     * lock is interrupted, which lets callers tell that case from an empty cache.
     */
    public int getBroadcastDocketCount(){
        int returnThis = -1;
        try{
            Log.d("docketDB", "about to acquire semaphore: getBroadcastDocketCount()");
            dbLock.acquire();
            Log.d("docketDB", "got the semaphore: getBroadcastDocketCount()");

            SQLiteDatabase db = this.getReadableDatabase();

            String selectCol[] = {"ID"};
            String selectionString = "type = ?";
            String selectionVals[] = {"broadcast"};

            Cursor cursor = db.query(TABLE_Dockets, selectCol, selectionString, selectionVals, null,null,null,null);

            // getCount counts the matching rows directly, so the cursor is not iterated.
            returnThis = cursor.getCount();

            cursor.close();
            db.close();
            dbLock.release();
        }catch(InterruptedException ie){
            Log.d("docketDB","getBroadcastDocketCount(): error getting semaphore, "+ie.toString());
        }
        return returnThis;
    }

    /**
     * Returns up to n docket IDs in ascending timeStamp order for one of three selections, or an
     * empty list when the arguments do not fit one of them.
     */
    public List<String> getOldestDocketIDs(String docketType, String typeID, int n){

        List<String> returnThis = new ArrayList<>();
        // Accepted inputs: docketType must be "broadcast" or "channel", n must be positive, and
        // "channel" also needs a non-null typeID; "broadcast" may come with or without a typeID.
        if ((docketType == null) || ((typeID == null) && (!docketType.equals("broadcast"))) || (n<=0) || ((!docketType.equals("broadcast")) && (!docketType.equals("channel")))) {
            return returnThis; // return an empty list
        }

        try{
            Log.d("docketDB","about to acquire semaphore: getOldestDocketIDs");
            dbLock.acquire();
            Log.d("docketDB","got the semaphore: getOldestDocketIDs");

            SQLiteDatabase db = this.getReadableDatabase();

            // Starts as the typeID; the broadcast case without a typeID overwrites it with
            // "broadcast" below, so no null value is ever bound.
            String[] selectionVals = {typeID};
            String[] selectCol;
            String selectionString;

            // Broadcast with a typeID filters on ownerID alone, so it returns that owner's dockets
            // of any type, not only broadcast ones.
            if ((docketType.equals("broadcast")) && (typeID != null)) {
                selectCol = new String[]{"ID", "timeStamp", "type","ownerID"};
                selectionString = "ownerID = ?";
            } else if ((docketType.equals("broadcast")) && (typeID == null)) {
                selectCol = new String[]{"ID", "timeStamp", "type"};
                selectionString = "type = ?";
                selectionVals[0] = docketType;
            } else {
                selectCol = new String[]{"ID", "timeStamp", "type", "channelID"};
                selectionString = "channelID = ?";
            }

            // timeStamp is a TEXT column, so the sort compares strings: values with equal digit
            // counts order numerically, but "900" sorts after "1200". The last argument is the row
            // limit as a string.
            Cursor cursor = db.query(TABLE_Dockets, selectCol, selectionString, selectionVals, null, null, "timeStamp", Integer.toString(n));

            if ((cursor != null) && (cursor.moveToFirst())) {
                do {
                    returnThis.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
            dbLock.release();
        }catch(InterruptedException ie){
            Log.d("docketDB", "getOldestDocketIDs(): error getting semaphore, "+ie.toString());
        }

        return returnThis;
    }

   /**
    * Inserts one image node row using the caller's open database and does not touch dbLock, so it
    * must run while the caller holds the lock, as in newDocket and newDocket2, and inside the
    * caller's transaction if there is one.
    */
   public void newImgJsonToDB(SQLiteDatabase db, JSONObject node, String docketID){
        if ((node==null) || (docketID==null)){
            return;
        }
        String nodeID;
        String timeStamp;
        String URL;
        String format;
        int height;
        int width;
        int cached = 0;

        // ID, timeStamp, URL, format, height and width are all required; if any is missing or
        // unparsable the node is skipped without an error.
        try {
            nodeID = node.getString("ID");
            timeStamp = node.getString("timeStamp");
            URL = node.getString("URL");
            format = node.getString("format");


            // Reading height through getString and parsing accepts both "240" and the number 240,
            // but a value such as "240.5" fails to parse and the whole node is skipped.
            height = Integer.parseInt(node.getString("height"));
            width = Integer.parseInt(node.getString("width"));
        } catch(Exception e){
            return;
        }

        try {

            ContentValues imgNodeValues = new ContentValues();
            imgNodeValues.put("ID",nodeID);
            imgNodeValues.put("docketID",docketID);
            imgNodeValues.put("timeStamp",timeStamp);
            imgNodeValues.put("URL", URL);
            imgNodeValues.put("format",format);
            imgNodeValues.put("height",height);
            imgNodeValues.put("width",width);
            imgNodeValues.put("cached",cached);
            // The row always starts with cached 0 and no localAddress. Because ID is the primary
            // key, inserting an image node ID that already exists fails and insert returns -1
            // rather than throwing.
            db.insert(TABLE_imgNodes, nodeID, imgNodeValues);
        } catch(Exception ie){
            Log.d("docketDB", "newImageJSONtoDB(): error getting semaphore, "+ie.toString());
        }
    }

    /**
     * Replaces one cached docket: its old rows are deleted and the JSON is inserted fresh. Each of
     * the two calls takes the lock on its own, so between them the docket is briefly absent from
     * the cache. A JSON object without "ID" changes nothing.
     */
    public void updateDocket(JSONObject docket){
        String docketID;
        try {
            docketID = docket.getString("ID");
        } catch (Exception e){
            return;
        }

        List<String> docketIDlist = new ArrayList<>();
        docketIDlist.add(docketID);

        // Deleting first is required because the docket, text and image tables key on ID, and a
        // second insert with an existing ID fails.
        deleteDocketList(docketIDlist);
        newDocket(docket);
    }

    /**
     * Bulk form of updateDocket: one locked delete of all the IDs, then one locked transaction
     * inserting every docket.
     */
    public void updateDocketsFromList(List<JSONObject> docketList){
        List<String> docketIDlist = new ArrayList<>();

        for (int i = 0; i < docketList.size(); i++){
            try {
                docketIDlist.add(docketList.get(i).getString("ID"));
            } catch (Exception e){
                // A docket without an ID is left out of the delete but still passed on; newDocket2
                // then returns early for it because ID is a required field.
                Log.d("docketDB","updateDocketsfromList() something went wrong getting the docketIDs: "+e.toString());
            }
        }
        deleteDocketList(docketIDlist);
        newDocketsFromList(docketList);
    }

    /**
     * All dockets are inserted in one transaction on one open database, which avoids a commit per
     * docket. newDocket2 catches its own exceptions, so one malformed docket does not stop the
     * others from being committed.
     */
    public void newDocketsFromList(List<JSONObject> docketList){
        try{
            Log.d("docketDB", "about to acquire semaphore: newDocketsFromList()");
            dbLock.acquire();
            Log.d("docketDB","got the semaphore: newDocketsFromList()");

            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();

            for (int i=0; i<docketList.size(); i++){
                newDocket2(docketList.get(i), db);
            }

            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            dbLock.release();

        } catch(InterruptedException ie){
            Log.d("docketDB","newDocket(): error getting semaphore, "+ie.toString());
        }

    }

    /**
     * Inserts one docket and its nodes under its own lock and transaction. ID, ownerID, title,
     * timeStamp, type and nodeCount are required: if any is missing, or nodeCount does not parse
     * as an integer, it returns before taking the lock. channelID is optional.
     */
    public void newDocket(JSONObject docket){
        Log.d("newDocket",docket.toString());

        String docketID;
        String ownerID;
        String docketTitle;
        String docketTimeStamp;
        String docketType;
        int nodeCount;
        String channelID = null;

        try {
            docketID = docket.getString("ID");
            ownerID = docket.getString("ownerID");
            docketTitle = docket.getString("title");
            docketTimeStamp = docket.getString("timeStamp");
            docketType = docket.getString("type");
            nodeCount = Integer.parseInt(docket.getString("nodeCount"));
        } catch (Exception e){
            return;
        }
        try{
            // A missing channelID throws, and the catch stores null so the column stays empty.
            channelID = docket.getString("channelID");
        } catch (Exception e){
            channelID = null;
        }

        Log.d("docketDB","about to loop through the nodes");
        try{
            Log.d("docketDB", "about to acquire semaphore: newDocket");
            dbLock.acquire();
            Log.d("docketDB","got the semaphore: newDocket");

            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();


            // Nodes are looked up by decimal index key: nodeCount 3 reads "nodes" entries "0", "1"
            // and "2". A missing key, or a missing "nodes" object, skips just that index.
            for(int i=0; i<nodeCount;i++){
                String nodeID = null;
                String nodeType = null;
                String nodeTime = null;
                JSONObject node = null;


                try{
                    node = docket.getJSONObject("nodes").getJSONObject(Integer.toString(i));
                } catch (Exception e){
                    node=null;
                }

                if (node!=null){

                    // ID, type and timeStamp are read together; if any one is missing, all three
                    // are cleared so the node gets no content row.
                    try {
                        nodeID = node.getString("ID");
                        nodeType = node.getString("type");
                        nodeTime = node.getString("timeStamp");
                    } catch(Exception e){
                        nodeID = null;
                        nodeType = null;
                        nodeTime = null;
                    }


                    // Only types "text" and "img" produce a content row; any other type is
                    // recorded in nodeTypeData alone.
                    if ((nodeType != null) && (nodeType.equals("text"))) {
                        String nodeContent = null;
                        try {
                            nodeContent = node.getString("content");
                        } catch (Exception e) {
                            nodeContent = null;
                        }
                        ContentValues textNodeValues = new ContentValues();

                        if (nodeID != null) {
                            textNodeValues.put("ID", nodeID);
                        }
                        if (nodeContent != null) {
                            textNodeValues.put("content", nodeContent);
                        }
                        if (nodeTime != null) {
                            textNodeValues.put("timeStamp", nodeTime);
                        }
                        textNodeValues.put("docketID", docketID);

                        // nodeID is passed as the null-column hack; an empty ContentValues is
                        // never possible here because docketID is always put above.
                        db.insert(TABLE_textNodes, nodeID, textNodeValues);

                    } else if ((nodeType != null) && (nodeType.equals("img"))) {
                        // Runs on the same db, so the image row is part of this transaction and
                        // commits with the rest.
                        newImgJsonToDB(db, node, docketID);
                    }

                    // add to nodeTypeData
                    ContentValues typeNodeValues = new ContentValues();
                    typeNodeValues.put("docketID", docketID);
                    if (nodeID != null) {
                        typeNodeValues.put("ID", nodeID);
                    }
                    if (nodeType != null) {
                        typeNodeValues.put("type", nodeType);
                    }
                    db.insert(TABLE_nodeTypes, docketID, typeNodeValues);
                }
            }

            // Docket data
            ContentValues docketValues = new ContentValues();
            if(docketID!=null){
                docketValues.put("ID", docketID);
            }
            if(ownerID!=null){
                docketValues.put("ownerID", ownerID);
            }
            if(docketTitle!=null){
                docketValues.put("title",docketTitle);
            }
            if(docketTimeStamp!=null){
                docketValues.put("timeStamp",docketTimeStamp);
            }
            // A negative nodeCount skips the node loop above and leaves the nodeCount column
            // empty.
            if(nodeCount>=0){
                docketValues.put("nodeCount",nodeCount);
            }
            if(docketType!=null){
                docketValues.put("type",docketType);
            }
            if (channelID!=null){
                docketValues.put("channelID",channelID);
            }
            // The docket row is inserted after its nodes, but the transaction makes all of them
            // visible together.
            db.insert(TABLE_Dockets,docketID,docketValues);

            // Without setTransactionSuccessful the endTransaction call would roll back every
            // insert made for this docket.
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            dbLock.release();
        } catch(InterruptedException ie){
            Log.d("docketDB","newDocket(): error getting semaphore, "+ie.toString());
        }


    }

    /**
     * Same parsing and inserts as newDocket, but it uses the caller's database and takes neither
     * the lock nor a transaction of its own; newDocketsFromList provides both.
     */
    public void newDocket2(JSONObject docket, SQLiteDatabase db){
        Log.d("newDocket",docket.toString());

        String docketID;
        String ownerID;
        String docketTitle;
        String docketTimeStamp;
        String docketType;
        int nodeCount;
        String channelID = null;

        try {
            docketID = docket.getString("ID");
            ownerID = docket.getString("ownerID");
            docketTitle = docket.getString("title");
            docketTimeStamp = docket.getString("timeStamp");
            docketType = docket.getString("type");
            nodeCount = Integer.parseInt(docket.getString("nodeCount"));
        } catch (Exception e){
            return;
        }
        try{
            channelID = docket.getString("channelID");
        } catch (Exception e){
            channelID = null;
        }

        Log.d("docketDB","about to loop through the nodes");
        // Every exception after the required fields are read is caught and logged here, so rows
        // already inserted for this docket stay in the caller's transaction and are committed with
        // the other dockets.
        try{

            // Index keys follow the same rule as in newDocket: nodeCount 2 reads "0" and "1".
            for(int i=0; i<nodeCount;i++){
                String nodeID = null;
                String nodeType = null;
                String nodeTime = null;
                JSONObject node = null;


                try{
                    node = docket.getJSONObject("nodes").getJSONObject(Integer.toString(i));
                } catch (Exception e){
                    node=null;
                }

                if (node!=null){

                    try {
                        nodeID = node.getString("ID");
                        nodeType = node.getString("type");
                        nodeTime = node.getString("timeStamp");
                    } catch(Exception e){
                        nodeID = null;
                        nodeType = null;
                        nodeTime = null;
                    }


                    // As in newDocket, only "text" and "img" nodes get a content row.
                    if ((nodeType != null) && (nodeType.equals("text"))) {
                        String nodeContent = null;
                        try {
                            nodeContent = node.getString("content");
                        } catch (Exception e) {
                            nodeContent = null;
                        }
                        ContentValues textNodeValues = new ContentValues();

                        if (nodeID != null) {
                            textNodeValues.put("ID", nodeID);
                        }
                        if (nodeContent != null) {
                            textNodeValues.put("content", nodeContent);
                        }
                        if (nodeTime != null) {
                            textNodeValues.put("timeStamp", nodeTime);
                        }
                        textNodeValues.put("docketID", docketID);

                        db.insert(TABLE_textNodes, nodeID, textNodeValues);

                    } else if ((nodeType != null) && (nodeType.equals("img"))) {
                        newImgJsonToDB(db, node, docketID);
                    }

                    // add to nodeTypeData
                    ContentValues typeNodeValues = new ContentValues();
                    typeNodeValues.put("docketID", docketID);
                    if (nodeID != null) {
                        typeNodeValues.put("ID", nodeID);
                    }
                    if (nodeType != null) {
                        typeNodeValues.put("type", nodeType);
                    }
                    // One node-type row per node object found, with docketID as the null-column
                    // hack.
                    db.insert(TABLE_nodeTypes, docketID, typeNodeValues);
                }
            }

            // Docket data
            ContentValues docketValues = new ContentValues();
            if(docketID!=null){
                docketValues.put("ID", docketID);
            }
            if(ownerID!=null){
                docketValues.put("ownerID", ownerID);
            }
            if(docketTitle!=null){
                docketValues.put("title",docketTitle);
            }
            if(docketTimeStamp!=null){
                docketValues.put("timeStamp",docketTimeStamp);
            }
            if(nodeCount>=0){
                docketValues.put("nodeCount",nodeCount);
            }
            if(docketType!=null){
                docketValues.put("type",docketType);
            }
            if (channelID!=null){
                docketValues.put("channelID",channelID);
            }
            // Duplicate docket IDs fail here without throwing, because insert returns -1 on a
            // constraint error.
            db.insert(TABLE_Dockets,docketID,docketValues);

        } catch(Exception e){
            Log.d("docketDB","newDocket2(): error doing stuff: "+e.toString());
        }


    }

    /**
     * Accepts a map of dokkitIDs with the corresponding update timestamp. Checks the cache to see if any are missing or out of date.
     * Returns a String list of the IDs
     */

    public List<String> updateFilter(Map<String, String> idMap){
        // Runs one query per map entry while holding the lock for the whole loop, so the cost
        // grows with the size of the map.
        List<String> returnThis = new ArrayList<>();

        String selectCol[];

        try{
            Log.d("docketDB", "about to acquire semaphore: updateFilter");
            dbLock.acquire();
            Log.d("docketDB","got the semaphore: updateFilter");

            SQLiteDatabase db = this.getReadableDatabase();
            selectCol = new String[]{"ID", "timeStamp"};

            // Each entry maps a docket ID to the incoming timestamp string, which must parse as a
            // long when a cached row exists.
            for (Map.Entry<String,String> entry : idMap.entrySet()){
                String dokkitID = entry.getKey();
                String timeStamp = entry.getValue();

                Cursor cursor = db.query(TABLE_Dockets, selectCol, "ID=?", new String[]{dokkitID}, null, null, null, null);

                if ((cursor != null) && (cursor.moveToFirst())) {

                    String oldTime;

                    try {
                        // timeStamp is the second selected column, so this resolves to index 1.
                        int temp = cursor.getColumnIndex("timeStamp");
                        oldTime = cursor.getString(temp);
                    } catch (Exception e) {
                        oldTime = cursor.toString();
                    }

                    // Both timestamps must parse as long. A docket is listed when the incoming
                    // value is greater: 1500 against a cached 1200 is listed, while equal values
                    // are not.
                    if (Long.parseLong(timeStamp) > Long.parseLong(oldTime)) {
                        returnThis.add(dokkitID); // if the new timestamp is newer than the cached one, add the dokkitID to a query list
                    }

                } else {
                    // An ID with no cached row is always listed, whatever its timestamp.
                    returnThis.add(dokkitID); // if there is no docket in the DB, add the dokkitID to a query list
                }
                // Each per-entry cursor is closed before the next query.
                cursor.close();
            }
            db.close();
            dbLock.release();
        } catch(InterruptedException ie){
            Log.d("docketDB", "newImageJSONtoDB(): error getting semaphore, "+ie.toString());
        }

        return returnThis;
    }

    /**
     * Accepts a list of dokketIDs and returns the timestamps for each
     */

    public Map<String, Long> getTimeStampsFromList(List<String> dokkitIDs) {
        // Returns cached timestamps keyed by docket ID; IDs with no cached row are simply absent,
        // and repeated IDs collapse to one key.
        Map<String, Long> returnThis = new ArrayMap<>();

        try{
            Log.d("docketDB", "about to acquire semaphore: getTimeStampsFromList()");
            dbLock.acquire();
            Log.d("docketDB","got the semaphore: getTimeStampsFromList()");

            SQLiteDatabase db = this.getReadableDatabase();

            String[] selectCol = {"ID", "timeStamp"};

            List<String> tempQs = new ArrayList<>();
            // this is a bit klugey
            String[] whereArgs = new String[dokkitIDs.size()];

            // One placeholder per ID, in list order: three IDs give "ID IN ( ?,?,?)".
            for (int i=0; i<dokkitIDs.size();i++){
                tempQs.add("?");
                whereArgs[i] = dokkitIDs.get(i);
            }

            String whereClause = "ID IN ( ";
            whereClause += TextUtils.join(",",tempQs);
            whereClause += ")";

            Cursor cursor = db.query(TABLE_Dockets,selectCol,whereClause,whereArgs,null,null,null,null);

            if ((cursor != null) && (cursor.moveToFirst())){
                do{
                    // Long.decode also accepts a "0x" or "#" prefix and reads a leading zero as
                    // octal, so a stored "010" becomes 8 rather than 10.
                    returnThis.put(cursor.getString(0), Long.decode(cursor.getString(1)));
                } while (cursor.moveToNext());
            }
            cursor.close();

            db.close();
            dbLock.release();
        }catch(InterruptedException ie){
            Log.d("docketDB","getTimeStampsFromList(): error getting semaphore: "+ie.toString());
        }

        return returnThis;

    }

    /**
     * Count the number of instances of dID found in the database docket table
     */

    public int dokkitIDcount(String did){
        // ID is the primary key, so the count is 0 or 1; an interrupted wait for the lock also
        // yields 0.
        int count;
        try{
            Log.d("docketDB", "about to acquire semaphore: dokkitIDcount");
            dbLock.acquire();
            Log.d("docketDB","got the semaphore: dokkitIDcount");
            SQLiteDatabase db = this.getReadableDatabase();
            String[] selectCol = {"ID"};
            Cursor cursor = db.query(TABLE_Dockets, selectCol, "ID=?", new String[]{did}, null, null, null, null);

            if ((cursor != null) && (cursor.moveToFirst())) {
                // getCount gives the number of matching rows; moveToFirst only confirms there is
                // at least one.
                count = cursor.getCount();
                cursor.close();
                db.close();
                dbLock.release();
            } else {
                cursor.close();
                db.close();
                dbLock.release();
                count=0;
            }

        } catch(InterruptedException ie){
            Log.d("docketDB", "newImageJSONtoDB(): error getting semaphore, "+ie.toString());
            count=0;
        }

        return count;
    }

    /**
     * Returns a list of newest dokkitIDs up to maxReturn from the database for a given channel ID or "broadcast".
     */

    public List<String> getNewestDockets(String channelID, int maxReturn) {
        // Returns up to maxReturn docket IDs, newest first. The word "broadcast" selects dockets
        // by type; any other value is matched against channelID.
        List<String> returnThis = new ArrayList<>();

        try{
            Log.d("docketDB", "about to acquire semaphore: getNewestDockets");
            dbLock.acquire();
            Log.d("docketDB", "got the semaphore: getNewestDockets");

            SQLiteDatabase db = this.getReadableDatabase();

            // The same string is bound in both cases: for "broadcast" it fills the type
            // placeholder, otherwise the channelID placeholder.
            String[] selectionVals = {channelID};
            String[] selectCol;
            String selectionString;

            if ((channelID != null) && (channelID.equals("broadcast"))){
                selectCol = new String []{"ID","timeStamp","type"};
                selectionString = "type = ?";
            } else {
                selectCol = new String []{"ID","timeStamp","type","channelID"};
                selectionString = "channelID = ?";
            }

            // "timeStamp DESC" sorts the TEXT column as strings, so values of equal length order
            // newest first; the last argument caps the number of rows.
            Cursor cursor = db.query(TABLE_Dockets, selectCol, selectionString,selectionVals,null,null,"timeStamp DESC", Integer.toString(maxReturn));

            if ((cursor != null) && (cursor.moveToFirst())){
                do {
                    returnThis.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
            dbLock.release();
        } catch(InterruptedException ie){
            Log.d("docketDB", "newImageJSONtoDB(): error getting semaphore, "+ie.toString());
        }

        return returnThis;
    }

    /**
     * Reads one image node by its ID under the lock; returns null for a null ID, an ID with no
     * row, or an interrupted wait.
     */
    public DocketImgNode buildImgNodeFromID(String nodeID){

        DocketImgNode newImgNode;
        if (nodeID == null){
            return null;
        } else {
            newImgNode = new DocketImgNode();
        }

        try{
            Log.d("docketDB", "about to acquire semaphore: buildImgNodeFromID");
            dbLock.acquire();
            Log.d("docketDB", "got the semaphore: buildImgNodeFromID");

            SQLiteDatabase db = this.getReadableDatabase();
            String[] selectCol = {"ID","docketID","timeStamp","URL","format","height","width","cached","localAddress"};

            String selectionString = "ID=?";
            String[] selectionVals = {nodeID};

            Cursor cursor2 = db.query(TABLE_imgNodes, selectCol, selectionString, selectionVals, null, null, null);

            // Column indexes follow selectCol: 1 docketID, 3 URL, 4 format, 5 height, 6 width, 7
            // cached, 8 localAddress; the stored timeStamp at index 2 is not copied onto the node.
            if ((cursor2 != null) && (cursor2.moveToFirst())) {

                newImgNode.setType("img");
                newImgNode.setID(nodeID);
                newImgNode.setDocketID(cursor2.getString(1));
                newImgNode.setURL(cursor2.getString(3));
                newImgNode.setFormat(cursor2.getString(4));
                newImgNode.setHeight(cursor2.getInt(5));
                newImgNode.setWidth(cursor2.getInt(6));

                int cached = cursor2.getInt(7);

                // A cached value other than 0 or 1 leaves imgCached unset here; localAddress is
                // read only when cached is 1.
                if (cached == 0) {
                    newImgNode.imgCached = false;
                } else if (cached == 1) {
                    newImgNode.imgCached = true;
                    newImgNode.setLocalAddress(cursor2.getString(8));
                }

                cursor2.close();
                db.close();
                dbLock.release();

            } else {
                cursor2.close();
                db.close();
                dbLock.release();
                newImgNode = null;
            }


        } catch(InterruptedException ie) {
            Log.d("docketDB", "newImageJSONtoDB(): error getting semaphore, " + ie.toString());
            newImgNode = null;
        }

        return  newImgNode;
    }

    /**
     * Reads one text node by its ID under the lock; returns null for a null ID, a missing row, or
     * an interrupted wait.
     */
    public DocketTextNode buildTextNodeFromID(String nodeID){
        DocketTextNode newTextNode;
        if (nodeID == null){
            return null;
        } else {
            newTextNode = new DocketTextNode();
        }
        try{
            Log.d("docketDB", "about to acquire semaphore: buildTextNodeFromID");
            dbLock.acquire();
            Log.d("docketDB", "got the semaphore: buildTextNodeFromID");

            SQLiteDatabase db = this.getReadableDatabase();
            String[] selectCol = {"ID","docketID","content","timeStamp"};
            String selectionString = "ID=?";
            String[] selectionVals = {nodeID};

            Cursor cursor2 = db.query(TABLE_textNodes, selectCol, selectionString, selectionVals, null, null, null);

            if ((cursor2 != null) && (cursor2.moveToFirst())) {

                // Indexes follow selectCol: 1 docketID and 2 content; the stored timeStamp is not
                // copied onto the node.
                newTextNode.setType("text");
                newTextNode.setID(nodeID);
                newTextNode.setContent(cursor2.getString(2));
                newTextNode.setDocketID(cursor2.getString(1));

                cursor2.close();
                db.close();
                dbLock.release();

            } else {
                cursor2.close();
                db.close();
                dbLock.release();
                return null;
            }


        } catch(InterruptedException ie) {
            Log.d("docketDB", "newImageJSONtoDB(): error getting semaphore, " + ie.toString());
            return null;
        }

        return newTextNode;

    }

    /**
     * Builds one docket with a separate query for each node after the docket and node-type
     * queries, so a docket with n nodes costs n plus 2 queries; returns null if the ID is not
     * cached or the wait is interrupted.
     */
    public Docket buildDocketFromID1(String did){
        Docket returnThis= null;

        try{
            dbLock.acquire();
            SQLiteDatabase db = this.getReadableDatabase();
            String[] selectCol = {"ID","ownerID","title","timeStamp","nodeCount","type","channelID"};
            String selectionString = "ID=?";
            String[] selectionVals = {did};

            Cursor cursor = db.query(TABLE_Dockets, selectCol,selectionString,selectionVals,null,null,null);

            if (cursor!=null && cursor.moveToFirst()){

                returnThis = new Docket();

                returnThis.setID(cursor.getString(0));
                returnThis.setOwnerID(cursor.getString(1));
                returnThis.setTitle(cursor.getString(2));
                returnThis.setTimeStamp(cursor.getString(3));

                String type = cursor.getString(5);
                returnThis.setType(type);

                // channelID is only copied for dockets whose type is "channel"; broadcast dockets
                // leave it unset.
                if (type.equals("channel")){
                    returnThis.setChannelID(cursor.getString(6));
                }

                // getting the individual nodes:
                String[] selectCol1 = {"docketID","ID","type"};

                selectionString = "docketID=?";
                String[] selectionVals1 = {did};

                // Nodes are added in the order the node-type rows come back; no ORDER BY is given.
                Cursor cursor1 = db.query(TABLE_nodeTypes, selectCol1, selectionString, selectionVals1, null, null, null);
                if ((cursor1 != null) && (cursor1.moveToFirst())) {

                    do {
                        // create a new node object and assign it to the docket

                        String nodeID = cursor1.getString(1);

                        if ("text".equals(cursor1.getString(2))) {

                            // read on the database this method already holds: the node builders
                            // take dbLock themselves, and it is not reentrant
                            Cursor textCursor = db.query(TABLE_textNodes, new String[]{"ID","docketID","content","timeStamp"}, "ID=?", new String[]{nodeID}, null, null, null);
                            // The map builder is reused for a single row, and the node is taken
                            // back out by its ID; a node-type row whose content row is missing
                            // adds nothing.
                            DocketTextNode newNode = buildTextNodeMapFromCursor(textCursor).get(nodeID);
                            textCursor.close();
                            if (newNode!=null){
                                returnThis.addNode(newNode);
                            }

                        } else if ("img".equals(cursor1.getString(2))) {

                            // Same single-row lookup for image nodes, on the database already
                            // opened under this method's lock.
                            Cursor imgCursor = db.query(TABLE_imgNodes, new String[]{"ID","docketID","timeStamp","URL","format","height","width","cached","localAddress"}, "ID=?", new String[]{nodeID}, null, null, null);
                            DocketImgNode newNode = buildImgNodeMapFromCursor(imgCursor).get(nodeID);
                            imgCursor.close();
                            if (newNode !=null) {
                                returnThis.addNode(newNode);
                            }
                        }

                    } while (cursor1.moveToNext());
                }
                cursor1.close();

                cursor.close();
                db.close();
                dbLock.release();

            } else {
                // can't find the ID in the database - return null
                cursor.close();
                db.close();
                dbLock.release();
                return null;
            }

        } catch(InterruptedException ie) {
            Log.d("docketDB", "newImageJSONtoDB(): error getting semaphore, " + ie.toString());
            return null;
        }

        return returnThis;
    }

    /**
     * Turns every row of a text node cursor into a DocketTextNode keyed by node ID. It expects the
     * columns in the order ID, docketID, content; a null or empty cursor gives an empty map. It
     * neither closes the cursor nor takes the lock, so the caller does both.
     */
    public Map<String, DocketTextNode> buildTextNodeMapFromCursor(Cursor textNodeCursor){
        Map<String, DocketTextNode> returnThis = new ArrayMap<>();

        if ((textNodeCursor != null) && (textNodeCursor.moveToFirst())){
            do{
                DocketTextNode newTextNode = new DocketTextNode();
                newTextNode.setType("text");
                newTextNode.setID(textNodeCursor.getString(0));
                newTextNode.setContent(textNodeCursor.getString(2));
                newTextNode.setDocketID(textNodeCursor.getString(1));
                // Keyed by node ID, so a later row with the same ID replaces the earlier one.
                returnThis.put(textNodeCursor.getString(0), newTextNode);

            } while (textNodeCursor.moveToNext());
        }

        return returnThis;
    }

    /**
     * Same pattern for image nodes. It expects the columns in the order ID, docketID, timeStamp,
     * URL, format, height, width, cached, localAddress, as every caller selects them, and leaves
     * closing the cursor and locking to the caller.
     */
    public Map<String,DocketImgNode> buildImgNodeMapFromCursor(Cursor imgNodeCursor){

        Map<String,DocketImgNode> returnThis = new ArrayMap<>();

        if ((imgNodeCursor != null) && (imgNodeCursor.moveToFirst())){
            do{
                DocketImgNode newImgNode = new DocketImgNode();
                newImgNode.setType("img");
                newImgNode.setID(imgNodeCursor.getString(0));
                newImgNode.setDocketID(imgNodeCursor.getString(1));
                newImgNode.setURL(imgNodeCursor.getString(3));
                newImgNode.setFormat(imgNodeCursor.getString(4));
                newImgNode.setHeight(imgNodeCursor.getInt(5));
                newImgNode.setWidth(imgNodeCursor.getInt(6));
                int cached = imgNodeCursor.getInt(7);
                // cached 1 also copies localAddress; any value other than 0 or 1 sets neither
                // field.
                if (cached == 0) {
                    newImgNode.imgCached = false;
                } else if (cached == 1) {
                    newImgNode.imgCached = true;
                    newImgNode.setLocalAddress(imgNodeCursor.getString(8));
                }
                returnThis.put(imgNodeCursor.getString(0), newImgNode);
            } while (imgNodeCursor.moveToNext());
        }

        return  returnThis;
    }

    /**
     * Builds one docket using four queries in total regardless of node count: the docket row, all
     * its text nodes, all its image nodes, and its node-type rows. The wait for the lock cannot be
     * interrupted, so this method never gives up waiting. Returns null when the ID is not cached.
     */
    public Docket buildDocketFromID(String did){

        Docket returnThis= null;

        dbLock.acquireUninterruptibly();
        SQLiteDatabase db = this.getReadableDatabase();
        String[] selectCol = {"ID","ownerID","title","timeStamp","nodeCount","type","channelID"};
        String selectionString = "ID=?";
        String[] selectionVals = {did};

        Cursor docketCursor = db.query(TABLE_Dockets, selectCol,selectionString,selectionVals,null,null,null);

        if (docketCursor!=null && docketCursor.moveToFirst()){

            returnThis = new Docket();

            returnThis.setID(docketCursor.getString(0));
            returnThis.setOwnerID(docketCursor.getString(1));
            returnThis.setTitle(docketCursor.getString(2));
            returnThis.setTimeStamp(docketCursor.getString(3));

            String type = docketCursor.getString(5);
            returnThis.setType(type);

            if (type.equals("channel")){
                returnThis.setChannelID(docketCursor.getString(6));
            }

            // get all text nodes for this docket as a map
            String[] textNodeSelectCol = {"ID","docketID","content","timeStamp"};
            String textNodeSelectionString = "docketID=?";
            String[] textNodeSelectionVals = {did};
            // All text nodes of the docket are fetched at once by docketID and kept in a map, so
            // the node-type loop below only does map lookups.
            Cursor textNodeCursor = db.query(TABLE_textNodes,textNodeSelectCol,textNodeSelectionString,textNodeSelectionVals,null,null,null);

            Map<String,DocketTextNode> textNodeMap = buildTextNodeMapFromCursor(textNodeCursor);
            textNodeCursor.close();


            // get all img nodes for this docket as a map
            String[] imgNodeSelectCol = {"ID","docketID","timeStamp","URL","format","height","width","cached","localAddress"};
            String imgNodeSelectionString = "docketID=?";
            String[] imgNodeSelectionVals = new String[1];
            imgNodeSelectionVals[0]=did;
            Cursor imgNodeCursor = db.query(TABLE_imgNodes,imgNodeSelectCol,imgNodeSelectionString,imgNodeSelectionVals,null,null,null);
            Map<String,DocketImgNode> imgNodeMap = buildImgNodeMapFromCursor(imgNodeCursor);
            imgNodeCursor.close();

            // for each node add the DocketNode object to the docket
            String[] selectCol1 = {"docketID","ID","type"};

            selectionString = "docketID=?";
            String[] selectionVals1 = {did};

            // The node-type rows decide which fetched nodes are attached and in what order; a
            // fetched node with no node-type row is never added.
            Cursor nodeTypeCursor = db.query(TABLE_nodeTypes, selectCol1, selectionString, selectionVals1, null, null, null);
            if ((nodeTypeCursor != null) && (nodeTypeCursor.moveToFirst())) {

                do {
                    String nodeID = nodeTypeCursor.getString(1);

                    if ("text".equals(nodeTypeCursor.getString(2))) {

                        DocketTextNode newNode = textNodeMap.get(nodeID);
                        // A node-type row whose content row is missing is skipped.
                        if (newNode!=null){
                            returnThis.addNode(newNode);
                        }

                    } else if ("img".equals(nodeTypeCursor.getString(2))) {

                        DocketImgNode newNode = imgNodeMap.get(nodeID);
                        if (newNode !=null) {
                            returnThis.addNode(newNode);
                        }
                    }

                } while (nodeTypeCursor.moveToNext());
            }
            nodeTypeCursor.close();

            docketCursor.close();
            db.close();
            dbLock.release();

        } else {
            // can't find the ID in the database - return null
            docketCursor.close();
            db.close();
            dbLock.release();
            return null;
        }

    return returnThis;
    }

    /**
     * This method takes a list of DocketIDs and returns a hash with those IDs with an associated Docket object
     */

    public Map<String, Docket> buildDocketMapFromIDlist(List<String> docketIDlist){
        // Start time for the step timings logged below; it plays no part in the result.
        Long startTime = System.currentTimeMillis();
        Map<String, Docket> returnThis = new HashMap<>();

        // Holds the dockets, still without nodes, between step 1 and step 3; returnThis is filled
        // only in step 3.
        Map<String, Docket> tempDocketHash = new HashMap<>();
        try{
            int dbHits = 0;
            Log.d("docketDB", "about to acquire semaphore: buildDocketMapFromIDList");
            dbLock.acquire();
            Log.d("docketDB", "got the semaphore: buildDocketMapFromIDList");

            SQLiteDatabase db;
            // If the database cannot be opened, the permit is released before returning an empty
            // map so other methods are not blocked.
            try{
                db = this.getReadableDatabase();
            } catch(Exception e){
                dbLock.release();
                return returnThis;
            }

            // step 1 -- get the dockets
            String[] docketSelectCol = {"ID","ownerID","title","timeStamp","nodeCount","type","channelID"};
            String docketSelectionString = "ID=?";
            // One OR term per requested ID: three IDs give "ID=? OR ID=? OR ID=?". IDs that are
            // not cached simply match no row and are absent from the result.
            for (int i=0; i<docketIDlist.size()-1;i++){
                docketSelectionString+=" OR ID=?";
            }
            String[] docketSelectionVals = new String[docketIDlist.size()];
            for (int i=0; i< docketIDlist.size(); i++){
                docketSelectionVals[i]=docketIDlist.get(i);
            }
            Cursor docketCursor = db.query(TABLE_Dockets,docketSelectCol,docketSelectionString,docketSelectionVals,null,null,null);
            // dbHits counts queries for the log: three shared queries plus one node-type query per
            // docket found, so five IDs with four cached gives 7.
            dbHits++;
            // docketCursor now has all the requested dockets

            List<String> docketIDs = new ArrayList<>();
            // build the initial hash with dokkits (needs to have a true empty list state before child node structures are added)
            if (docketCursor != null && docketCursor.moveToFirst()) {
                do {
                    Docket newDocket = new Docket();

                    // we use this a lot, so it makes sense to have a local copy
                    String did = docketCursor.getString(0);
                    docketIDs.add(did);

                    newDocket.setID(docketCursor.getString(0));
                    newDocket.setOwnerID(docketCursor.getString(1));
                    newDocket.setTitle(docketCursor.getString(2));
                    newDocket.setTimeStamp(docketCursor.getString(3));
                    String type = docketCursor.getString(5);
                    newDocket.setType(type);

                    // As in the single-docket builders, channelID is set only for type "channel".
                    if (type.equals("channel")) {
                        newDocket.setChannelID(docketCursor.getString(6));
                    }

                    // adds empty docket to the hash
                    tempDocketHash.put(did, newDocket);
                } while (docketCursor.moveToNext());
            }

            Long hashTime = System.currentTimeMillis();
            Log.d("logTimer", "docketHash: - finished step 1: "+Long.toString(hashTime - startTime));


            // step 2 -- get the text and img nodes

            // for textNodes --
            String[] textNodeSelectCol = {"ID","docketID","content","timeStamp"};
            List<String> tempQs = new ArrayList<>();
            String[] whereArgs = new String[docketIDlist.size()];
            for (int i=0; i<docketIDlist.size();i++){
                tempQs.add("?");
                whereArgs[i] = docketIDlist.get(i);
            }

            String whereClause = "docketID IN ( ";
            whereClause += TextUtils.join(",",tempQs);
            whereClause += ")";

            // Text nodes for every requested docket come back in one query and are keyed by node
            // ID, so step 3 can attach them with map lookups.
            Cursor textNodeCursor = db.query(TABLE_textNodes,textNodeSelectCol,whereClause,whereArgs,null,null,null);
            dbHits++;
            Map<String,DocketTextNode> textNodeMap = buildTextNodeMapFromCursor(textNodeCursor);
            textNodeCursor.close();



            // for imgNodes --
            String[] imgNodeSelectCol = {"ID","docketID","timeStamp","URL","format","height","width","cached","localAddress"};

            // The image query reuses the same IN clause and arguments, since both node tables name
            // their docket column docketID.
            Cursor imgNodeCursor = db.query(TABLE_imgNodes,imgNodeSelectCol,whereClause,whereArgs,null,null,null);
            dbHits++;
            Map<String,DocketImgNode> imgNodeMap = buildImgNodeMapFromCursor(imgNodeCursor);
            imgNodeCursor.close();

            // we should now have two Map<String, node> objects that contain the requested nodes

            Long tempHashTime = System.currentTimeMillis();
            Log.d("logTimer","docketHash: finished step 2: "+Long.toString(tempHashTime-hashTime));
            hashTime = tempHashTime;

            // step 3 - match dokkits with nodeTypes and add to that structure

            if ((docketCursor != null) && (docketCursor.moveToFirst())) {
                do {

                    // get the ID
                    String did = docketCursor.getString(0);

                    // retrieve the docket from the tempHash
                    Docket newDocket = tempDocketHash.get(did);

                    // add the types (image / text)
                    String[] typeSelectCol = {"docketID","ID","type"};
                    String typeSelectionString = "docketID=?";
                    String[] typeSelectionVals = {did};
                    // One node-type query per docket; node order within a docket follows the order
                    // these rows come back.
                    Cursor nodeTypeCursor = db.query(TABLE_nodeTypes, typeSelectCol, typeSelectionString, typeSelectionVals, null, null, null);
                    dbHits++;
                    if ((nodeTypeCursor != null) && (nodeTypeCursor.moveToFirst())) {

                        do {
                            String nodeID = nodeTypeCursor.getString(1);

                            if ("text".equals(nodeTypeCursor.getString(2))) {

                                DocketTextNode newNode = textNodeMap.get(nodeID);
                                if (newNode!=null){
                                    newDocket.addNode(newNode);
                                }

                            } else if ("img".equals(nodeTypeCursor.getString(2))) {

                                DocketImgNode newNode = imgNodeMap.get(nodeID);
                                if (newNode !=null) {
                                    newDocket.addNode(newNode);
                                }
                            }

                        } while (nodeTypeCursor.moveToNext());
                    }
                    nodeTypeCursor.close();
                    // A docket enters the returned map only here, after its nodes are attached.
                    returnThis.put(did,newDocket);

                } while (docketCursor.moveToNext());

            }


            Log.d("logTimer","docketDB.buildDocketMapFromIDList() - db queries: "+Integer.toString(dbHits));

            // The docket cursor stays open until step 3 has finished with it, and is closed only
            // then.
            docketCursor.close();
            db.close();
            dbLock.release();

            tempHashTime = System.currentTimeMillis();
            Log.d("logTimer","docketHash: finished step 3: "+Long.toString(tempHashTime-hashTime));
            Log.d("logTimer", "docketHash: total time: "+Long.toString(tempHashTime-startTime));

        } catch (InterruptedException ie){
            Log.d("docketDB","newImageJSONtoDB(): error getting semaphore, "+ie.toString());
        }
        return returnThis;
    }
}
