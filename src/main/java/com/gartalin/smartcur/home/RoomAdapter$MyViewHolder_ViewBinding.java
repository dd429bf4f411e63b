/*
 * Looks up the room tile's icon and label under the item view and stores them in the view holder's
 * fields. unbind clears both fields and the held target, and a second unbind throws.
 */
package com.gartalin.smartcur.home;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gartalin.smartcur.R;

public class RoomAdapter$MyViewHolder_ViewBinding implements Unbinder {
    private RoomAdapter.MyViewHolder target;

    @UiThread
    public RoomAdapter$MyViewHolder_ViewBinding(RoomAdapter.MyViewHolder target, View source) {
        this.target = target;

        // Both ids must exist in the item layout as an ImageView and a TextView, or binding fails
        // when the holder is created.
        target.roomIcon = Utils.findRequiredViewAsType(source, R.id.room_icon, "field 'roomIcon'", ImageView.class);
        target.roomTx = Utils.findRequiredViewAsType(source, R.id.room_tx, "field 'roomTx'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        RoomAdapter.MyViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.roomIcon = null;
        target.roomTx = null;
    }
}
