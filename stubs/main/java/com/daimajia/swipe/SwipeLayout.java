// Stand-in for com.daimajia.swipe.SwipeLayout (AndroidSwipeLayout), which is not served: the members the app calls only.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A row that opens to show the view under it. The last child is the surface; the first child is the bottom view,
 * laid at the right edge and shown when the surface slides left by its width.
 */
public class SwipeLayout extends FrameLayout {

    private boolean open = false;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Opens a closed row, closes an open one. */
    public void toggle() {
        // Snaps at once on layout, where the library's toggle animates the slide.
        open = !open;
        requestLayout();
    }

    public void close() {
        open = false;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() < 2) {
            return;
        }
        View bottomView = getChildAt(0);
        View surface = getChildAt(getChildCount() - 1);
        int width = right - left;
        int shift = open ? bottomView.getMeasuredWidth() : 0;
        bottomView.layout(width - bottomView.getMeasuredWidth(), 0, width, bottom - top);
        bottomView.setVisibility(open ? VISIBLE : INVISIBLE);
        surface.layout(-shift, 0, width - shift, bottom - top);
    }
}
