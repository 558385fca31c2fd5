/*
 * Holds a node's type, ID, docket ID and content; copy() builds a new node holding fresh string
 * copies of each non-null field, leaving null fields null.
 */
package com.teltetix.jist.release;

public class DocketTextNode  {

	String type;
	String ID;
	String docketID;
	String content;
	
	public DocketTextNode copy() {
		
		DocketTextNode returnThis = new DocketTextNode();
		
		if (type != null) 
			returnThis.type = new String(type);
		
		if (ID != null)
		returnThis.ID = new String(ID);
		
		if (docketID != null)
		returnThis.docketID = new String(docketID);
		
		if (content != null)
		returnThis.content = new String(content);
		
		return returnThis;
	}
	public void setType (String type) {
		this.type = type ;
	}
	public void setID (String id) {
		this.ID = id;
	}
	/**
	 * Unlike the other setters this one copies its input, so passing null throws
	 * NullPointerException.
	 */
	public void setDocketID (String inputDID) {
		docketID = new String(inputDID);
	}
	public void setContent ( String content ) {
		this.content = content;
	}
	
}
