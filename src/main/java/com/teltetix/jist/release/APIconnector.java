/*
 * Runs one request against a REST server in the background and reports the parsed JSON reply to
 * the caller's Handler as a Message whose what code marks success, failure or a login problem. A
 * caller builds the task with an Activity and calls setAPIendpoint first, since it may load stored
 * credentials and every later step branches on the endpoint name. Then come optional credential
 * setters, connectItemListString or connectPayload, and setHandler, and then execute.
 * doInBackground picks the URL and GET or POST from the endpoint, and onPostExecute parses the
 * reply, records any login status in shared preferences and hands off to a per-endpoint method.
 * The preferences file holds the server address, credentials and last login status across tasks.
 */
package com.teltetix.jist.release;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance handles a single request, because AsyncTask runs only once. The String parameter
 * is read only for an endpoint name not listed in doInBackground, where urls[0] is fetched
 * directly.
 */
public class APIconnector extends AsyncTask<String, Void, String> {
	
	/**
	 * Receives every result Message. Most paths send to it without a null check, so it must be set
	 * before execute.
	 */
	Handler myHandler;
	/**
	 * A stored "serverURL" preference replaces this default in the constructor. Endpoint paths are
	 * appended with no separator added, so the value must end with a slash.
	 */
	String serverURL = "http://203.0.113.10:7777/";
	/**
	 * Appended to the URL path for user_feeds, full_dockets, users, channel_feeds, channels,
	 * delete and new_user. The empty default leaves just the endpoint path.
	 */
	String itemList = "";
	/**
	 * Username for Basic auth. It is also copied into POST payloads by connectPayload.
	 */
	String dokkitID;
	String dokkitPass;
	String APIendpoint;
	/**
	 * Request body for every POST endpoint. It must be set through connectPayload before execute,
	 * since POSTpayload serialises it.
	 */
	JSONObject payload;
	/**
	 * Stays null when the constructor gets a null Activity.
	 */
	private ProgressDialog dialog;
	Context context;
	/**
	 * Name of the private preferences file shared by every instance.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";
	

	/**
	 * With a non-null Activity, creates the progress dialog and loads any stored server address.
	 * Otherwise both stay unset and context is null.
	 */
	public APIconnector(Activity act) {
		if (act != null) {
			dialog = new ProgressDialog(act);
			serverURL = act.getSharedPreferences(PREFS_NAME, 0).getString("serverURL", serverURL);
		}
		context = act;
	}
	
	/**
	 * The endpoint must be non-null because it is compared with equals. For any endpoint but the
	 * four sign-in and sign-up names, stored credentials are loaded into the fields. So a
	 * setDokkitID or setDokkitPass call must come after this one for those setters to win. With a
	 * null context nothing is loaded.
	 */
	public void setAPIendpoint(String endpoint) {
		this.APIendpoint = endpoint;
		if (!APIendpoint.equals("login") && !APIendpoint.equals("loginTest") && !APIendpoint.equals("new_user") && !APIendpoint.equals("new_user2") && context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
			dokkitID = settings.getString("dokkitID", null);
			dokkitPass = settings.getString("dokkitPass", null);
		}
	}
	
	/**
	 * Username to send. For login, loginPostExecute compares it with the ID the server returns.
	 */
	public void setDokkitID(String did) {
		this.dokkitID = did;
	}
	
	/**
	 * Password to send. After a successful login it is written to preferences as the stored
	 * password.
	 */
	public void setDokkitPass(String dpass) {
		this.dokkitPass = dpass;
	}
	
	public void setHandler(Handler handler) {
		this.myHandler = handler;
	}
	
	/**
	 * Raw text appended after the endpoint path, for example "12" turns "users/" into "users/12".
	 */
	public void connectItemListString(String itemList) {
		this.itemList = itemList;
	}
        /**
         * Adds the current dokkitID to the payload under "userID" for change_password,
         * modify_user, search, subscriptions and new_user2/athandle, or under "ownerID" for
         * publish and modify. Any other endpoint leaves the payload as given. setAPIendpoint must
         * run first so APIendpoint and the stored ID are in place. The payload object itself is
         * modified, not a copy.
         */
        public void connectPayload(JSONObject payload){
            this.payload = payload;
            // Each branch body is a single try statement, so the else-if chain binds to it without
            // braces.
            if(APIendpoint.equals("change_password")||APIendpoint.equals("modify_user"))
                try{payload.put("userID", dokkitID);}
                catch(Exception e){
                    // A failed put is only logged and the request still goes out without the
                    // field.
                    Log.d("APIconnector","connectPayload(): unable to add userID to payload.");
                }
            else if(APIendpoint.equals("publish")||APIendpoint.equals("modify"))
                try{payload.put("ownerID", dokkitID);}
                catch(Exception e){
                    Log.d("APIconnector","connectPayload(): unable to add ownerID to payload.");
                }
            else if(APIendpoint.equals("search")){
                try{payload.put("userID", dokkitID);}
                catch(Exception e){
                    Log.d("APIconnector","connectPayload(): unable to add userID to payload.");
                }
            }
            else if(APIendpoint.equals("subscriptions")){
                try{payload.put("userID", dokkitID);}
                catch(Exception e){
                    Log.d("APIconnector","connectPayload(): unable to add userID to payload.");
                }
            }
            else if(APIendpoint.equals("new_user2/athandle")){
                try{payload.put("userID", dokkitID);}
                catch(Exception e){
                    Log.d("APIconnector","connectPayload(): unable to add userID to payload.");
                }
            }
        }

