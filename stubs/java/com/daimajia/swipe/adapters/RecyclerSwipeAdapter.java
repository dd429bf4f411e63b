// Stand-in for daimajia's swipe library RecyclerSwipeAdapter (not served by any registry): a
// RecyclerView.Adapter whose rows hold a SwipeLayout (getSwipeLayoutResourceId) and whose item
// manager mItemManger keeps each position's open state across recycling.
package com.daimajia.swipe.adapters;

import android.support.v7.widget.RecyclerView;

import com.daimajia.swipe.SwipeItemManager;

public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected SwipeItemManager mItemManger = new SwipeItemManager();

    public abstract int getSwipeLayoutResourceId(int position);
}
