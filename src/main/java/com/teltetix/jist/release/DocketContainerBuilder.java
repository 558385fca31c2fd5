package com.teltetix.jist.release;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.util.List;

/**
 * Builds a DocketContainer off the UI thread and posts it to the handler given to setHandler. The
 * handler must be set before execute(), and the arguments passed to execute() are ignored.
 */
public class DocketContainerBuilder extends AsyncTask<String, Void, DocketContainer> {

	DBconnector dbConnector;  // this is the worker class that does the actual fetching, parsing, and assembling
	Context context;
	Handler myHandler;  // the notification vessel for containing the assembled docketContainer.
	String containerType; // channel/broadcast
	String channelID;
	List<String> docketIDs;  // the docketIDs to be showed from a channel

	// constructor
	public DocketContainerBuilder (Context activityProvidingContext) {
		this.context = activityProvidingContext;
	} 

	// setters
	public void setHandler(Handler handler) {
		myHandler = handler;  
	}
	public void setDocketContainerType (String type) {
		containerType = type;
	}
	public void setChannelID (String channelID) {
		this.channelID = channelID;
	}

	public void setDocketIDcontainer (List<String> input) {
		docketIDs = input;
	}

	//
	// inherited from AsyncTask, (also see  execute())
	protected void onPreExecute() {
		// call the worker class only if there's no instantiated worker to spare.
		if(dbConnector == null)
			dbConnector = new DBconnector(context);
	}

	protected DocketContainer doInBackground(String... arg0) {

		DocketContainer returnThis;
		// containerType must be set before execute(), or this line throws. "broadcast" ignores
		// channelID and docketIDs. "channel" needs a channelID, and a non-null docketIDs list
		// switches to building from those IDs only.
		if (containerType.equals("broadcast")) {
			returnThis = dbConnector.buildBroadcastDocketContainer();
		} else if (containerType.equals("channel") && channelID != null && docketIDs == null) {
			returnThis = dbConnector.buildChannelDocketContainer(channelID);
		} else if (containerType.equals("channel") && channelID != null && docketIDs != null) {
			returnThis = dbConnector.buildChannelDocketContainerFromIDlist(channelID, docketIDs);
		} else {
			// bad docket container build attempt
			returnThis = null;
		}

		return returnThis;
	}


	// sends the built docketContainer, or an error flag, to the handler's message queue.
	protected void onPostExecute(DocketContainer newContainer ) {
		// On success the container travels in obj. On failure obj stays null and arg1 is -1, so
		// the handler must check one of them.
		if (newContainer != null) {

			Message msg = Message.obtain();
			msg.obj = newContainer;
			myHandler.sendMessage(msg);

		} else {
			// the docketContainer couldn't be built
			Message msg = Message.obtain();
			msg.arg1 = -1; 
			myHandler.sendMessage(msg);

		}
	}


}
