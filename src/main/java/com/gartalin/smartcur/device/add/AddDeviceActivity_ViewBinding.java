/*
 * Binds four layout views into AddDeviceActivity's fields and clears them on unbind. The
 * one-argument constructor uses the window's decor view as the root to search.
 */
package com.gartalin.smartcur.device.add;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gartalin.smartcur.R;

public class AddDeviceActivity_ViewBinding implements Unbinder {
  private AddDeviceActivity target;

  @UiThread
  public AddDeviceActivity_ViewBinding(AddDeviceActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AddDeviceActivity_ViewBinding(AddDeviceActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another type, naming the field in
    // the message.
    target.scanRefreshLayout = Utils.findRequiredViewAsType(source, R.id.scanRefreshLayout, "field 'scanRefreshLayout'", SwipeRefreshLayout.class);
    target.scanResultListView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'scanResultListView'", RecyclerView.class);
    target.adddevice = Utils.findRequiredViewAsType(source, R.id.addgroup, "field 'adddevice'", Button.class);
    target.quite = Utils.findRequiredViewAsType(source, R.id.quite, "field 'quite'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AddDeviceActivity target = this.target;
    // Unbinding a second time throws, because the target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields releases the view references held by the activity.
    target.scanRefreshLayout = null;
    target.scanResultListView = null;
    target.adddevice = null;
    target.quite = null;
  }
}
