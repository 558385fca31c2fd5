package com.teltetix.jist.release;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Shown to a new user whose account was made but whose @handle was refused. It shows the server's
 * two messages (the reason, and the refused @handle), and lets the user send another @handle to
 * "new_user2/athandle". Once one is accepted it goes on to the metadata editor in new-user mode.
 */
public class AtHandleSelectorFragment extends Fragment {

    View mainView;
    Handler atHandleHandler;
    // setMessageText may run before the view exists, so the texts are kept and shown in onCreateView
    String message1 = "";
    String message2 = "";

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // answers from registerAtHandlePostExecute in APIconnector
        atHandleHandler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                switch(msg.what){
                    // the @handle is set:
                    case 2:
                        Toast.makeText(getActivity(), "Your @handle is set! Welcome!", Toast.LENGTH_LONG).show();
                        atHandleSuccess();
                        break;

                    // the @handle was refused again; msg.obj has the new failureMessages:
                    case 1:
                        Toast.makeText(getActivity(), "That @handle could not be used. Please choose another.", Toast.LENGTH_LONG).show();
                        atHandleFail((JSONObject)msg.obj);
                        break;

                    // bad login:
                    case 0:
                        Toast.makeText(getActivity(), "Unable to set the @handle. Please try again.", Toast.LENGTH_LONG).show();
                        resetAtHandleInput();
                        break;

                    // server error:
                    case -1:
                        Toast.makeText(getActivity(), "Server Error. Please try again later.", Toast.LENGTH_LONG).show();
                        resetAtHandleInput();
                        break;
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.at_handle_selector_fragment, container, false);

        showMessages();
        resetAtHandleInput();

        Button submitButton = (Button)mainView.findViewById(R.id.atHandleSubmitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickSubmitButton();
            }
        });

        return mainView;
    }

    // which is 1 for the first message, 2 for the second
    public void setMessageText(int which, String text){
        if(text == null){
            text = "";
        }
        if(which == 1){
            message1 = text;
        }else if(which == 2){
            message2 = text;
        }
        showMessages();
    }

    public void showMessages(){
        if(mainView != null){
            ((TextView)mainView.findViewById(R.id.atHandleMessage1)).setText(message1);
            ((TextView)mainView.findViewById(R.id.atHandleMessage2)).setText(message2);
        }
    }

    public void resetAtHandleInput(){
        if(mainView != null){
            EditText atHandleInput = (EditText)mainView.findViewById(R.id.atHandleInput);
            atHandleInput.setHint("enter @handle here");
            atHandleInput.setText("");
        }
    }

    public void clickSubmitButton(){
        EditText atHandleInput = (EditText)mainView.findViewById(R.id.atHandleInput);
        String atHandle = atHandleInput.getText().toString().trim();

        Toast.makeText(getActivity(), "setting your @handle...", Toast.LENGTH_SHORT).show();

        JSONObject payload = new JSONObject();
        try{
            payload.put("atHandle", atHandle);
        }catch(Exception e){
            Log.d("atHandleSelector", "clickSubmitButton(): unable to add atHandle to payload");
        }

        APIconnector api = new APIconnector(getActivity());
        api.setAPIendpoint("new_user2/athandle");
        api.setHandler(atHandleHandler);
        api.connectPayload(payload);
        api.execute();
    }

    // shows the server's new messages: the reason, and the refused @handle
    public void atHandleFail(JSONObject serverObject){
        String msg1 = null;
        String msg2 = null;
        try{
            JSONObject messages = serverObject.getJSONObject("failureMessages");
            msg1 = messages.optString("atHandle", null);
            msg2 = messages.optString("badAtHandle", null);
        }catch(Exception e){
            Log.d("atHandleSelector", "atHandleFail(): no failureMessages in the answer");
        }
        setMessageText(1, msg1);
        setMessageText(2, msg2);
        resetAtHandleInput();
    }

    // as NewUserScreenFragment.creationSuccess: the account is saved already, so open the
    // metadata editor in new-user mode
    public void atHandleSuccess(){
        EditUserMetaDataFragment updateFragment = new EditUserMetaDataFragment();
        updateFragment.isNewUser(true); //starts metadata editing in new-user mode
        FragmentManager fm = getActivity().getSupportFragmentManager();
        while(fm.getBackStackEntryCount()>0){
            fm.popBackStackImmediate();
        }

        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.mainFrameLayout, updateFragment);
        ft.commit();
    }
}