        /**
         * The dialog appears only for the two login endpoints, and onPostExecute dismisses it.
         */
        @Override
	protected void onPreExecute() {
            if (APIendpoint.equals("login") || APIendpoint.equals("loginTest")) {
                dialog.setMessage("Logging in...");
                dialog.show();
            }
	}
        
        /**
         * Runs off the main thread. It first reads the stored login status, then maps the endpoint
         * name to a URL and method. GET goes through downloadUrl and POST through POSTpayload. An
         * IOException from either is turned into a plain text result, which later fails JSON
         * parsing.
         */
        @Override
        protected String doInBackground(String... urls) {
            try {
                // Both stay null without a context, which skips the failed-login check below.
                SharedPreferences settings = null;
                String loginStatus = null;
                if (context != null) {
                    settings = context.getSharedPreferences(PREFS_NAME, 0);
                    loginStatus = settings.getString("loginStatus", null);
                }
                // Login uses GET, so the credentials travel only in the authorization header.
                if (APIendpoint.equals("login")) {
                    Log.d("doInBackground()", serverURL + "login/");
                    return downloadUrl(serverURL + "login/");
                }
                else if (APIendpoint.equals("loginTest")){
                    Log.d("doInBackground()", serverURL + "testlogin/");
                    return POSTpayload(serverURL + "testlogin/");
                }
                else if(loginStatus != null && !loginStatus.equals("none")) {
                    Log.d("apiConnector()", "currently in a failed login situation. aborting operation: " + loginStatus);
                    // what -1 carries a JSONObject with the stored loginStatus and a text status,
                    // the same code onPostExecute uses for server-reported login problems.
                    Message q = Message.obtain();
                    q.what = -1;
                    JSONObject failMessage = new JSONObject();
                    try {
                        failMessage.put("loginStatus", loginStatus);
                        failMessage.put("status", "currently in a failed login situation. No server connection attempted.");
                    } catch (Exception e) {
                        Log.d("apiConnector()", "failure creating failed login json");
                    }
                    q.obj = failMessage;
                    myHandler.sendMessage(q);
                    // Null reaches onPostExecute as the result.
                    return null;
                }
                else if (APIendpoint.equals("user_feeds")) {
                    Log.d("doInBackground()", serverURL + "user_feeds/");
                    // The logged URL leaves out itemList, but the requested one includes it.
                    return downloadUrl(serverURL + "user_feeds/" + itemList);
                }
                else if (APIendpoint.equals("full_dockets")) {
                    Log.d("doInBackground()", serverURL + "full_dockets/" + itemList);
                    return downloadUrl(serverURL + "full_dockets/" + itemList);
                }
                else if (APIendpoint.equals("users")) {
                    Log.d("doInBackground()", serverURL + "users/" + itemList);
                    return downloadUrl(serverURL + "users/" + itemList);
                }
                else if (APIendpoint.equals("channel_feeds")) {
                    Log.d("doInBackground()", serverURL + "channel_feeds/" + itemList);
                    return downloadUrl(serverURL + "channel_feeds/" + itemList);
                }
                else if (APIendpoint.equals("channels")) {
                    Log.d("doInBackground()", serverURL + "channels/");
                    return downloadUrl(serverURL + "channels/" + itemList);
                }
                else if (APIendpoint.equals("channel_subscriptions")) {
                    Log.d("doInBackground()", serverURL + "get_subscriptions/channels/");
                    return downloadUrl(serverURL + "get_subscriptions/channels/");
                }
                else if (APIendpoint.equals("broadcast_subscriptions")) {
                    Log.d("doInBackground()", serverURL + "get_subscriptions/broadcast/");
                    return downloadUrl(serverURL + "get_subscriptions/broadcast/");
                }
                else if (APIendpoint.equals("change_password")) {
                    Log.d("doInBackground()", serverURL + "change_password/");
                    return POSTpayload(serverURL + "change_password/");
                }
                else if (APIendpoint.equals("modify_user")) {
                    Log.d("doInBackground()", serverURL + "modify_user/");
                    return POSTpayload(serverURL + "modify_user/");
                }
                else if (APIendpoint.equals("new_user")) {
                    Log.d("doInBackground()", serverURL + "new_user/");
                    dokkitID = null;
                    dokkitPass = null;
                    // Only this signup variant appends itemList to the path.
                    return POSTpayload(serverURL + "new_user/" + itemList);
                }
                else if (APIendpoint.equals("new_user2")) {
                    Log.d("doInBackground()", serverURL + "new_user2/");
                    dokkitID = null;
                    dokkitPass = null;
                    return POSTpayload(serverURL + "new_user2/");
                }
                else if (APIendpoint.equals("publish")) {
                    Log.d("doInBackground()", serverURL + "publish/");
                    return POSTpayload(serverURL + "publish/");
                }
                else if (APIendpoint.equals("modify")) {
                    Log.d("doInBackground()", serverURL + "modify/");
                    return POSTpayload(serverURL + "modify/");
                }
                else if (APIendpoint.equals("delete")) {
                    Log.d("doInBackground()", serverURL + "delete/" + itemList);
                    return downloadUrl(serverURL + "delete/" + itemList);
                }
                else if (APIendpoint.equals("search")) {
                    Log.d("doInBackground()", serverURL + "search/");
                    return POSTpayload(serverURL + "search/");
                }
                else if (APIendpoint.equals("subscriptions")) {
                    Log.d("doInBackground()", serverURL + "subscriptions/");
                    return POSTpayload(serverURL + "subscriptions/");
                }
                else if(APIendpoint.equals("new_user2/athandle")){
                    Log.d("doInBackground()", serverURL + "new_user2/athandle/");
                    return POSTpayload(serverURL + "new_user2/athandle/");
                }
                else {
                    return downloadUrl(urls[0]);
                }
            } 
            catch (IOException e) {
                return "unable to retrieve webpage. URL may be invalid. " + e;
            }
        }
        /**
         * Builds an HTTP Basic header from "ID:pass" in base64. For ID "a" and pass "b", "a:b"
         * encodes to "YTpi" and the result is "Basic YTpi". NO_WRAP keeps line breaks out of the
         * header value. A null argument becomes the text "null" through string concatenation. The
         * bytes use the platform default charset.
         */
        static String getAuthHeader(String ID, String pass){
            String credentials = ID+":"+pass;
            String encoded = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
            String returnThis = "Basic "+encoded;
            return returnThis;
        }

