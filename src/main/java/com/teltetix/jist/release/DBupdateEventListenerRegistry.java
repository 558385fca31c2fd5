/*
 * Passes each database update event on to every listener in one static list shared by all
 * instances, so any instance can register or dispatch.
 */
package com.teltetix.jist.release;

import java.util.ArrayList;
import java.util.List;

class DBupdateEventListenerRegistry implements DBupdateEventListener {
    public static List<DBupdateEventListener> registeredListeners = new ArrayList<DBupdateEventListener>();

    public void registerListener(DBupdateEventListener listener){
        // Duplicates are not checked; a listener added twice is called twice.
        registeredListeners.add(listener);
    }

    public void onUpdateChannelSubscriptions(){
        for(DBupdateEventListener listener : this.registeredListeners){
            listener.onUpdateChannelSubscriptions();
        }
    }

    public void onUpdateBroadcastSubscriptions(){
        for(DBupdateEventListener listener : this.registeredListeners){
            listener.onUpdateBroadcastSubscriptions();
        }
    }
}
