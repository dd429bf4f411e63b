/*
 * Binds the views of RoomDevicesActivity: the constructor finds each required view under the
 * source view, casts it into the activity's field, and sends clicks on quite and edit to
 * onClick(View); unbind clears those fields and listeners.
 */
package com.gartalin.smartcur.home.room_device;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.gartalin.smartcur.R;

public class RoomDevicesActivity_ViewBinding implements Unbinder {
  private RoomDevicesActivity target;

  private View quiteView;

  private View editView;

  @UiThread
  public RoomDevicesActivity_ViewBinding(RoomDevicesActivity target) {
    // Uses the window's decor view as the root to search.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RoomDevicesActivity_ViewBinding(final RoomDevicesActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.quite, "field 'quite' and method 'onClick'");
    target.quite = Utils.castView(view, R.id.quite, "field 'quite'", ImageView.class);
    quiteView = view;
    // The debouncing listener lets only the first of rapid repeat clicks through.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.nametx = Utils.findRequiredViewAsType(source, R.id.nametx, "field 'nametx'", TextView.class);
    view = Utils.findRequiredView(source, R.id.edit, "field 'edit' and method 'onClick'");
    target.edit = Utils.castView(view, R.id.edit, "field 'edit'", ImageView.class);
    editView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.deviceList = Utils.findRequiredViewAsType(source, R.id.device_list, "field 'deviceList'", RecyclerView.class);
    target.scanRefreshLayout = Utils.findRequiredViewAsType(source, R.id.scanRefreshLayout, "field 'scanRefreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RoomDevicesActivity target = this.target;
    // A second unbind throws, because target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.quite = null;
    target.nametx = null;
    target.edit = null;
    target.deviceList = null;
    target.scanRefreshLayout = null;

    // Removing the listeners drops their hold on the activity, which the anonymous classes
    // capture.
    quiteView.setOnClickListener(null);
    quiteView = null;
    editView.setOnClickListener(null);
    editView = null;
  }
}
