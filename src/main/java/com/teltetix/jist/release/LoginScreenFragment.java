/*
 * Shows the sign-in form, prefills the ID field from saved preferences, and sends the typed ID and
 * password to APIconnector's "loginTest" endpoint. onCreate builds loginHandler first, and
 * onCreateView then inflates mainView. resetInputFields and every click method look up their views
 * in mainView, so none of them may run before onCreateView. The login button turns green once the
 * password reaches 8 characters, and clickLoginButton checks the same limit again before sending.
 * loginHandler is handed to APIconnector: on what 0 it shows a toast and resets the form, and on
 * what 1 it swaps in MainAppFragment.
 */
package com.teltetix.jist.release;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class LoginScreenFragment extends Fragment {
    /**
     * Must stay equal to the name used in MainActivity and MainAppFragment, so the keys read here
     * are the same ones those classes read and clear.
     */
    public static final String PREFS_NAME = "MyPrefsFile";
    /**
     * Set in onCreateView and null before that, so helpers that call findViewById on it need
     * onCreateView to have run.
     */
    View mainView;
    /**
     * Built once in onCreate and passed to each new APIconnector in clickLoginButton, so every
     * login attempt is answered through this one handler.
     */
    Handler loginHandler;

    public LoginScreenFragment() {}
    public static LoginScreenFragment newInstance() {
        LoginScreenFragment returnThis = new LoginScreenFragment();
        return returnThis;
    }



//  ------ LIFE CYCLE ---------------------------------------------------------------------------


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only what 0 and what 1 are acted on. Any other code matches no case and is ignored.
        loginHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        Toast.makeText(getActivity(), "Login failed. Try again, please.", Toast.LENGTH_LONG).show();
                        // Refills the ID field from preferences and empties the password, so the
                        // user can try again with the ID still in place.
                        resetInputFields();
                        break;
                    case 1:
                        //call for main app screen to launch
                        showMainApp();
                        break;
                }
            }
        };
    }
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to
        // container itself.
        mainView = inflater.inflate(R.layout.login_screen_fragment, container, false);
        TextView passText = (TextView) mainView.findViewById(R.id.userPassText);
        passText.setText("enter your password:");

        TextView nameText = (TextView) mainView.findViewById(R.id.userIDtext);
        nameText.setText("email or userID:");

        //reset data input fields to their starting text
        resetInputFields();


        //UPDATE ADD USER BUTTON
        Button addBtn = (Button) mainView.findViewById(R.id.newUserButton);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickNewUserButton();

            }
        }); //close OnClickListener inner, anonymous class for btn, nested within this view
        addBtn.setBackgroundResource(R.drawable.orange_button_2);


        //UPDATE LOGIN BUTTON
        Button loginButton = (Button) mainView.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickLoginButton();

            }
        });
        // The button starts grey with light text, the same look the password watcher uses for
        // passwords under 8 characters.
        loginButton.setBackgroundResource(R.drawable.gray_button_4);
        Button loginBtnText = (Button) mainView.findViewById(R.id.loginButton);
        loginBtnText.setTextColor(Color.parseColor("#DDDDDD")); //change the text color from black to grey


        //UPDATE FORGOT INFO BUTTON
        Button forgotButton = (Button) mainView.findViewById(R.id.forgotLoginInfo);
        forgotButton.setPaintFlags(forgotButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG); //underline the text of the forgot info button
        forgotButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickForgotInfoButton();
            }
        }); //close OnClickListener inner, anonymous class for btn, nested within this view

        return mainView;
    } //end onCreateView()







