// Stand-in for com.daimajia.swipe.adapters.RecyclerSwipeAdapter (AndroidSwipeLayout), which is not served: the members
// the app calls only.
package com.daimajia.swipe.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.daimajia.swipe.SwipeLayout;

/** A RecyclerView adapter whose rows hold a SwipeLayout, bound through its item manager. */
public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Unlike the library's manager, this bindView never reopens rows remembered as open.
     */
    public final ItemManager mItemManger = new ItemManager();

    /** The id of the SwipeLayout in the row at a position. */
    public abstract int getSwipeLayoutResourceId(int position);

    /** Binds the rows' SwipeLayouts. */
    public class ItemManager {

        /** A row bound to a position starts closed, so a reused view does not carry another row's open state. */
        public void bindView(View view, int position) {
            ((SwipeLayout) view.findViewById(getSwipeLayoutResourceId(position))).close();
        }
    }
}
