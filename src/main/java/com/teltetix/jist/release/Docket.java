/*
 * Holds one docket: owner and title fields plus an ordered array of text nodes that grows by
 * doubling. copy makes a deep copy, nodes included, and updateDocket takes a newer version's
 * title, timestamp and nodes in place. The timestamp must be a numeric string, since updates
 * compare it as a number and getTimeStampLong parses it.
 */
package com.teltetix.jist.release;

import android.util.Log;

public class Docket{
	String ID;
	String ownerID;
	String ownerDisplayName;
	String ownerAtHandle;
	String title;
	String timeStamp;
	String type;
	String channelID=null;

	/**
	 * nodeCount is the number of used slots at the front of nodeList; nodeListSize is the array's
	 * length, starting at 4.
	 */
	int nodeCount=0;
	int nodeListSize=4;
	DocketTextNode[] nodeList = new DocketTextNode[nodeListSize];

	public Docket(){
		for(int i=0; i<nodeListSize; i++){
			nodeList[i]=null;
		}
	}

	public Docket copy(){
		Docket returnThis = new Docket();
		if(this.ID!=null){
			returnThis.ID = new String(this.ID);
		}
		if(this.ownerID!=null){
			returnThis.ownerID = new String(this.ownerID);
		}
		if(this.ownerDisplayName!=null){
			returnThis.ownerDisplayName = new String(this.ownerDisplayName);
		}
		if(this.ownerAtHandle!=null){
			returnThis.ownerAtHandle = new String(this.ownerAtHandle);
		}
		if(this.title!=null){
			returnThis.title = new String(this.title);
		}
		if(this.timeStamp!=null){
			returnThis.timeStamp = new String(this.timeStamp);
		}
		if(this.type!=null){
			returnThis.type = new String(this.type);
		}
		if(this.channelID!=null){
			returnThis.channelID = new String(this.channelID);
		}

		// The copy's array has the same length, and each non-null node is copied through its own
		// copy method, so edits to the copy's nodes do not reach this docket.
		returnThis.nodeCount = Integer.valueOf(this.nodeCount);
		returnThis.nodeListSize = Integer.valueOf(this.nodeListSize);
		returnThis.nodeList = new DocketTextNode[returnThis.nodeListSize];
		for(int i=0; i<this.nodeListSize; i++){
			if(this.nodeList[i]!=null){
				returnThis.nodeList[i] = this.nodeList[i].copy();
			}
		}
		return returnThis;
	}

	/**
	 * ID, owner, type and channel ID are kept; only title, timestamp and nodes come from the new
	 * docket. Equal timestamps still replace, since only a strictly newer current stamp blocks the
	 * update: 100 against 100 updates. The IDs and owner IDs must be non-null and both timestamps
	 * must parse as numbers.
	 */
	public void updateDocket(Docket newDocket){

        /*
            Rules for replacing. Don't replace docket...
            1.) if new docket's ID doesn't match this instance
            2.) if new docket's ownerID doesn't match this instance
            3.) if timestamp of new docket is older than timestamp of old docket
         */

		if(newDocket.getID().equals(this.ID)){
			if(newDocket.ownerID.equals(this.ownerID)) {
                if(!((Float.parseFloat(this.timeStamp)) > Float.parseFloat(newDocket.getTimeStamp()))) {
                    if (newDocket.title != null) {
                        this.title = new String(newDocket.title);
                    } else {
                        this.title = null;
                    }
                    if (newDocket.timeStamp != null) {
                        this.timeStamp = new String(newDocket.timeStamp);
                    } else {
                        this.timeStamp = null;
                    }
					// The array takes the new docket's length and only its first nodeCount slots
					// are filled, each with a node copy, so those source slots must be non-null.
					this.nodeList = new DocketTextNode[newDocket.nodeListSize];
					for (int i = 0; i < newDocket.nodeCount; i++) {
						this.nodeList[i] = newDocket.nodeList[i].copy();
					}
					this.nodeCount = new Integer(newDocket.nodeCount);
					this.nodeListSize = new Integer(newDocket.nodeListSize);
                }
			}
		}
	}

