/*
 * Binds the group settings screen's views into the activity's fields and sends clicks on four of
 * them to the activity's single onClick handler. The constructor looks up each view by id under
 * the source view and assigns it. unbind later clears those fields and detaches the listeners. The
 * binding holds the target until unbind, and unbind may run only once.
 */
package com.gartalin.smartcur.group.setting;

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

public class GroupSettingActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; unbind uses null here to detect a second call.
   */
  private GroupSettingActivity target;

  /**
   * Each clickable view is kept so that unbind can remove its listener. The field names follow the
   * layout ids.
   */
  private View quiteView;

  private View editView;

  private View roomNameView;

  private View delroomView;

  @UiThread
  public GroupSettingActivity_ViewBinding(GroupSettingActivity target) {
    // Without an explicit source, views are looked up under the activity window's decor view, so
    // the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GroupSettingActivity_ViewBinding(final GroupSettingActivity target, View source) {
    this.target = target;

    View view;
    // The description string is used only in the error message raised when the view is missing
    // from source or cannot be cast.
    view = Utils.findRequiredView(source, R.id.quite, "field 'quite' and method 'onClick'");
    target.quite = Utils.castView(view, R.id.quite, "field 'quite'", ImageView.class);
    quiteView = view;
    // All four clickable views use a debounced listener that calls the same target.onClick, which
    // has to tell them apart by the clicked view.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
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
    GroupSettingActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.quite = null;
    target.nametx = null;
    target.edit = null;
    target.roomtx = null;
    target.roomName = null;
    target.deviceList = null;
    target.delroom = null;

    // The stored view references are what let the listeners be removed here, because the target's
    // fields were already cleared above.
    quiteView.setOnClickListener(null);
    quiteView = null;
    editView.setOnClickListener(null);
    editView = null;
    roomNameView.setOnClickListener(null);
    roomNameView = null;
    delroomView.setOnClickListener(null);
    delroomView = null;
  }
}
