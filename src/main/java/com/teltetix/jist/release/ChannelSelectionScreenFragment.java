/*
 * Shows three grids of channels (local, subscribed and shared) built from lists kept in the local
 * database. On create it asks the server for channel_subscriptions, writes the three returned
 * arrays to the database, reads the lists back, and then requests metadata for every listed
 * channel from the channels endpoint. That reply is filtered for profile pics and saved, and then
 * refreshGridViews swaps in three new CustomGridView children. A database update event re-enters
 * the same path at the reload step, so the grids can be rebuilt several times while the fragment
 * lives.
 */
package com.teltetix.jist.release;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
This fragment shows the user's local, subscribed and shared channels.
 */

public class ChannelSelectionScreenFragment extends Fragment {

    /**
     * Root view from onCreateView; refreshGridViews does nothing while it is still null.
     */
    View mainView;
    /**
     * Database helper made in onCreate; every list load, subscription write and channel container
     * goes through it.
     */
    DBconnector myDB;
    /**
     * Created with no looper argument, so replies are handled on the thread that ran onCreate.
     */
    Handler subscriptionHandler;
    Handler channelMetaHandler;
    /**
     * The three lists are replaced as a whole by each loadChannelListsFromDB call and are read by
     * getChannelsMetaData and refreshGridViews, so those two must run after a load.
     */
    List<String> localChannelList;
    List<String> subscribedChannelList;
    List<String> sharedChannelList;
    /**
     * Kept in a field so onDestroy can remove this same instance from the registry's static list.
     */
    DBupdateEventListener dbUpdater;

    /**
     * Takes no arguments; the handlers, listener and database helper are all set up in onCreate.
     */
    public static ChannelSelectionScreenFragment newInstance() {
        ChannelSelectionScreenFragment returnThis = new ChannelSelectionScreenFragment();

        return returnThis;
    }

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // A -1 login failure is only logged; every other message goes to setSubscriptions, with
        // msg.obj cast to JSONObject.
        subscriptionHandler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                switch(msg.what){
                    case -1:
                        //  '-1' means the query failed at logging in.
                        //TODO: setup login failure handling
                        Log.d("chanSS-frag", "login failed while getting channel subscriptions");
                        Log.d("chanSS-frag", "fail login: " + msg.obj.toString());
                        return;

                    default:
                        break;
                }

