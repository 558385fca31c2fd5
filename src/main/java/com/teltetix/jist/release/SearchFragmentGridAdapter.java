/*
 * Backs a grid of search results, each row showing a profile picture, name, handle, ID,
 * description and a subscribe toggle. Each row's data comes from the ProfilePicContainer, looked
 * up by the IDs in resultIDs, plus a subscription-state map read from the database at construction
 * and again whenever the container is swapped. Tapping the toggle sends a change request through
 * APIconnector. Its reply reaches subModHandler, which records the new state in the map and the
 * database, tells the update registry and redraws. setProfilePicContainer must be called before
 * the grid is first drawn, because getView reads resultPics directly.
 */
package com.teltetix.jist.release;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SearchFragmentGridAdapter extends ArrayAdapter<String> {
    ProfilePicContainer resultPics;
    List<String> resultIDs;
    DBconnector dbConnector;
    Activity activity;
    int screenWidth;
    Handler imgDownloadHandler;
    Handler subModHandler;
    /**
     * Maps each result ID to its state string, such as "unaffiliated" or "subscriber". getView
     * reads it to draw the toggle, and parseModificationResult overwrites entries from server
     * replies.
     */
    Map<String,String> subscriptionStatus;
    DBupdateEventListenerRegistry dbUpdaterRegistry;
    DBupdateEventListener dbUpdater;

    public SearchFragmentGridAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
        super(context, textViewResourceId, objects);
        dbConnector = new DBconnector(context);
        resultIDs = objects;
        // Rebuilt in switchProfileContainers together with resultIDs, so both describe the same
        // result set.
        subscriptionStatus = dbConnector.getSearchSubscriptionMap(resultIDs);

        // Created with no looper argument, so messages run on the thread that constructs the
        // adapter. getProfileImage hands it to every picture whose download is pending, and a
        // message with arg1 of 1 redraws the grid so the fetched bitmap can be shown.
        imgDownloadHandler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                switch(msg.arg1){
                case 1: // data download success
                    notifyDataSetChanged();
                    break;
                }
            }
        };

        // Receives the reply to a subscription change. Only what == 1 is handled, and its obj is
        // cast to the JSONObject reply.
        subModHandler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                switch(msg.what){
                case 1:
                    parseModificationResult((JSONObject)msg.obj);
                    break;
                }
            }
        };

        dbUpdaterRegistry = new DBupdateEventListenerRegistry();
        // Both subscription events only redraw the grid; the in-memory subscription map is not
        // reloaded here.
        dbUpdater = new DBupdateEventListener(){
                public void onUpdateChannelSubscriptions(){
                    Log.d("channelSelector","in gridAdapter");
                    notifyDataSetChanged();
                }
                public void onUpdateBroadcastSubscriptions(){
                    notifyDataSetChanged();
                }

            };
        dbUpdaterRegistry.registerListener(dbUpdater);
    }

    public void setProfilePicContainer(ProfilePicContainer pics){
        resultPics = pics;
    }

    public void setActivity(Activity activity){
        this.activity = activity;
    }

    public void setScreenWidth(int width){
        screenWidth = width;
    }

    /**
     * Swaps in a new result set. The IDs and the subscription map are rebuilt from the new
     * container before the old container's views are destroyed. A null argument leaves everything
     * unchanged.
     */
    public void switchProfileContainers(ProfilePicContainer newContainer){
        if(newContainer != null){
            ProfilePicContainer temp = resultPics;
            resultPics = newContainer;
            resultIDs = newContainer.getIDs();
            subscriptionStatus = dbConnector.getSearchSubscriptionMap(resultIDs);
            temp.destroyView();
        }
    }

    @Override
    public View getView(int itemPosition, View convertView, ViewGroup parent){
        Log.d("searchAdapter", "getView() itemPos: " + Integer.toString(itemPosition));
        // A recycled view still carries the previous row's text, visibility and listener, so every
        // field is set again below, including hiding and clearing the handle when there is none.
        View v = convertView; // reuse views

        if(v == null){
            LayoutInflater vi;
            vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.search_result_layout, null);
        }

        // The position indexes resultIDs, and the picture is then fetched from the current
        // container by that ID.
        ProfilePic itemPic = resultPics.getUserPic(resultIDs.get(itemPosition));

        SquareImageView resultPic = (SquareImageView) v.findViewById(R.id.resultPic);
        getProfileImage(resultPic,itemPic);

        TextView displayName = (TextView) v.findViewById(R.id.displayName);
        displayName.setText(itemPic.displayName);

        TextView userID = (TextView) v.findViewById(R.id.userID);
        TextView atHandleView = (TextView) v.findViewById(R.id.atHandle);
        final String itemID = itemPic.userID;
        final String atHandle = itemPic.atHandle;

        // Users show "@handle" and "userID: …"; any other profile type shows "%handle" and
        // "channelID: …".
        if(itemPic.profileType.equals("user")){
            if(atHandle != null){
                atHandleView.setVisibility(View.VISIBLE);
                atHandleView.setText("@"+atHandle);
            }
            else{
                atHandleView.setVisibility(View.GONE);
                atHandleView.setText("");
            }
            userID.setText("userID: " + itemID);
        }
        else{
            if(atHandle != null){
                atHandleView.setVisibility(View.VISIBLE);
                atHandleView.setText("%"+atHandle);
            }
            else{
                atHandleView.setVisibility(View.GONE);
                atHandleView.setText("");
            }
            userID.setText("channelID: " + itemID);
        }

        TextView description = (TextView) v.findViewById(R.id.description);
        description.setText(itemPic.description);

        String subStat = subscriptionStatus.get(itemID);
        Log.d("searchAdapter","subStatus: " + itemID + ":" + subStat);

        SquareImageView subscribeButton = (SquareImageView) v.findViewById(R.id.subscribeButton);
        // Only "unaffiliated" and "subscriber" set the toggle's background, to unchecked and
        // checked respectively; the other states leave the background as it was.
        if(subStat.equals("unaffiliated"))
            subscribeButton.setBackgroundResource(android.R.drawable.checkbox_off_background);
        else if(subStat.equals("waitlist")){}
        else if(subStat.equals("subscriber"))
            subscribeButton.setBackgroundResource(android.R.drawable.checkbox_on_background);
        else if(subStat.equals("operator")){}

        // A new listener is attached on every bind so that it captures this row's itemID rather
        // than the ID the recycled view showed before.
        subscribeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    modifySubscriptionStatus(itemID);
                }});


        if(itemPosition == resultIDs.size()-1){
            View endSpacer = v.findViewById(R.id.separator);
        }

        return v;
    }

    /**
     * Asks the picture for a bitmap a quarter of the screen width wide; for example, 1080 px gives
     * 270. If none is ready, a placeholder is shown (a six-character ID gets the user image, any
     * other length the channel image), and a download starts whose handler later redraws the grid.
     */
    public void getProfileImage(SquareImageView img, ProfilePic pic){
        Bitmap imgBit = pic.getBitmap(activity, screenWidth/4);
        if(imgBit != null){
            img.setImageBitmap(imgBit);
        }
        else{
            if(pic.userID.length() == 6){ // user
                img.setImageResource(R.drawable.unknown_user);
                pic.setViewNotifier(imgDownloadHandler);
                pic.downloadImage(activity);
            }
            else{ // channel
                img.setImageResource(R.drawable.unknown_channel);
                pic.setViewNotifier(imgDownloadHandler);
                pic.downloadImage(activity);
            }
        }
    }

    /**
     * Builds a toggle request: a current state of "unaffiliated" asks for "subscriber", and any
     * other state asks for "unaffiliated". For example, ID x stored as "subscriber" sends
     * currentSubscription "subscriber" and requestedSubscription "unaffiliated". An ID with no
     * state or an empty state sends nothing.
     */
    public void modifySubscriptionStatus(final String itemID){
        String status = subscriptionStatus.get(itemID);
        String type = resultPics.getUserPic(itemID).profileType;
        if(status == null || status.length() == 0)
            return;

        JSONObject payload = new JSONObject();
        try{
            // A profile type other than user or channel leaves subscriptionType out of the
            // payload.
            if(type.equals("user"))
                payload.put("subscriptionType","broadcast");
            else if(type.equals("channel"))
                payload.put("subscriptionType","channel");
            payload.put("subscriptionID",itemID);
            payload.put("currentSubscription",status);
            if(status.equals("unaffiliated"))
                payload.put("requestedSubscription","subscriber");
            else
                payload.put("requestedSubscription","unaffiliated");

        }catch(Exception e){
            Log.d("searchAdapter","modifySubscriptionStatus(): error setting up json: " + e.toString());
        }

        // The request is sent even if building the payload failed part way, and the reply is
        // routed to subModHandler.
        APIconnector api = new APIconnector(activity);
        api.setAPIendpoint("subscriptions");
        api.setHandler(subModHandler);
        api.connectPayload(payload);
        api.execute();
    }

    /**
     * Applies the server's answer. getString throws on a missing key and the exception is
     * swallowed, so every field after that key stays null and the check below rejects the whole
     * reply.
     */
    public void parseModificationResult(JSONObject serverResult){
        Log.d("searchAdapter","parseModificationResult(): " + serverResult.toString());
        String subStatus = null;
        String subType = null;
        String itemID = null;
        String newSubStatus = null;

        try{
            subStatus = serverResult.getString("requestStatus");
            subType = serverResult.getString("subscriptionType");
            itemID = serverResult.getString("subscriptionID");
            newSubStatus = serverResult.getString("subscriptionStatus");
        }catch(Exception e){

        }

        // Example: requestStatus "success", subscriptionType "channel", subscriptionID "x" and
        // subscriptionStatus "subscriber" mark x as subscriber in the map, write it to the channel
        // table, fire the channel event and redraw. Any other type still updates the map and
        // redraws, but writes nothing to the database.
        if(subStatus != null && subStatus.equals("success") && subType != null && itemID != null && newSubStatus != null){
            subscriptionStatus.put(itemID, newSubStatus);
            // The database methods take lists, so the single ID is wrapped in one.
            List<String> temp = new ArrayList<String>();
            temp.add(itemID);
            if(subType.equals("channel")){
                dbConnector.updateChannelSubscriptions(newSubStatus, "public", temp);
                dbUpdaterRegistry.onUpdateChannelSubscriptions();
            }else if(subType.equals("broadcast")){
                Log.d("test3","newSubStatus: " + newSubStatus + " temp: " + temp.toString());
                dbConnector.updateBroadcastSubscriptions(newSubStatus, temp);
                dbUpdaterRegistry.onUpdateBroadcastSubscriptions();
            }

            notifyDataSetChanged();

        }

    }
}
