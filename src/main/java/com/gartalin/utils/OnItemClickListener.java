/*
 * Click and long-click callbacks with empty defaults, so subclasses override only what they need.
 */
package com.gartalin.utils;

public abstract class OnItemClickListener {
    public void onItemLongClick(int currentPosition) {

    }

    public void onItemClick(int currentPosition) {

    }
}
