/*
 * A sign-up screen that checks its inputs live, sends a new-account request and moves on according
 * to the server's reply. Text watchers and a checkbox listener keep three validity flags current
 * and recolour the create button whenever they change. A click on that button checks the same
 * flags, sends a JSON payload through APIconnector with newUserHandler attached, and the handler
 * routes the reply by msg.what. Both accepted-account paths store the new login in shared
 * preferences, clear the back stack and replace the main frame with a follow-up screen. Every
 * helper reads views through mainView, so they can only run after onCreateView.
 */
package com.teltetix.jist.release;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * A support-library Fragment whose helpers all depend on the view inflated in onCreateView and on
 * the validity flags below.
 */
public class NewUserScreenFragment extends Fragment{

    //handlers
    Handler newUserHandler;
    /**
     * Root of the inflated layout; every findViewById in the helpers goes through it, so it must
     * be set before any of them run.
     */
    View mainView;
    /**
     * Set by the first go-back click and never cleared here, so later clicks cannot pop the back
     * stack a second time.
     */
    boolean goBackClicked = false;
    String accessCode;
    /**
     * File name passed to getSharedPreferences when saveAccountInfoToCache stores the login
     * details.
     */
    public static final String PREFS_NAME = "MyPrefsFile";     //for persistent storage of account info locally

    //need to make sure password fields are the same before allowing account creation
    boolean validEmail = false;
    /**
     * Recomputed by both password watchers; it is true only when the two fields are equal and the
     * edited one has at least 8 characters.
     */
    boolean passMatch = false;

    //need to verify a valid atHandle exists
    boolean validAtHandle = false;

