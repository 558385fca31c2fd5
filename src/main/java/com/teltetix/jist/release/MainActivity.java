/*
 * Decides at launch whether to show the login screen or to log in automatically with the ID and
 * password saved in preferences. When both are stored, dokkitAPI is sent to "loginTest". Its
 * handler then puts MainAppFragment in mainFrameLayout on what 1, or LoginScreenFragment on what 0
 * or -1.
 */
package com.teltetix.jist.release;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    public static final String PREFS_NAME = "MyPrefsFile";
    APIconnector dokkitAPI;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on every launch but only configured and executed in the automatic-login branch
        // below.
        dokkitAPI = new APIconnector(this);
        
        Handler loginHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        //login failed, show log in screen
                        showLoginScreen();
                        break;
                    case 1:
                        //go to main app
                        showMainApp();
                        break;
                    // Falls through into default after showing the login screen, so -1 ends up
                    // handled exactly like 0.
                    case -1:
                        showLoginScreen();
                    default:
                        break;
                }
            }
        };
        
        
        //log current user's id
        setContentView(R.layout.activity_main);
        // setContentView has already run, so mainFrameLayout exists when either branch places a
        // fragment in it. An automatic login needs both keys. A missing dokkitPass, as left by
        // logoutUser in MainAppFragment, sends the user to the login screen.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        String dokkitID = settings.getString("dokkitID", null);
        String dokkitPass = settings.getString("dokkitPass", null);
        Log.d("mainActivity()", "id: " + dokkitID);
        



        //User needs to log in.
        if (dokkitID == null || dokkitPass == null) {
            Log.d("mainActivity()", "user needs to log in 1");
            showLoginScreen();
        } else { //try connecting to API and logging user in automatically
            
            //build list of values to put
            JSONObject payload = new JSONObject();
            try {
                // Only userID goes into the payload, even if the stored ID is an email address.
                // The credentials are set on the connector separately below.
                payload.put("userID", dokkitID);
            } catch (Exception e) {
                Log.d("mainActivity", "failed to put userID into login JSON");
            }
            dokkitAPI.setAPIendpoint("loginTest");
            dokkitAPI.setDokkitID(dokkitID);
            dokkitAPI.setDokkitPass(dokkitPass);
            dokkitAPI.connectPayload(payload);
            dokkitAPI.setHandler(loginHandler);
            dokkitAPI.execute();
        }
        

    } //end onCreate()


    public void showMainApp() {
        MainAppFragment thisFragment = new MainAppFragment();
        thisFragment.setRetainInstance(true);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.mainFrameLayout, thisFragment);
        // the login reply may come after the app was put in the background
        ft.commitAllowingStateLoss();
    }
    

    public void showLoginScreen() {
        LoginScreenFragment loginFragment = new LoginScreenFragment();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.mainFrameLayout, loginFragment);
        // Allows state loss for the same reason as showMainApp, because the handler can also call
        // this after an automatic login is refused.
        ft.commitAllowingStateLoss();
    }








} //END MAIN ACTIVITY
