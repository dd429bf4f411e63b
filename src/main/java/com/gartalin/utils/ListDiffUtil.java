/*
 * Adapts two list sizes and a caller-supplied comparison callback into a DiffUtil.Callback, so
 * DiffUtil can compute changes between an old and a new list without this class holding either
 * list. The sizes are fixed at construction, and each item comparison is forwarded by position to
 * the OnSameListener.
 */
package com.gartalin.utils;

import android.support.v7.util.DiffUtil;

public class ListDiffUtil extends DiffUtil.Callback {
    private int oldSize;
    private int newSize;
    private OnSameListener listener;

    public ListDiffUtil(int oldSize, int newSize, OnSameListener listener) {
        this.oldSize = oldSize;
        this.newSize = newSize;
        this.listener = listener;
    }

    @Override
    public int getOldListSize() {
        return oldSize;
    }

    @Override
    public int getNewListSize() {
        return newSize;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return listener.areItemsTheSame(oldItemPosition, newItemPosition);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return listener.areContentsTheSame(oldItemPosition, newItemPosition);
    }

    /**
     * Positions passed to these methods index the old and new lists, bounded by the sizes given to
     * the constructor.
     */
    public interface OnSameListener {
        boolean areItemsTheSame(int oldItemPosition, int newItemPosition);

        boolean areContentsTheSame(int oldItemPosition, int newItemPosition);
    }
}
