package com.teltetix.jist.release;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONObject;

public class PublicChannelFragment extends Fragment {

    int screenWidth;
    SwipeRefreshLayout swipeSoFresh;
    ExpandableListView expListView;
    View mainView;
    int refreshCount = 0;                             // counter for pending downloads to finish before switching
    List<String> fullDocketList;                            // holds the updated docketList so that docketContainerBuilder can refer to it.
    DBconnector myDB;
    DocketContainer myDockets;                      // holds the list of dockets to show
    BroadcastFeedExpandableListAdapter listAdapter;    // handles fancy rows (docketViews)
    String channelID;
    Handler CCbuilderHandler;
    Handler channelsHandler;
    Handler fullDokkitsHandler;
    Handler usersHandler;
    Long hashPoint;
    Long optimizeTimer;
    ProgressDialog saveSpinner;
    boolean justOpened = true;

    public PublicChannelFragment() {
        //empty constructor
    }

    public static PublicChannelFragment newInstance() {
        PublicChannelFragment returnThis = new PublicChannelFragment();
        return returnThis;
    }

    public void setChannelID(String id){
        this.channelID = id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("BF-frag", "lifeCycle - onCreate()");
        // a fragment the system recreates (rotation, process restore) gets back its channel
        if (savedInstanceState != null) {
            channelID = savedInstanceState.getString("channelID");
        }

        // A Handler created without a Looper binds to the thread running onCreate, the main
        // thread. All the handleMessage bodies and the refreshCount changes therefore run one at a
        // time on the UI thread.
        CCbuilderHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // replies that come after the user has left the channel have no screen to fill
                if (getActivity() == null) {
                    return;
                }
                switch (message.what) {
                    case 1:
                        break;
                    case 0:

                        break;
                    case -1:
                        Log.d("BF-frag", "error building docket container from DB");
                        break;
                }

                if(hashPoint != null) {
                    Log.d("logTimer", "finished building - time: " + Long.toString(System.currentTimeMillis() - hashPoint));
                }
                hashPoint = System.currentTimeMillis();
                // message.obj is cast without a check, so every code the builder sends, including
                // -1, must carry a DocketContainer.
                switchListAdapterDocketContainer((DocketContainer) message.obj);
            }
        };

        channelsHandler = new Handler() { // handles the API call to get the channel feed
            @Override
            public void handleMessage(Message message) {
                if (getActivity() == null) {
                    return;
                }
                switch (message.what) {
                    case 10:
                        break;
                    case 1:
                        break;
                    case 0:
                        break;
                    case -1:
                        Log.d("PC-frag", "login failed while getting userfeeds");
                        // message.obj is dereferenced here and again below, so every reply must
                        // carry a non-null object.
                        Log.d("PC-frag", "fail login: " + message.obj.toString());
                        break;
                }
                Log.d("channelsHandler", message.obj.toString());
                filterAndGetFullDockets((JSONObject)message.obj);
            }
        };

        fullDokkitsHandler = new Handler(){
            @Override
            public void handleMessage(Message message){
                if (getActivity() == null) {
                    return;
                }
                switch(message.what){
                    case -1:
                        // login failed
                        Log.d("PC-frag", "login failed while getting full dockets");
                        Log.d("PC-frag", "fail login: " + message.obj.toString());
                        break;
                    case 1:
                        break;
                    case 0:
                        break;
                }
                hashPoint = System.currentTimeMillis();
                Log.d("fullDokkitsHandler", message.obj.toString());
                if(optimizeTimer != null) {
                    Log.d("logTimer", "fullDokktisHandler(): time to finish: " + Long.toString(hashPoint - optimizeTimer));
                }
                // Runs for every message code, including -1, so refreshCount is decremented once
                // per request whatever the outcome.
                saveUpdatedDockets((JSONObject)message.obj);
            }
        };

        usersHandler = new Handler(){
            @Override
            public void handleMessage(Message message) {
                if (getActivity() == null) {
                    return;
                }
                switch(message.what) {
                    case -1:
                        Log.d("BF-frag", "login failed while getting userMetaData");
                        Log.d("BF-frag", "fail login: " + message.obj.toString());
                        break;
                    case 1:
                        break;
                    case 0:
                        break;
                }
                Log.d("usersHandler", message.obj.toString());
                // Runs before the new metadata is saved, so it works against the user data still
                // stored from the previous load.
                filterAndDestroyUserProfilePics((JSONObject)message.obj);
                if(optimizeTimer != null) {
                    Log.d("logTimer", "usersHandler(): time to finish: " + Long.toString(System.currentTimeMillis() - optimizeTimer));
                }
                // Runs for every message code, including -1, which keeps refreshCount balanced
                // with the increment in getUserMetaData.
                saveUpdatedUserMetaData((JSONObject)message.obj);
            }
        };

        if(myDB == null) {
            // getContext() needs the fragment to be attached. This and the display lookup below
            // assume onCreate runs after attach.
            myDB = new DBconnector(getContext());
        }

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // Width in physical pixels, handed to the adapter for row layout.
        screenWidth = metrics.widthPixels;

        myDockets = new DocketContainer();
        saveSpinner = new ProgressDialog(getContext());
        // Nothing is requested when channelID is null or empty, so setChannelID must be called
        // before the fragment is created.
        getChannelFeed(channelID);  // asks the server for this channel's feed; the result arrives in channelsHandler
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mainView = inflater.inflate(R.layout.broadcast_feed_fragment, container, false);
        Log.d("PC-frag", "lifeCycle - onCreateView()");

        swipeSoFresh = (SwipeRefreshLayout)mainView.findViewById(R.id.freshSwipe);
        swipeSoFresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getChannelFeed(channelID);
                // Shows the current container again while the new feed loads. listAdapter exists
                // only after onCreateView.
                listAdapter.switchDocketContainers(myDockets);
            };
        });

        expListView = (ExpandableListView) mainView.findViewById(R.id.lvExp);
        // The adapter starts on the empty container from onCreate. It is switched straight away to
        // the DB-built one below.
        listAdapter = new BroadcastFeedExpandableListAdapter(this.getActivity(), myDockets);
        listAdapter.setActivity(getActivity());
        listAdapter.setScreenWidth(screenWidth);
        expListView.setAdapter(listAdapter);
        swipeSoFresh.setRefreshing(true);

        // show what is already cached in the DB while the server update runs
        Long startTime = System.currentTimeMillis();
        // Replaces the empty container from onCreate with cached dockets, so the list is filled
        // before any server reply.
        myDockets = myDB.buildChannelDocketContainer(channelID);
        Log.d("logTimer", "PublicChannelFragment.onCreate(), building the docketContainer: " + Long.toString(System.currentTimeMillis() - startTime));
        listAdapter.switchDocketContainers(myDockets);

        return mainView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("PC-frag", "lifeCycle - onStart()");
        if(myDockets == null) {
            Log.d("PC-frag", "lifeCycle - onStart() - myDockets is null");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("PC-frag", "lifeCycle - onResume()");
        if(myDockets == null) {
            Log.d("PC-frag", "lifeCycle - onResume() - myDockets is null");
        }
        if(expListView != null){
            // Called on every resume. Each set call replaces the previous listener rather than
            // adding another.
            expListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                @Override
                public void onGroupCollapse(int groupPosition) {
                    // when a group collapses, destroy its docket view to recover memory
                    Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
                    Debug.getMemoryInfo(memoryInfo);
                    String memMessage=String.format("Memory: Pss=%.2f MB, Private=%.2f MB, Shared=%.2f MB", memoryInfo.getTotalPss() / 1024.0, memoryInfo.getTotalPrivateDirty() / 1024.0, memoryInfo.getTotalSharedDirty() / 1024.0);
                    Log.d("PC-Frag", "memory before recycling image: " + memMessage);
                    // Collapsing a group with no docket at that position is ignored.
                    if(myDockets.getDocket(groupPosition) != null){
                        myDockets.getDocket(groupPosition).destroyView();
                    }
                }
            });

            expListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    //return true only if you handled it.
                    Toast.makeText(getActivity(), "This feature (save to channel) coming soon!", Toast.LENGTH_SHORT).show();
                    // Returning true consumes the long click, so no other long-click handling
                    // runs.
                    return true;
                }
            });

            expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {

                    // first get the correct docket:
                    boolean returnValue = false;
                    // getDocket(groupPosition) is assumed non-null here. Only the node is checked.
                    if(myDockets.getDocket(groupPosition).getNode(childPosition) != null){
                        if(myDockets.getDocket(groupPosition).getNode(childPosition).type.equals("img")){
                            Toast.makeText(getActivity(), "This feature (full screen image) coming soon!", Toast.LENGTH_SHORT).show();
                            returnValue = true;
                        }
                    }
                    // True only for "img" nodes; other child clicks are left to the list's default
                    // handling.
                    return returnValue;
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("PC-frag", "lifeCycle - onPause()");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("PC-frag", "lifeCycle - onStop()");
    }

    @Override
    public void onDestroyView() {
        Log.d("PC-frag", "lifeCycle - onDestroyView()");
        super.onDestroyView();
        // Releases every docket view held by the current container when the fragment's view is
        // torn down.
        myDockets.destroyView();    // ends all docketViews to keep from waiting around.
        if (mainView != null) {
            // Detaches the inflated view from its container, if it still has one.
            ViewGroup parentViewGroup = (ViewGroup) mainView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(mainView);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("channelID", channelID);
    }

    @Override
    public void onDestroy() {
        Log.d("PC-frag", "lifeCycle - onDestroy()");
        super.onDestroy();
        if (saveSpinner.isShowing()) {
            saveSpinner.dismiss();
        }
    }

    /**
     * After getting feedIDs, will try to retrieve updates,
     * @param downloadedDockets
     * Also gets the complete docketList in the case that there are no updates
     */
    public void filterAndGetFullDockets(JSONObject downloadedDockets){
        Log.d("PC-Frag", "filterAndGetFullDockets()");
        // Kept in a field so that buildDocketContainerFromDB still has the full list when there
        // are no new dockets to fetch.
        fullDocketList = myDB.getChannelFullDocketListFromJSON(downloadedDockets);// this is used in case there are no updated dockets, but a few older ones still need to get built.
        String newDocketList = myDB.channelsFilterNewDockets(downloadedDockets);  // get the list of updated docket IDs that need to be retrieved and cached
        // If both the new-docket list and the user list are empty, refreshCount is not raised, so
        // the rebuild below runs at once and stops the refresh indicator. Otherwise it waits for
        // the last download.
        getFullDokkits(newDocketList);
        String channelUserIDlist = myDB.getChannelUserIDlistFromJSON(downloadedDockets);
        getUserMetaData(channelUserIDlist);
        buildDocketContainerFromDB();
    }

    /**
     * will connect via API to fetch the feed of a channel; the result arrives in channelsHandler.
     * @param feedList
     */
    public void getChannelFeed(String feedList) {
        Log.d("PC-Frag", "getChannelFeed()");
        if (feedList != null && feedList.length() > 0) {
            APIconnector api = new APIconnector(this.getActivity());
            api.setAPIendpoint("channel_feeds");
            api.connectItemListString(feedList);
            api.setHandler(channelsHandler);
            api.execute();
        }
    }

    /**
     * After get full docketIDs, will be called to retrieve them from the server via the API
     * @param dokkitIDlist
     */
    public void getFullDokkits(String dokkitIDlist){
        Log.d("PC-Frag", "getFullDokkits()");
        if(dokkitIDlist != null && dokkitIDlist.length() > 0) {
            // Each request started here is matched by one decrement in saveUpdatedDockets, so the
            // container is rebuilt only after every pending download has been saved.
            refreshCount++;
            Log.d("PC-Frag", "getFullDokkits() refreshCount: " + Integer.toString(refreshCount));
            // The spinner is shown only on the first download after the fragment opens. Later
            // swipe refreshes rely on the swipe indicator alone.
            if (refreshCount > 0 & justOpened) {
                if(!saveSpinner.isShowing()) {
                    // optimizeTimer is set only here. The load-time logs elsewhere are skipped
                    // while it is still null.
                    optimizeTimer = System.currentTimeMillis();
                    Log.d("logTimer", "getFullDokkits(): about to show spinner");
                    saveSpinner.setMessage("Please wait...");
                    saveSpinner.show();
                    justOpened = false;
                }
            }
            APIconnector api = new APIconnector(this.getActivity());
            api.setAPIendpoint("full_dockets");
            api.connectItemListString(dokkitIDlist);
            api.setHandler(fullDokkitsHandler);
            api.execute();
        } else {
            // no new dockets to get
            Log.d("PC-Frag", "getFullDokkits(): empty dokkitIDlist.");
        }
    }

    /**
     * Will save new dockets to the DB
     * @param downloadedDockets
     */
    public void saveUpdatedDockets(JSONObject downloadedDockets){
        Log.d("PC-Frag", "saveUpdatedDockets()");
        myDB.saveUpdatedDockets(downloadedDockets);
        refreshCount--;
        // hashPoint is set in fullDokkitsHandler just before this call, so the logged time covers
        // only the DB save.
        Log.d("logTimer", "time to save updated Dockets: " + Long.toString(System.currentTimeMillis() - hashPoint));
        hashPoint = System.currentTimeMillis();
        buildDocketContainerFromDB();  // will build docketContainer once no downloads are pending.
    }

    /**
     * Will switch the listAdapter using the Docket Container that was updated and recycle memory
     */
    private void switchListAdapterDocketContainer(DocketContainer newContainer) {
        listAdapter.switchDocketContainers(newContainer);
        listAdapter.notifyDataSetChanged();
        Log.d("PC-Frag", "switchContainers() refreshCount: " + Integer.toString(refreshCount));
        if(saveSpinner.isShowing()){
            // The spinner stays up while any download is still pending. A build from an earlier
            // save does not hide it.
            if(refreshCount <=0 ) {
                Log.d("PC-frag", "switchContainers() about to dismiss spinner");
                saveSpinner.dismiss();
                if(optimizeTimer != null) {
                    Log.d("logTimer", "time to load this channel: " + Long.toString(System.currentTimeMillis() - optimizeTimer));
                }
            }
        }
        if(swipeSoFresh.isRefreshing()){
            swipeSoFresh.setRefreshing(false);
        }

        // must keep ONLY dockets in the goodIDlist to prevent overusing memory and keep things snappy.
        List<String> goodIDs = newContainer.getIDlist();
        // delete the cache from this channel that's not in my goodIDlist:
        myDB.cleanCachedChannelDockets(getActivity(), channelID, goodIDs);
        // now I can safely reset the myDockets container
        myDockets.destroyView();  // delete the views coming from the old container
        myDockets = newContainer;
        // The new container's views are also cleared, so the adapter rebuilds each one on demand
        // in getView.
        newContainer.destroyView();  // if getView() is called on the newly set docketContainer, it should get rebuilt without memory woes.
    }

    /**
     * Once no downloads are pending, builds the docketContainer async on a separate thread; the result returns via CCbuilderHandler
     */
    public void buildDocketContainerFromDB() {
        Log.d("PC-Frag", "buildDocketContainerFromDB()");
        // Builds only when refreshCount has dropped to zero. For example, one feed reply starts
        // both requests and the count goes 0→2. The first save makes it 1 and skips the build; the
        // second makes it 0 and builds once from the DB.
        if (refreshCount <= 0) {
            DocketContainerBuilder bobBuilder = new DocketContainerBuilder(getContext());
            bobBuilder.setHandler(CCbuilderHandler);
            bobBuilder.setDocketContainerType("channel");  //"user" for child fragments, "channel" for most parent fragments
            bobBuilder.setChannelID(this.channelID);
            // fullDocketList stays null until a feed reply has arrived. In that case the builder
            // is started without an ID list.
            if (fullDocketList != null) {
                bobBuilder.setDocketIDcontainer(fullDocketList);
            }
            bobBuilder.execute();
        }
    }

    /**
     * After getting getFullDokkits, will try to retrieve updates,
     * @param userIDlist string of userIDs in format of "ID1,ID2,ID3..."
     */
    public void getUserMetaData(String userIDlist){
        if (userIDlist != null && userIDlist.length() > 0) {
            // Matched by the decrement in saveUpdatedUserMetaData. Together with getFullDokkits,
            // one feed reply can leave up to two downloads pending.
            refreshCount++;
            Log.d("PC-Frag", "getUserMedatData() refreshCount: " + Integer.toString(refreshCount));
            if (justOpened &  refreshCount > 0) {
                if(!saveSpinner.isShowing()) {
                    Log.d("PC-frag", "getUserMetaData() about to show spinner");
                    justOpened = false;
                    saveSpinner.setMessage("Please wait...");
                    saveSpinner.show();
                }
            }
            APIconnector api = new APIconnector(this.getActivity());
            api.setAPIendpoint("users");
            api.connectItemListString(userIDlist);
            api.setHandler(usersHandler);
            api.execute();
        } else {
            // no users to get
            Log.d("PC-Frag", "updateUserMetaData(): empty userIDlist");
        }
    }

    /**
     * Will save the downloaded user meta data to the DB and re-build the container
     * @param downloadedMetaData is JSONObject of the downloaded user meta data.
     */
    public void saveUpdatedUserMetaData(JSONObject downloadedMetaData){
        myDB.saveUpdatedUserMetaData(downloadedMetaData, 1);
        refreshCount--;
        buildDocketContainerFromDB();  // will build docketContainer once no downloads are pending.
    }

    /**
     * After downloadedMetaData, will check for new profile pic and destroy profile pic
     * Does NOT try to update display, it only assures that if the user reloads the page, that they won't see the old picture
     * @param userMetaData
     */
    public void filterAndDestroyUserProfilePics(JSONObject userMetaData){
        myDB.usersFilterUpdateAndDestroyProfilePics(getActivity(), userMetaData);
    }

}