    /**
     * Builds the fragment with no arguments bundle; all set-up happens later in onCreate and
     * onCreateView.
     */
    public static NewUserScreenFragment newInstance(){
        NewUserScreenFragment returnThis = new NewUserScreenFragment();
        return returnThis;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        // The handler is built here rather than in onCreateView, so the instance handed to
        // APIconnector is not replaced when the view is recreated.
        super.onCreate(savedInstanceState);

        //instantiate the handler to process the API requests
        newUserHandler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                // the user went back before the reply came: there is no screen left to update
                if(getActivity() == null){
                    return;
                }
                // msg.what selects the outcome: -1 means server error, 0 means rejected, 1 means
                // the account was created but the handle was refused, and 2 means success. Any
                // other value is ignored.
                switch(msg.what){
                    //server error:
                    case -1:
                        //reset the input fields:
                        Toast.makeText(getActivity(), "Server Error. Please try again later.",Toast.LENGTH_LONG).show();
                        // On a server error the whole form is cleared, including the checkbox and
                        // the password fields.
                        resetInputFields();
                        break;
                    //new user creation failed:
                    case 0:
                        Toast.makeText(getActivity(), "Unable to create a new account with the provided data.",Toast.LENGTH_LONG).show();
                        // msg.obj is cast to JSONObject, so the sender has to put the parsed reply
                        // there; its failureMessages entries drive the per-field resets.
                        displayFailMessages((JSONObject)(msg.obj));
                        break;

                    //senseless at handle:
                    case 1:
                        Toast.makeText(getActivity(), "new account created successfully! Welcome!",Toast.LENGTH_LONG).show();
                        // The account exists at this point, so the reply is passed on to save the
                        // login and open the handle selector instead of resetting the form.
                        atHandleFail((JSONObject)msg.obj);
                        break;

                        //Success!
                    case 2:
                        Toast.makeText(getActivity(), "New account created successfully! Welcome!",Toast.LENGTH_LONG).show();
                        // creationSuccess saves the returned userID and swaps in the metadata
                        // editor.
                        creationSuccess((JSONObject)msg.obj);
                        break;

                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        mainView = inflater.inflate(R.layout.new_user_screen_fragment, container, false);
        //set the labels
        ((TextView)mainView.findViewById(R.id.accessCode)).setText("enter your access code: ");
        ((TextView)mainView.findViewById(R.id.atHandleText)).setText("enter your desired @handle:");
        ((TextView)mainView.findViewById(R.id.emailText)).setText("enter your email address: ");
        ((TextView)mainView.findViewById(R.id.userPass1Text)).setText("enter your password:");
        ((TextView)mainView.findViewById(R.id.userPass2Text)).setText("confirm your password:");

        //reset the input fields
        resetInputFields();

        //set the new user button
        Button newUserButton = (Button)mainView.findViewById(R.id.createAccountButton);
        // Clicks always reach clickCreateAccountButton, even while the button is gray; that method
        // repeats every check before sending anything.
        newUserButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickCreateAccountButton();
            }
        });
        // The button starts gray because no field has been validated yet; toggleButtonColors
        // switches it to green later.
        newUserButton.setBackgroundResource(R.drawable.gray_button_4);
        newUserButton.setTextColor(Color.parseColor("#DDDDDD"));

        //set the 'go Back' button
        Button goBackButton = (Button)mainView.findViewById(R.id.goBack);
        // ORs in the underline flag so the button's other paint flags are kept.
        goBackButton.setPaintFlags(goBackButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        goBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickGoBackButton();
            }
        });

        return mainView;
    }

    //resets all input fields
    public void resetInputFields(){
        //---------- Access Code ----------------
        EditText accessCodeInput = (EditText)mainView.findViewById(R.id.accessCodeInput);
        accessCodeInput.setHint("enter code here");
        accessCodeInput.setText("");

        // Each reset helper clears its own field and attaches that field's text watcher, so this
        // call also wires up live validation.
        resetAtHandleInput();

        //---------- Email Address ----------------
        resetEmailInput();

        //---------- Passwords ----------------
        resetPasswordInput();

        resetConditionsBox();

    }

    public void clickGoBackButton(){
        if(!goBackClicked){
            goBackClicked = true;
            getFragmentManager().popBackStack();
        }
    }


    /**
     * The checks run in a fixed order: terms box, then password length, then all three flags, then
     * a message naming the first failing flag.
     */
    public void clickCreateAccountButton(){

        // get the user text input:
        EditText accessCodeInput = (EditText)mainView.findViewById(R.id.accessCodeInput);
        // The trimmed access code is kept in a field and sent only if it is non-empty.
        accessCode = accessCodeInput.getText().toString().trim();

        EditText atHandleInputET = (EditText)mainView.findViewById(R.id.atHandleInput);
        Editable atHandleInput = atHandleInputET.getText();

        EditText pass1InputET = (EditText)mainView.findViewById(R.id.userPass1Input);
        Editable pass1Input = pass1InputET.getText();

        EditText pass2InputET = (EditText)mainView.findViewById(R.id.userPass2Input);
        Editable pass2Input = pass2InputET.getText();

        EditText emailInputET = (EditText)mainView.findViewById(R.id.emailInput);
        Editable emailInput = emailInputET.getText();

        // ---------------- If the terms of service box is not checked, do not create the account
        if(!((AppCompatCheckBox)mainView.findViewById(R.id.tosCheckBox)).isChecked()){
            // The terms box is checked first, so an unchecked box hides every other input error.
            Toast.makeText(getActivity(), "You must agree to the Terms of Service and the Privacy Policy to create an account.",Toast.LENGTH_LONG).show();
        }
        // ------------- Passwords must be at least 8 characters long:
        else if(pass1Input.length() < 8 || pass2Input.length() < 8){
            // This applies to both fields, so a short confirmation field is reported here even
            // before any mismatch message.
            Toast.makeText(getActivity(), "Passwords must be at least 8 characters long. Enter a longer password.",Toast.LENGTH_SHORT).show();
        }
        else if(passMatch && validEmail && validAtHandle && ((AppCompatCheckBox)mainView.findViewById(R.id.tosCheckBox)).isChecked()){
            // This branch repeats the checkbox test, although the first branch has already ruled
            // out an unchecked box.
            Toast.makeText(getActivity(), "creating new account...",Toast.LENGTH_SHORT).show();

            //create the JSONObject payload
            JSONObject payload = new JSONObject();
            // The password, email and handle are saved in fields so that saveAccountInfoToCache
            // can store them when the reply arrives.
            try{
                userPassword = pass1Input.toString().trim();
                userEmail = emailInput.toString().trim();
                userAtHandle = atHandleInput.toString().trim();
                // remove "@" from the beginning if it's there
                if(userAtHandle.substring(0,1).equals("@")) {
                    // The handle is sent without a leading '@'; for example "@alice" is sent as
                    // "alice". isValidAtHandle strips the character the same way.
                    userAtHandle = userAtHandle.substring(1); //get rid of '@' if it's the first thing
                }

                payload.put("emailAddress",userEmail);
                payload.put("desiredPassword", userPassword);
                payload.put("atHandle", userAtHandle);
                payload.put("acceptsConditions", "true");
                // The access code key is left out of the payload entirely when no code was typed.
                if(accessCode != null && accessCode.length()>0) {
                    payload.put("accessCode",accessCode);
                }

            }catch(Exception e){
                //do nothing I guess
            }

            //create/instantiate a new api connector object
            APIconnector api = new APIconnector(getActivity());
            // The handler passed here is the one whose handleMessage interprets the reply codes.
            api.setAPIendpoint("new_user2");
            api.setHandler(newUserHandler);
            api.connectPayload(payload);
            api.execute();
        }
        else if (!passMatch && validEmail){
            // This fires when the email is valid but the passwords differ, whatever the handle's
            // state, so the password message always takes priority over the handle message.
            Toast.makeText(getActivity(), "Passwords must be the same.",Toast.LENGTH_SHORT).show();
        }
        else if(passMatch && !validEmail){
            Toast.makeText(getActivity(), "Enter a valid email address.",Toast.LENGTH_SHORT).show();
        }
        else if(passMatch && validEmail){
            // Both passMatch and validEmail are true here, so the only flag that can be false is
            // validAtHandle.
            Toast.makeText(getActivity(), "Enter a valid @handle.",Toast.LENGTH_SHORT).show();
        }
        else{
            // This is reached when both passMatch and validEmail are false; for example, passwords
            // "abcdefgh" and "abcdefgi" with an email of "bob" give this message.
            Toast.makeText(getActivity(), "Enter a valid email address and matching passwords.",Toast.LENGTH_SHORT).show();
        }


    }

    //email validation code
    public boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            // matches() needs the whole sequence to fit the platform's email pattern, not just a
            // part of it.
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public boolean isValidAtHandle(CharSequence target){
        boolean returnThis = false;

        // An empty or null target is rejected at once, and this guard also keeps substring(0, 1)
        // from running on an empty string.
        if(target != null && target.length()>0) {
            String testThis;

            //remove the '@' from the beginning if it is there
            if (target.toString().substring(0, 1).equals("@")) {
                // Only one leading '@' is removed, so "@@bob" still holds an '@' and fails the
                // next test.
                testThis = target.toString().substring(1); //get rid of '@' if it's the first thing
            } else {
                testThis = target.toString();
            }

            //does not contain '@' (only allowed at beginning)
            if (testThis.indexOf("@") != -1) {
                Log.d("newuser", "at handle contains '@'");
            } else {
                //check for white space:
                String testThisNoWhiteSpaces = testThis.replaceAll("\\s+", "");
                // Any whitespace shortens the string, so a length change means a space was
                // present; for example "bob smith" goes from 9 to 8 characters and is rejected.
                if (testThisNoWhiteSpaces.length() != testThis.length()) {
                    Log.d("newuser", "athandle contains white spaces");
                } else {
                    // Length is counted after the '@' is stripped, so "@" alone becomes "" and
                    // fails, while a 16-character name passes and a 17-character one does not.
                    if (testThis.length() < 1 || testThis.length() > 16) {
                        Log.d("newuser", "athandle is improper length");
                    } else {
                        Log.d("newuser", "athandle is fine.");
                        returnThis = true;
                    }
                }
            }
        }else{
            Log.d("newuser","atHandle is null or length<=0");
        }

        return returnThis;
    }

    //displays a list of fail messages
    public void displayFailMessages(JSONObject serverObject){
        JSONObject messages=null;

        try{
            // If the reply has no failureMessages object, messages stays null and nothing is shown
            // or reset.
            messages = serverObject.getJSONObject("failureMessages");
        }catch(Exception e){}

        if(messages != null){
            // Each key produces one toast; keys that match no case below still show their message
            // but reset nothing.
            Iterator<String> keys = messages.keys();
            while(keys.hasNext()){
                String key = keys.next();
                String msg = "";
                try{
                    msg = messages.getString(key);
                }catch(Exception e){}
                // If a value cannot be read as a string, the toast shows the empty default.
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();

                // Only the field the server named is cleared, so any valid input in the other
                // fields is kept.
                if(key.equals("atHandle")){
                    resetAtHandleInput();
                }else if(key.equals("emailAddress")){
                    resetEmailInput();
                }else if(key.equals("password")){
                    resetPasswordInput();
                }else if(key.equals("acceptsConditions")){
                    resetConditionsBox();
                }
            }

        }
    }

    /**
     * These are filled when the request is sent and read when the reply comes back;
     * resetPasswordInput sets userPassword back to null.
     */
    String userPassword;
    String userEmail;
    String userAtHandle;

    public void creationSuccess(JSONObject serverObject){
        /* if the account was successfully created then need to get the userID */


        if(saveAccountInfoToCache(serverObject)) {
            //now load the metatdata editing fragment:
            EditUserMetaDataFragment updateFragment = new EditUserMetaDataFragment();
            // The flag is set before the transaction, so the new fragment already knows it is
            // serving a new account.
            updateFragment.isNewUser(true); //starts metadata editing in new-user mode
            android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();
            // Popping immediately empties the stack now, before the replace below, so no earlier
            // screen is left behind the new one.
            while(fm.getBackStackEntryCount()>0){
                fm.popBackStackImmediate();
            }

            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.mainFrameLayout, updateFragment);
            // The replace is not added to the back stack, so pressing back cannot return to this
            // sign-up form.
            ft.commit();
        }else{
            // saveAccountInfoToCache has already cleared the fields on failure, so this clears
            // them again.
            resetInputFields();
        }
    }

    //saves account info (userID, password, email) to local cache for persistent storage
    public boolean saveAccountInfoToCache(JSONObject serverObject){
        boolean returnThis = true;
        String tempID = null;

        try{
            // The ID comes from the first element of userProfiles; if the array or key is missing,
            // tempID stays null and the method fails below.
            tempID = serverObject.getJSONArray("userProfiles").getJSONObject(0).getString("userID");
        }catch(Exception e){
            //do nothing
        }

        // All three values are required; a null userPassword left by a password reset after
        // sending also leads to the failure branch.
        if(tempID != null && userPassword != null && userEmail!=null) {

            //get the shared preferences:
            SharedPreferences settings = getContext().getSharedPreferences(PREFS_NAME, 0);

            //now save the login info to shared preferences:
            SharedPreferences.Editor editor = settings.edit();
            // These keys must match the ones read wherever the app loads the stored login.
            editor.putString("dokkitPass", userPassword);
            editor.putString("dokkitID", tempID);
            editor.putString("lastUsedEmail", userEmail);
            // commit() writes synchronously, so the values are saved before the fragment is
            // replaced.
            editor.commit();
        }else{
            // On failure the user is told to retry, the form is cleared and false is returned, so
            // the callers do not switch screens.
            Toast.makeText(getContext(), "Something went wrong creating the account. Please try again.", Toast.LENGTH_LONG).show();
            //reset the input fields:
            resetInputFields();

            returnThis = false;
        }

        return returnThis;
    }

    //turn green if all inputs are valid and the tos box is checked, gray if not
    public void toggleButtonColors(){

        // This test is the same one clickCreateAccountButton uses to send, so green means a click
        // will submit.
        if(passMatch && validEmail && validAtHandle && ((AppCompatCheckBox)mainView.findViewById(R.id.tosCheckBox)).isChecked()){
            ((Button)mainView.findViewById(R.id.createAccountButton)).setBackgroundResource(R.drawable.green_button_4);
            ((Button)mainView.findViewById(R.id.createAccountButton)).setTextColor(Color.parseColor("#000000"));
        }else{
            ((Button)mainView.findViewById(R.id.createAccountButton)).setBackgroundResource(R.drawable.gray_button_4);
            ((Button)mainView.findViewById(R.id.createAccountButton)).setTextColor(Color.parseColor("#DDDDDD"));
        }
    }

    public void resetAtHandleInput(){
        //---------- At Handle ---------------------
        EditText atHandleInput = (EditText)mainView.findViewById(R.id.atHandleInput);
        atHandleInput.setHint("enter @handle here");
        // Clearing the text runs any watcher already attached, which sets validAtHandle back to
        // false for the empty field.
        atHandleInput.setText("");

        atHandleInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                //check for valid at handle after entry and store result:
                validAtHandle = isValidAtHandle(s.toString().trim());
                // The button colour is refreshed after each edit, so it tracks the flag as the
                // user types.
                toggleButtonColors();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
    }

    public void resetEmailInput(){
        //---------- Email Address ---------------------
        EditText userEmailinput = (EditText)mainView.findViewById(R.id.emailInput);
        userEmailinput.setHint("enter email here");
        // Clearing the field also runs any watcher already attached, which sets validEmail to
        // false.
        userEmailinput.setText("");

        userEmailinput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                //check for valid email after entry and store result:
                validEmail = isValidEmail(s.toString().trim());
                toggleButtonColors();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

    }

    public void resetPasswordInput(){
        //----------Password # 1 ----------------
        EditText userPass1Input = (EditText)mainView.findViewById(R.id.userPass1Input);
        userPass1Input.setHint("enter password here");
        userPass1Input.setText("");
        userPass1Input.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // The other field is read fresh on each edit, so passMatch reflects both current
                // values. For example, "password1" in both fields gives true, while two equal
                // 7-character entries give false.
                EditText pass2InputET = (EditText)mainView.findViewById(R.id.userPass2Input);
                Editable pass2Input = pass2InputET.getText();
                //check that the passwords match and are long enough:
                passMatch = s.toString().equals(pass2Input.toString()) && (s.length()>=8);
                toggleButtonColors();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        //----------Password # 2 ----------------
        EditText userPass2Input = (EditText)mainView.findViewById(R.id.userPass2Input);
        userPass2Input.setHint("confirm your password");
        userPass2Input.setText("");
        userPass2Input.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                EditText pass1InputET = (EditText)mainView.findViewById(R.id.userPass1Input);
                Editable pass1Input = pass1InputET.getText();
                //check that the passwords match and are long enough:
                passMatch = s.toString().equals(pass1Input.toString())  && (s.length()>=8);
                toggleButtonColors();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // Dropping the remembered password makes saveAccountInfoToCache fail until a new request
        // stores it again.
        userPassword=null;
    }

    //tos box
    String tosString = "I agree to the <a href='http://website.example/legal/tos.html'>Terms of Service</a> and <a href='http://website.example/legal/privacy.html'>" +
            "Privacy Policy</a>.";
    /**
     * This unchecks the box and rebuilds its label; the linked label is built from tosString.
     */
    public void resetConditionsBox(){
        //----------------- Terms of Service/ Privacy Policy Check Box
        AppCompatCheckBox tosBox = (AppCompatCheckBox)mainView.findViewById(R.id.tosCheckBox);
        tosBox.setChecked(false);

        // Html.fromHtml turns the anchor tags into link spans, and the movement method set next
        // makes them clickable inside the checkbox label.
        tosBox.setText(Html.fromHtml(tosString));
        tosBox.setMovementMethod(LinkMovementMethod.getInstance());
        // The hasOnClickListeners guard keeps repeated resets from adding a second click listener
        // to the box.
        if(!tosBox.hasOnClickListeners()) {
            tosBox.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    toggleButtonColors();
                }
            });
        }
    }

    /**
     * Handles a reply where the account exists but the handle was refused, passing the server's
     * messages to the handle selector.
     */
    public void atHandleFail(JSONObject serverObject){
        /* if the account was successfully created, but had a bad atHandle, then take the
            user to another fragment where they can choose their at Handle.
         */
        String msg1 = null;
        String msg2 = null;
        try{
            // If failureMessages or its atHandle entry is missing, the exception skips the next
            // line as well, so both messages stay null.
            msg1 = serverObject.getJSONObject("failureMessages").getString("atHandle");
            // optString with a null fallback leaves msg2 null when the badAtHandle key is absent.
            msg2 = serverObject.getJSONObject("failureMessages").optString("badAtHandle", null);
        }catch(Exception e){
            msg1 = null;
        }

        if(saveAccountInfoToCache(serverObject)){

            //now load the atHandleselector:
            AtHandleSelectorFragment updateFragment = new AtHandleSelectorFragment();
            // The two messages go into slots 1 and 2 of the selector; either one may be null.
            updateFragment.setMessageText(1, msg1);
            updateFragment.setMessageText(2, msg2);
            android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();
            // As in creationSuccess, the whole back stack is cleared before the replace, so this
            // form cannot be reached again with back.
            while(fm.getBackStackEntryCount()>0){
                fm.popBackStackImmediate();
            }

            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.mainFrameLayout, updateFragment);
            ft.commit();
        }else{
            resetInputFields();
        }
    }
}
