/*
 * Finds four required views in a RoomIconActivity layout, stores them in the activity's fields,
 * and sets those fields back to null on unbind. It attaches no click listeners, so unbinding only
 * has to clear the fields.
 */
package com.gartalin.smartcur.home.setting;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gartalin.smartcur.R;

public class RoomIconActivity_ViewBinding implements Unbinder {
  private RoomIconActivity target;

  @UiThread
  public RoomIconActivity_ViewBinding(RoomIconActivity target) {
    // The window's decor view is used as the root, so the activity's content view must already be
    // inflated when this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RoomIconActivity_ViewBinding(RoomIconActivity target, View source) {
    this.target = target;

    target.quite = Utils.findRequiredViewAsType(source, R.id.quite, "field 'quite'", ImageView.class);
    target.nametx = Utils.findRequiredViewAsType(source, R.id.nametx, "field 'nametx'", TextView.class);
    target.edit = Utils.findRequiredViewAsType(source, R.id.edit, "field 'edit'", TextView.class);
    target.roomIconList = Utils.findRequiredViewAsType(source, R.id.room_icon_list, "field 'roomIconList'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RoomIconActivity target = this.target;
    // The target is nulled before the fields, so a second unbind on the same instance throws here
    // instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.quite = null;
    target.nametx = null;
    target.edit = null;
    target.roomIconList = null;
  }
}