                Log.d("subscriptionHandler", msg.obj.toString());
                setSubscriptions((JSONObject) msg.obj);
            }
        };

        // Stale profile pics are filtered before the metadata is saved, and saving then rebuilds
        // the grids. Like the subscription handler, every message code but -1 reaches both calls.
        channelMetaHandler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                switch(msg.what){
                    case -1:
                        //  '-1' means the query failed at logging in.
                        //TODO: setup login failure handling
                        Log.d("pchanSS-frag", "login failed while getting channelMetaData");
                        Log.d("pchanSS-frag", "fail login: " + msg.obj.toString());
                        return;

                    default:
                        break;
                }

                Log.d("usersHandler", msg.obj.toString());
                filterAndDestroyChannelProfilePics((JSONObject)msg.obj);
                saveUpdatedChannelMetaData((JSONObject) msg.obj);
            }
        };

        dbUpdater = new DBupdateEventListener() {
            @Override
            public void onUpdateChannelSubscriptions() {
                Log.d("channelSelector", "updating channel subscriptions on event");
                loadChannelListsFromDB();
            }

            @Override
            public void onUpdateBroadcastSubscriptions() {
            }
        };
        // The registry keeps its listeners in a static list, so registering through a throwaway
        // instance still adds to the shared list. onDestroy removes this fragment's listener.
        DBupdateEventListenerRegistry temp = new DBupdateEventListenerRegistry();
        temp.registerListener(dbUpdater);

        // The helper is created before the subscription request goes out, since setSubscriptions
        // writes through it when the reply arrives.
        myDB = new DBconnector(getContext());

        getChannelSubscriptionList();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Loading runs before mainView is assigned, so on first creation a refresh made at once
        // (no channels) finds mainView null and is skipped; the grids come from a later metadata
        // reply.
        loadChannelListsFromDB();
        mainView = inflater.inflate(R.layout.channel_selection_screen_fragment, container, false);

        return mainView;
    }


    /**
     * Nothing is written to the bundle; the lists are read again from the database each time the
     * view is created.
     */
    public void onSaveInstanceState(Bundle state){
        super.onSaveInstanceState(state);

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Without this removal the static list would keep calling this destroyed fragment on later
        // database events.
        DBupdateEventListenerRegistry.registeredListeners.remove(dbUpdater);
    }

    /**
     * Makes a new grid fragment for each list on every call and swaps all three into their
     * containers in one transaction, so the old grids are dropped. Each grid gets five columns and
     * a type string that CustomGridView uses for the add cell and for the metadata viewer's
     * subscription type.
     */
    public void refreshGridViews(){
        if(mainView != null){

            FragmentManager fragMan = getChildFragmentManager();
            FragmentTransaction ft = fragMan.beginTransaction();

            CustomGridView localChannels = CustomGridView.newInstance();
            Log.d("testtest", "building: " + localChannelList.toString());
            // buildChannelContainer turns the ID list into the container of names and pics that
            // the grid draws from.
            ChannelContainer temp = myDB.buildChannelContainer(localChannelList);
            Log.d("testtest", temp.channelNames.toString());
            localChannels.setChannelsType("local");
            localChannels.setChannelContainer(temp);
            localChannels.setColCount(5);
            ft.replace(R.id.localChannels, localChannels);

            CustomGridView subscribedChannels = CustomGridView.newInstance();
            subscribedChannels.setChannelsType("subscribed");
            subscribedChannels.setChannelContainer(myDB.buildChannelContainer(subscribedChannelList));
            subscribedChannels.setColCount(5);
            // The subscribed grid goes into the container with the publicChannels ID.
            ft.replace(R.id.publicChannels, subscribedChannels);

            CustomGridView sharedChannels = CustomGridView.newInstance();
            sharedChannels.setChannelsType("shared");
            sharedChannels.setChannelContainer(myDB.buildChannelContainer(sharedChannelList));
            sharedChannels.setColCount(5);
            ft.replace(R.id.sharedChannels, sharedChannels);

            // a reply may come after the state is saved or the screen is gone; the grids are
            // rebuilt from the DB whenever the view is made again
            ft.commitAllowingStateLoss();
        }

    }

    /**
     * Reads all three lists and then always starts the metadata step, so the grids are refreshed
     * from the metadata reply, or directly when every list is empty.
     */
    public void loadChannelListsFromDB(){
        localChannelList = myDB.loadSubscribedLocalChannels();
        subscribedChannelList = myDB.loadSubscribedPublicChannels();
        sharedChannelList = myDB.loadSharedChannels();

        Log.d("testtest", localChannelList.toString());

        getChannelsMetaData();
    }

    public void getChannelsMetaData(){
        // The lists are joined with no duplicate check: lists [a, b], [] and [b] send the item
        // string a,b,b.
        List<String> allChannels= new ArrayList<String>();
        allChannels.addAll(localChannelList);
        allChannels.addAll(subscribedChannelList);
        allChannels.addAll(sharedChannelList);

        // With no channels at all, no request is made and the grids are rebuilt at once, empty.
        if(allChannels.size() > 0){
            APIconnector api = new APIconnector(getActivity());
            api.setAPIendpoint("channels");
            api.connectItemListString(TextUtils.join(",", allChannels));
            // Replies go to channelMetaHandler, which saves the metadata and rebuilds the grids.
            api.setHandler(channelMetaHandler);
            api.execute();
        }
        else {
            refreshGridViews();
        }

    }

    /**
     * Sends the subscription query with no item list; the reply reaches subscriptionHandler and
     * then setSubscriptions.
     */
    public void getChannelSubscriptionList(){
        APIconnector api = new APIconnector(getActivity());
        api.setAPIendpoint("channel_subscriptions");
        api.setHandler(subscriptionHandler);
        api.execute();
    }

    /**
     * Each array is read in its own try block, so a missing or bad key leaves only that list empty
     * while the others still load. All three lists, empty ones included, are then passed to the
     * database under the role and type pairs local/local, subscriber/public and owner/personal.
     * The reload at the end starts a new metadata request.
     */
    public void setSubscriptions(JSONObject serverObject){
        Log.d("chanSS-frag", "setSubscriptions()");
        List<String> locals = new ArrayList<String>();
        List<String> subs = new ArrayList<String>();
        List<String> owned = new ArrayList<String>();

        try{
            JSONArray localList = serverObject.getJSONArray("localChannels");
            for(int i = 0; i<localList.length(); i++){
                locals.add(localList.getString(i));
            }
        }catch(Exception e){
            Log.d("chanSS-frag", "setSubscriptions(): error with the JSON: " + e.toString());
        }

        try{
            JSONArray tempList = serverObject.getJSONArray("subscribedChannels");
            for(int i = 0; i<tempList.length(); i++){
                subs.add(tempList.getString(i));
            }
        }catch(Exception e){
            Log.d("chanSS-frag", "setSubscriptions(): error with the JSON: " + e.toString());
        }

        try{
            JSONArray ownedList = serverObject.getJSONArray("ownedChannels");
            for(int i = 0; i<ownedList.length(); i++){
                owned.add(ownedList.getString(i));
            }
        }catch(Exception e){
            Log.d("chanSS-frag", "setSubscriptions(): error with the JSON: " + e.toString());
        }

        myDB.updateChannelSubscriptions("local", "local", locals);
        myDB.updateChannelSubscriptions("subscriber", "public", subs);
        Log.d("chanSS-frag", "about to update owner aand personal into the DB");
        Log.d("chanSS-frag", "list: " + owned.toString());
        myDB.updateChannelSubscriptions("owner", "personal", owned);

        loadChannelListsFromDB();
    }

    public void filterAndDestroyChannelProfilePics(JSONObject channelMetaData){
        // Runs before the metadata is saved and gets the same reply object.
        myDB.channelsFilterUpdateAndDestroyProfilePics(getActivity(), channelMetaData);
    }

    public void saveUpdatedChannelMetaData(JSONObject downloadedMetaData){
        myDB.saveUpdatedUserMetaData(downloadedMetaData, 2);
        // Saving comes first so the containers that refreshGridViews builds from the database see
        // the new metadata.
        refreshGridViews();
    }
}