//  ------ ONCLICK HELPER METHODS ----------------------------------------------------------------

    public void resetInputFields() {

        EditText userIDinput = (EditText) mainView.findViewById(R.id.userIDinput);
        userIDinput.setHint("enter info here");
        // Mode 0 is MODE_PRIVATE. The last used email wins over the saved dokkitID. If neither key
        // exists, setText is never called, so the field keeps the text it already had, such as an
        // ID typed before a failed attempt.
        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, 0);

        //try fetching last used email address
        String tempEmail = settings.getString("lastUsedEmail",null);

        //otherwise try fetching saved dokkitID
        if (tempEmail != null) {
            userIDinput.setText(tempEmail);
        } else {
            String tempID = settings.getString("dokkitID",null);
            if (tempID != null) {
                userIDinput.setText(tempID);
            }
        }



        EditText userPassInput = (EditText) mainView.findViewById(R.id.userPassInput);
        userPassInput.setHint("enter password here");
        // Clearing to the empty string drops any password typed before a failed login.
        userPassInput.setText("");

        //add a listener for when the pass text changes.  change login button color if length is at least 8
        userPassInput.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
                // Uses the same threshold as clickLoginButton: 7 characters leave the button grey
                // and 8 turn it green. Only the colour changes and the button stays clickable, so
                // the length check in clickLoginButton is still needed.
                if(s.length() < 8)  {
                    ((Button) mainView.findViewById(R.id.loginButton)).setBackgroundResource(R.drawable.gray_button_4);
                    ((Button) mainView.findViewById(R.id.loginButton)).setTextColor(Color.parseColor("#DDDDDD"));
                } else {
                    //activate login button if the entered password is valid
                    ((Button) mainView.findViewById(R.id.loginButton)).setBackgroundResource(R.drawable.green_button_4);
                    ((Button) mainView.findViewById(R.id.loginButton)).setTextColor(Color.parseColor("#000000"));
                }
            }
            // Unused TextWatcher callbacks; only the text after each edit matters here.
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

    }
    public void clickNewUserButton() {
        //launch the new user account screen
        NewUserScreenFragment newUserFrag = new NewUserScreenFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.mainFrameLayout, newUserFrag);
        // Added to the back stack, so the back key removes the new-user screen and brings this
        // login screen back.
        ft.addToBackStack(null);
        ft.commit();
    }

    public void clickLoginButton() {

        EditText IDinput = (EditText) mainView.findViewById(R.id.userIDinput);
        EditText passInput = (EditText) mainView.findViewById(R.id.userPassInput);

        // getText returns the field's Editable. Only its length is checked here, and the string is
        // read again when the password is handed to the API.
        Editable password = passInput.getText();
        //reject text if it is < required pass length
        if (password.length() < 8) {
            Toast.makeText(getActivity(), "Password must be at least 8 characters long. Enter a longer password.", Toast.LENGTH_SHORT).show();
        } else {
            //build list of values to Put.
            JSONObject payload = new JSONObject();

            //determine if you have an email address or userID
            String userInput = IDinput.getText().toString().trim();
            if (isValidEmail(userInput)) {
                try {
                    payload.put("emailAddress", userInput);
                } catch (Exception e) {
                    // JSONObject.put declares JSONException. A failure is only logged, and the
                    // request still goes out with a payload that lacks the key.
                    Log.d("loginScreenFragment", "clickLoginButton(): failed to put email address in json object: " + e.toString());
                }
            } else {
                try {
                    payload.put("userID", userInput);
                } catch (Exception e) {
                    Log.d("loginScreenFragment", "clickLoginButton(): failed to put userID in json object: " + e.toString());
                }
            }


            //send the login info to the API
            APIconnector api = new APIconnector(getActivity());
            api.setAPIendpoint("loginTest");
            // The trimmed input is passed as the ID whether it was an email or a userID. The
            // password is read untrimmed, so leading and trailing spaces count toward it.
            api.setDokkitID(userInput);
            api.setDokkitPass(passInput.getText().toString());
            // loginHandler is attached before execute, so its what 0 and what 1 cases in onCreate
            // can react to this attempt.
            api.setHandler(loginHandler);
            api.connectPayload(payload);
            api.execute();

        }
    }



    public void clickForgotInfoButton() {
        Toast.makeText(getActivity(), "This feature (forgot login info) coming soon!", Toast.LENGTH_SHORT).show();


        // After the toast, TestFragment replaces the content of mainLinearLayout. It is kept on
        // the back stack, so back returns here.
        Fragment nextFrag= new TestFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.mainLinearLayout, nextFrag);
        ft.addToBackStack(null);
        ft.commit();


    }
    public void showMainApp() {


        MainAppFragment thisFragment = new MainAppFragment();
        // Retaining the instance keeps this fragment object across activity recreation, such as
        // rotation.
        thisFragment.setRetainInstance(true);


        // Uses the activity's manager with no back stack, so MainAppFragment replaces this login
        // screen in mainFrameLayout and the back key cannot return to it.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.mainFrameLayout, thisFragment);
        ft.commit();

    }


    public boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            // matches() needs the whole sequence to fit the pattern, not just part of it. A null
            // target returns false above, which sends clickLoginButton down the userID branch.
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }



} //END LOGIN SCREEN FRAGMENT
