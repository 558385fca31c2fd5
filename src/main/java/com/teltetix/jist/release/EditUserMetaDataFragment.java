/*
 * Lets the user edit their display name, description and profile picture, starting from the values
 * stored in the local database for the user ID kept in shared preferences. onCreate loads those
 * stored values and builds two handlers, and onCreateView fills the inputs from them. Text
 * watchers on the inputs keep the changed and length flags up to date and colour the update button
 * to match. Pressing update sends only the changed fields to the modify_user endpoint; its handler
 * stores the server's reply and reloads it as the new baseline. A picked picture is uploaded
 * through a ProfilePic, whose handler swaps it in only on success.
 */
package com.teltetix.jist.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

import org.json.JSONObject;

/**
 * EditUserMetaDataFragment
 *
 * use this fragment class to allow a user to update their
 * description and display name. This is called at both first
 * setup and EditUser
 */

public class EditUserMetaDataFragment extends Fragment {
    /**
     * Name of the shared preferences file that resetInputFieldData reads the stored user ID from.
     */
    public static final String PREFS_NAME = "MyPrefsFile";
    /**
     * Request codes given to startActivityForResult; onActivityResult never checks the code, so a
     * camera result and a gallery result are handled the same way.
     */
    public static final int RESULT_GALLERY = 0;
    public static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * userPic is the picture on screen, while tempPic holds a newly picked picture during its
     * upload and replaces userPic only when imageUploadHandler reports success.
     */
    ProfilePic userPic;
    ProfilePic tempPic;
    /**
     * Baseline values from the database; the watchers compare the input against them to set the
     * changed flags, and when one is null any text at all counts as changed.
     */
    String oldDescription;
    String oldDisplayName;
    boolean displayChanged = false;
    /**
     * Both length flags start false. resetInputFieldData sets the description's true, and the
     * display name's once the stored metadata is read. After that, the text watchers recompute
     * them on every edit.
     */
    boolean validDisplayLength = false;
    boolean descriptionChanged = false;
    boolean validDescriptionLength = false;
    /**
     * Set by the first Not Now click, so that later clicks on this instance do nothing.
     */
    boolean goBackClicked = false;
    /**
     * Set through isNewUser; decides whether Not Now pops the back stack or opens the main app.
     */
    boolean firstLogin = false;
    View mainView;
    DBconnector myDB;
    /**
     * A single dialog shared by saving and image upload; each handler dismisses it only if it is
     * showing.
     */
    ProgressDialog saveSpinner;
    Handler editUserMetaDataHandler;
    Handler imageUploadHandler;

