/*
 * Runs one image request per task, set up by the setters before execute(). doInBackground checks
 * the stored "loginStatus" and passes the task to downloadImage or POSTfile by endpoint.
 * onPostExecute, back on the main thread, makes the same endpoint test to choose a result method
 * that builds the Message. The shared preferences link the tasks: the upload path records the
 * server's loginStatus there, and every later task reads it before it makes any request.
 */
package com.teltetix.jist.release;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Downloads and uploads images, in the manner of APIconnector.
 *
 * Downloads ("imgs", "user_profile_pics", "channel_profile_pics") GET the address given by
 * setIMGaddress, save the image in the activity's cache dir under the name the image classes read
 * back ("<nodeID>", "userPics_<userID>" or "channelPics_<channelID>") and hand the Bitmap to the
 * handler as what 1. Uploads ("publish", "publish_profile") POST the file given by setUploadFile
 * as an image/png body and hand the server's JSONObject to the handler as what 1. Any failure is
 * what -1; a failed download never carries anything but null in obj.
 */
public class APIimgConnector extends AsyncTask<String, Void, Object> {

	Handler myHandler;
	/**
	 * This default is kept only when the constructor gets no Activity or no "serverURL" preference
	 * is stored.
	 */
	String serverURL = "http://203.0.113.10:7777/";
	String dokkitID;
	String dokkitPass;
	String APIendpoint;
	String imgID;
	String imgFormat;
	String imgAddress;
	File uploadFile;
	Context context;
	public static final String PREFS_NAME = "MyPrefsFile";


	/**
	 * A null Activity leaves context null, so no login is read and every download returns null.
	 */
	public APIimgConnector(Activity act) {
		context = act;
		// the same server as APIconnector's, and the same "serverURL" setting
		if (act != null)
			serverURL = act.getSharedPreferences(PREFS_NAME, 0).getString("serverURL", serverURL);
	}