	public void setID(String docketID){
		this.ID=docketID;
	}
	public String getID(){
		return(this.ID);
	}

	public void setTimeStamp(String timeStamp){
		this.timeStamp = timeStamp;
	}

	public String getTimeStamp(){
		return(this.timeStamp);
	}

	/**
	 * Throws NumberFormatException unless the stamp is a whole number that fits in a long;
	 * DocketContainer sorts by this value.
	 */
	public Long getTimeStampLong(){
		return(Long.parseLong(this.timeStamp));
	}

	public void setOwnerID(String userID){
		this.ownerID=userID;
	}
	public String getOwnerID(){
		return(this.ownerID);
	}

	public void setOwnerDisplayName(String displayName){
		this.ownerDisplayName=displayName;
	}
	public String getOwnerDisplayName(){
		return(this.ownerDisplayName);
	}

	public void setOwnerAtHandle(String atHandle){
		this.ownerAtHandle=atHandle;
	}
	public String getOwnerAtHandle(){
		return(this.ownerAtHandle);
	}

	public void setTitle(String inDocketTitle){
		this.title=inDocketTitle;
	}
	public String getTitle(){
		return(this.title);
	}

	public void setType(String inDocketType){
		this.type=inDocketType;
	}
	public String getType(){
		return(this.type);
	}

	public void setChannelID(String inChannelID){
		this.channelID=inChannelID;
	}
	public String getChannelID(){
		return(this.channelID);
	}

	/**
	 * When the array is full it doubles before the node goes in: the fifth node on a new docket
	 * grows it from 4 to 8 slots.
	 */
	public void addNode(DocketTextNode newNode){
		if(nodeCount<nodeListSize){
			nodeList[nodeCount]=newNode;
			nodeCount++;
		}else{
			//double the size of the list first, then add the node
			DocketTextNode[] tempList = new DocketTextNode[nodeListSize*2];
			for(int i=0; i<nodeListSize; i++){
				tempList[i]=nodeList[i];
			}
			tempList[nodeCount]=newNode;
			nodeCount++;
			nodeListSize*=2;
			nodeList = tempList;
		}
	}

    /**
     * Positions outside 0 to nodeCount-1 are ignored. Later nodes shift down by one and the freed
     * last slot is nulled: deleting position 0 from [a, b, c] leaves [b, c, null] with nodeCount
     * 2.
     */
    public void deleteNode(int pos){
        Log.d("Docket", "attempting to delete node @ position: " + Integer.toString(pos));
        if (((pos>=0)&&(pos<=(this.nodeCount-1)))){
            //  proper range
            //  null the object at the position
            this.nodeList[pos]=null;
            //  'pull' up the data in the array
            for(int i=pos; i<(this.nodeCount-1); i++){
                this.nodeList[i]=this.nodeList[i+1];
            }
            //  clear the last used slot
            this.nodeList[this.nodeCount-1]=null;

            this.nodeCount--;
        }
    }
	
	/**
	 * Returns the raw slot: indexes from nodeCount up to nodeListSize-1 give null, and indexes
	 * outside the array throw ArrayIndexOutOfBoundsException.
	 */
	public DocketTextNode getNode(int x){
		return(nodeList[x]);
	}
	
	
	/**
	 * Only nodes whose type is img are cast to DocketImgNode and have their views destroyed.
	 */
	public void destroyView(){
		for(int i=0; i<nodeCount; i++){
			if(nodeList[i].type.equals("img")){
				((DocketImgNode)nodeList[i]).destroyView();
			}
		}
	}

    /**
     * Only the title is reset, to an empty string; nodes and the other fields stay as they are.
     */
    public void clear(){
        this.title="";
    }
	
	
}
