/*
 * Feeds an ExpandableListView from a DocketContainer: each docket is a group row with its owner's
 * picture, title, relative age, node count and owner name, and each of its nodes is a child row
 * drawn as text or as an image. Images come from getBitmap when it returns one. Otherwise a
 * placeholder is shown and a download is started with imgDownloadHandler, which redraws the list.
 * The activity and screen width go into every bitmap lookup and download, so setActivity and
 * setScreenWidth need to run before the first draw.
 */
package com.teltetix.jist.release;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class BroadcastFeedExpandableListAdapter extends BaseExpandableListAdapter {
	DocketContainer myDockets;
	Context context;
	Activity activity;
	Handler imgDownloadHandler;
	/**
	 * Screen width in pixels. Content images are requested at this width and profile pictures at a
	 * quarter of it.
	 */
	int screenWidth;

	public BroadcastFeedExpandableListAdapter(Context context,
			DocketContainer dockets) {
		this.myDockets = dockets;
		this.context = context;
		// Shared by every download started here. A message with arg1 equal to 1 calls
		// notifyDataSetChanged so rows redraw with the fetched bitmap; any other arg1 is ignored.
		imgDownloadHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.arg1) {
				case 1:
					notifyDataSetChanged();
					break;
				default:
					break;
				}
			}
		};

	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * A null container is ignored and the current data stays. The old container's destroyView runs
	 * only after the new one is in place, and nothing is notified here, so the caller must call
	 * notifyDataSetChanged.
	 */
	public void switchDocketContainers(DocketContainer newContainer) {
		if (newContainer != null) {
			DocketContainer temp = this.myDockets;
			this.myDockets = newContainer;
			temp.destroyView();
		}
	}

	public void setScreenWidth(int width) {
		this.screenWidth = width;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View v = convertView;

		// A recycled row is reused; a new docket_layout is inflated only when convertView is null.
		if (v == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = infalInflater.inflate(R.layout.docket_layout, null);

		}

		ImageView userPic = (ImageView) v.findViewById(R.id.userPic);
		// With no docket at this position, the row is returned as it was inflated or recycled,
		// without its fields being filled.
		if (this.myDockets.getDocket(groupPosition) != null) {
			String userID = this.myDockets.getDocket(groupPosition).ownerID;
			setUserPic(userPic, myDockets.getDocket(groupPosition)
					.getOwnerID());
			// A final copy lets the click listener open this owner's metadata viewer.
			final String tempID = userID;
			userPic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openMetaDataViewerFragment(tempID);
				}

			});
			TextView docketTitle = (TextView) v
					.findViewById(R.id.docketHeader);
			docketTitle.setText(this.myDockets.getDocket(groupPosition).title);

			TextView docketTimeStamp = (TextView) v
					.findViewById(R.id.docketTimeStamp);
			long timeStamp = this.myDockets.getDocket(groupPosition)
					.getTimeStampLong();
			docketTimeStamp.setText(getTimeDiff(timeStamp));
			TextView nodeCount = (TextView) v.findViewById(R.id.nodeCount);
			int nodeCountInt = this.myDockets.getDocket(groupPosition).nodeCount;
			nodeCount.setText(Integer.toString(nodeCountInt));
			// A docket with no nodes has nothing to expand, so the chevron text is blanked.
			if (nodeCountInt < 1) {
				TextView openChevrons = (TextView) v
						.findViewById(R.id.expandChevron);
				openChevrons.setText("");
			}
			TextView displayName = (TextView) v
					.findViewById(R.id.userDisplayName);
			displayName.setText(this.myDockets.getDocket(groupPosition)
					.getOwnerDisplayName());
		}
		return v;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View v = convertView;
		String nodeType = this.myDockets.getDocket(groupPosition)
				.getNode(childPosition).type;

		LayoutInflater myInflator = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new layout is inflated on every call for text and img nodes, so convertView is reused
		// only for other node types.
		if (nodeType.equals("text")) {
			v = myInflator.inflate(R.layout.docket_text_node_layout, null);
		} else if (nodeType.equals("img")) {
			v = myInflator.inflate(R.layout.docket_img_node_layout, null);
		}

		if (nodeType.equals("text")) {
			TextView nodeContent = (TextView) v.findViewById(R.id.nodeContent);
			if (nodeContent != null) {
				nodeContent.setText(this.myDockets.getDocket(groupPosition)
						.getNode(childPosition).content);
			} else {
				Log.d("eldasx", "null nodeContent");
			}
		} else if (nodeType.equals("img")) {

			// Nodes typed img are cast to DocketImgNode; any other class here throws
			// ClassCastException.
			DocketImgNode tempNode = (DocketImgNode) this.myDockets.getDocket(
					groupPosition).getNode(childPosition);
			Log.d("elda", "img node about to setImageResource");
			ImageView nodeImg = (ImageView) v.findViewById(R.id.nodeImg);

			if (nodeImg != null) {
				// A non-null bitmap is shown at once. Null shows the loading drawable and starts a
				// download that is handed imgDownloadHandler for the redraw.
				Bitmap imgBit = tempNode.getBitmap(activity, screenWidth);
				if (imgBit != null) {
					Log.d("adapter",
							"the image is cached. lets load it!");
					nodeImg.setImageBitmap(imgBit);
				} else {
					Log.d("adapter",
							"the image is NOT cached. lets download it: "
									+ tempNode.ID);
					nodeImg.setImageResource(R.drawable.image_loading);
					tempNode.downloadImage(imgDownloadHandler, activity);
				}
			} else {
				Log.d("eldasx", "null nodeImg");
			}
		}
		return v;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public int getGroupCount() {
		return this.myDockets.getCount();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this.myDockets.getDocket(groupPosition).nodeCount;
	}

	@Override
	public boolean hasStableIds() {
		// Group and child ids are their positions, so an id names a slot rather than a particular
		// docket or node.
		return true;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return myDockets.getDocket(groupPosition).getNode(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return myDockets.getDocket(groupPosition);
	}

	/**
	 * The timestamp is in epoch seconds, since it is compared with currentTimeMillis divided by
	 * 1000. For example, a difference of 450 gives 450/60 = 7, "7 minutes ago", and 10000 gives
	 * 10000/3600 = 2, "2 hours ago". Exactly 86400 falls to "1 day ago", and a future timestamp
	 * gives "invalid timestamp".
	 */
	public String getTimeDiff(long timeStamp) {
		long currentTime = System.currentTimeMillis() / 1000;
		long timeDiff = currentTime - timeStamp;
		String returnString = "";

		if (timeDiff < 0) {
			returnString = "invalid timestamp";
		} else if (timeDiff <= 30) {
			// the response was within the past 30 seconds
			returnString = Long.toString(timeDiff) + " secs ago";
		} else if (timeDiff <= 60) {
			// timeframe is between 30 seconds and a minute
			returnString = "less than a minute ago";
		} else if (timeDiff <= 120) {
			// timeframe is between a minute and two minutes
			returnString = "1 minute ago";
		} else if (timeDiff <= 600) {
			// timeframe is between 2 minutes and 10 minutes
			returnString = Long.toString(timeDiff / 60) + " minutes ago";
		} else if (timeDiff <= 1800) {
			// timeframe is between 10 minutes and 30 minutes
			returnString = "less than half an hour ago";
		} else if (timeDiff <= 3600) {
			// timeframe is between 30 minutes and an hour
			returnString = "less than an hour ago";
		} else if (timeDiff <= 7200) {
			// timeframe is between an hour and 2 hours
			returnString = "1 hour ago";
		} else if (timeDiff < 86400) {
			// timeframe is between 2 hours and 24 hours
			returnString = Long.toString(timeDiff / 60 / 60) + " hours ago";
		} else if (timeDiff <= 172800) {
			// timeframe is between 1 days and 2 days
			returnString = "1 day ago";
		} else {
			// timeframe is greater than 2 days
			returnString = Long.toString(timeDiff / 60 / 60 / 24) + " days ago";
		}
		return returnString;
	}

	/**
	 * Users with no stored picture get unknown_user. Otherwise the picture is fetched at a quarter
	 * of the screen width, so 1080 px gives 270. If no bitmap is ready yet, unknown_user stays
	 * while the picture downloads with imgDownloadHandler registered.
	 */
	public void setUserPic(ImageView imgView, String userID) {
		if (this.myDockets.hasUserPic(userID)) {
			ProfilePic temp = this.myDockets.getProfilePic(userID);
			Bitmap imgBit = temp.getBitmap(activity, screenWidth / 4);
			if (imgBit != null) {
				imgView.setImageBitmap(imgBit);
			} else {
				imgView.setImageResource(R.drawable.unknown_user);
				temp.setViewNotifier(imgDownloadHandler);
				temp.downloadImage(activity);
			}
		} else {
			imgView.setImageResource(R.drawable.unknown_user);
		}

	}

	/**
	 * Casts the constructor's context to FragmentActivity, so the adapter must be built with one.
	 * The viewer is added over mainFrameLayout and put on the back stack, so Back removes it.
	 */
	public void openMetaDataViewerFragment(String userID) {
		ViewMetaDataFragment thisFragment = new ViewMetaDataFragment();
		thisFragment.setID(userID);
		thisFragment.setType("user");
		FragmentTransaction ft = ((FragmentActivity) this.context)
				.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.mainFrameLayout, thisFragment);
		ft.addToBackStack(null);
		ft.commit();
	}
}