        /**
         * GETs the URL and returns the whole body as one string. Lines are joined with no
         * separators, which JSON parsing tolerates. Timeouts are 15 s to connect and 10 s per
         * read.
         */
        private String downloadUrl(String myurl) throws IOException {
            InputStream is = null;
            String contentAsString = "";

            try{ 
                URL url = new URL(myurl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);

                // The header is sent on every GET, built from whatever the credential fields hold
                // at this point.
                String authHeader = getAuthHeader(dokkitID,dokkitPass);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setRequestProperty("authorization", authHeader);
                conn.connect();
                // getResponseCode forces the request out. getInputStream then throws an
                // IOException for an HTTP error status, which doInBackground turns into its error
                // text.
                conn.getResponseCode(); 
                is = conn.getInputStream();
                BufferedReader r = new BufferedReader( new InputStreamReader(is));
                String line;
                StringBuilder tempString = new StringBuilder();
                while((line = r.readLine())!=null)
                    tempString.append(line);
                contentAsString = tempString.toString();

                return contentAsString;

            } finally {
                if (is != null) {
                    is.close();
                }
            }
        }

        /**
         * POSTs the payload as UTF-8 JSON and returns the reply body. It returns null on any
         * failure, since contentAsString is set only after the whole body is read. Exceptions
         * never reach doInBackground from here.
         */
        private String POSTpayload(String myurl) throws IOException {
            String contentAsString = null;
            try {
                URL url = new URL(myurl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                try {
                    Log.d("APIconnector","about to POST the json object");
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                    // Fixed-length streaming needs the exact byte count up front. The same
                    // toString().getBytes() is written below, so the counts match as long as the
                    // payload is not changed in between.
                    urlConnection.setFixedLengthStreamingMode(payload.toString().getBytes().length);
                    urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    urlConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest");

                    // Skipped when either credential is null, as for new_user and new_user2 after
                    // doInBackground clears them.
                    if (dokkitID != null && dokkitPass != null) {
                        String authHeader = getAuthHeader(dokkitID,dokkitPass);
                        urlConnection.setRequestProperty("authorization", authHeader);
                    }

                    urlConnection.connect();
                    
                    // Writing the body and closing the stream completes the request before the
                    // reply is read.
                    OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                    out.write(payload.toString().getBytes());
                    out.flush();
                    out.close();
                    
                    Log.d("APIconnector","json object POSTed successfuly");

                    String line;
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    Log.d("DocketUploadHelper","got to 1");
                    BufferedReader r = new BufferedReader(new InputStreamReader(in));
                    Log.d("DocketUploadHelper","got to 2");
                    StringBuilder tempString = new StringBuilder();
                    Log.d("DocketUploadHelper","got to 3");
                    while((line = r.readLine())!=null){
                        Log.d("DocketUloadHelper","here is the next line: "+line);
                        tempString.append(line);
                    }
                    contentAsString = tempString.toString();
                    Log.d("DocketUploadHelper","what was returned: "+contentAsString);
                }
                catch (Throwable e) {
                    urlConnection.disconnect();
                    return contentAsString;
                }
                urlConnection.disconnect();
            }catch(Exception je){
                Log.d("APIconnector","POSTpayload(): something went wrong: "+je.getMessage());
                contentAsString = null;
            }
            return contentAsString;
        }

        /**
         * Runs on the main thread with the text from doInBackground. It dismisses the login dialog
         * and parses the text into a JSONObject. Any loginStatus in the reply is stored before the
         * per-endpoint method runs, so a later task sees it in doInBackground. A reply that is not
         * JSON gives what -2 instead.
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                String inputLine = result;
                Log.d("onPostExecute: "+APIendpoint, inputLine);
                JSONObject serverObject = null;
                try {
                    // Parse failure leaves serverObject null, which is handled by the what -2
                    // check after the dispatch.
                    serverObject = new JSONObject(inputLine);
                }
                catch (Exception je) {
                    Log.d("onPostExecute: "+APIendpoint, "failed to create JSONObject: " + je.toString());
                }
                String loginStatus = null;
                try {
                    // getString throws when the key is missing or serverObject is null, leaving
                    // loginStatus null.
                    loginStatus = serverObject.getString("loginStatus");
                } catch (Exception je) {}
                if (loginStatus != null) {
                    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
                    SharedPreferences.Editor editor = settings.edit();
                    // A non-success status is saved and reported as what -1. Most endpoint methods
                    // below also send -1 when loginStatus is present, so the handler may get two
                    // -1 messages for one reply.
                    if (!loginStatus.equals("login success")) {
                        editor.putString("loginStatus", loginStatus);
                        Message q = Message.obtain();
                        q.what = -1;
                        q.obj = serverObject;
                        myHandler.sendMessage(q);
                    }
                    else {
                        // Writing null through the editor removes the key, so doInBackground reads
                        // null and lets requests through again.
                        editor.putString("loginStatus", null);
                    }
                    editor.commit();
                }
                // Exactly one branch matches a parsed reply for a known endpoint. Login and
                // loginTest share the same handling.
                if (serverObject != null && APIendpoint.equals("login")) {
                    loginPostExecute(serverObject);
                }
                else if (serverObject != null && APIendpoint.equals("loginTest")) {
                    loginPostExecute(serverObject);
                }
                else if (serverObject != null && APIendpoint.equals("user_feeds")) {
                    userFeedsPostExecute(serverObject);
                }
                else if (serverObject != null && APIendpoint.equals("full_dockets")) {
                    fullDocketsPostExecute(serverObject);
                }
                else if (serverObject != null && APIendpoint.equals("users")) {
                    usersPostExecute(serverObject);
                }
                else if (serverObject != null && APIendpoint.equals("change_password")) {
                    changePasswordPostExecute(serverObject);
                }
                else if (serverObject != null && APIendpoint.equals("modify_user")) {
                    modifyUserPostExecute(serverObject);
                }
                else if (serverObject != null && APIendpoint.equals("new_user")) {
                    newUserPostExecute(serverObject);
                }
                else if (serverObject != null && APIendpoint.equals("new_user2")) {
                    newUserPostExecute2(serverObject);
                }
                else if (serverObject != null && APIendpoint.equals("channel_feeds")) {
                    channelFeedsPostExecute(serverObject);
                }
                else if (serverObject != null && APIendpoint.equals("channels")) {
                    channelsPostExecute(serverObject);
                }
                else if (serverObject != null && APIendpoint.equals("channel_subscriptions")) {
                    channelSubscriptionsPostExecute(serverObject);
                }
                else if (serverObject != null && APIendpoint.equals("broadcast_subscriptions")) {
                    broadcastSubscriptionsPostExecute(serverObject);
                }
                else if (serverObject != null && APIendpoint.equals("publish")) {
                    publishPostExecute(serverObject);
                }
                else if (serverObject != null && APIendpoint.equals("modify")) {
                    modifyPostExecute(serverObject);
                }
                else if (serverObject != null && APIendpoint.equals("delete")) {
                    deletePostExecute(serverObject);
                }
                else if (serverObject != null && APIendpoint.equals("search")){
                    searchPostExecute(serverObject);
                }
                else if (serverObject != null && APIendpoint.equals("subscriptions")){
                    subscriptionsPostExecute(serverObject);
                }
                else if (serverObject != null && APIendpoint.equals("new_user2/athandle")){
                    registerAtHandlePostExecute(serverObject);
                }
                // Sent after the dispatch, for a reply that could not be parsed, with no payload
                // object.
                if (serverObject == null) {
                    Message q = Message.obtain();
                    q.what = -2;
                    myHandler.sendMessage(q);
                }
                Log.d("onPostExecute: "+APIendpoint,"json "+serverObject);
            }
            catch (Exception je){
                Log.d("onPostExecute: "+APIendpoint, "failed to handle the result: " + je.toString());
            }
        }
        /**
         * Sends what -1 when the reply has a loginStatus key. Otherwise it sends the default what
         * 0. Either way q.obj is the whole reply.
         */
        private void modifyPostExecute(JSONObject serverObject) {
            String loginStatus = null;
            try {
                loginStatus = serverObject.getString("loginStatus");
            } catch (Exception je) {}
            try {
                if (loginStatus != null) {
                    Message q = Message.obtain();
                    q.what = -1;
                    q.obj = serverObject;
                    myHandler.sendMessage(q);
                }
                else {
                    Message q = Message.obtain();
                    q.obj = serverObject;
                    myHandler.sendMessage(q);
                }
                
            }
            catch (Exception e) {
                Log.d("apiConnector","modifyPostExecute(): "+e.toString());
            }
        }

        /**
         * Same mapping as modifyPostExecute: -1 with loginStatus, otherwise what 0, with the reply
         * as obj.
         */
        private void publishPostExecute(JSONObject serverObject) {
            String loginStatus = null;
            try {
                loginStatus = serverObject.getString("loginStatus");
            } catch (Exception je) {}
            try {
                if (loginStatus != null) {
                    Message q = Message.obtain();
                    q.what = -1;
                    q.obj = serverObject;
                    myHandler.sendMessage(q);
                }
                else {
                    Message q = Message.obtain();
                    q.obj = serverObject;
                    myHandler.sendMessage(q);
                }

            }catch (Exception e) {
                Log.d("apiConnector","publishPostExecute(): "+e.toString());
            }
        }

        /**
         * Same mapping: -1 with loginStatus, otherwise what 0 and the reply as obj.
         */
        private void channelFeedsPostExecute(JSONObject serverObject) {
            String loginStatus = null;
            try {loginStatus = serverObject.getString("loginStatus");} catch (Exception je) {}
            try {
                if (loginStatus != null) {
                    Message q = Message.obtain();
                    q.what = -1;
                    q.obj = serverObject;
                    myHandler.sendMessage(q);
                }
                else {
                    Message q = Message.obtain();
                    q.obj = serverObject;
                    myHandler.sendMessage(q);
                }

            }catch (Exception e) {
                Log.d("apiConnector","channelFeedsPostExecute(): "+e.toString());
            }
        }

        /**
         * Same mapping: -1 with loginStatus, otherwise what 0 and the reply as obj.
         */
        private void channelSubscriptionsPostExecute(JSONObject serverObject) {
            Log.d("fuck","why are we not getting here?");
            String loginStatus = null;
            try {loginStatus = serverObject.getString("loginStatus");} catch (Exception je) {}
            try {
                if (loginStatus != null) {
                    Message q = Message.obtain();
                    q.what = -1;
                    q.obj = serverObject;
                    myHandler.sendMessage(q);
                }
                else {
                    Log.d("apiConnector","channelSubscriptionsPostExecute()");
                    Message q = Message.obtain();
                    q.obj = serverObject;
                    myHandler.sendMessage(q);
                }

            }catch (Exception e) {
                Log.d("apiConnector","channelSubscriptionsPostExecute(): "+e.toString());
            }
        }

        /**
         * Same mapping: -1 with loginStatus, otherwise what 0 and the reply as obj.
         */
        private void broadcastSubscriptionsPostExecute(JSONObject serverObject) {
           String loginStatus = null;
            try {loginStatus = serverObject.getString("loginStatus");} catch (Exception je) {}
            try {
                if (loginStatus != null) {
                    Message q = Message.obtain();
                    q.what = -1;
                    q.obj = serverObject;
                    myHandler.sendMessage(q);
                }
                else {
                    Log.d("apiConnector","broadcastSubscriptionsPostExecute()");
                    Message q = Message.obtain();
                    q.obj = serverObject;
                    myHandler.sendMessage(q);
                }

            }catch (Exception e) {
                Log.d("apiConnector","broadcastSubscriptionsPostExecute(): "+e.toString());
            }
        }

        /**
         * Same mapping: -1 with loginStatus, otherwise what 0 and the reply as obj.
         */
        private void channelsPostExecute(JSONObject serverObject) {
            String loginStatus = null;
            try {loginStatus = serverObject.getString("loginStatus");} catch (Exception je) {}
            try {
                if (loginStatus != null) {
                    Message q = Message.obtain();
                    q.what = -1;
                    q.obj = serverObject;
                    myHandler.sendMessage(q);
                }
                else {
                    Message q = Message.obtain();
                    q.obj = serverObject;
                    myHandler.sendMessage(q);
                }
            }catch (Exception e){
                Log.d("apiConnector","channelsPostExecute(): "+e.toString());
            }
        }

        /**
         * Same mapping: -1 with loginStatus, otherwise what 0 and the reply as obj.
         */
        private void deletePostExecute(JSONObject serverObject) {
            String loginStatus = null;
            try {loginStatus = serverObject.getString("loginStatus");} catch (Exception je) {}
            try {
                if (loginStatus != null) {
                    Message q = Message.obtain();
                    q.what = -1;
                    q.obj = serverObject;
                    myHandler.sendMessage(q);
                }
                else {
                    Message q = Message.obtain();
                    q.obj = serverObject;
                    myHandler.sendMessage(q);
                }
            }catch (Exception e){
                Log.d("apiConnector","deletePostExecute(): "+e.toString());
            }
        }

        /**
         * Same mapping: -1 with loginStatus, otherwise what 0 and the reply as obj.
         */
        private void usersPostExecute(JSONObject serverObject) {
            String loginStatus = null;
            try {loginStatus = serverObject.getString("loginStatus");} catch (Exception je) {}
            try {
                if (loginStatus != null) {
                    Message q = Message.obtain();
                    q.what = -1;
                    q.obj = serverObject;
                    myHandler.sendMessage(q);
                }
                else {
                    Message q = Message.obtain();
                    q.obj = serverObject;
                    myHandler.sendMessage(q);
                }
            }catch (Exception e){
                Log.d("apiConnector","usersPostExecute(): "+e.toString());
            }
        }

        /**
         * Same mapping as the other feed handlers. Exceptions here are dropped without a log line.
         */
        private void fullDocketsPostExecute(JSONObject serverObject) {
            String loginStatus = null;
            try {loginStatus = serverObject.getString("loginStatus");} catch (Exception je) {}
            try {
                if (loginStatus != null) {
                    Message q = Message.obtain();
                    q.what = -1;
                    q.obj = serverObject;
                    myHandler.sendMessage(q);
                }
                else {
                    Message q = Message.obtain();
                    q.obj = serverObject;
                    myHandler.sendMessage(q);
                }
            }catch (Exception e){}
        }

        /**
         * Same mapping: -1 with loginStatus, otherwise what 0 and the reply as obj.
         */
        private void userFeedsPostExecute(JSONObject serverObject) {
            String loginStatus = null;
            try {loginStatus = serverObject.getString("loginStatus");} catch (Exception je) {}
            try{
                if (loginStatus != null) {
                    Message q = Message.obtain();
                    q.what = -1;
                    q.obj = serverObject;
                    myHandler.sendMessage(q);
                }
                else {
                    Message q = Message.obtain();
                    q.obj = serverObject;
                    myHandler.sendMessage(q);
                }
            }catch (Exception e){}
        }

        /**
         * Success needs status "login success" and a "userID" in the reply, and then sends the
         * empty message 1. Anything else, including a missing key, sends 0. On success the
         * server's userID becomes the stored ID, and the password sent is stored with it. The
         * stored failed status is cleared so later requests pass the check in doInBackground.
         */
        private void loginPostExecute(JSONObject serverObject) {
            String loginResult = "";
            String realUserID = null;
            try {
                Log.d("apiConnector","loginPostExecute(): returned json: "+serverObject.toString());
                loginResult = serverObject.getString("status");
                // When "status" is missing, the throw skips this line too, so realUserID stays
                // null.
                realUserID = serverObject.getString("userID");
            } catch (Exception e) {}
            try {
                if (loginResult.equals("login success") && realUserID != null) {
                    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("loginStatus", null);
                    editor.putString("dokkitID", realUserID);
                    editor.putString("dokkitPass", dokkitPass);
                    // The typed ID is kept as lastUsedEmail only when the server returns a
                    // different ID. For example, typing "x@y" and getting back "42" stores
                    // dokkitID "42" and lastUsedEmail "x@y". When the two match, the key is
                    // removed.
                    if (!realUserID.equals(dokkitID))
                        editor.putString("lastUsedEmail", dokkitID);
                    else
                        editor.putString("lastUsedEmail", null);
                    editor.commit();
                    myHandler.sendEmptyMessage(1);
                }else
                    myHandler.sendEmptyMessage(0);
                
            }
            catch (Exception e){}
        }

        /**
         * Reads "passwordStatus". "success" stores the newPassword taken from the payload that was
         * sent and then sends 1. "fail" sends what 2 with the server's "passwordMessage" array as
         * obj. Any other or missing status sends the empty message 0.
         */
        private void changePasswordPostExecute(JSONObject serverObject) {
            String changeResult = "";
            try{
                changeResult = serverObject.getString("passwordStatus");
            }catch (Exception je){}
            try {
                if (!changeResult.equals("success")) {
                    if (changeResult.equals("fail")) {
                        Log.d("APIconnector","failed to change password");
                        JSONArray passwordMessages = null;
                        try { passwordMessages = serverObject.getJSONArray("passwordMessage");
                        } catch (Exception je) {passwordMessages = new JSONArray();}
                        Message q = Message.obtain();
                        q.what = 2;
                        q.obj = passwordMessages;
                        myHandler.sendMessage(q);
                    }else {
                        Log.d("APIconnector","sending empty message");
                        myHandler.sendEmptyMessage(0);
                    }
                    return;
                }
                String newPass = null;
                try {
                    newPass = payload.getString("newPassword");
                } catch (Exception je) {}
                // With no newPassword in the payload, nothing is stored and no message is sent.
                if (newPass != null) {
                    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("dokkitPass", newPass);
                    editor.commit();
                    myHandler.sendEmptyMessage(1);
                }   

            }catch (Exception je) {}
        }

        /**
         * Success here is what 1, not 0. A reply with a loginStatus key gives -1, and obj is the
         * reply in both cases.
         */
        private void modifyUserPostExecute(JSONObject serverObject) {
            Log.d("APIconnector","modifyUserPostExecute(): "+serverObject.toString());
            String loginStatus = null;
            try {loginStatus = serverObject.getString("loginStatus");} catch (Exception je) {}
            try {
                if (loginStatus != null) {
                    Message q = Message.obtain();
                    q.what = -1;
                    q.obj = serverObject;
                    myHandler.sendMessage(q);
                }
                else {
                    Message q = Message.obtain();
                    q.what = 1;
                    q.obj = serverObject;
                    myHandler.sendMessage(q);
                }
            }catch (Exception e){}
        }

        /**
         * Reads "profileCount" as a string. "1" sends what 1, any other value such as "0" or "2"
         * sends what 2, and a missing key sends -1. The reply is always obj.
         */
        private void newUserPostExecute(JSONObject serverObject) {
            Log.d("APIconnector","newUserPostExecute(): "+serverObject.toString());
            String profileCount = null;
            try {profileCount = serverObject.getString("profileCount");} catch (Exception je) {}
            try {
                if (profileCount != null) {
                    if (!profileCount.equals("1")) {
                        Message q = Message.obtain();
                        q.what = 2;
                        q.obj = serverObject;
                        myHandler.sendMessage(q);
                    }else if (profileCount.equals("1")) {
                        Message q = Message.obtain();
                        q.what = 1;
                        q.obj = serverObject;
                        myHandler.sendMessage(q);
                    }else{
                        Message q = Message.obtain();
                        q.what = -1;
                        q.obj = serverObject;
                        myHandler.sendMessage(q);
                    }
                }
                else {
                    Message q = Message.obtain();
                    q.what = -1;
                    q.obj = serverObject;
                    myHandler.sendMessage(q);
                }
            }catch (Exception e){}
        }
        
        /**
         * Maps "profileCount" "0" to what 0. "1" sends what 1 when a "failureMessages" object is
         * present and what 2 when it is not. Any other value, or a missing key, sends -1. The
         * reply is always obj.
         */
        private void newUserPostExecute2(JSONObject serverObject) {
            Log.d("APIconnector","newUserPostExecute2(): "+serverObject.toString());
            String profileCount = null;
            try {profileCount = serverObject.getString("profileCount");} catch (Exception je) {}
            JSONObject failureMessages = null;
            try {
                // A missing key or a non-object value leaves failureMessages null, which selects
                // what 2 when the count is "1".
                try {failureMessages = serverObject.getJSONObject("failureMessages");} catch (Exception je) {}
                if (profileCount != null) {
                    if(profileCount.equals("0")){
                        Message q = Message.obtain();
                        q.what = 0;
                        q.obj = serverObject;
                        myHandler.sendMessage(q);
                    }else if (profileCount.equals("1")) {
                        if(failureMessages != null){
                            Message q = Message.obtain();
                            q.what = 1;
                            q.obj = serverObject;
                            myHandler.sendMessage(q);
                        }else{
                            Message q = Message.obtain();
                            q.what = 2;
                            q.obj = serverObject;
                            myHandler.sendMessage(q);
                        }
                    }else{
                        Message q = Message.obtain();
                        q.what = -1;
                        q.obj = serverObject;
                        myHandler.sendMessage(q);
                    }
                }else{
                    Message q = Message.obtain();
                    q.what = -1;
                    q.obj = serverObject;
                    myHandler.sendMessage(q);
                }
            }catch (Exception e){}
        }
        /**
         * Sends what 1 with the reply, or -1 when it carries a loginStatus key.
         */
        private void searchPostExecute(JSONObject serverObject) {
            Log.d("APIconnector","searchPostExecute(): "+serverObject.toString());
            String loginStatus = null;
            try {loginStatus = serverObject.getString("loginStatus");} catch (Exception je) {}
            try {
                if (loginStatus != null) {
                    Message q = Message.obtain();
                    q.what = -1;
                    q.obj = serverObject;
                    myHandler.sendMessage(q);
                }
                else {
                    Message q = Message.obtain();
                    q.what = 1;
                    q.obj = serverObject;
                    myHandler.sendMessage(q);
                }
            }catch (Exception e){}
        }
        
        /**
         * Sends what 1 with the reply, or -1 when it carries a loginStatus key.
         */
        private void subscriptionsPostExecute(JSONObject serverObject) {
            Log.d("APIconnector","subscriptionsPostExecute(): "+serverObject.toString());
            String loginStatus = null;
            try {loginStatus = serverObject.getString("loginStatus");} catch (Exception je) {}
            try {
                if (loginStatus != null) {
                    Message q = Message.obtain();
                    q.what = -1;
                    q.obj = serverObject;
                    myHandler.sendMessage(q);
                }
                else {
                    Message q = Message.obtain();
                    q.what = 1;
                    q.obj = serverObject;
                    myHandler.sendMessage(q);
                }
            }catch (Exception e){}
        }
        
        /**
         * Uses the same profileCount and failureMessages mapping as newUserPostExecute2. "0" gives
         * 0, "1" gives 1 with failureMessages or 2 without, and anything else or a missing key
         * gives -1.
         */
        private void registerAtHandlePostExecute(JSONObject serverObject) {
            Log.d("APIconnector","registerAtHandlePostExecute(): "+serverObject.toString());
            String profileCount = null;
            try {profileCount = serverObject.getString("profileCount");} catch (Exception je) {}
            JSONObject failureMessages = null;
            try {
                try {failureMessages = serverObject.getJSONObject("failureMessages");} catch (Exception je) {}
                if (profileCount != null) {
                    if(profileCount.equals("0")){
                        Message q = Message.obtain();
                        q.what = 0;
                        q.obj = serverObject;
                        myHandler.sendMessage(q);
                    }else if (profileCount.equals("1")) {
                        if(failureMessages != null){
                            Message q = Message.obtain();
                            q.what = 1;
                            q.obj = serverObject;
                            myHandler.sendMessage(q);
                        }else{
                            Message q = Message.obtain();
                            q.what = 2;
                            q.obj = serverObject;
                            myHandler.sendMessage(q);
                        }
                    }else{
                        Message q = Message.obtain();
                        q.what = -1;
                        q.obj = serverObject;
                        myHandler.sendMessage(q);
                    }
                }else{
                    Message q = Message.obtain();
                    q.what = -1;
                    q.obj = serverObject;
                    myHandler.sendMessage(q);
                }
            }catch (Exception e){}
        }
}
