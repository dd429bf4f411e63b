/*
 * Finds the required views of a RoomSettingActivity layout, casts them into the activity's fields,
 * and sends clicks on five of them to the activity's single onClick method, which has to tell them
 * apart by the view it receives. The five clickable views are also kept in this object's own
 * fields. This lets unbind detach their listeners after it has nulled the activity's fields. One
 * binding serves one activity instance, and unbind may run only once.
 */
package com.gartalin.smartcur.home.setting;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.gartalin.smartcur.R;

public class RoomSettingActivity_ViewBinding implements Unbinder {
  private RoomSettingActivity target;

  /**
   * These references are kept here and not read back from target, because unbind nulls target's
   * fields before it removes the listeners.
   */
  private View quiteView;
  private View editView;
  private View roomNameView;
  private View listDevicetypeView;
  private View delroomView;

  @UiThread
  public RoomSettingActivity_ViewBinding(RoomSettingActivity target) {
    // The decor view is the search root, so the content view must already be set; a missing id
    // throws with the quoted description.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RoomSettingActivity_ViewBinding(final RoomSettingActivity target, View source) {
    this.target = target;

    View view;
    // The code uses findRequiredView and then castView instead of findRequiredViewAsType because
    // the plain View is also needed to attach the listener; a wrong view type throws during the
    // cast.
    view = Utils.findRequiredView(source, R.id.quite, "field 'quite' and method 'onClick'");
    target.quite = Utils.castView(view, R.id.quite, "field 'quite'", ImageView.class);
    quiteView = view;
    // DebouncingOnClickListener ignores further clicks until the current one has been handled on
    // the main thread, so a quick double tap reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // Views such as nametx, roomtx, curtype and deviceList are only assigned and get no listener.
    target.nametx = Utils.findRequiredViewAsType(source, R.id.nametx, "field 'nametx'", TextView.class);
    view = Utils.findRequiredView(source, R.id.edit, "field 'edit' and method 'onClick'");
    target.edit = Utils.castView(view, R.id.edit, "field 'edit'", TextView.class);
    editView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.roomtx = Utils.findRequiredViewAsType(source, R.id.roomtx, "field 'roomtx'", TextView.class);
    view = Utils.findRequiredView(source, R.id.room_name, "field 'roomName' and method 'onClick'");
    target.roomName = Utils.castView(view, R.id.room_name, "field 'roomName'", RelativeLayout.class);
    roomNameView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.curtype = Utils.findRequiredViewAsType(source, R.id.curtype, "field 'curtype'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.list_devicetype, "field 'listDevicetype' and method 'onClick'");
    target.listDevicetype = Utils.castView(view, R.id.list_devicetype, "field 'listDevicetype'", RelativeLayout.class);
    listDevicetypeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.deviceList = Utils.findRequiredViewAsType(source, R.id.device_list, "field 'deviceList'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.delroom, "field 'delroom' and method 'onClick'");
    target.delroom = Utils.castView(view, R.id.delroom, "field 'delroom'", Button.class);
    delroomView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RoomSettingActivity target = this.target;
    // Clearing target first makes this binding single-use; any later unbind call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.quite = null;
    target.nametx = null;
    target.edit = null;
    target.roomtx = null;
    target.roomName = null;
    target.curtype = null;
    target.listDevicetype = null;
    target.deviceList = null;
    target.delroom = null;

    // Each anonymous listener captures the activity, so it is detached here and the views no
    // longer keep the activity reachable.
    quiteView.setOnClickListener(null);
    quiteView = null;
    editView.setOnClickListener(null);
    editView = null;
    roomNameView.setOnClickListener(null);
    roomNameView = null;
    listDevicetypeView.setOnClickListener(null);
    listDevicetypeView = null;
    delroomView.setOnClickListener(null);
    delroomView = null;
  }
}
