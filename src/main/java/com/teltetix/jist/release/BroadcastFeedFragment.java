/*
 * Shows the broadcast feed: dockets from the users this account subscribes to, loaded from the
 * local database into an expandable list and refreshed from the server. onCreate builds a
 * container from the database and requests the subscription list. The reply is stored, and the ids
 * read back from the database are joined into a comma list used to request user feeds and user
 * metadata. Feed replies are filtered down to dockets the database lacks, and those are fetched in
 * full; full dockets and metadata are then saved. refreshCount tracks outstanding metadata and
 * full-docket requests, and only at zero is the container rebuilt from the database, swapped into
 * the adapter and the refresh spinner stopped.
 */
package com.teltetix.jist.release;

import android.content.Context;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadcastFeedFragment extends Fragment {
	BroadcastFeedExpandableListAdapter listAdapter;
	ExpandableListView expListView;
	DocketContainer myDockets;
	DBconnector myDB;
	/**
	 * Comma-joined ids of subscribed users. It is set by loadBroadcastSubscriptionList and reused
	 * by pull-to-refresh.
	 */
	String subscriptionList;
	List<String> tempBroadcastList;
	int screenWidth;
	DBupdateEventListener updateListener;
	Handler subscriptionHandler;
	Handler usersHandler;
	Handler userFeedHandler;
	Handler fullDokkitsHandler;
	View mainView;

	SwipeRefreshLayout swipeSoFresh;
 	/**
 	 * Counts outstanding users and full_dockets requests. It goes up when each request is sent and
 	 * down when its reply is saved; user_feeds requests are not counted.
 	 */
 	int refreshCount = 0;

	/**
	 * Set when a rebuild starts and used only to log how long the swap took.
	 */
	Long startTime = (long) 0;

	public static BroadcastFeedFragment newInstance() {
		BroadcastFeedFragment returnThis = new BroadcastFeedFragment();

		return returnThis;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("BF-frag", "lifeCycle - onCreate()");

		subscriptionHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// A -1 is only logged; any other reply is passed to setSubscriptions as a
				// JSONObject.
				switch (msg.what) {
				case -1:
					Log.d("BF-frag", "login failed while getting subscriptions");
					Log.d("BF-frag","fail login: " + msg.obj.toString());
					return;
				default:
					break;
				}

				Log.d("subscriptionHander", msg.obj.toString());
				setSubscriptions((JSONObject) msg.obj);
			}
		};

		usersHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Unlike subscriptionHandler, a -1 here is only logged and then falls through. The
				// reply is still filtered, saved and counted down like a success.
				switch (msg.what) {
				case -1:
					Log.d("BF-frag", "login failed while getting userMetaData");
					Log.d("BF-frag","fail login: " + msg.obj.toString());
					break;
				default:
					break;
				}
				Log.d("usersHandler", msg.obj.toString());
				filterAndDestroyUserProfilePics((JSONObject) msg.obj);
				saveUpdatedUserMetaData((JSONObject) msg.obj);
			}
		};

		userFeedHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A -1 ends here. No full-docket request follows, so a failed feed request leaves
				// refreshCount unchanged.
				switch (msg.what) {
				case -1:
					Log.d("BF-frag", "login failed while getting userfeeds");
					Log.d("BF-frag","fail login: " + msg.obj.toString());
					break;
				default:
					filterAndGetFullDockets((JSONObject) msg.obj);
					break;
				}

			}
		};

		fullDokkitsHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// As in usersHandler, a -1 falls through: the reply is still saved and
				// refreshCount is decremented.
				switch (msg.what) {
				case -1:
					Log.d("BF-frag", "login failed while getting full dockets");
					Log.d("BF-frag","fail login: " + msg.obj.toString());
					break;
				default:
					break;
				}
				Log.d("fullDokkitsHandler", msg.obj.toString());
				saveUpdatedDockets((JSONObject) msg.obj);
			}
		};

		// When broadcast subscriptions change in the database, the id list is reloaded and feeds
		// and metadata are requested again. Channel subscription changes are ignored here.
		this.updateListener = new DBupdateEventListener() {
			public void onUpdateChannelSubscriptions() {
			}

			public void onUpdateBroadcastSubscriptions() {
				Log.d("test3", "in the updateListener in broadcastFeed");
				loadBroadcastSubscriptionList();
			}
		};

		DBupdateEventListenerRegistry temp = new DBupdateEventListenerRegistry();
		temp.registerListener(this.updateListener);
		this.myDB = new DBconnector(this.getContext());

		// Raw pixel width of the default display, passed to the adapter for sizing images.
		WindowManager wm = (WindowManager) this.getContext().getSystemService(
				Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		this.screenWidth = metrics.widthPixels;
		
		// Stored dockets are loaded from the database before any network reply, so the list can
		// show them at once. getSubscriptionList then starts the server refresh chain.
		this.myDockets = myDB.buildBroadcastDocketContainer();
		getSubscriptionList();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.broadcast_feed_fragment, container, false);
		Log.d("BF-frag", "lifeCycle - onCreateView()");
		swipeSoFresh = (SwipeRefreshLayout) mainView.findViewById(R.id.freshSwipe);
		// Pull-to-refresh uses the last loaded subscriptionList. When that list is null or empty,
		// no request is sent, and the rebuild from the DB runs at once and stops the spinner.
		swipeSoFresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// With a non-empty list, getUserMetaData raises refreshCount, so the
				// buildDocketContainerFromDB call below does not rebuild. The rebuild and spinner
				// stop come when the last counted reply is saved.
				getUserFeeds(subscriptionList);
				getUserMetaData(subscriptionList);
				buildDocketContainerFromDB();
			}
		});
		this.expListView = (ExpandableListView) mainView.findViewById(R.id.lvExp);

		// A missing or empty container is rebuilt from the database before the adapter is created.
		if (myDockets == null || myDockets.docketCount == 0) {
			Log.d("BF-frag",
					"onCreateView() - myDockets was null or had docketCount 0. building new container from DB.");
			myDockets = this.myDB.buildBroadcastDocketContainer();
		}

		// The activity is the adapter's context, and its metadata viewer casts that context to
		// FragmentActivity.
		this.listAdapter = new BroadcastFeedExpandableListAdapter(
				getActivity(), this.myDockets);
		Log.d("BF-frag",
				"onCreateView() - just finished setting adapter with myDockets with count: "
						+ Integer.toString(this.myDockets.docketCount));

		this.listAdapter.setActivity(getActivity());
		this.listAdapter.setScreenWidth(this.screenWidth);
		this.expListView.setAdapter(this.listAdapter);

		return this.mainView;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("BF-frag", "lifeCycle - onStart()");

		if (myDockets == null) {
			Log.d("BF-frag", "lifeCycle - onStart() - myDockets is null");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("BF-frag", "lifeCycle - onResume()");

		if (myDockets == null) {
			Log.d("BF-frag", "lifeCycle - onResume() - myDockets is null");
		}

		// Listeners are attached on every resume; each set call replaces the earlier listener of
		// that kind.
		if (this.expListView != null) {
			this.expListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
				public void onGroupCollapse(int group) {
					Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
					Debug.getMemoryInfo(memoryInfo);

					String memMessage = String
							.format("Memory: Pss=%.2f MB, Private=%.2f MB, Shared=%.2f MB",
									memoryInfo.getTotalPss() / 1024.0,
									memoryInfo.getTotalPrivateDirty() / 1024.0,
									memoryInfo.getTotalSharedDirty() / 1024.0);

					Log.d("BFfrag", "memory before recycling image: "
							+ memMessage);

					// Collapsing a group releases that docket's views through destroyView. The
					// memory figures logged just before are kB divided by 1024, i.e. MB.
					if (myDockets.getDocket(group) != null) {
						myDockets.getDocket(group).destroyView();
					}
				}
			});

			this.expListView
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {
							Toast.makeText(getActivity(),
									"This feature (save to channel) coming soon!",
									Toast.LENGTH_SHORT).show();
							// Returning true consumes the long press, so no further handling
							// follows.
							return true;
						}
					});

			this.expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				public boolean onChildClick(ExpandableListView parent,
						View view, int groupPosition, int childPosition,
						long id) {
					// Only image nodes are consumed here. Returning false for other nodes leaves
					// the click to the list's default handling.
					boolean handled = false;

					if (myDockets.getDocket(groupPosition) != null) {
						if (myDockets.getDocket(groupPosition)
								.getNode(childPosition).type.equals("img")) {
							Toast.makeText(getActivity(),
									"This feature (full screen image) coming soon!",
									Toast.LENGTH_SHORT).show();
							handled = true;
						}
					}

					return handled;
				}
			});
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("BF-frag", "lifeCycle - onPause()");

	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("BF-frag", "lifeCycle - onStop()");
	}

	@Override
	public void onDestroyView() { 
		Log.d("BF-frag", "lifeCycle - onDestroyView()");
		super.onDestroyView();
		// The container's views are destroyed, but the container itself is kept, so onCreateView
		// can reuse it if it still has dockets.
		myDockets.destroyView();
		
		if (this.mainView != null) {
			ViewGroup parentViewGroup = (ViewGroup) this.mainView.getParent();
			if (parentViewGroup != null) {
				parentViewGroup.removeView(this.mainView);
			}
		}
	}

	@Override
	public void onDestroy() {
		Log.d("BF-frag", "lifeCycle - onDestroy()");
		super.onDestroy();

	}

	/**
	 * A missing or malformed subscribedUsers array is only logged. The database is still updated
	 * with whatever ids were read before the error, possibly none, and the list is reloaded from
	 * it.
	 */
	public void setSubscriptions(JSONObject serverObject) {
		Log.d("broadcastFeed-frag", "setSubscriptions()");
		List<String> subs = new ArrayList<String>();

		try {

			JSONArray tempList = serverObject.getJSONArray("subscribedUsers");
			for (int i = 0; i < tempList.length(); i++) {
				subs.add(tempList.getString(i));
			}

		} catch (Exception e) {
			Log.d("broadcastFeed-frag",
					"setSubscriptions(): error with the JSON: " + e.toString());
		}

		this.myDB.updateBroadcastSubscriptions("subscriber", subs);
		loadBroadcastSubscriptionList();

	}

	public void loadBroadcastSubscriptionList() {
		// Ids are read back from the database rather than taken from the reply. For example,
		// stored ids u1 and u2 become "u1,u2", which is sent to both user_feeds and users.
		tempBroadcastList = this.myDB.loadSubscribedBroadcastUsers();
		subscriptionList = TextUtils.join(",", tempBroadcastList);

		getUserFeeds(subscriptionList);
		getUserMetaData(subscriptionList);
	}
	
	/**
	 * The database compares the downloaded feed with stored dockets and returns the ids still to
	 * fetch. An empty result makes getFullDokkits log and send nothing.
	 */
	public void filterAndGetFullDockets(JSONObject downloadedDockets){
		String newDocketList = 
				this.myDB.userFeedFilterNewDockets(downloadedDockets);
		getFullDokkits(newDocketList);
	}
	
	/**
	 * The database decides from the new metadata which stored profile pictures to discard. This
	 * runs before saveUpdatedUserMetaData stores that metadata.
	 */
	public void filterAndDestroyUserProfilePics(JSONObject userMetaData){
		
		this.myDB.usersFilterUpdateAndDestroyProfilePics(getActivity(), userMetaData);
		
	}

	/**
	 * Sent unconditionally and with no id list; the reply goes to subscriptionHandler.
	 */
	public void getSubscriptionList() {
		APIconnector api = new APIconnector(getActivity());
		api.setAPIendpoint("broadcast_subscriptions");
		api.setHandler(this.subscriptionHandler);
		api.execute();
	}

	/**
	 * A null or empty list sends nothing. This request is not counted in refreshCount, because its
	 * reply only leads to getFullDokkits, which does its own counting.
	 */
	public void getUserFeeds(String feedList) {
		if (feedList != null && feedList.length() > 0) {
			APIconnector api = new APIconnector(getActivity());
			api.setAPIendpoint("user_feeds");
			api.connectItemListString(feedList);
			api.setHandler(this.userFeedHandler);
			api.execute();
		}
	}

	public void getUserMetaData(String userIDlist) {
		if (userIDlist != null && userIDlist.length() > 0) {
			Log.d("BF-frag",
					"about to download the following user's metadata: "
							+ userIDlist);
			// Counted before the request starts, so any rebuild attempted meanwhile is held back
			// until saveUpdatedUserMetaData counts it down.
			refreshCount++;
			APIconnector api = new APIconnector(getActivity());
			api.setAPIendpoint("users");
			api.connectItemListString(userIDlist);
			api.setHandler(this.usersHandler);
			api.execute();
		} else {
			Log.d("BFfrag", "updateUserMetaData(): empty userIDlist");
		}
	}

	public void getFullDokkits(String dokkitIDlist) {
		if (dokkitIDlist != null && dokkitIDlist.length() > 0) {
			refreshCount++;
			APIconnector api = new APIconnector(getActivity());
			api.setAPIendpoint("full_dockets");
			api.connectItemListString(dokkitIDlist);
			api.setHandler(this.fullDokkitsHandler);
			api.execute();
		} else {
			Log.d("BFfrag", "getFullDokkits(): empty dokkitIDlist.");
		}
	}

	public void saveUpdatedDockets(JSONObject downloadedDockets) {

		Log.d("logTimer", "broadcastFeed.saveUpdatedDockets(): start()");
		Long start = System.currentTimeMillis();
		this.myDB.saveUpdatedDockets(downloadedDockets);
		Log.d("logTimer",
				"broadcastFeed.saveUpdatedDockets(): end(): "
						+ Long.toString(System.currentTimeMillis() - start));
		// With metadata and full dockets both outstanding (count 2), the first saved reply leaves
		// 1 and skips the rebuild. The second reaches 0 and rebuilds.
		refreshCount--;
		buildDocketContainerFromDB();
	}

	public void saveUpdatedUserMetaData(JSONObject downloadedMetaData) {

		Log.d("logTimer", "broadcastFeed.saveUpdatedUserMetaData(): start()");
		Long start = System.currentTimeMillis();
		this.myDB.saveUpdatedUserMetaData(downloadedMetaData, 1);
		Log.d("logTimer",
				"broadcastFeed.saveUpdatedUserMetaData(): end(): "
						+ Long.toString(System.currentTimeMillis() - start));
		refreshCount--;
		buildDocketContainerFromDB();
	}

	private void buildDocketContainerFromDB() {

		Log.d("BF-frag",
				"buildDocketContainerFromDB(): about to start building the container");

		// Rebuilds only when no counted request is outstanding; otherwise the last reply to be
		// saved triggers the rebuild.
		if (refreshCount <= 0) {
			startTime = System.currentTimeMillis();
			DocketContainer temp = this.myDB
					.buildBroadcastDocketContainer();

			switchListAdapterDocketContainer(temp);
		}

	}

	private void switchListAdapterDocketContainer(DocketContainer newContainer) {

		// Before onCreateView has created the adapter, the newly built container is dropped and
		// myDockets keeps its earlier content.
		if (this.listAdapter != null) {
			Log.d("test3", "switching to new container, hopefully sans cats");
			// The adapter takes the new container and destroys its old one's views, then the list
			// redraws from the new data.
			this.listAdapter.switchDocketContainers(newContainer);
			this.listAdapter.notifyDataSetChanged();
			myDockets.destroyView();
			this.myDockets = newContainer;
			newContainer.destroyView();

			// The spinner stops only when a rebuild actually happens, that is, once refreshCount
			// has allowed it.
			if(this.swipeSoFresh != null && this.swipeSoFresh.isRefreshing()){
				this.swipeSoFresh.setRefreshing(false);
			}
			Log.d("logTimerStartBroadcast",
					"total time bob builder: "
							+ Long.toString(System.currentTimeMillis()
									- startTime));

			// After the new container is in place, the database is asked to clean its cached
			// broadcast dockets.
			this.myDB.cleanCachedBroadcastDockets(getActivity());
		}
	}

}
