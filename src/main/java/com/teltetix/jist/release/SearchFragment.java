/*
 * Runs a text search from an action-bar search field and shows the matching users and channels in
 * a grid. Submitting a query posts it to the server and shows a progress dialog. The reply reaches
 * searchHandler on the main thread, which dismisses the dialog and, for code 1, hides the keyboard
 * and rebuilds the results. displaySearchResults parses users and channels into one
 * ProfilePicContainer, which replaces both the adapter's item list and its picture source.
 */
package com.teltetix.jist.release;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFragment extends Fragment {

    View mainView;
    SearchView searchView;
    ProgressDialog saveSpinner;
    Handler searchHandler;
    /**
     * Replaced by a new container for every result set. The adapter is switched to the same
     * object, so the two match after displaySearchResults.
     */
    ProfilePicContainer resultPics;
    int screenWidth;

    GridView myGridView;
    SearchFragmentGridAdapter gridAdapter;

    public SearchFragment(){
        // Requested here and again in onCreateView, so the host calls onCreateOptionsMenu for this
        // fragment.
        setHasOptionsMenu(true);
    }

    // Creates a new instance of the fragment
    public static SearchFragment newInstance(){

        SearchFragment returnThis = new SearchFragment();
        return returnThis;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        // One dialog serves every search: submitSearch shows it and searchHandler dismisses it.
        saveSpinner = new ProgressDialog(getContext());


        searchHandler = new Handler(){
            @Override
            public void handleMessage(Message msg){

                // Dismissed first for any reply code, so a failed search does not leave the dialog
                // on screen. Only code 1 goes on to show results.
                if ((saveSpinner != null) && saveSpinner.isShowing()) {
                    saveSpinner.dismiss();
                }

                switch (msg.what){
                    case 1:
                        // hide the keyboard and show the results
                        removeSearchFocus();
                        // getCurrentFocus is null when no view has focus, and then there is no
                        // window token to hide the keyboard from.
                        View currentFocus = getActivity().getCurrentFocus();
                        if (currentFocus != null) {
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                            currentFocus.clearFocus();
                        }
                        displaySearchResults((JSONObject) msg.obj);
                    break;
                }
            }
        };

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        setHasOptionsMenu(true);
        mainView = inflater.inflate(R.layout.search_fragment, container, false);

        myGridView = (GridView)mainView.findViewById(R.id.gView);
        // Initialize the Array Adapter and attach it to the GridView
        resultPics = new ProfilePicContainer();
        // The adapter starts over the empty ID list of a new container. displaySearchResults later
        // refills it through clear and addAll.
        gridAdapter = new SearchFragmentGridAdapter(getContext(), R.layout.search_result_layout, (ArrayList)resultPics.getIDs());
        gridAdapter.setActivity(getActivity());
        gridAdapter.setProfilePicContainer(resultPics);
        gridAdapter.setScreenWidth(screenWidth);
        myGridView.setAdapter(gridAdapter);


        return mainView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){

        // Removes every item already in the menu, so only the items from search_frag_menu show.
        menu.clear();
        inflater.inflate(R.menu.search_frag_menu, menu);

        final MenuItem searchBar = menu.findItem(R.id.searchBar);
        // Expanded at once, so the search field is open without a tap on its icon.
        searchBar.expandActionView();
        searchView = (SearchView) searchBar.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                submitSearch(query);
                // Returning false lets the SearchView also run its default submit action after
                // submitSearch.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {


                // Typing sends nothing; only a submitted query starts a search.
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    public void submitSearch(String query){
        // For the query cats the body is {"searchQuery":"cats"}. If put fails, the request is
        // still sent with whatever the payload holds.
        JSONObject payload = new JSONObject();
        try{
            payload.put("searchQuery", query);
        }catch (Exception e){
            Log.d("searchFrag", "something went wrong setting up the payload: " + e.toString());
        }

        APIconnector api = new APIconnector(getActivity());
        api.setAPIendpoint("search");
        api.setHandler(searchHandler);
        api.connectPayload(payload);
        api.execute();

        // Shown after the request starts. The handler dismisses it whatever code the reply
        // carries.
        saveSpinner.setMessage("Searching...");
        saveSpinner.show();
    }

    // builds the user and channel results into a new container and hands it to the grid adapter
    public void displaySearchResults(JSONObject searchResults){

        // reset the list of search results
        resultPics = new ProfilePicContainer();

        // Users and channels are parsed in separate try blocks, so a failure in one section still
        // lets the other fill.
        try{
            // collects all the user results
            JSONArray userProfiles = searchResults.getJSONObject("userIDs").getJSONArray("userProfiles");
            int userCount = searchResults.getJSONObject("userIDs").getInt("profileCount");
            // Loops up to profileCount, not up to the array length. If the count is larger,
            // getJSONObject throws and the section stops, keeping the entries already added. For
            // example, a count of 3 with 2 profiles adds 2.
            for (int i = 0; i < userCount; i++){

                Log.d("searchFrag", "i/userCount: " + Integer.toString(i) + "/" + Integer.toString(userCount));
                ProfilePic tempPic = new ProfilePic();
                JSONObject prof = userProfiles.getJSONObject(i);
                tempPic.setUserID(prof.getString("userID"));
                tempPic.setDisplayName(prof.getString("displayName"));
                tempPic.setDescription(prof.getString("description"));
                // A missing or incomplete profilePic object is caught for each entry. The URL is
                // reset and the profile is still added.
                try{
                    tempPic.setURL(prof.getJSONObject("profilePic").getString("URL"));
                    tempPic.setFormat(prof.getJSONObject("profilePic").getString("format"));
                    tempPic.setHeight(prof.getJSONObject("profilePic").getInt("height"));
                    tempPic.setWidth(prof.getJSONObject("profilePic").getInt("width"));
                }catch (Exception e){
                    Log.d("searchFrag", "userID(" + prof.getString("userID") + ") doesn't have a profile pic to display");
                    tempPic.setURL("");
                }
                try {
                    // A missing atHandle only skips this setter; the entry is still added.
                    tempPic.setAtHandle(prof.getString("atHandle"));
                }catch (Exception e){
                    // the at-handle is optional
                }
                tempPic.setProfileType("user");
                // Keyed by userID. Channels go into the same container below and are told apart by
                // their profile type.
                resultPics.addUserProfilePic(prof.getString("userID"), tempPic);
            }

        }catch(Exception e){
            Log.d("searchFrag", "displaySearchResults(): problems getting json user objects: " + e.toString());
        }


        try{
            JSONArray channelProfiles = searchResults.getJSONObject("channels").getJSONArray("channelProfiles");
            int channelCount = searchResults.getJSONObject("channels").getInt("profileCount");
            for (int i = 0; i < channelCount; i++){

                Log.d("searchFrag", "i/channelCount: " + Integer.toString(i) + "/" + Integer.toString(channelCount));
                ProfilePic tempPic = new ProfilePic();
                JSONObject prof = channelProfiles.getJSONObject(i);
                // Channel IDs go through the same ID setter and add method that users use.
                tempPic.setUserID(prof.getString("channelID"));
                tempPic.setDisplayName(prof.getString("displayName"));
                tempPic.setDescription(prof.getString("description"));
                try{
                    tempPic.setURL(prof.getJSONObject("profilePic").getString("URL"));
                    tempPic.setFormat(prof.getJSONObject("profilePic").getString("format"));
                    tempPic.setHeight(prof.getJSONObject("profilePic").getInt("height"));
                    tempPic.setWidth(prof.getJSONObject("profilePic").getInt("width"));
                }catch (Exception e){
                    Log.d("searchFrag", "userID(" + prof.getString("channelID") + ") doesn't have a profile pic to display");
                    tempPic.setURL("");
                }
                try {
                    tempPic.setAtHandle(prof.getString("atHandle"));
                }catch (Exception e){
                    // the at-handle is optional
                }
                tempPic.setProfileType("channel");
                resultPics.addUserProfilePic(prof.getString("channelID"), tempPic);
            }
        }catch (Exception e){
            Log.d("searchFrag", "displaySearchResults(): problems getting json channel objects: " + e.toString());
        }

        // The adapter's list is refilled with the new IDs before its picture container is swapped.
        // notifyDataSetChanged then redraws with both in place.
        gridAdapter.clear();
        gridAdapter.addAll(resultPics.getIDs());
        gridAdapter.switchProfileContainers(resultPics);
        gridAdapter.notifyDataSetChanged();
    }

    /**
     * Does nothing when the menu, and so searchView, has not been created yet.
     */
    public void removeSearchFocus(){

        if (searchView != null) {
            searchView.clearFocus();
        }
    }
}