    public static EditUserMetaDataFragment newInstance() {
        EditUserMetaDataFragment returnThis = new EditUserMetaDataFragment();
        return returnThis;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        saveSpinner = new ProgressDialog(getContext());
        // This runs before onCreateView, so mainView is still null here; resetInputFieldData skips
        // styling the button in that case, and the values it loads are what resetInputFields shows
        // later.
        resetInputFieldData();

        // A what of -1 is a failed upload: the spinner closes and the old picture stays. Any other
        // value counts as success.
        imageUploadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.d("profilePic", "got a message!");
                switch (msg.what) {
                    case -1:
                        // upload failed
                        if (saveSpinner.isShowing()) {
                            saveSpinner.dismiss();
                        }
                        Snackbar.make(mainView, "Unable to update the profile image.", Snackbar.LENGTH_SHORT).show();
                        break;
                    default:
                        // Promotes the uploaded picture to the one on screen and clears the
                        // pending slot before redrawing.
                        userPic = tempPic;
                        tempPic = null;
                        resetPicBitmap();
                        if (saveSpinner.isShowing()) {
                            saveSpinner.dismiss();
                        }
                        Snackbar.make(mainView, "Profile image successfully updated.", Snackbar.LENGTH_SHORT).show();
                        break;
                }
            }

        };
        // Answers the modify_user request: a what of 1 carries the server's JSONObject in obj, a
        // what of -1 puts back the stored values, and any other value is ignored.
        editUserMetaDataHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case -1:
                        Toast.makeText(getActivity(),"Login failed. Try again, please.",
                                Toast.LENGTH_LONG).show();
                        if (saveSpinner.isShowing()) {
                            saveSpinner.dismiss();
                        }
                        // Refills the inputs with the stored baseline and clears both changed
                        // flags, which undoes the user's edits.
                        resetInputFields();
                        break;
                    case 1:
                        if (saveSpinner.isShowing()) {
                            saveSpinner.dismiss();
                        }
                        Snackbar.make(mainView, "Profile information successfully updated.", Snackbar.LENGTH_SHORT).show();

                        Log.d("editUserFrag", "successfully changed: " + msg.obj.toString());
                        // Stores the reply and reloads it, so the saved values become the new
                        // baseline and the button turns gray again.
                        saveNewProfileInfo((JSONObject)msg.obj);
                        break;
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        mainView = inflater.inflate(R.layout.edit_user_meta_data_fragment, container, false);

        // The same TextView variable is reused for the description prompt below.
        TextView prompt = (TextView) mainView.findViewById(R.id.displayNameText);
        prompt.setText("Update your display name: ");

        prompt = (TextView) mainView.findViewById(R.id.descriptionText);
        prompt.setText("Update your profile description: ");

        // Depends on the baseline values loaded in onCreate and on mainView, which is assigned
        // just above.
        resetInputFields();

        ImageButton profilePic = (ImageButton) mainView.findViewById(R.id.userPicView);
        profilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateProfilePic();
            }
        });

        Button notNowButton = (Button) mainView.findViewById(R.id.notNowButton);
        notNowButton.setBackgroundResource(R.drawable.orange_button_2);

        notNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // During first setup, Not Now replaces the screen with the main app instead of
                // popping the back stack.
                if (!firstLogin) {
                    clickNotNowButton();

                }
                else {
                    goToMainApp();
                }
            }
        });

        Button updateMetaButton = (Button) mainView.findViewById(R.id.updateMetaButton);
        // Starts gray because nothing has changed yet.
        updateMetaButton.setBackgroundResource(R.drawable.gray_button_4);

        Button tmpButton = (Button) mainView.findViewById(R.id.updateMetaButton);
        tmpButton.setTextColor(Color.parseColor("#DDDDDD"));

        updateMetaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickUpdateMetaButton();
            }
        });



        return mainView;
    }

    /**
     * Shows userPic's bitmap. When none comes back, it shows the placeholder and asks userPic to
     * download the image. Any exception, including one from a null userPic, also leaves the
     * placeholder.
     */
    public void resetPicBitmap() {
        Log.d("profilePic", "about to resetPicBitmap in editUserMetaDataFragment");
        ImageButton profilePic = (ImageButton) mainView.findViewById(R.id.userPicView);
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
        catch (Exception e) {
            Log.d("editUserMetaDataFrag","error setting the pic's bitmap: " + e.toString());
            profilePic.setImageResource(R.drawable.unknown_user);
        }

    }

    /**
     * Clears the changed flags, turns the button gray, redraws the picture, fills each input with
     * its baseline value (or a hint when there is none) and then attaches the watchers.
     */
    public void resetInputFields() {

        descriptionChanged = false;
        displayChanged = false;

        Log.d("editUser","about to change the buttons");
        ((Button) mainView.findViewById(R.id.updateMetaButton)).setBackgroundResource(R.drawable.gray_button_4);
        ((Button) mainView.findViewById(R.id.updateMetaButton)).setTextColor(Color.parseColor("#DDDDDD"));

        resetPicBitmap();

        EditText displayNameEdit = (EditText) mainView.findViewById(R.id.displayNameInput);
        EditText descriptionEdit = (EditText) mainView.findViewById(R.id.descriptionInput);

        displayNameEdit.setNextFocusDownId(R.id.descriptionInput);

        // The text is set before the watcher is added, so filling in the stored name does not mark
        // it as changed.
        if(oldDisplayName != null) {
            displayNameEdit.setText(oldDisplayName);
        }
        else {
            displayNameEdit.setHint("Enter your desired screen name here");
        }

        displayNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (oldDisplayName != null) {
                    // Example: with a baseline of "Sam", typing "Sammy" sets the flag true, and
                    // deleting back to "Sam" sets it false again.
                    displayChanged = !(oldDisplayName.equals(s.toString()));
                }
                else {
                    displayChanged = true;
                }
                // Allowed range is 1 to 30 characters: an empty name fails, 30 characters pass and
                // 31 characters fail.
                validDisplayLength = (s.length() > 0 && s.length() <= 30);

                // Green only when the name changed and both lengths are valid. Gray when nothing
                // changed or either length is invalid. Otherwise the colour stays as it is, for
                // example when the name is reverted to "Sam" while a changed, valid description
                // keeps the button green.
                if (displayChanged && validDescriptionLength && validDisplayLength) {
                    ((Button) mainView.findViewById(R.id.updateMetaButton)).setBackgroundResource(R.drawable.green_button_4);
                    ((Button) mainView.findViewById(R.id.updateMetaButton)).setTextColor(Color.parseColor("#000000"));
                }
                else if (!descriptionChanged && !displayChanged) {
                    ((Button) mainView.findViewById(R.id.updateMetaButton)).setBackgroundResource(R.drawable.gray_button_4);
                    ((Button) mainView.findViewById(R.id.updateMetaButton)).setTextColor(Color.parseColor("#DDDDDD"));
                }
                else if (!validDescriptionLength || !validDisplayLength) {
                    ((Button) mainView.findViewById(R.id.updateMetaButton)).setBackgroundResource(R.drawable.gray_button_4);
                    ((Button) mainView.findViewById(R.id.updateMetaButton)).setTextColor(Color.parseColor("#DDDDDD"));
                }

            }
        });

        if (oldDescription != null) {
            descriptionEdit.setText(oldDescription);
        }
        else {

            descriptionEdit.setHint("Enter your desired description here");
        }

        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (oldDescription != null) {
                    descriptionChanged = !(oldDescription.equals(s.toString()));
                }
                else {
                    descriptionChanged = true;
                }
                // A length is never negative, so only the 500 limit decides here, and an empty
                // description passes.
                validDescriptionLength = s.length() >= 0 && s.length() <= 500;

                // Mirrors the display name watcher but keys the green case on the description
                // having changed.
                if (descriptionChanged && validDescriptionLength && validDisplayLength) {
                    ((Button) mainView.findViewById(R.id.updateMetaButton)).setBackgroundResource(R.drawable.green_button_4);
                    ((Button) mainView.findViewById(R.id.updateMetaButton)).setTextColor(Color.parseColor("#000000"));
                }
                else if (!descriptionChanged && !displayChanged) {
                    ((Button) mainView.findViewById(R.id.updateMetaButton)).setBackgroundResource(R.drawable.gray_button_4);
                    ((Button) mainView.findViewById(R.id.updateMetaButton)).setTextColor(Color.parseColor("#DDDDDD"));
                }
                else if (!validDescriptionLength || !validDisplayLength) {
                    ((Button) mainView.findViewById(R.id.updateMetaButton)).setBackgroundResource(R.drawable.gray_button_4);
                    ((Button) mainView.findViewById(R.id.updateMetaButton)).setTextColor(Color.parseColor("#DDDDDD"));
                }
            }
        });
    }

    /**
     * Pops this fragment off the back stack at most once.
     */
    public void clickNotNowButton() {
        if (!goBackClicked) {
            goBackClicked = true;
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Replaces whatever is in mainFrameLayout with a MainAppFragment that is retained across
     * configuration changes, and does so at most once.
     */
    public void goToMainApp() {
        if (!goBackClicked) {
            goBackClicked = true;

            MainAppFragment thisFragment = new MainAppFragment();
            thisFragment.setRetainInstance(true);

            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.mainFrameLayout, thisFragment);
            ft.commit();
        }
    }
    /**
     * Sends a save request only when something changed and both lengths are valid; otherwise it
     * shows a message explaining which rule failed.
     */
    public void clickUpdateMetaButton() {
        // Example: a changed name "Sammy" and an unchanged 40-character description pass this
        // check and send a request.
        if ((descriptionChanged|| displayChanged) && validDisplayLength && validDescriptionLength) {
            saveSpinner.setMessage("Updating your profile information...");
            saveSpinner.show();

            JSONObject payload = new JSONObject();
            JSONObject metaMods = new JSONObject();
            // Only changed fields are added, so editing just the name sends
            // {"metaDataMods":{"displayName":"Sammy"}}.
            if (descriptionChanged) {
                EditText descEdit = (EditText) mainView.findViewById(R.id.descriptionInput);
                String desc = descEdit.getText().toString();

                try {
                    metaMods.put("description", desc);
                } catch (Exception e) {
                }
            }
            if (displayChanged) {
                EditText dispEdit = (EditText) mainView.findViewById(R.id.displayNameInput);
                String displayName = dispEdit.getText().toString();

                try {
                    metaMods.put("displayName", displayName);
                } catch (Exception e) {
                }
            }
            try {
                payload.put("metaDataMods", metaMods);
            } catch (Exception e) {
            }

            // The reply arrives in editUserMetaDataHandler, which dismisses the spinner shown
            // above.
            APIconnector api = new APIconnector(getActivity());

            api.setAPIendpoint("modify_user");
            api.setHandler(editUserMetaDataHandler);

            api.connectPayload(payload);

            api.execute();
        }
        else if ((!validDisplayLength && validDescriptionLength) || (!validDescriptionLength && !validDisplayLength)) {
            if (saveSpinner.isShowing()) {
                saveSpinner.dismiss();
            }
            Snackbar.make(mainView, "Display name must be between 1 and 30 characters long.", Snackbar.LENGTH_LONG).show();
        }
        else if (!validDescriptionLength && validDisplayLength) {
            Snackbar.make(mainView, "Profile Description must be between 0 and 500 characters long.", Snackbar.LENGTH_LONG).show();
        }
        else if (!descriptionChanged && !displayChanged) {

        }
    }

    /**
     * Loads the baseline for the user ID in preferences: the metadata map and profile picture come
     * from DBconnector, and both changed flags are cleared.
     */
    public void resetInputFieldData() {
        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, 0);

        String userID = settings.getString("dokkitID", null);

        myDB = new DBconnector(getContext());
        Map<String, String > tempMap = myDB.getUserMetaDataByID(userID);

        userPic = myDB.getUserProfilePicFromID(userID);
        // the stored values are the ones now shown, so nothing counts as changed
        descriptionChanged = false;
        displayChanged = false;

        // An empty description is valid, stored or not. If tempMap.get throws (the user is not
        // stored yet), the display name's flag keeps its current value.
        validDescriptionLength = true;
        try {
            oldDescription = tempMap.get("description");
        }
        catch (Exception e) {
            Log.d("editUserMeta", "cant get description");
        }

        try {
            oldDisplayName = tempMap.get("displayName");
            validDisplayLength  = true;
        }
        catch (Exception e) {
            Log.d("editUserMeta", "cant get displayName");
        }
        // mainView is null when this is called from onCreate, so the button is styled only on
        // later calls.
        if (mainView != null) {
            ((Button) mainView.findViewById(R.id.updateMetaButton)).setBackgroundResource(R.drawable.gray_button_4);
            ((Button) mainView.findViewById(R.id.updateMetaButton)).setTextColor(Color.parseColor("#DDDDDD"));
        }
    }

    /**
     * Writes the server's reply to the local database, then reloads it so the saved values become
     * the baseline.
     */
    public void saveNewProfileInfo(JSONObject serverObject) {
        Log.d("editUser","saveNewProfileInfo()");
        myDB = new DBconnector(getContext());

        // save new user data to the local database.
        myDB.saveUpdatedUserMetaData(serverObject, 1);

        resetInputFieldData();
    }

    /**
     * Offers three choices by label; the click handler matches the chosen label text rather than
     * its index.
     */
    public void updateProfilePic() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Update Profile Pic?");

        final CharSequence[] options = { "Take Photo", "Choose from Library", "Cancel" };

        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (options[which].equals("Take Photo")) {

                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera is started only if some activity can handle the intent; otherwise
                    // nothing else happens.
                    if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivityForResult(cameraIntent, REQUEST_IMAGE_CAPTURE);
                    }

                }
                else if (options[which].equals("Choose from Library")) {
                    Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(galleryIntent, RESULT_GALLERY);
                }
                else if (options[which].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored, and no upload starts.
        if (resultCode == Activity.RESULT_OK) {

            // a camera given no output location may return no Intent at all
            Uri fileLocation = data == null ? null : data.getData();
            if (fileLocation != null) {
                saveSpinner.setMessage("Uploading your profile image...");
                saveSpinner.show();

                // A fresh ProfilePic for the pending picture; userPic stays on screen until the
                // upload handler reports success.
                tempPic = new ProfilePic();
                tempPic.setLocalFileLocation(fileLocation, getContext());
                tempPic.setProfileType("user");

                tempPic.connectUploadHandler(imageUploadHandler);
                tempPic.uploadImage(getActivity());
            }
        }
    }

    /**
     * Should be called before Not Now is clicked, because firstLogin decides where that button
     * leads.
     */
    public void isNewUser(boolean newUser) {
        firstLogin = newUser;
    }
}
