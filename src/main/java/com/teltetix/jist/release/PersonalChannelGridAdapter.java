/*
 * Renders each docket of a DocketContainer as a grid cell with its title and a vertical list of
 * its text and image nodes. The ArrayAdapter's base list holds the container's docket IDs only to
 * give the item count. getView and getDocketAtPosition read the docket itself from the container
 * by position. An image that is not yet available shows a placeholder and starts a download, whose
 * handler redraws the grid.
 */
package com.teltetix.jist.release;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PersonalChannelGridAdapter extends ArrayAdapter<String> {
    Context context;
    List<String> docketIDs;
    DocketContainer myDockets;
    Activity activity;

    /**
     * Given to each image download; a message with arg1 of 1 redraws every cell so finished images
     * replace their placeholders, and other values are ignored.
     */
    Handler imgDownloadHandler;


    public PersonalChannelGridAdapter(Context context, int textViewResourceId,  ArrayList<String> objects) {

        super(context, textViewResourceId, objects);

        this.context = context;
        // docketIDs starts as the list passed in; setDocketContainer replaces it with the
        // container's list.
        this.docketIDs = objects;

        imgDownloadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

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
    public void setDocketContainer(DocketContainer dockets) {
        myDockets = dockets;
        docketIDs = dockets.getIDlist();
        // the base list gives the item count, so it follows the container
        clear();
        addAll(docketIDs);
    }
    public void setActivity (Activity activity) {
        this.activity = activity;
    }

    /**
     * Width in pixels passed to each image node's getBitmap; it stays 0 until setScreenWidth runs.
     */
    int screenWidth;

    public void setScreenWidth(int width) {
        screenWidth = width;
    }


    /**
     * A null container is ignored. Otherwise a container must already be set, since the old one's
     * view is destroyed after the swap, unless it is the same container, whose views are in use.
     */
    public void switchDocketContainers(DocketContainer newContainer) {

        if (newContainer != null) {
            DocketContainer temp = myDockets;
            setDocketContainer(newContainer);

            if (temp != newContainer) {
                temp.destroyView();
            }
        }
    }


    @Override
    public View getView(int itemPosition, View convertView, ViewGroup parent) {

        View v = convertView;

        // A recycled cell is reused, so its node views are removed below before this docket's
        // nodes are added; otherwise they would pile up.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.personal_docket_layout, null);

        }

        // A position with no docket leaves the cell as it was inflated or recycled.
        Docket thisDocket = myDockets.getDocket(itemPosition);

        if (thisDocket != null) {

            TextView titleView = (TextView)v.findViewById(R.id.title);
            titleView.setText(thisDocket.getTitle());
            LinearLayout nodes = (LinearLayout)v.findViewById(R.id.nodeLayout);

            nodes.removeAllViews();

            // Node i goes in at index i, keeping node order; nodes of types other than text and
            // img add no view.
            for (int i = 0; i < thisDocket.nodeCount; i++) {
                if (thisDocket.getNode(i).type.equals("text")) {
                    View x = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.docket_text_node_layout, null);

                    TextView node = (TextView)x.findViewById(R.id.nodeContent);
                    node.setLinksClickable(false);
                    node.setText(thisDocket.getNode(i).content);
                    nodes.addView(x,i);
                }

                else if (thisDocket.getNode(i).type.equals("img")) {
                    DocketImgNode tempNode2 = (DocketImgNode) thisDocket.getNode(i);
                    View x = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.docket_img_node_layout, null);

                    ImageView node = (ImageView)x.findViewById(R.id.nodeImg);
                    // getBitmap gets the screen width; a null result shows the loading image and
                    // starts a download that reports to imgDownloadHandler.
                    Bitmap imgBit = tempNode2.getBitmap(activity, screenWidth);

                    if (imgBit != null) {
                        node.setImageBitmap(imgBit);
                    }
                    else {
                        node.setImageResource(R.drawable.image_loading);
                        tempNode2.downloadImage(imgDownloadHandler,activity);
                    }

                    nodes.addView(x,i);
                }
            }
        }

        return v;
    }


    /**
     * Same lookup as in getView; the fragment's click listener uses it to open the tapped docket.
     */
    public Docket getDocketAtPosition (int position) {
        Docket returnThis = myDockets.getDocket(position);
        return returnThis;
    }
}
