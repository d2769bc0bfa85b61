/*
 * Forces the layout to a square by choosing one side from the parent's measure specs and passing
 * it to RelativeLayout as both an exact width and an exact height.
 */
package com.dalronor.mobiclock.customwidgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Makes the layout always square
 */
public class SquareRelativeLayout extends RelativeLayout {


    public SquareRelativeLayout(Context context) {
        super(context);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int w = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // An exact, positive width wins. Otherwise width is used only when height is not exact and
        // positive and width is the smaller side. Example: width AT_MOST 500 with height EXACTLY
        // 800 gives 800 by 800.
        if ((w == MeasureSpec.EXACTLY && width > 0) || (h != MeasureSpec.EXACTLY || height <= 0) && width < height) {
            height = width;
        } else {
            width = height;
        }

        w = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);

        super.onMeasure(w, w);

    }
}
