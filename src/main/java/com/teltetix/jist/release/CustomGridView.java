/*
 * Draws a set of channels as a grid of horizontal LinearLayout rows, each cell showing a channel's
 * picture. The parent sets the container, type and column count before the view is made;
 * onCreateView then inflates the root and resetGridView fills it. A tap opens the channel and a
 * long press opens its metadata viewer, both added over the main frame with a back-stack entry.
 * When a picture has no bitmap yet, a download is started and the handler rebuilds the whole grid
 * once it is notified.
 */
package com.teltetix.jist.release;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Iterator;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link CustomGridView#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CustomGridView extends Fragment {
    View mainView;
    /**
     * Display density, used to turn dp paddings into pixels.
     */
    float scale;
    /**
     * Screen width in pixels; a quarter of it is the size asked of each channel picture.
     */
    int screenWidth;
    /**
     * Set by the parent to local, subscribed or shared; shared adds the add cell, and the value
     * picks the metadata viewer's subscription type.
     */
    String channelType;
    ChannelContainer myChannels;
    /**
     * Cells per row; must be set to a positive value before the view is made, since the row count
     * divides by it.
     */
    int colCount;
    Handler channelPicHandler;
    /**
     * Kept from onCreateView so resetGridView, which the handler also calls, can inflate cells.
     */
    LayoutInflater mainInflater;


    public static CustomGridView newInstance() {
        CustomGridView returnThis = new CustomGridView();

        return returnThis;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        //  determine the screen size and density for laying out the content:
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        scale = getResources().getDisplayMetrics().density;

        channelPicHandler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                // Only arg1 equal to 1 is acted on; other values are ignored.
                switch(msg.arg1){
                    case 1:
                        //  this is the event for downloading a channel profile pic
                        resetGridView();
                        break;

                    default:
                        break;
                }
            }
        };
    }


    public void setChannelContainer(ChannelContainer channelContainer){
        myChannels = channelContainer;
    }

    public void setChannelsType(String type){
        channelType=type;
    }

    public void setColCount(int n){
        colCount = n;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainInflater = inflater;
        mainView = mainInflater.inflate(R.layout.custom_grid_view, container, false);

        resetGridView();

        return mainView;
    }

    public void resetGridView(){

        // If any of the three is missing the call does nothing, so a handler message that arrives
        // before the view exists or before a container is set is dropped.
        if((mainView!=null)&&(mainInflater!=null)&&(myChannels!=null)){

            //  clear the root layout before appending the row views.
            ((LinearLayout)mainView.findViewById(R.id.customGridViewRoot)).removeAllViews();

            //  iterators
            Iterator<String> channels = myChannels.channelNames.keySet().iterator();

            //  setup the parameters for the row views.
            Context context;

            // The shared grid reserves one extra cell for the add button, counted here so the row
            // count leaves room for it.
            int addButtonCell = 0;
            if((channelType != null)&&(channelType.equals("shared"))){
                addButtonCell=1;
            }
            // Dividing as a double and looping while i < rows rounds up: 7 shared channels with 5
            // columns gives (7+1)/5 = 1.6, so rows 0 and 1 are built; the second row holds 2
            // channels, two blanks and the add cell in its last column.
            double rows = ((myChannels.getCount()+addButtonCell)/(colCount*1.0));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            context = getContext();
            for(int i = 0; i<rows; i++){
                // getContext returns null once the fragment is detached, so the build stops part
                // way instead of making views with no context.
                if(context==null){
                    context=getContext();
                }
                if (context == null) {
                    return;
                }
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);


                // All rows draw cells from one iterator, so each channel appears once and rows
                // fill in iteration order.
                for (int j = 0; j < colCount; j++) {
                    //  build each channel's layout by addressing its channelID.
                    if (channels.hasNext()) {
                        final String channelID = channels.next();

                        //  channel view setup
                        View v = mainInflater.inflate(R.layout.channel_grid_box, null);
                        ImageView channelPicView = (ImageView) v.findViewById(R.id.channelPic);
                        setChannelPic(channelPicView, channelID);
                        channelPicView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        //  the final '1' element is the weight.
                        v.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        // 4dp side padding in pixels, rounded to nearest: at density 2.0 this is
                        // (int)(8.5) = 8.
                        v.setPadding((int) (4.0f * scale + 0.5f), 0, (int) (4.0f * scale + 0.5f), 0);
                        (v).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openPublicChannelFragment(channelID);
                            }
                        });
                        (v).setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                openMetaDataViewerFragment(channelID);
                                //  return true so the event is consumed and no click follows.
                                return true;
                            }
                        });
                        row.addView(v);
                    }else if(((j==colCount-1))&&(addButtonCell!=0)){
                        //  channel view setup
                        View v = mainInflater.inflate(R.layout.channel_grid_box, null);
                        ImageView channelPicView = (ImageView) v.findViewById(R.id.channelPic);
                        channelPicView.setBackgroundResource(android.R.drawable.ic_menu_add);
                        channelPicView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        //  the final '1' element is the weight.
                        v.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        v.setPadding((int) (4.0f * scale + 0.5f), 0, (int) (4.0f * scale + 0.5f), 0);
                        (v).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(getContext(), "This feature (add new channels) coming soon!", Toast.LENGTH_SHORT).show();
                            }
                        });
                        row.addView(v);
                    }else {
                        //  make a blank view for positioning purposes.
                        View v = new View(getContext());
                        // A zero-size cell with weight 1 keeps the remaining cells the same width
                        // as in a full row.
                        v.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 1));
                        row.addView(v);
                    }
                }
                //  fill the row into the mainView
                row.setLayoutParams(rowParams);
                // Rows get 4dp side padding and 2dp top and bottom padding, converted the same
                // way.
                row.setPadding((int) (4.0f * scale + 0.5f), (int) (2.0f * scale + 0.5f), (int) (4.0f * scale + 0.5f), (int) (2.0f * scale + 0.5f));
                ((LinearLayout) mainView.findViewById(R.id.customGridViewRoot)).addView(row);
            }
        }
    }

    /**
     * Expects myChannels to be set; resetGridView checks this before calling.
     */
    public void setChannelPic(ImageView imgView, String channelID){
        if(myChannels.hasChannelPic(channelID)){
            ProfilePic temp = myChannels.getProfilePic(channelID);
            // The requested size is a quarter of the screen width: a 1080-pixel-wide screen asks
            // for 270.
            Bitmap imgBit = temp.getBitmap(getActivity(), screenWidth/4);
            if(imgBit!=null) {
                imgView.setImageBitmap(imgBit);
            }else{
                // With no bitmap yet, the placeholder is shown, the pic is given channelPicHandler
                // and a download starts; a notify with arg1 1 rebuilds every cell, not just this
                // one.
                imgView.setImageResource(R.drawable.unknown_channel);
                temp.setViewNotifier(channelPicHandler);
                temp.downloadImage(getActivity());
            }
        }else{
            //  set a generic image for missing image data.
            imgView.setImageResource(R.drawable.unknown_channel);
        }
    }

    /**
     * The viewer is added over the main frame instead of replacing it, and the back-stack entry
     * lets Back remove it. The grid type is mapped to a subscription type: subscribed becomes
     * subscriber, and any other value leaves it unset.
     */
    public void openMetaDataViewerFragment(String channelID){
        ViewMetaDataFragment thisFragment = new ViewMetaDataFragment();
        thisFragment.setID(channelID);
        thisFragment.setType("channel");

        if(channelType.equals("local")){
            thisFragment.setSubscriptionType("local");
        }else if(channelType.equals("subscribed")){
            thisFragment.setSubscriptionType("subscriber");
        }else if(channelType.equals("shared")){
            thisFragment.setSubscriptionType("shared");
        }

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.add(R.id.mainFrameLayout, thisFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Opens the channel the same way: added over the main frame with a back-stack entry.
     */
    public void openPublicChannelFragment(String channelID){
        PublicChannelFragment channelFrag = new PublicChannelFragment();
        channelFrag.setChannelID(channelID);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.add(R.id.mainFrameLayout, channelFrag);
        ft.addToBackStack(null);
        ft.commit();
    }


}
