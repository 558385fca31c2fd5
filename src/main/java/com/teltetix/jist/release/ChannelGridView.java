package com.teltetix.jist.release;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that, once setExpanded(true), measures the full height of all its rows instead of
 * scrolling inside itself, so it can sit in a scrolling parent.
 */
public class ChannelGridView extends GridView {

    boolean expanded = false;

    public ChannelGridView(Context context) {
        super(context);
    }

    public ChannelGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChannelGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // the largest size a MeasureSpec holds, so every row is measured.
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
