/*
 * Shows the dockets of the user's personal channel in a swipe-to-refresh grid and keeps them in
 * step with the server. onCreate reads the channel ID from the local database and draws the cached
 * dockets at once. It then starts a chain of handlers: the channel_feeds reply goes to
 * filterAndGetFullDockets, the new IDs are sent to full_dockets, and that reply is saved. The
 * container is then rebuilt from the database and handed to the grid adapter. When the database
 * holds no personal channel, a spinner shows while channel_subscriptions is fetched and stored,
 * then the ID lookup runs again, and the notLoadedYet flag closes the spinner at whichever step
 * ends that first load.
 */
package com.teltetix.jist.release;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonalChannelFragment extends Fragment {

    View mainView;
    SwipeRefreshLayout swipeSoFresh;
    GridView myGridView;

    PersonalChannelGridAdapter gridAdapter;

    /**
     * Dockets built from the local database for channelID; replaced whole after each rebuild and
     * shared with gridAdapter, which destroys the previous container's views when a different one
     * is switched in.
     */
    DocketContainer myDockets;
    int screenWidth;
    Handler editFragHandler;
    String channelID;
    DBconnector myDB;
    /**
     * Set by loadChannelIDfromDB when no channel is stored and it starts the subscriptions fetch,
     * and cleared when that first load ends; while it is set, the spinner is open and a later ID
     * lookup fetches the feed instead of asking for subscriptions again.
     */
    boolean notLoadedYet = false;

    ProgressDialog saveSpinner;
    Long startTime;

    List<String> fullDocketList;

    Handler subscriptionHandler;
    Handler fullDokkitsHandler;
    Handler channelsHandler;

    // timestamps used for logging request timings
    Long hashTime = 0L;
    /**
     * hashTime and hashTime1 take turns: each step logs the time since the stamp the previous step
     * set, then sets the other one, so each log line gives the length of one step of the chain.
     */
    Long hashTime1 = 0L;

    public static PersonalChannelFragment newInstance() {
        PersonalChannelFragment returnThis = new PersonalChannelFragment();
        return returnThis;
    }

    public void setChannelID (String id) {
        channelID = id;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("personalChan-frag","lifeCycle - onCreate()");

        saveSpinner = new ProgressDialog(getContext());

        // The editor fragment opened by openDocket sends a message here; the container is rebuilt
        // from the database so the editor's saved changes appear, and the old container's views
        // are destroyed before the swap.
        editFragHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.d("personalChan-frag","just got a message from the editor fragment!");
                DocketContainer temp = myDB.buildChannelDocketContainer(channelID);
                myDockets.destroyView();
                myDockets = temp;
                switchListAdapterDocketContainer(temp);
            }
        };

        subscriptionHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A what of -1 marks a failed login: it is logged, the first-load spinner closes and
                // nothing is passed on. Every other reply is logged and passed on.
                switch (msg.what) {
                    case -1:
                        Log.d("personalChan-frag", "login failed while getting channel subscriptions");
                        Log.d("personalChan-frag", "fail login: " + msg.obj.toString());
                        if (saveSpinner.isShowing()) {
                            saveSpinner.dismiss();
                        }
                        return;
                    default:
                        break;
                }

                Log.d("subscriptionHandler", msg.obj.toString());
                hashTime1 = System.currentTimeMillis();
                Log.d("logTimerStart","api.execute(channel_subscriptions) end total time: " + Long.toString(hashTime1 - hashTime));
                setSubscriptions((JSONObject)msg.obj);
            }
        };

        // Reply to channel_feeds; a what of -1 is only logged, and the object goes on to
        // filterAndGetFullDockets either way.
        channelsHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case -1:
                        Log.d("personalChan-frag", "login failed while getting userfeeds");
                        Log.d("personalChan-frag", "fail login: " + msg.obj.toString());
                        break;
                    default:
                        break;
                }

                hashTime1 = System.currentTimeMillis();
                Log.d("logTimerStart","api.execute(channelsHandler) total time: " + Long.toString(hashTime1 - hashTime));
                filterAndGetFullDockets((JSONObject)msg.obj);
            }
        };


        // Reply to full_dockets, handed to saveUpdatedDockets, which ends the chain with a rebuilt
        // grid.
        fullDokkitsHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case -1:
                        Log.d("personalChan-frag", "login failed while getting full dockets");
                        Log.d("personalChan-frag", "fail login: " + msg.obj.toString());
                        break;
                    default:
                        break;
                }

                Log.d("fullDokkitsHandler", msg.obj.toString());
                hashTime = System.currentTimeMillis();
                Log.d("logTimerStart","api.execute(fullDokkitsHandler) total time: " + Long.toString(hashTime - hashTime1));

                saveUpdatedDockets((JSONObject) msg.obj);

            }
        };

        // The screen width in pixels is passed to the adapter, which gives it to each image node
        // when fetching its bitmap.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        if (myDB == null) {
            myDB = new DBconnector(getContext());
        }
        // Must run before the container is built: it sets channelID, or, when none is stored, sets
        // it to an empty string and starts the subscriptions fetch.
        loadChannelIDfromDB();

        Log.d("logTimer","personalChannelFragment.onCreate() about to build container");

        Long startTime = System.currentTimeMillis();
        myDockets = myDB.buildChannelDocketContainer(channelID);
        Log.d("logTimer","personalChannelFragment.onCreate() finished build container: " + Long.toString(System.currentTimeMillis() - startTime));
        // With an empty channelID this makes no request; the subscriptions path calls it again
        // once an ID is stored.
        getChannelFeed(channelID);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.personal_channel_fragment,container,false);

        Log.d("personalChan-frag","lifeCycle - onCreateView()");

        swipeSoFresh = (SwipeRefreshLayout) mainView.findViewById(R.id.personalSwipe);
        // A pull reloads the channel ID if it is missing, starts a feed fetch and hands the
        // current container to the adapter again; the indicator stops when the fetch chain ends in
        // switchListAdapterDocketContainer or in getFullDokkits.
        swipeSoFresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if (channelID == null || channelID.length() <=0) {
                    Log.d("PC-frag","channel ID is not valid, cant get personal feed");
                    loadChannelIDfromDB();
                }

                getChannelFeed(channelID);

                // When this is the container the adapter already holds, the switch only refills
                // its ID list and destroys no views.
                gridAdapter.switchDocketContainers(myDockets);

            }

        });

        myGridView = (GridView) mainView.findViewById(R.id.gView);

        ArrayList<String> newContainer = new ArrayList<String>();

        newContainer.add("first string");
        newContainer.add("second string");


        // myDockets was built in onCreate, which runs before this, so the grid shows cached
        // dockets before any server reply.
        gridAdapter = new PersonalChannelGridAdapter(getContext(),R.layout.channel_grid_layout, (ArrayList<String>)myDockets.getIDlist());
        gridAdapter.setActivity(getActivity());
        gridAdapter.setDocketContainer(myDockets);
        gridAdapter.setScreenWidth(screenWidth);
        myGridView.setAdapter(gridAdapter);

        myGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Docket clickedDocket = gridAdapter.getDocketAtPosition(position);
                openDocket(clickedDocket);
            }
        });

        swipeSoFresh.setRefreshing(true);

        // The container is built again from the database and swapped in; the refresh indicator is
        // set and cleared around this rebuild, which runs on this thread.
        myDockets = myDB.buildChannelDocketContainer(channelID);

        gridAdapter.switchDocketContainers(myDockets);
        swipeSoFresh.setRefreshing(false);





        // The button opens the editor on a blank docket of this channel.
        FloatingActionButton fab = (FloatingActionButton) mainView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editNewDocket();
            }
        });

        return mainView;
    }



    @Override
    public void onStart() {
        super.onStart();
        Log.d("personalChan-frag","lifeCycle - onStart()");
        if (myDockets == null) {
            Log.d("personalChan-frag", "lifeCycle - onStart() - myDockets is null");
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("personalChan-frag","lifeCycle - onResume()");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("personalChan-frag","lifeCycle - onPause()");
    }
    @Override
    public void onStop() {
        super.onStop();
        Log.d("personalChan-frag","lifeCycle - onPause()");
    }

    /**
     * feedList is the channel ID sent as the item list; a null or empty value makes no request and
     * clears no indicator.
     */
    public void getChannelFeed(String feedList) {
        Log.d("personalChan-frag", "getChannelFeed()");
        if (feedList != null && feedList.length() > 0) {
            APIconnector api = new APIconnector(getActivity());
            api.setAPIendpoint("channel_feeds");
            api.connectItemListString(feedList);
            api.setHandler(channelsHandler);
            api.execute();

            hashTime = System.currentTimeMillis();
            Log.d("logTimerStart","getChannelFeed() total time: " + Long.toString(hashTime - hashTime1));
            Log.d("logTimerStart","api.execute(channelsHandler) start()");
        }
    }

    public void filterAndGetFullDockets (JSONObject downloadedDockets){
        Log.d("personalChan-frag", "filterAndGetFullDockets()");
        // fullDocketList keeps the channel's full list from the reply, while only the ID string
        // returned by channelsFilterNewDockets is requested in full.
        fullDocketList = myDB.getChannelFullDocketListFromJSON(downloadedDockets);
        String newDocketList = myDB.channelsFilterNewDockets(downloadedDockets);

        hashTime = System.currentTimeMillis();
        Log.d("logTimerStart","filterAndGetFullD() total time: " + Long.toString(hashTime - hashTime1));

        getFullDokkits(newDocketList);
    }


    public void getFullDokkits(String dokkitIDlist) {
        Log.d("personalChan-frag", "getFullDokkits()");

        // An empty ID string means there is nothing to download, so the chain stops here and the
        // refresh indicator is closed here instead of in switchListAdapterDocketContainer.
        if (dokkitIDlist != null && dokkitIDlist.length() > 0) {
            APIconnector api = new APIconnector(getActivity());
            api.setAPIendpoint("full_dockets");
            api.connectItemListString(dokkitIDlist);
            api.setHandler(fullDokkitsHandler);

            hashTime1 = System.currentTimeMillis();
            Log.d("logTimerStart", "getFullDokkits() total time: " + Long.toString(hashTime1 - hashTime));
            Log.d("logTimerStart", "api.execute(fullDokkitsHandler) start()");
            api.execute();
        }
        else {
            Log.d("personalChan-frag","getFullDokkits(): empty dokkitIDlist.");
            if (swipeSoFresh.isRefreshing()) {
                swipeSoFresh.setRefreshing(false);
            }
            // an empty channel on its first load: the spinner closes here too
            if (notLoadedYet && saveSpinner.isShowing()) {
                notLoadedYet = false;
                saveSpinner.dismiss();
            }
        }
    }



    public void saveUpdatedDockets(JSONObject downloadedDockets) {
        Log.d("PCfrag","saveUpdatedDockets()");
        // The downloaded dockets are written to the database first, so the rebuild that follows
        // reads them.
        myDB.saveUpdatedDockets(downloadedDockets);

        hashTime1 = System.currentTimeMillis();
        Log.d("logTimerStart","saveUpdatedDockets() total time: " + Long.toString(hashTime1 - hashTime));

        buildDocketContainerFromDB();
    }

    public void buildDocketContainerFromDB() {
        Log.d("personalChan-frag", "buildDocketContainerFromDB()");

        hashTime = System.currentTimeMillis();
        Log.d("logTimerStart","buildDocketContainerFromDB() total time: " + Long.toString(hashTime - hashTime1));

        // The container is read back from the database, not from the reply, so cached and
        // downloaded dockets show together.
        DocketContainer temp = myDB.buildChannelDocketContainer (channelID);
        myDockets = temp;

        switchListAdapterDocketContainer(temp);
    }

    /**
     * The adapter's switch also refills its ArrayAdapter list, which sets getCount, before the
     * redraw.
     */
    private void switchListAdapterDocketContainer (DocketContainer newContainer) {
        // goodIDs is read before the switch and is later passed to cleanCachedChannelDockets as
        // the docket IDs of channelID to keep.
        List<String> goodIDs = newContainer.getIDlist();
        gridAdapter.switchDocketContainers(newContainer);
        gridAdapter.notifyDataSetChanged();
        if(swipeSoFresh.isRefreshing()) {
            swipeSoFresh.setRefreshing(false);
        }
        // The first-load spinner closes only once; startTime, set when it opened, gives the time
        // of the whole first load.
        if (notLoadedYet) {
            if (saveSpinner.isShowing()) {
                notLoadedYet = false;
                saveSpinner.dismiss();

                hashTime1 = System.currentTimeMillis();
                Log.d("logTimerStart","switchContainers() total time: " + Long.toString(hashTime1 - hashTime));
                Log.d("logTimerStart","time to load dokkits... " + Long.toString(hashTime1 - startTime));
            }
        }

        Log.d("personalChannelFrag","switchDocketContainer(): just switched. new docketcount: " + Integer.toString(newContainer.docketCount));
        Long tempTime = System.currentTimeMillis();
        myDB.cleanCachedChannelDockets(getActivity(),channelID,goodIDs);
        Log.d("logTimer","personalChannelFrag.switchContainer().cleanCachedChannelDockets(): " + Long.toString(System.currentTimeMillis() - tempTime));
    }

    public void editNewDocket() {
        // A new docket has an empty ID and owner and the timestamp "0.0", but carries the current
        // channel, and it opens in the same editor as an existing docket.
        Docket newDocket = new Docket();
        newDocket.setChannelID(channelID);
        newDocket.setOwnerID("");
        newDocket.setID("");
        newDocket.timeStamp = "0.0";
        openDocket(newDocket);
    }

    public void openDocket(Docket clickedDocket) {

        // The editor is added over mainFrameLayout rather than replacing this fragment, so this
        // fragment and its handlers stay alive, and the back stack entry lets Back close it.
        EditDocketFragment editFrag = new EditDocketFragment();
        editFrag.setChannelID(channelID);
        editFrag.connectDocket(clickedDocket);

        editFrag.connectHandler(editFragHandler);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.add(R.id.mainFrameLayout, editFrag);
        ft.addToBackStack(null);
        ft.commit();

    }


    public void loadChannelIDfromDB() {
        // The first stored personal channel is used. With an empty database, the last branch sets
        // notLoadedYet and starts the fetch; the reply's handler comes back here with the flag
        // set, so that call takes the first or second branch and does not fetch again.
        List<String> temp = myDB.LoadSubscribedPersonalChannels();
        if (temp.size() > 0) {
            channelID = temp.get(0);
            Log.d("PC-frag","loadChannelIDfromDB(): channelID: " + channelID);

            if (notLoadedYet) {
                hashTime1 = System.currentTimeMillis();
                Log.d("logTimerStart","loadChannelIDfromDB() total time: " + Long.toString(hashTime1 - hashTime));
                getChannelFeed(channelID);
            }

        }
        else if (notLoadedYet) {
            // the subscriptions just fetched hold no personal channel either: stop asking
            Log.d("PC-frag","no personal channel in the subscriptions");
            notLoadedYet = false;
            saveSpinner.dismiss();
        }
        else {
            Log.d("PC-frag","unable to load channelID from DB");
            channelID = "";
            saveSpinner.setMessage("Loading your dokkits...");
            startTime = System.currentTimeMillis();
            saveSpinner.show();
            // Set before the reply can arrive, since the reply's call back into this method
            // depends on it.
            notLoadedYet = true;
            getChannelSubscriptions();
        }
    }

    public void getChannelSubscriptions() {
        APIconnector api = new APIconnector(getActivity());
        api.setAPIendpoint("channel_subscriptions");
        api.setHandler(subscriptionHandler);
        api.execute();

        hashTime = System.currentTimeMillis();
        Log.d("logTimerStart","api.execute(channel_subscriptions) start()");

    }

    public void setSubscriptions (JSONObject serverObject) {
        Log.d("mainAppFrag","setSubscriptions()");
        List<String> subs = new ArrayList<>();
        List<String> owned = new ArrayList<>();

        // A missing array or bad entry is logged, and the lists keep what was read before the
        // error, possibly nothing, and are still written to the database.
        try {
            JSONArray tempList = serverObject.getJSONArray("subscribedChannels");
            for (int i = 0; i < tempList.length(); i++) {
                subs.add(tempList.getString(i));
            }

            JSONArray ownedList = serverObject.getJSONArray("ownedChannels");
            for (int i = 0; i < ownedList.length(); i++) {
                owned.add(ownedList.getString(i));
            }

        }
        catch (Exception e){

            Log.d("mainAppFrag","setSubscriptions(): error with the JSON: " + e.toString());
        }

        DBconnector myDB = new DBconnector(getContext());
        // Subscribed channels are stored with the values subscriber and public, and owned ones
        // with owner and personal.
        myDB.updateChannelSubscriptions("subscriber","public",subs);
        Log.d("pchanSS-frag","about to update owner aand personal into the DB");
        Log.d("pchanSS-frag","list: " + owned.toString());
        myDB.updateChannelSubscriptions("owner","personal",owned);

        hashTime = System.currentTimeMillis();
        Log.d("logTimerStart","setSubscriptions() total time: " + Long.toString(hashTime - hashTime1));

        // Runs with notLoadedYet still set, so it either fetches the feed of the stored channel or
        // ends the first load.
        loadChannelIDfromDB();
    }



}