	/**
	 * The login is read at this call, so setAPIendpoint must come after the constructor; a login
	 * stored later is not seen by this task.
	 */
	public void setAPIendpoint(String endpoint) {
		this.APIendpoint = endpoint;
		// every image endpoint sends the stored login.
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
			dokkitID = settings.getString("dokkitID", null);
			dokkitPass = settings.getString("dokkitPass", null);
		}
	}

	public void setHandler(Handler handler) {
		this.myHandler = handler;
	}

	// the ID names the cached file: a node ID, a userID or a channelID.
	public void setIMGdata(String ID, String format) {
		this.imgID = ID;
		this.imgFormat = format;
	}

	// the absolute URL the server gave for the image.
	public void setIMGaddress(String address) {
		this.imgAddress = address;
	}

	public void setUploadFile(File file) {
		this.uploadFile = file;
	}

	/**
	 * This check is null-safe; an endpoint in neither this set nor isUpload's makes onPostExecute
	 * send what -1.
	 */
	private boolean isDownload() {
		return APIendpoint != null && (APIendpoint.equals("imgs") || APIendpoint.equals("user_profile_pics")
				|| APIendpoint.equals("channel_profile_pics"));
	}

	private boolean isUpload() {
		return APIendpoint != null && (APIendpoint.equals("publish") || APIendpoint.equals("publish_profile"));
	}

	// the cache file name that getBitmap() in DocketImgNode and ProfilePic and ImgCacheConnector use.
	private String getCacheName() {
		// A null or empty ID gives a null name, which downloadImage rejects.
		if (imgID == null || imgID.length() == 0)
			return null;
		// Only reached from the download branch, so APIendpoint is one of the three download
		// names; for example, "user_profile_pics" with ID "42" gives "userPics_42".
		if (APIendpoint.equals("imgs"))
			return imgID;
		else if (APIendpoint.equals("user_profile_pics"))
			return "userPics_" + imgID;
		else if (APIendpoint.equals("channel_profile_pics"))
			return "channelPics_" + imgID;
		return null;
	}

	@Override
	protected Object doInBackground(String... urls) {
		try {
			String loginStatus = null;
			if (context != null) {
				SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
				loginStatus = settings.getString("loginStatus", null);
			}
			// A null status means no failure is recorded, because uploadPostExecute clears the
			// status after a "login success". "none" also passes. Any other value ends the task
			// with null, which reaches the handler as what -1.
			if (loginStatus != null && !loginStatus.equals("none")) {
				Log.d("APIimgConnector", "currently in a failed login situation. aborting operation: " + loginStatus);
				return null;
			}
			if (isDownload()) {
				Log.d("doInBackground()", APIendpoint + ": " + imgAddress);
				return downloadImage(imgAddress, getCacheName());
			}
			else if (APIendpoint.equals("publish")) {
				Log.d("doInBackground()", serverURL + "imgs/publish/");
				return POSTfile(serverURL + "imgs/publish/");
			}
			else if (APIendpoint.equals("publish_profile")) {
				Log.d("doInBackground()", serverURL + "imgs/publish_profile/");
				return POSTfile(serverURL + "imgs/publish_profile/");
			}
			// Any other endpoint falls through to the null result.
			Log.d("APIimgConnector", "doInBackground(): unknown endpoint: " + APIendpoint);
		}
		catch (Exception e) {
			Log.d("APIimgConnector", "doInBackground(): something went wrong: " + e.toString());
		}
		return null;
	}

	// GETs the image, writes it to the cache dir under cacheName and returns it decoded, or null.
	private Bitmap downloadImage(String myurl, String cacheName) {
		if (myurl == null || cacheName == null || context == null) {
			Log.d("APIimgConnector", "downloadImage(): missing the image's address or ID");
			return null;
		}
		// The File is made before connecting so that the catch can delete a partly written copy.
		File img = new File(context.getCacheDir(), cacheName);
		HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream out = null;
		try {
			URL url = new URL(myurl);
			conn = (HttpURLConnection) url.openConnection();
			// The timeouts are in milliseconds: 10 seconds to read and 15 seconds to connect.
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			// The header is sent only when both parts of the stored login exist.
			if (dokkitID != null && dokkitPass != null)
				conn.setRequestProperty("authorization", APIconnector.getAuthHeader(dokkitID, dokkitPass));
			conn.connect();
			int code = conn.getResponseCode();
			// Returning here skips the catch, so a copy already cached under this name is left in
			// place.
			if (code != HttpURLConnection.HTTP_OK) {
				Log.d("APIimgConnector", "downloadImage(): server answered " + code + " for " + myurl);
				return null;
			}

			is = new BufferedInputStream(conn.getInputStream());
			// FileOutputStream replaces any existing cache file of this name.
			out = new BufferedOutputStream(new FileOutputStream(img));
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) != -1)
				out.write(buffer, 0, n);
			// Closing flushes the buffer, so decodeFile reads the whole file. Setting out to null
			// keeps finally from closing it a second time.
			out.close();
			out = null;

			// a file that doesn't decode is no cached image
			Bitmap result = BitmapFactory.decodeFile(img.toString());
			if (result == null) {
				Log.d("APIimgConnector", "downloadImage(): the answer is not an image: " + myurl);
				// Removing the file stops the classes that read the cache from finding bytes that
				// are not an image.
				img.delete();
				return null;
			}
			Log.d("APIimgConnector", "downloadImage(): saved the image to the cache as " + cacheName);
			return result;
		} catch (Exception e) {
			Log.d("APIimgConnector", "downloadImage(): something went wrong: " + e.toString());
			// Any exception, including one in the middle of the copy loop, removes the partial
			// file.
			img.delete();
			return null;
		} finally {
			try {
				if (out != null)
					out.close();
				if (is != null)
					is.close();
			} catch (IOException e) {}
			if (conn != null)
				conn.disconnect();
		}
	}

	// POSTs the upload file as the body and returns the server's answer, or null.
	private String POSTfile(String myurl) {
		// A missing file returns null before any connection is made.
		if (uploadFile == null || !uploadFile.exists()) {
			Log.d("APIimgConnector", "POSTfile(): no file to upload: " + uploadFile);
			return null;
		}
		String contentAsString = null;
		HttpURLConnection urlConnection = null;
		InputStream fileIn = null;
		try {
			URL url = new URL(myurl);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(15000);
			Log.d("APIimgConnector", "about to POST the image: " + uploadFile.getName());
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			// The declared length is the file's size in bytes, and the loop below sends the whole
			// file to match it.
			urlConnection.setFixedLengthStreamingMode(uploadFile.length());
			urlConnection.setRequestProperty("Content-Type", "image/png");
			urlConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
			if (dokkitID != null && dokkitPass != null)
				urlConnection.setRequestProperty("authorization", APIconnector.getAuthHeader(dokkitID, dokkitPass));
			urlConnection.connect();

			OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
			fileIn = new BufferedInputStream(new FileInputStream(uploadFile));
			byte[] buffer = new byte[8192];
			int n;
			while ((n = fileIn.read(buffer)) != -1)
				out.write(buffer, 0, n);
			out.flush();
			out.close();
			Log.d("APIimgConnector", "image POSTed successfully");

			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			// The lines are joined without newlines, which leaves a JSON answer intact.
			BufferedReader r = new BufferedReader(new InputStreamReader(in));
			StringBuilder tempString = new StringBuilder();
			String line;
			while ((line = r.readLine()) != null)
				tempString.append(line);
			r.close();
			contentAsString = tempString.toString();
			Log.d("APIimgConnector", "what was returned: " + contentAsString);
		} catch (Exception e) {
			Log.d("APIimgConnector", "POSTfile(): something went wrong: " + e.toString());
			// A null result makes uploadPostExecute send what -1.
			contentAsString = null;
		} finally {
			try {
				if (fileIn != null)
					fileIn.close();
			} catch (IOException e) {}
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return contentAsString;
	}

	@Override
	protected void onPostExecute(Object result) {
		// With no handler the result is dropped, and an upload's loginStatus is then not recorded
		// either.
		if (myHandler == null)
			return;
		if (isDownload()) {
			downloadPostExecute(result);
		}
		else if (isUpload()) {
			uploadPostExecute(result);
		}
		else {
			Message q = Message.obtain();
			q.what = -1;
			myHandler.sendMessage(q);
		}
	}

	private void downloadPostExecute(Object result) {
		Message q = Message.obtain();
		// A null result fails this test too, so every download that returns null arrives as what
		// -1.
		if (result instanceof Bitmap) {
			q.what = 1;
			q.obj = result;
		}
		else {
			Log.d("onPostExecute: " + APIendpoint, "couldn't download the image: " + imgID);
			q.what = -1;
		}
		myHandler.sendMessage(q);
	}

	private void uploadPostExecute(Object result) {
		JSONObject serverObject = null;
		try {
			// A null or non-JSON result throws here and leaves serverObject null.
			serverObject = new JSONObject((String) result);
		} catch (Exception je) {
			Log.d("onPostExecute: " + APIendpoint, "failed to create JSONObject: " + je.toString());
		}
		String loginStatus = null;
		// A missing field or a null serverObject leaves loginStatus null.
		try {loginStatus = serverObject.getString("loginStatus");} catch (Exception je) {}
		if (loginStatus != null && context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			// Any status other than "login success" is saved, and it makes every later task's
			// doInBackground stop before its request. "login success" clears the saved status.
			if (!loginStatus.equals("login success"))
				editor.putString("loginStatus", loginStatus);
			else
				editor.putString("loginStatus", null);
			editor.commit();
		}

		// a node's answer carries its ID, a profile picture's its userID
		String key = APIendpoint.equals("publish") ? "ID" : "userID";
		Message q = Message.obtain();
		// For example, {"ID":"n5"} with no loginStatus gives what 1. {"loginStatus":"bad
		// password","ID":"n5"} gives what -1, because a failed status overrides the key.
		if (serverObject != null && serverObject.has(key)
				&& (loginStatus == null || loginStatus.equals("login success"))) {
			q.what = 1;
			q.obj = serverObject;
		}
		else {
			Log.d("onPostExecute: " + APIendpoint, "couldn't upload the image: " + result);
			q.what = -1;
			// The failure message still carries the parsed answer, which may be null, so the
			// handler can read the server's reason.
			q.obj = serverObject;
		}
		myHandler.sendMessage(q);
	}
}
