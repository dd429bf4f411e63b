// Stand-in for BaseRecyclerViewAdapterHelper's BaseViewHolder (not served by any registry):
// a RecyclerView.ViewHolder that caches the row's views by id and sets their text, colour and
// image; addOnClickListener routes a child view's clicks to its adapter's child-click listener.
package com.chad.library.adapter.base;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();
    BaseQuickAdapter<?, ?> adapter;

    public BaseViewHolder(View view) {
        super(view);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (T) view;
    }

    public BaseViewHolder setText(int viewId, CharSequence value) {
        TextView view = getView(viewId);
        view.setText(value);
        return this;
    }

    public BaseViewHolder setTextColor(int viewId, int textColor) {
        TextView view = getView(viewId);
        view.setTextColor(textColor);
        return this;
    }

    public BaseViewHolder setImageResource(int viewId, int imageResId) {
        ImageView view = getView(viewId);
        view.setImageResource(imageResId);
        return this;
    }

    public BaseViewHolder addOnClickListener(int viewId) {
        View view = getView(viewId);
        if (view != null) {
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This stub hands on RecyclerView's adapter position unchanged, unlike the
                    // library's holder, which subtracts its adapter's header rows before reporting
                    // a child click.
                    int position = getAdapterPosition();
                    if (adapter != null && position != RecyclerView.NO_POSITION) {
                        adapter.dispatchChildClick(v, position);
                    }
                }
            });
        }
        return this;
    }
}
