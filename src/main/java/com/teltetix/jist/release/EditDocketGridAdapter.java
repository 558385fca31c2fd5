/*
 * Backs an editable grid of docket nodes, with the title at position 0 followed by text and image
 * rows. loadDocket fills three parallel structures indexed by grid position (nodeTypes,
 * nodeContent and the imgNodes map keyed by position string) alongside the adapter's own item
 * list. getView builds each row, and the row listeners write edits back into nodeContent and
 * report remaining character counts to editorHandler through updateRemainingCount. loadDocket must
 * run before getView, because deleteKeys is created there, and setHandler must be called before
 * any row is edited. getDocket turns the parallel lists back into a Docket.
 */
package com.teltetix.jist.release;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditDocketGridAdapter extends ArrayAdapter<String> {

	Activity  activity;
	Context context;
	Handler editorHandler;
	/**
	 * Position of the text row whose editor has focus, or -1 when no row has it; a delete click
	 * acts only on this row.
	 */
	int activeNode=-1;
	int screenWidth;
	/**
	 * Set when 'next' on the last row appends a text node, so the getView call for the new last
	 * position requests focus for it.
	 */
	boolean newTextNodeAdded = false;
	/**
	 * Position just removed by deleteTextNode, or -1; getView acts on a non-negative value once
	 * and then resets it.
	 */
	int deletedNode = -1;
	
	List<String> nodeTypes;
	List<String> nodeContent;
	/**
	 * One slot per grid position, left null until that row's delete button is created.
	 */
	List<ImageButton> deleteKeys;
	/**
	 * Keys are decimal position strings, e.g. "3" for the fourth row, so entries must be re-keyed
	 * whenever rows shift.
	 */
	Map<String, DocketImgNode> imgNodes;
	
	Handler imgDownloadHandler;
	
	public EditDocketGridAdapter(Context context, int textViewResourceId, 
			ArrayList<String> objects) {
		
		super(context, textViewResourceId, objects);
		this.context = context;
		
		// This Handler binds to the looper of the thread that constructs the adapter; only arg1 ==
		// 1, sent after an image download, refreshes the grid, and other values are ignored.
		imgDownloadHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				switch(msg.arg1){
					case 1: notifyDataSetChanged(); break;
				}
			}
		};
	}
	
	public void setActivity(Activity activity){
		this.activity = activity;
	}

	public void setHandler(Handler connectedHandler){
		this.editorHandler = connectedHandler;
	}
	
	public void setScreenWidth(int width){
		this.screenWidth = width;
	}
	
	public void loadDocket(Docket dokkit){
		int nodeCount = dokkit.nodeCount;
		//clear out lists before loading the new docket
		if (nodeTypes == null)
			nodeTypes = new ArrayList<String>();
		if (nodeContent == null)
			nodeContent = new ArrayList<String>();
		if (imgNodes==null)
			imgNodes = new HashMap<String,DocketImgNode>();
		if (deleteKeys == null)
			deleteKeys = new ArrayList<ImageButton>();
		// All four structures and the adapter items are cleared together so that the same index
		// still refers to the same node in each of them.
		deleteKeys.clear();
		nodeTypes.clear();
		nodeContent.clear();
		imgNodes.clear();
		this.clear();
		
		//first add the title
		nodeTypes.add(0,"title");
		this.add("title");
		nodeContent.add(0, dokkit.getTitle());
		
		// Example: a docket with nodes [text, img] gives types [title, text, img], content [title,
		// text content, "<<<image>>>"] and imgNodes {"2": node}.
		for (int i = 0; i<nodeCount; i++){
			//add all the docket nodes to the grid
			int pos = i+1; //start one position over b/c index 0 is the title
			String nodeType = dokkit.getNode(i).type;  //currently there is no check to make sure the type is one we support
			nodeTypes.add(pos,nodeType);
			this.insert(nodeType,pos);
			if (nodeType.equals("text")){
				Log.d("reuploadImages()","adapter: about to add text node: "+dokkit.getNode(i).ID+" with did: "+dokkit.getNode(i).docketID);
				nodeContent.add(pos,dokkit.getNode(i).content);
			}
			else if (nodeType.equals("img")){
				// Image rows get a placeholder string so nodeContent stays the same length as
				// nodeTypes.
				nodeContent.add(pos, "<<<image>>>");
				Log.d("reuploadImages()","adapter: about to add img node: "+dokkit.getNode(i).ID+" with did: "+dokkit.getNode(i).docketID);
				imgNodes.put(Integer.toString(pos), (DocketImgNode) dokkit.getNode(i));
			}
				
			else
				nodeContent.add(pos, "ERROR: undefined node type");
		}
	}
	
	@Override
	public View getView(final int itemPosition, View convertView, ViewGroup parent) {
		Log.d("gridadapter","getView pos: "+Integer.toString(itemPosition));
		View v = convertView;
		//if we just deleted a node, focus may still be on it, so we need to clear focus
		if (deletedNode>=0){
			View focus = ((Activity) context).getCurrentFocus();
			if (focus!=null){
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
				focus.clearFocus();
				this.activeNode = -1;
				Log.d("gridAdapter","just cleared focus");
			}
			//unlink the views
			if (parent!=null){
				for (int i=0;i<parent.getChildCount();i++){
					View temp = parent.getChildAt(i);
					if (temp!=null)
						temp.setTag(null);
				}
			}
			deletedNode = -1;
		}
		// one slot per row, so a row's delete key sits at its own position
		while (deleteKeys.size() <= itemPosition)
			deleteKeys.add(null);
		
		if (nodeTypes.get(itemPosition).equals("text")){
			// A tagged convertView is returned as it is, keeping the listeners captured for the
			// position it was built for.
			if (v != null && v.getTag() != null){
				Log.d("gridAdapter","using cached ViewHolder: "+Integer.toString(itemPosition));
			}
			else{
				Log.d("gridAdapter","setting up text node ViewHolder: "+Integer.toString(itemPosition));
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.docket_edit_text_node_layout, null);
				
				final ImageButton deleteKey = (ImageButton) v.findViewById(R.id.deleteTextNodeButton);
				deleteKey.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (itemPosition==activeNode)
							deleteTextNode(itemPosition);
					}
				});
				
				// The red icon is shown only on the row that already has focus; every other row
				// starts with no icon.
				if(activeNode==itemPosition){
					deleteKey.setImageResource(R.drawable.red_delete_x);
				}
				else{
					deleteKey.setImageResource(0);
				}
				deleteKeys.set(itemPosition,deleteKey);
				
				// This local shadows the nodeContent field, so the field is reached through
				// EditDocketGridAdapter.this inside the listeners.
				final CustomEditText nodeContent = (CustomEditText) v.findViewById(R.id.nodeContent);
				nodeContent.setText(this.nodeContent.get(itemPosition));
				
				nodeContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if(hasFocus){
							activeNode = itemPosition;
							deleteKey.setImageResource(R.drawable.red_delete_x);
							toggleDeleteButtons();
							// Text rows allow 500 characters, so 120 typed characters send arg1 =
							// 380.
							updateRemainingCount(nodeContent.length(),500,0);
						}
						if(!hasFocus){
							deleteKey.setImageResource(0);
						}
					}
				});
				
				nodeContent.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
						
						
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						updateRemainingCount(s.length(),500,0);
						// Each edit is written back at once, so getDocket and getStringContent see
						// the current text without a save step.
						EditDocketGridAdapter.this.nodeContent.set(itemPosition, s.toString());
					}
				});
				
				nodeContent.setOnEditorActionListener(
					    new TextView.OnEditorActionListener(){            
					        @Override
					        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {   
					        	boolean handled = false;
					            if (actionId == EditorInfo.IME_ACTION_NEXT) {
					            	EditDocketGridAdapter.this.nodeContent.set(itemPosition, v.getText().toString());
					            	 
					            	// Only the last row appends a node; returning true marks the
					            	// action as consumed, while other rows return false and leave
					            	// 'next' to the default handling.
					            	if (itemPosition == EditDocketGridAdapter.this.nodeContent.size()-1){
					            		//if this 'next' is inside the last node, add a new text node
					            		EditDocketGridAdapter.this.addItem("text", "", null);
					            		newTextNodeAdded = true; 
					            		handled = true;
					            	}
					            }
					            return handled;
					        }
					    });
			}
		}//end if node is text node
		else if (nodeTypes.get(itemPosition).equals("img")){
			//inflate the image node layout
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Image rows are inflated on every call, never reused from convertView.
			v = inflater.inflate(R.layout.docket_img_node_layout, null);
			
			
			DocketImgNode tempNode = imgNodes.get(Integer.toString(itemPosition));
			ImageView nodeImg = (ImageView) v.findViewById(R.id.nodeImg);
			
			// A missing map entry is reported with a toast, and a layout without the ImageView
			// leaves the row blank.
			if(tempNode==null || nodeImg == null){
				if (tempNode==null)
					Toast.makeText(getContext(), Integer.toString(itemPosition)+" is a null imgnode.", Toast.LENGTH_SHORT).show();
			}
			else{
				Bitmap imgBit = tempNode.getBitmap(activity,screenWidth);
				// On a cache miss or a recycled bitmap, the spinner is shown until the download
				// handler's refresh calls getView again for this row.
				if (imgBit==null || imgBit.isRecycled()){
					Log.d("editDocketGridAdapter","the image is NOT cached. lets download it: "+tempNode.ID);
					nodeImg.setImageResource(R.drawable.image_loading); //set image to spinner
					
					tempNode.downloadImage(imgDownloadHandler,activity);
					
				}
				else{
					Log.d("editDocketGridAdapter","the image is cached. lets load it!");
					nodeImg.setImageBitmap(imgBit);
				}
			}
			
		}
		else if (nodeTypes.get(itemPosition).equals("title")){
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.docket_edit_text_title_layout, null);
			
			final CustomEditText x = (CustomEditText) v.findViewById(R.id.titleContent);
			x.setText(this.nodeContent.get(itemPosition));
			x.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// The title allows 250 characters instead of the 500 allowed for text rows.
					updateRemainingCount(s.length(),250,0);
					EditDocketGridAdapter.this.nodeContent.set(itemPosition, s.toString());
				}
			});
			x.setOnEditorActionListener(
				    new TextView.OnEditorActionListener(){            
				        @Override
				        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {   
				        	boolean handled = false;
				            if (actionId == EditorInfo.IME_ACTION_NEXT) {
				            	EditDocketGridAdapter.this.nodeContent.set(itemPosition, v.getText().toString());
				            	 
				            	if (itemPosition == EditDocketGridAdapter.this.nodeContent.size()-1){
				            		//if this 'next' is inside the last node, add a new text node
				            		EditDocketGridAdapter.this.addItem("text", "", null);
				            		newTextNodeAdded = true; 
				            		handled = true;
				            	}	            	
				            }
				            return handled;
				        }
				    });
			x.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						updateRemainingCount(x.length(),250,0);
					}
					
				}
			});
		}
		
		// Fires only for the row at the new last index, after addItem has appended it, and the
		// flag is cleared so focus is requested once.
		if (newTextNodeAdded && itemPosition==this.nodeContent.size()-1){
			v.requestFocus();
			activeNode = itemPosition;
			newTextNodeAdded = false;
		}
		
		Log.d("gridAdapter","finished getView() @: "+Integer.toString(itemPosition));
		return v;
	}
	
	/**
	 * arg1 is the remaining count and goes negative past the limit; arg2 carries the flag, which
	 * deleteTextNode sets to 1 with a remaining count of 0.
	 */
	public void updateRemainingCount(int activeCount,int allowedCount, int flag){
		android.os.Message q = new android.os.Message();
    	q.arg1 = allowedCount-activeCount;
    	q.arg2 = flag;
    	editorHandler.sendMessage(q);
	}
	
	
	/**
	 * The new node's position is nodeTypes.size()-1 after the append, and that position becomes
	 * its imgNodes key.
	 */
	public void addItem(String type, String content, DocketImgNode imgNode){  //pass either an image node or a string, the other should be null
		add(type);
		nodeTypes.add(type);
		if(type.equals("text")){
			nodeContent.add(content);
		}
		else if (type.equals("img")){
			if (imgNode!=null){
				nodeContent.add("<<<image>>>");
				Log.d("editDocketGridAdapter","addItem imgNode ID: "+imgNode.ID);
				imgNodes.put(Integer.toString(nodeTypes.size()-1), imgNode);
			}
		}
		
		try {
			this.notifyDataSetChanged();
		}
		catch (Exception e) {
			Log.d("editAdapter","removeTextNode(): problems with notifyDataSetChanged(): "+e.toString());
		}
		
	}
	
	/**
	 * After the removal, image entries above the deleted position move down one key to follow the
	 * rows that shift.
	 */
	public void deleteTextNode(int nodePosition){	
		deletedNode = nodePosition;
		
		int originalCount = this.nodeTypes.size();
		nodeContent.remove(nodePosition);
		nodeTypes.remove(nodePosition);
		this.remove(this.getItem(nodePosition));
		
		//update image numbering/labels if necessary
		for(int i=0;i<originalCount;i++){
			if(i==nodePosition){
				imgNodes.put(Integer.toString(i), null);
			}
			else if (i>nodePosition){
				imgNodes.put(Integer.toString(i-1), imgNodes.get(Integer.toString(i)));
				imgNodes.put(Integer.toString(i), null);
			}
		}
		
		// Focus belonged to the deleted row, so no row is treated as active until another editor
		// gains focus.
		activeNode = -1;
		try{
			this.notifyDataSetChanged();
		}
		catch(Exception e){
			Log.d("gridAdapter","deleteError(): "+e.toString());
		}
		// Flag 1 tells the editor handler that a node was deleted.
		updateRemainingCount(0,0,1);
	}
	
	public String getStringContent(int x){
		// Any index outside the stored content returns null instead of throwing.
		if (x<0||x>=nodeContent.size())
			return null;
		else
			return nodeContent.get(x);
	}
	
	/**
	 * Position 0 becomes the title, and nodes are rebuilt from position 1 on.
	 */
	public Docket getDocket(){
		Docket returnThis = new Docket();
		returnThis.setTitle(nodeContent.get(0));
		for (int i=1;i<nodeTypes.size();i++){
			if (nodeTypes.get(i).equals("text")){
				// Text nodes are created fresh with only type and content set, while image nodes
				// are the same objects held in imgNodes.
				DocketTextNode tempNode = new DocketTextNode();
				tempNode.setType("text");
				tempNode.setContent(nodeContent.get(i));
				returnThis.addNode(tempNode);
			}
			else if (nodeTypes.get(i).equals("img")){
				DocketImgNode tempNode = imgNodes.get(Integer.toString(i));
				// An image position with no map entry is logged and left out of the returned
				// docket.
				if (tempNode==null)
					Log.d("imgNode","getDocket(): the image node at ("+Integer.toString(i)+") is null!");
				else {
					Log.d("reuploadImages","getDocket(): the image node's ID is: "+tempNode.ID+" and did: "+tempNode.docketID);
					returnThis.addNode(tempNode);
				}
			}
			
		}
		return returnThis;
	}
	
	/**
	 * Clears the icon on every row except activeNode; the red icon on the active row is set by its
	 * focus listener.
	 */
	public void toggleDeleteButtons(){
		int totalCount = 0;
		//set all other delete buttons to be not visible
		if(deleteKeys!=null){
			totalCount=nodeTypes.size();
			for(int i=0;i<totalCount;i++){
				if(i!=activeNode){
					ImageButton temp;
					// Slots still null throw when used, and that exception is caught so the
					// remaining rows are still cleared.
					try{
						temp = deleteKeys.get(i);
						temp.setImageResource(0);
					}
					catch(Exception e){
						//guards against missing delete buttons
					}
				}
			}
		}
	}
	

}
