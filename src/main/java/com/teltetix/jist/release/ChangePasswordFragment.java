/*
 * Lets the user change their password by watching three input fields as they are typed. Two flags
 * record whether the new password and its copy match with at least 8 characters, and whether the
 * current password has at least 8 characters; the update button turns green only when both hold.
 * Tapping it builds a JSON payload with the new password and sends it through APIconnector.
 * changePasswordHandler then reacts to the reply by clearing the fields, showing server errors, or
 * popping back.
 */
package com.teltetix.jist.release;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangePasswordFragment extends Fragment {

    /**
     * Set in onCreateView; resetInputFields and every watcher look up views through it, so none of
     * them may run before the view is inflated.
     */
    View mainView;
    /**
     * True only when the new password and its copy are equal and at least 8 characters long; the
     * watchers on both new-password fields recompute it.
     */
    boolean passMatch = false;
    /**
     * True once the current-password field holds at least 8 characters.
     */
    boolean currentPassEntered = false;
    /**
     * Guard for clickGoBackButton; nothing shown resets it, so the fragment pops the back stack at
     * most once.
     */
    boolean goBackClicked = false;
    public static final String PREFS_NAME = "MyPrefsFile";

    // handles responses from web server after user requests to update password
    Handler changePasswordHandler;


    public static ChangePasswordFragment newInstance() {
        ChangePasswordFragment returnThis = new ChangePasswordFragment();
        return returnThis;
    }


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // receive responses back from server
        changePasswordHandler = new Handler() {

            // Created in onCreate with no Looper given, so it runs on the Looper of the thread
            // that made it. It dispatches on msg.what: 0 clears the fields, 1 reports success and
            // leaves, and 2 clears the fields and then shows the JSONArray in msg.obj; other codes
            // are ignored.
            public void handleMessage(Message msg) {

                switch (msg.what) {

                    case 0:

                        // try resetting password again
                        Toast.makeText(getActivity(), "Login failed. Try again, please.", Toast.LENGTH_LONG).show();
                        resetInputFields();
                        break;

                    case 1:

                        // Success leaves through clickGoBackButton, which does nothing if Go back
                        // was already tapped.
                        Toast.makeText(getActivity(), "Password changed successfully.", Toast.LENGTH_LONG).show();

                        // return to the previous page
                        clickGoBackButton();

                        break;

                    case 2:

                        // The fields are cleared first, and the toast for each server message is
                        // queued after this one.
                        Toast.makeText(getActivity(), "Password was not changed.", Toast.LENGTH_LONG).show();

                        // try resetting password again
                        resetInputFields();

                        // show any error messages received from server
                        displayFailMessages((JSONArray) msg.obj);

                        break;
                }

            }
        };

    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // get main view and set content
        mainView = inflater.inflate(R.layout.change_password_fragment, container, false);

        TextView currentPassText = (TextView) mainView.findViewById(R.id.currentPassText);
        currentPassText.setText("Current password: ");

        TextView userPass1Text = (TextView) mainView.findViewById(R.id.userPass1Text);
        userPass1Text.setText("New password: ");

        TextView userPass2Text = (TextView) mainView.findViewById(R.id.userPass2Text);
        userPass2Text.setText("Verify new password: ");

        // Must come after inflation because it reads mainView; it blanks the fields and attaches
        // the watchers that drive the button colour.
        resetInputFields();

        // activate the update password button
        Button updatePassButton = (Button) mainView.findViewById(R.id.updatePassButton);
        updatePassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickUpdatePassButton();
            }
        });

        // Starts gray with light text to match both flags being false after the reset; the button
        // stays clickable, and clickUpdatePassButton says what is missing.
        updatePassButton.setBackgroundResource(R.drawable.gray_button_4);
        updatePassButton.setTextColor(Color.parseColor("#DDDDDD"));

        // activate go back button
        Button gobackButton = (Button) mainView.findViewById(R.id.goBack);
        // ORs the underline bit into the existing paint flags rather than replacing them.
        gobackButton.setPaintFlags(gobackButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        gobackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickGoBackButton();
            }
        });


        return mainView;
    }



    /**
     * Clears both flags and all three fields, then attaches a TextWatcher to each; it runs from
     * onCreateView and again after a failed request in handler cases 0 and 2.
     */
    public void resetInputFields() {

        // reset the password entry flags
        passMatch = false;
        currentPassEntered = false;

        // make sure password input fields are blank
        EditText userPass1Input = (EditText) mainView.findViewById(R.id.userPass1Input);
        userPass1Input.setHint("enter new password here");
        userPass1Input.setText("");

        userPass1Input.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

                // check if passwords match as they are entered
                EditText pass2InputET = (EditText) mainView.findViewById(R.id.userPass2Input);
                Editable pass2Input = pass2InputET.getText();

                // Compares against the other field's current text; for example "abcdefg" typed
                // into both gives false because it has 7 characters, while "abcdefgh" in both
                // gives true.
                passMatch = (s.toString().equals(pass2Input.toString()) && s.length() >= 8);

                // activate the update password button if passwords match
                if (passMatch && currentPassEntered) {

                    // make button green
                    ((Button) mainView.findViewById(R.id.updatePassButton)).setBackgroundResource(R.drawable.green_button_4);
                    ((Button) mainView.findViewById(R.id.updatePassButton)).setTextColor(Color.parseColor("#000000"));

                } else {

                    // make button gray
                    ((Button) mainView.findViewById(R.id.updatePassButton)).setBackgroundResource(R.drawable.gray_button_4);
                    ((Button) mainView.findViewById(R.id.updatePassButton)).setTextColor(Color.parseColor("#DDDDDD"));

                }

            }

            public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void  onTextChanged(CharSequence s, int start, int before, int count){}
        });


        // make sure password input fields are blank
        EditText userPass2Input = (EditText) mainView.findViewById(R.id.userPass2Input);
        userPass2Input.setHint("confirm your password");
        userPass2Input.setText("");

        userPass2Input.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

                // check if passwords match as they are entered
                EditText pass1InputET = (EditText) mainView.findViewById(R.id.userPass1Input);
                Editable pass1Input = pass1InputET.getText();

                // Mirrors the check on the first field, so the flag is right whichever field is
                // edited last; testing the length of s is enough because equal strings have equal
                // length.
                passMatch = (s.toString().equals(pass1Input.toString()) && s.length() >= 8);


                // activate the update password button if passwords match
                if (passMatch && currentPassEntered) {

                    // make button green
                    ((Button) mainView.findViewById(R.id.updatePassButton)).setBackgroundResource(R.drawable.green_button_4);
                    ((Button) mainView.findViewById(R.id.updatePassButton)).setTextColor(Color.parseColor("#000000"));

                } else {

                    // make button gray
                    ((Button) mainView.findViewById(R.id.updatePassButton)).setBackgroundResource(R.drawable.gray_button_4);
                    ((Button) mainView.findViewById(R.id.updatePassButton)).setTextColor(Color.parseColor("#DDDDDD"));

                }


            }

            public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void  onTextChanged(CharSequence s, int start, int before, int count){}
        });


        // make sure current password input field is blank
        EditText currentPassInput = (EditText) mainView.findViewById(R.id.currentPassInput);
        currentPassInput.setHint("enter current password here.");
        currentPassInput.setText("");

        currentPassInput.addTextChangedListener(new TextWatcher() {


            public void afterTextChanged(Editable s) {

                // check password is at least 8 char long
                currentPassEntered = (s.length() >= 8);

                // activate the change password button if passwords match
                if (currentPassEntered && passMatch) {

                    // make button green
                    ((Button) mainView.findViewById(R.id.updatePassButton)).setBackgroundResource(R.drawable.green_button_4);
                    ((Button) mainView.findViewById(R.id.updatePassButton)).setTextColor(Color.parseColor("#000000"));

                } else {

                    // make button gray
                    ((Button) mainView.findViewById(R.id.updatePassButton)).setBackgroundResource(R.drawable.gray_button_4);
                    ((Button) mainView.findViewById(R.id.updatePassButton)).setTextColor(Color.parseColor("#DDDDDD"));

                }


            }

            public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void  onTextChanged(CharSequence s, int start, int before, int count){}
        });
    }



    /**
     * Sends the request only when both flags hold; otherwise the four flag combinations pick a
     * toast naming what is still missing.
     */
    public void clickUpdatePassButton() {

        if (passMatch && currentPassEntered) {


            // notify user program is updating password
            Toast.makeText(getActivity(), "Updating password...", Toast.LENGTH_SHORT).show();

            // contact web server to reset password.
            EditText passInput = (EditText) mainView.findViewById(R.id.currentPassInput);
            // Read at click time, so it sends what the field holds now, which its watcher has
            // already seen reach at least 8 characters.
            String oldPass = passInput.getText().toString();

            // get new password
            EditText newInput = (EditText) mainView.findViewById(R.id.userPass1Input);
            String newPass = newInput.getText().toString();


            JSONObject payload = new JSONObject();

            try{

                // add new password for the server
                payload.put("newPassword", newPass);
            } catch (Exception e) {

                // The error is only logged; execution continues and the request below is made with
                // whatever the payload holds.
                Log.d("ChangePassFrag", "clickUpdatePassButton(): unable to add new password to payload");

            }

            // A new APIconnector is built per click; the current password goes through
            // setDokkitPass rather than the payload, and the connector is given
            // changePasswordHandler, whose handleMessage covers codes 0, 1 and 2.
            APIconnector api = new APIconnector(getActivity());
            api.setAPIendpoint("change_password");
            api.setDokkitPass(oldPass);
            api.setHandler(changePasswordHandler);
            api.connectPayload(payload);
            api.execute();

        } else if (passMatch && !currentPassEntered) {

            Toast.makeText(getActivity(), "Enter your current password.", Toast.LENGTH_SHORT).show();

        } else if (!passMatch && currentPassEntered) {

            Toast.makeText(getActivity(), "Enter and verify your new password. Must be at least 8 characters long.", Toast.LENGTH_SHORT).show();

        } else {

            Toast.makeText(getActivity(), "Enter and verify your current and new passwords.", Toast.LENGTH_SHORT).show();

        }


    }

    /**
     * return to the previous page
     */
    public void clickGoBackButton() {

        // ensures this click event happens only once
        if (!goBackClicked) {
            goBackClicked = true;
            // Reached both from the Go back button and from a successful reply; the flag stops a
            // second pop if both happen.
            getFragmentManager().popBackStack();
        }

    }


    /**
     * this method prompts user regarding any validation error returned from server.
     */
    public void displayFailMessages(JSONArray messages) {

        // Each entry becomes its own long toast, in array order; an empty array shows nothing.
        for (int i=0; i<messages.length(); ++i) {

            // An entry that getString cannot return is skipped silently and the loop moves on.
            try{

                // display error messages
                Toast.makeText(getActivity(), messages.getString(i), Toast.LENGTH_LONG).show();

            } catch (Exception e) {

            }

        }

    }


}
