/*
 * RecyclerView builds rows through onCreateViewHolder, which sizes each row's content to the
 * screen width and attaches the two click listeners once per holder; onBindViewHolder then fills
 * the texts from the map at that position and scrolls the row shut. Click positions are read from
 * the holder at click time, not captured when the holder is made, so they stay right after
 * removals. refreshData swaps in a whole new list and redraws every row; removeData drops one
 * entry and animates only that row.
 */
package com.gartalin.smartcur.remote.widght;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.utils.DisplayUtils;

import java.util.List;
import java.util.Map;

/**
 * Rows of named addresses (maps with "groupName" and "macName"). Each row fills the screen width;
 * sliding it left shows its delete button. The context must implement
 * IonSlidingViewClickListener, which gets the row clicks and the delete clicks. The caller's list
 * is kept, not copied, so removeData also removes the entry from the caller's list.
 */
public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {

    private final Context mContext;
    private final IonSlidingViewClickListener mListener;
    private List<Map<String, String>> mDatas;

    public Adapter(Context context, List<Map<String, String>> datas) {
        mContext = context;
        // The cast throws ClassCastException here, at construction, if the context does not
        // implement the listener.
        mListener = (IonSlidingViewClickListener) context;
        mDatas = datas;
    }

    public void refreshData(List<Map<String, String>> datas) {
        // The new list replaces the old reference, so later removeData calls act on this list.
        mDatas = datas;
        notifyDataSetChanged();
    }

    public void removeData(int position) {
        // Removes from the caller's list as well; notifyItemRemoved lets the rows below shift up
        // without rebinding all of them. A position out of range throws from the list.
        mDatas.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_remote_adapter, parent, false);
        final MyViewHolder holder = new MyViewHolder(view);
        // Making the content exactly screen-wide pushes the delete button just past the right
        // edge, so it shows only when the row is scrolled left.
        holder.content.getLayoutParams().width = DisplayUtils.getScreenWidth(mContext);
        holder.content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION comes when the row is being removed or the data changed and layout
                // has not run yet; such clicks are ignored.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    mListener.onItemClick(v, position);
                }
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    mListener.onDeleteBtnCilck(v, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Map<String, String> map = mDatas.get(position);
        // A missing key gives null, which setText shows as empty text.
        holder.nameTx.setText(map.get("groupName"));
        holder.macTx.setText(map.get("macName"));
        // A recycled row may still be slid open.
        holder.scroll.scrollTo(0, 0);
    }

    public interface IonSlidingViewClickListener {
        void onItemClick(View view, int position);

        void onDeleteBtnCilck(View view, int position);
    }

    /**
     * Looks the row's views up once, so binding only sets texts and scroll position.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {
        final HorizontalScrollView scroll;
        final View content;
        final TextView nameTx;
        final TextView macTx;
        final View delete;

        MyViewHolder(View itemView) {
            super(itemView);
            // The row layout's root must be the HorizontalScrollView, or this cast throws.
            scroll = (HorizontalScrollView) itemView;
            content = itemView.findViewById(R.id.remote_item_content);
            nameTx = itemView.findViewById(R.id.remote_item_name);
            macTx = itemView.findViewById(R.id.remote_item_mac);
            delete = itemView.findViewById(R.id.remote_item_delete);
        }
    }
}
