package com.teltetix.jist.release;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Grid cells for channel IDs. Pictures come from the current ChannelContainer, which can be
 * swapped when fresh DB data arrives.
 */
public class PublicChannelSelectionScreenListAdapter extends ArrayAdapter<String> {

    Context context;
    ArrayList<String> channelGridContainer;
    ChannelContainer myChannels;
    Activity activity;
    int screenWidth;

    Handler userPicHandler;

    public PublicChannelSelectionScreenListAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
        super(context, textViewResourceId, objects);

        this.context = context;
        // This is the same list ArrayAdapter mutates on clear() and add(), so get(itemPosition)
        // lines up with the adapter's items.
        channelGridContainer = objects;

        //Adds a handler to the adapter. This is used to notify the adapter that a new profile pic is available for viewing.
        // Called in the UI thread.
        userPicHandler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                switch (msg.arg1){
                    case 1:
                        notifyDataSetChanged();
                    break;
                }
            }
        };
    }

    // this allows a fragment to load meta-data from a database for display and manipulation
    public void setChannelContainer(ChannelContainer channels){this.myChannels = channels;}

    /**
     * Null is ignored and the current container stays. The new container is installed before the
     * old one is destroyed, so getView never reads a destroyed one. setChannelContainer must have
     * been called first.
     */
    public void switchChannelContainers(ChannelContainer newContainer){

        if (newContainer != null) {
            ChannelContainer temp = myChannels;
            myChannels = newContainer;
            temp.destroyView();
        }
    }

    public void setActivity(Activity activity){this.activity = activity;}

    public void setScreenWidth(int width){this.screenWidth = width;}

    @Override
    public View getView(int itemPosition, View convertView, ViewGroup parent){

        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Recycled cells arrive with the previous channel's picture. setChannelPic sets an
            // image on every path, so nothing stale stays.
            v = vi.inflate(R.layout.channel_grid_box, null);
        }


        final String channelID = channelGridContainer.get(itemPosition);
        Log.d("PC-adapter", "getView(): channelID: " + channelID);

        ImageView channelPicView = (ImageView) v.findViewById(R.id.channelPic);

        //This populates the views, according to what is in the user's local storage
        setChannelPic(channelPicView, channelID);

        //Allows the picture to fill the view completely no matter what size it is.
        channelPicView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        return v;
    }

    // shows the channel's name, or its ID when no name is known
    public void setChannelName(TextView displayName, String channelID){

        if(myChannels.hasChannelName(channelID)) {
            displayName.setText(myChannels.getChannelName(channelID));
        }
        else{
            displayName.setText(channelID);
        }
    }

    public void setChannelPic(ImageView imgView, String channelID){

        Bitmap imgBit;

        if(myChannels.hasChannelPic(channelID)) {
            ProfilePic temp = myChannels.getProfilePic(channelID);
            // Integer division: a 1080 px screen requests a 270 px bitmap.
            imgBit = temp.getBitmap(activity, screenWidth / 4);

            if (imgBit != null){
                imgView.setImageBitmap(imgBit);
            }
            else{
                // show a placeholder and download the picture; the handler refreshes the grid when it arrives
                imgView.setImageResource(R.drawable.unknown_channel);
                // The notifier is attached before the download starts, so its completion can
                // trigger a redraw through userPicHandler.
                temp.setViewNotifier(userPicHandler);
                temp.downloadImage(activity);
            }
        }
        else{
            imgView.setImageResource(R.drawable.unknown_channel);
        }
    }
}
