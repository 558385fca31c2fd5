/*
 * Shows the user's subscribed public channels as a grid of channel pictures and keeps it in step
 * with the server. On creation it asks the server for the subscription list. onCreateView reads
 * the list stored in the local database, fills the adapter and sends feed and metadata requests
 * for those IDs. Three handlers take the server replies on the main thread: subscriptions are
 * written to the database and the list is reloaded, feeds refill the grid's IDs, and metadata is
 * saved and rebuilt into the ChannelContainer the adapter draws pictures from. Tapping a cell
 * opens that channel's feed, and a long press opens its metadata.
 */
package com.teltetix.jist.release;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublicChannelSelectionScreenFragment extends Fragment {


    View mainView;
    Handler subscriptionHandler;
    Handler channelsHandler;
    Handler channelMetaHandler;
    String subscriptionList;
    DBconnector myDB;
    SwipeRefreshLayout swipeSoFresh;
    ChannelGridView myGridView;
    PublicChannelSelectionScreenListAdapter listAdapter;
    /**
     * IDs of the subscribed public channels from the latest database read. It is null until
     * onCreateView first runs loadChannelSubscriptionList.
     */
    List<String> tempChannelList;
    /**
     * Starts empty and becomes the adapter's first container. Later containers replace it only
     * inside the adapter, so this field keeps pointing at the first one.
     */
    ChannelContainer myChannels;
    /**
     * Full display width in pixels. The adapter sizes each picture at a quarter of it, so a width
     * of 1080 gives 270.
     */
    int screenWidth;

    public PublicChannelSelectionScreenFragment(){}

    // Creates a new instance of the fragment
    public static PublicChannelSelectionScreenFragment newInstance(){

        PublicChannelSelectionScreenFragment returnThis = new PublicChannelSelectionScreenFragment();
        return returnThis;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        // Every message but what == -1 reaches setSubscriptions. That case only logs, as in the
        // two handlers below.
        subscriptionHandler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                switch (msg.what){
                    case -1:
                        Log.d("pchanSS-frag", "login failed while getting channel subscriptions");
                        Log.d("pchanSS-frag", "fail login: " + msg.obj.toString());
                    return;
                }
                Log.d("subscriptionHandler", msg.obj.toString());
                // Any reply code other than -1 must carry a JSONObject in obj, or this cast
                // throws.
                setSubscriptions((JSONObject) msg.obj);
            }
        };

        channelsHandler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                switch (msg.what){
                    case -1:
                        Log.d("pchanSS-frag", "login failed while getting userfeeds");
                        Log.d("pchanSS-frag", "fail login: " + msg.obj.toString());
                    return;
                }
                Log.d("channelsHandler", msg.obj.toString());
                tempData((JSONObject) msg.obj);
            }
        };

        channelMetaHandler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                switch (msg.what){
                    case -1:
                        Log.d("pchanSS-frag", "login failed while getting channelMetaData");
                        Log.d("pchanSS-frag", "fail login: " + msg.obj.toString());
                    return;
                }
                Log.d("usersHandler",msg.obj.toString());
                // Both calls get the same reply object. The picture step runs first, then the
                // metadata is saved and the grid's container is rebuilt from the database.
                filterAndDestroyChannelProfilePics((JSONObject) msg.obj);
                saveUpdatedChannelMetaData((JSONObject) msg.obj);
            }
        };


        myDB = new DBconnector(getContext());

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // Read once here and handed to the adapter in onCreateView.
        screenWidth = metrics.widthPixels;

        // Sent before any view exists. The reply reaches setSubscriptions, which reloads the list
        // and sends the feed and metadata requests again.
        getChannelSubscriptionList();

        myChannels = new ChannelContainer();
        Log.d("pcSS", myChannels.channelNames.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        mainView = inflater.inflate(R.layout.public_channel_selection_screen_fragment, container, false);

        myGridView = (ChannelGridView)mainView.findViewById(R.id.gView);
        myGridView.setExpanded(true);

        // loads the subscription list from the local database; the server responses update it later
        loadChannelSubscriptionList();

        // ArrayAdapter keeps the list it is given as its backing store, so clear and add in
        // tempData change the list tempChannelList held at this moment. A later reassignment of
        // the field does not reach the adapter.
        listAdapter = new PublicChannelSelectionScreenListAdapter(getContext(), R.layout.channel_grid_layout, (ArrayList)tempChannelList);
        listAdapter.setActivity(getActivity());
        listAdapter.setChannelContainer(myChannels);
        listAdapter.setScreenWidth(screenWidth);
        myGridView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();


        myGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                String channelID = listAdapter.getItem(position);
                openPublicChannelFragment(channelID);
            }
        });

        myGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                String channelID = listAdapter.getItem(position);
                openMetaDataViewerFragment(channelID);
                // Returning true consumes the long press, so the ordinary item click does not also
                // fire for it.
                return true;
            }
        });

        return mainView;
    }

    @Override
    public void onStart(){
        Log.d("pchanSS-frag","lifeCycle - onStart()");
        super.onStart();
        // Runs on every start after onCreateView, so returning to this screen rebuilds the
        // pictures from the database.
        loadCachedChannels();
    }

    @Override
    public void onResume(){
        Log.d("pchanSS-frag","lifeCycle - onResume()");
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        Log.d("pchanSS-frag","lifeCycle - onDestroyView()");
        super.onDestroyView();
        // Detaches the old view from any parent still holding it. onCreateView inflates a new view
        // each time.
        if (mainView != null) {
            ViewGroup parentViewGroup = (ViewGroup) mainView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(mainView);
            }
        }
    }

    // requests the user's channel subscriptions from the server
    public void getChannelSubscriptionList(){

        APIconnector api = new APIconnector(getActivity());
        api.setAPIendpoint("channel_subscriptions");
        api.setHandler(subscriptionHandler);
        api.execute();
    }

    public void loadCachedChannels(){

        // Skipped until onCreateView has set tempChannelList.
        if (tempChannelList != null) {
            ChannelContainer temp = myDB.buildChannelContainer(tempChannelList);
            Log.d("pcSS2", temp.channelNames.toString());
            if (temp != null){
                // switchChannelContainers ignores null and destroys the view of the container it
                // replaces.
                listAdapter.switchChannelContainers(temp);
                listAdapter.notifyDataSetChanged();
            }
        }

    }
    /**
     * Called from onCreateView and again after every subscription reply. The join turns the list
     * [a, b] into "a,b". An empty list gives an empty string, which both request methods skip.
     */
    public void loadChannelSubscriptionList(){
        // pull the subscribed public channels out of the DB
        tempChannelList = myDB.loadSubscribedPublicChannels();

        subscriptionList = TextUtils.join(",", tempChannelList);

        getChannels(subscriptionList);
        getChannelMetaData(subscriptionList);
    }


    /**
     * Stores subscribed IDs as public subscriber rows and owned IDs as personal owner rows. A
     * missing or malformed key is only logged, and whatever was parsed before it is still written
     * to the database. For example, if subscribedChannels is missing, both lists are written
     * empty.
     */
    public void setSubscriptions(JSONObject serverObject){
        Log.d("pchanSS-frag", "setSubscriptions()");
        List<String> subs = new ArrayList<String>();
        List<String> owned = new ArrayList<String>();
        try{
            JSONArray tempList = serverObject.getJSONArray("subscribedChannels");
            for (int i = 0; i < tempList.length(); i++){
                subs.add(tempList.getString(i));
            }
            JSONArray ownedList = serverObject.getJSONArray("ownedChannels");
            for (int i = 0; i < ownedList.length(); i++){
                owned.add(ownedList.getString(i));
            }
        }catch (Exception e){
            Log.d("pchanSS-frag", "setSubscriptions(): error with the JSON: " + e.toString());
        }

        myDB.updateChannelSubscriptions("subscriber", "public", subs);
        Log.d("pchanSS-frag","about to update owner aand personal into the DB");
        Log.d("pchanSS-frag", "list: " + owned.toString());
        myDB.updateChannelSubscriptions("owner", "personal", owned);

        // reload from the DB to pick up the new list of channel subscriptions
        loadChannelSubscriptionList();
    }


    public void getChannels(String subList){

        // A null or empty ID string sends nothing, so a user with no subscriptions gets no feed
        // request.
        if ((subList != null) && (subList.length() > 0)){
            APIconnector api = new APIconnector(getActivity());
            api.setAPIendpoint("channel_feeds");
            api.connectItemListString(subList);
            api.setHandler(channelsHandler);
            api.execute();
        }
    }


    /**
     * Rebuilds the grid's IDs from the keys of the feeds reply, one cell per key, in the order the
     * key iterator yields them. The adapter is cleared first, and each add notifies the grid by
     * default. If an entry has no docketCount, the exception ends the loop, and only the IDs added
     * before it stay in the grid.
     */
    public void tempData(JSONObject serverObject){
        Log.d("PCfrag", "channels json: " + serverObject.toString());
        try {
            Iterator<String> keys;
            keys = serverObject.keys();

                listAdapter.clear();

                while(keys.hasNext()){
                    final String ID = keys.next();

                    Button temp = new Button(getContext());
                    String title = "\nID: " + ID + " count: " + Integer.toString(serverObject.getJSONObject(ID).getInt("docketCount"));
                    temp.setText(title);
                    setOnClick(temp, ID);

                    listAdapter.add(ID);
                }

                if ((swipeSoFresh != null) && (swipeSoFresh.isRefreshing())){
                    swipeSoFresh.setRefreshing(false);
                }

        }catch (Exception e){
            Log.d("pchanSS - frag", "tempData(): failed to setText() " + e.toString());
        }
    }


    private void setOnClick(Button btn, final String channelID){
        btn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // agnostic call to open any channel's feed in a new Fragment
                openPublicChannelFragment(channelID);
            }
        });
    }

    /**
     * Adds the fragment rather than replacing this one, so the grid stays in the frame underneath.
     * Popping the back stack removes only the added fragment.
     */
    public void openPublicChannelFragment(String channelID){
        // create an instance of the new fragment
        PublicChannelFragment channelFrag = new PublicChannelFragment();
        channelFrag.setChannelID(channelID);

        // get the manager for the Fragments
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        // this adds it in a frame layout in the main activity
        ft.add(R.id.mainFrameLayout, channelFrag);

        //ensures someone can go back to this fragment as opposed to the fragment that called this
        ft.addToBackStack(null);

        //commit the changes
        ft.commit();
    }

    /**
     * Takes the same comma-separated ID string as getChannels. The reply goes to
     * channelMetaHandler.
     */
    public void getChannelMetaData(String channelIDlist){

        // if there are any channels subscribed, then get their metadata
        if ((channelIDlist != null) && (channelIDlist.length() > 0)) {

            APIconnector api = new APIconnector(getActivity());
            api.setAPIendpoint("channels");
            api.connectItemListString(channelIDlist);
            api.setHandler(channelMetaHandler);
            api.execute();
        }
        else{
            Log.d("pchanSS-frag", "getChannelMetaData(): empty channelIDlist");
        }
    }

    public void filterAndDestroyChannelProfilePics(JSONObject channelMetaData){
        myDB.channelsFilterUpdateAndDestroyProfilePics(getActivity(), channelMetaData);
    }

    public void saveUpdatedChannelMetaData(JSONObject downloadedMetaData) {
        myDB.saveUpdatedUserMetaData(downloadedMetaData, 2);

        // Rebuilt after the save, so the new container is read from the updated rows.
        ChannelContainer temp = myDB.buildChannelContainer(tempChannelList);
        Log.d("pcSS2", temp.channelNames.toString());
        if (temp != null){
            listAdapter.switchChannelContainers(temp);
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stacks the viewer on top of this grid in the same way as openPublicChannelFragment. Its ID
     * and types are set before the transaction commits.
     */
    public void openMetaDataViewerFragment(String channelID){
        ViewMetaDataFragment thisFragment = new ViewMetaDataFragment();
        thisFragment.setID(channelID);
        thisFragment.setType("channel");
        // the grid lists subscribed public channels, as CustomGridView's subscribed grid does
        thisFragment.setSubscriptionType("subscriber");

        // get the manager for the Fragments
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        // this adds it in a frame layout in the main activity
        ft.add(R.id.mainFrameLayout, thisFragment);

        //ensures someone can go back to this fragment as opposed to the fragment that called this
        ft.addToBackStack(null);

        //commit the changes
        ft.commit();
    }
}
