/*
 * Holds ProfilePic objects in a HashMap keyed by user or channel ID, so callers can look them up,
 * add them, test for them and recycle the bitmap of one or all of them.
 */
package com.teltetix.jist.release;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class ProfilePicContainer {
	Map<String, ProfilePic> pics;
	
	public ProfilePicContainer()	{
		pics = new HashMap<String, ProfilePic>();
	}
	
	public ProfilePic getUserPic(String userID)	{
		return this.pics.get(userID);
	}
	
	public void addUserProfilePic(String userID, ProfilePic pic)	{
		// Null IDs or pics are skipped; adding an ID that is already present replaces its earlier
		// pic.
		if ((userID != null) && (pic != null))	{
			this.pics.put(userID, pic);
		}
	}
	
	public void destroySpecificView(String userID)	{
		if (this.pics.containsKey(userID))	{
			this.pics.get(userID).destroyView();
		}
	}
	
	public boolean doesUserPicExist(String userID)	{
		if (userID == null)	{
			return false;
		}
		return this.pics.containsKey(userID);
	}
	
	/**
	 * Recycles each pic's bitmap but keeps every entry, so getUserPic still returns them
	 * afterwards.
	 */
	public void destroyView()	{
		Iterator<Entry<String, ProfilePic>> iter =
			this.pics.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String, ProfilePic> entry = iter.next();
			entry.getValue().destroyView();
		}
	}

	public List<String> getIDs()	{
		// A new list of the keys, so changing it leaves the map alone.
		List<String> IDs = new ArrayList<String>(this.pics.keySet());
		return IDs;
	}
}
