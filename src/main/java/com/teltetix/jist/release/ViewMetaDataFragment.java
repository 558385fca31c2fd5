/*
 * Shows a user's or channel's display name, description, ID and picture from the local database,
 * and lets the viewer subscribe or unsubscribe. The caller sets the ID, type and, if known,
 * subscription state before the fragment is created, because onCreate reads them straight away.
 * onCreate loads the stored data and onCreateView fills the views from it. A button click sends a
 * request to the "subscriptions" endpoint, and the reply comes back through subModHandler. A
 * successful reply updates the database, notifies update listeners and redraws the button from the
 * shared subType field.
 */
package com.teltetix.jist.release;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ViewMetaDataFragment extends Fragment {
    DBconnector myDB;
    String displayName;
    String description;
    ProfilePic userPic;
    /**
     * Holds a user ID or a channel ID, depending on type.
     */
    String userID;
    /**
     * Either "user" or "channel"; any other value leaves the metadata, the ID label and the button
     * untouched.
     */
    String type;
    /**
     * Either "subscriber" or "unaffiliated", or null for a user whose state is looked up later in
     * resetSubscriptionButton.
     */
    String subType;
    /**
     * Kept so resetPicBitmap and resetSubscriptionButton can find views; they work only after
     * onCreateView has set it.
     */
    View mainView;
    Handler subModHandler;
    public static final String PREFS_NAME = "MyPrefsFile";


    /**
     * No arguments are stored here, so callers must use the setters before onCreate runs; a
     * channel also needs setSubscriptionType, since its button code reads subType without a
     * lookup.
     */
    public static ViewMetaDataFragment newInstance() {
        ViewMetaDataFragment returnThis = new ViewMetaDataFragment();

        return returnThis;
    }

    public void setID(String userID) {
        this.userID = userID;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSubscriptionType(String subType) {
        this.subType = subType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a fragment the system recreates (rotation, process restore) gets back what the setters gave
        if (savedInstanceState != null) {
            userID = savedInstanceState.getString("userID");
            type = savedInstanceState.getString("type");
            subType = savedInstanceState.getString("subType");
        }

        myDB = new DBconnector(getContext());
        Map<String, String> metaData = null;

        // If neither type matches, metaData stays null, and the name and description views get
        // null, which TextView shows as empty.
        if (type.equals("user")) {
            metaData = myDB.getUserMetaDataByID(userID);
            userPic = myDB.getUserProfilePicFromID(userID);
        }
        else if (type.equals("channel")) {
            metaData = myDB.getChannelMetaDataByID(userID);
            userPic = myDB.getChannelProfilePicFromID(userID);
        }

        if (metaData != null) {
            displayName = metaData.get("displayName");
            description = metaData.get("description");
        }

        // Created without a Looper, so the handler is bound to the thread running onCreate (the
        // main thread), and handleMessage can touch views.
        subModHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only what 1 is handled, and msg.obj must be a JSONObject or the cast throws.
                switch (msg.what) {
                    case 1:
                        //hide the soft keyboard
                        View currentFocus = getActivity() == null ? null : getActivity().getCurrentFocus();
                        // The keyboard is hidden before the reply is parsed. This is skipped when
                        // nothing has focus or the screen has already gone.
                        if (currentFocus != null) {
                            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                            currentFocus.clearFocus();
                        }

                        parseModificationResult((JSONObject)msg.obj);
                }//end of switch
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        mainView = inflater.inflate(R.layout.view_user_meta_data_fragment, container, false);

        //set the displayName text
        TextView displayNameView = (TextView)mainView.findViewById(R.id.displayNameView);
        displayNameView.setText(displayName);

        //set the description text
        TextView descriptionView = (TextView)mainView.findViewById(R.id.description);
        descriptionView.setText(description);

        //set the userID or channelID text
        TextView userIDview = (TextView)mainView.findViewById(R.id.descriptionText);
        // The same userID field is labelled by type, so one layout serves both users and channels.
        if (type.equals("user")) {
            userIDview.setText("userID: " + userID);
        }
        else if (type.equals("channel")) {
            userIDview.setText("channelID: " + userID);
        }

        //set the profile pic ImageButton view
        resetPicBitmap();

        //initialize the 'not now' button
        Button doneButton = (Button)mainView.findViewById(R.id.notNowButton);
        doneButton.setBackgroundResource(R.drawable.orange_button_2);

        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickDoneButton();
            }
        });

        // Done last, since for a user with no known state this may query the database before
        // drawing the button.
        resetSubscriptionButton();

        return mainView;
    }//end of onCreateView()

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // These keys match the ones onCreate reads back from savedInstanceState.
        state.putString("userID", userID);
        state.putString("type", type);
        state.putString("subType", subType);
    }



    /**
     * Picks the label, colour and click action from subType, and the click always asks for the
     * opposite state: "subscriber" shows "unsubscribe" and requests "unaffiliated", and the
     * reverse. parseModificationResult calls it again after a successful reply.
     */
    public void resetSubscriptionButton() {
        Button subscriptionButton = (Button)mainView.findViewById(R.id.updateMetaButton);

        if (type.equals("user")) {
            // The lookup passes a one-item list and takes the value for userID, storing it in
            // subType so later calls and onSaveInstanceState use it without querying again.
            if (subType == null) {
                List<String> tempIDlist = new ArrayList<String>();
                tempIDlist.add(userID);

                Map<String, String> temp = myDB.getSearchSubscriptionMap(tempIDlist);
                subType = temp.get(userID);
            }

            // A subType other than the two known values leaves the button with its layout text and
            // no listener set here.
            if (subType.equals("subscriber")) {
                subscriptionButton.setBackgroundResource(R.drawable.gray_button_4);
                subscriptionButton.setText("unsubscribe");

                subscriptionButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        modifySubscriptionStatus("unaffiliated");
                    }
                });
            }
            else if (subType.equals("unaffiliated")) {
                subscriptionButton.setBackgroundResource(R.drawable.green_button_4);
                subscriptionButton.setText("subscribe");

                subscriptionButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        modifySubscriptionStatus("subscriber");
                    }
                });
            }
        }
        else if (type.equals("channel")) {
            // Unlike the user branch, no database lookup happens here, so subType must come from
            // setSubscriptionType or saved state.
            if (subType.equals("subscriber")) {
                subscriptionButton.setBackgroundResource(R.drawable.gray_button_4);
                subscriptionButton.setText("unsubscribe");

                subscriptionButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        modifySubscriptionStatus("unaffiliated");
                    }
                });
            }
            else if (subType.equals("unaffiliated")) {
                subscriptionButton.setBackgroundResource(R.drawable.green_button_4);
                subscriptionButton.setText("subscribe");

                subscriptionButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        modifySubscriptionStatus("subscriber");
                    }
                });
            }
        }

    }//end of resetSubscriptionButton()



    public void resetPicBitmap() {
        ImageButton profilePic = (ImageButton)mainView.findViewById(R.id.userPicView);
        // Any exception while loading also shows the placeholder, but only the null-bitmap branch
        // starts a download.
        try {
            Bitmap imgBit = userPic.getBitmap(getActivity(), 5200);
            if (imgBit != null) {
                profilePic.setImageBitmap(imgBit);
            }
            else {
                profilePic.setImageResource(R.drawable.unknown_user);
                userPic.downloadImage(getActivity());
            }
        }
        catch(Exception e) {
            profilePic.setImageResource(R.drawable.unknown_user);
        }
    }//end of resetPicBitmap()



    /**
     * popBackStack removes the most recent back stack entry, so this closes the fragment only when
     * it was the last transaction added to the back stack.
     */
    public void clickDoneButton() {
        //now remove this fragment from the activity
        getFragmentManager().popBackStack();
    }//end of clickDoneButton()



    /**
     * Users map to subscriptionType "broadcast" and channels to "channel". The current state goes
     * along with the requested one.
     */
    public void modifySubscriptionStatus(String desiredSubStatus) {
        JSONObject payload = new JSONObject();
        try {
            if (type.equals("user")) {
                payload.put("subscriptionType", "broadcast");
            }
            else if (type.equals("channel")) {
                payload.put("subscriptionType", "channel");
            }
            payload.put("subscriptionID", userID);
            payload.put("currentSubscription", subType);
            payload.put("requestedSubscription", desiredSubStatus);
        }
        catch (Exception e) {
            Log.d("viewMetaDataFragment", "modifySubscriptionStatus(): error setting up json: " + e.toString());
        }

        APIconnector api = new APIconnector(getActivity());
        api.setAPIendpoint("subscriptions");
        // The handler is set before execute so the reply reaches subModHandler, which hides the
        // keyboard and then calls parseModificationResult.
        api.setHandler(subModHandler);
        api.connectPayload(payload);
        api.execute();
    }//end of modifySubscriptionStatus



    public void parseModificationResult(JSONObject serverResult) {
        Log.d("viewMetaDataFragment", "parseModificationResult(): " + serverResult.toString());

        String subStatus = null;
        String subTypeOverview = null;
        String itemID = null;
        String newSubStatus = null;

        // getString throws on the first missing key, which skips the rest. For example, a reply
        // without requestStatus leaves all four null, and nothing changes.
        try {
            subStatus = serverResult.getString("requestStatus");
            subTypeOverview = serverResult.getString("subscriptionType");
            itemID = serverResult.getString("subscriptionID");
            newSubStatus = serverResult.getString("subscriptionStatus");
        }
        catch (Exception e) {}

        if (subStatus != null && subStatus.equals("success") && subTypeOverview != null && itemID != null && newSubStatus != null) {
            // Updated before the redraw so resetSubscriptionButton shows the state the server
            // reported.
            subType = newSubStatus;

            List<String> temp = new ArrayList<>();
            temp.add(itemID);

            // The branch follows the server's subscriptionType, not this fragment's type field.
            if (subTypeOverview.equals("channel")) {
                myDB.updateChannelSubscriptions(newSubStatus, "public", temp);
                // Listeners are notified only after the database write, so they read the stored
                // change.
                DBupdateEventListenerRegistry temp2 = new DBupdateEventListenerRegistry();
                temp2.onUpdateChannelSubscriptions();
            }
            else if (subTypeOverview.equals("broadcast")) {
                myDB.updateBroadcastSubscriptions(newSubStatus, temp); //subscriber, unaffiliated
                DBupdateEventListenerRegistry temp2 = new DBupdateEventListenerRegistry();
                temp2.onUpdateBroadcastSubscriptions();
            }

            //reset the subscribe button to show the new status
            resetSubscriptionButton();
        }
    }//end of parseModificationResult()






}//end of ViewMetaDataFragment class
