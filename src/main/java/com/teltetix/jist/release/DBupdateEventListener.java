/*
 * Callbacks fired when channel or broadcast subscriptions change in the database.
 */
package com.teltetix.jist.release;

public interface DBupdateEventListener {
	public void onUpdateChannelSubscriptions();
	public void onUpdateBroadcastSubscriptions();
}
