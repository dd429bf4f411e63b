/*
 * Connects the views of a DeviceSettingActivity layout to twelve of its fields and forwards clicks
 * from eight of them to the activity's single onClick method. It keeps each clickable view so that
 * unbind can later detach its listener. The constructor must run after the activity's layout is
 * set, because every lookup fails if its id is absent. unbind reverses the work once and rejects a
 * second call.
 */
package com.gartalin.smartcur.main.DeviceList;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.gartalin.smartcur.R;

/**
 * Holds the activity only between construction and unbind; a null target means the binding has
 * already been cleared.
 */
public class DeviceSettingActivity_ViewBinding implements Unbinder {
  private DeviceSettingActivity target;

  /**
   * Clickable views are kept apart from the activity's fields because unbind nulls those fields
   * first and still needs these views to remove the listeners.
   */
  private View quiteView;
  private View editView;
  private View listDevicenameView;
  private View listDevicetypeView;
  private View deldeviceView;
  private View resetDeviceView;
  private View hubotaView;
  private View listGatewayView;

  @UiThread
  public DeviceSettingActivity_ViewBinding(DeviceSettingActivity target) {
    // Uses the window's decor view as the search root, so ids anywhere in the activity's content
    // are found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DeviceSettingActivity_ViewBinding(final DeviceSettingActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws with the given description when the id is missing from source, so a
    // layout lacking one of these views fails here rather than later with a null field.
    view = Utils.findRequiredView(source, R.id.quite, "field 'quite' and method 'onClick'");
    target.quite = Utils.castView(view, R.id.quite, "field 'quite'", ImageView.class);
    quiteView = view;
    // The debouncing listener drops clicks that arrive before the re-enable it posts on the first
    // click has run, so a double tap calls onClick once; onClick tells the views apart by id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // Display-only views are looked up and cast in one step and get no listener.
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
    target.devicename = Utils.findRequiredViewAsType(source, R.id.devicename, "field 'devicename'", TextView.class);
    view = Utils.findRequiredView(source, R.id.list_devicename, "field 'listDevicename' and method 'onClick'");
    target.listDevicename = Utils.castView(view, R.id.list_devicename, "field 'listDevicename'", RelativeLayout.class);
    listDevicenameView = view;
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
    view = Utils.findRequiredView(source, R.id.reset, "field 'deldevice' and method 'onClick'");
    target.deldevice = Utils.castView(view, R.id.reset, "field 'deldevice'", RelativeLayout.class);
    deldeviceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.deldevice, "field 'resetDevice' and method 'onClick'");
    target.resetDevice = Utils.castView(view, R.id.deldevice, "field 'resetDevice'", TextView.class);
    resetDeviceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.hubota, "field 'hubota' and method 'onClick'");
    target.hubota = Utils.castView(view, R.id.hubota, "field 'hubota'", Button.class);
    hubotaView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.bindGatewayName = Utils.findRequiredViewAsType(source, R.id.bind_gateway_name, "field 'bindGatewayName'", TextView.class);
    view = Utils.findRequiredView(source, R.id.list_gateway, "field 'listGateway' and method 'onClick'");
    target.listGateway = Utils.castView(view, R.id.list_gateway, "field 'listGateway'", RelativeLayout.class);
    listGatewayView = view;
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
    DeviceSettingActivity target = this.target;
    // A second unbind call fails here instead of silently clearing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so the binding counts as released even if a later line throws.
    this.target = null;

    // Nulling the activity's fields lets the views be collected while the activity object itself
    // lives on.
    target.quite = null;
    target.nametx = null;
    target.edit = null;
    target.devicename = null;
    target.listDevicename = null;
    target.curtype = null;
    target.listDevicetype = null;
    target.deldevice = null;
    target.resetDevice = null;
    target.hubota = null;
    target.bindGatewayName = null;
    target.listGateway = null;

    // Each listener captures target, so it is removed before the view reference is dropped;
    // otherwise a later click could still reach the unbound activity.
    quiteView.setOnClickListener(null);
    quiteView = null;
    editView.setOnClickListener(null);
    editView = null;
    listDevicenameView.setOnClickListener(null);
    listDevicenameView = null;
    listDevicetypeView.setOnClickListener(null);
    listDevicetypeView = null;
    deldeviceView.setOnClickListener(null);
    deldeviceView = null;
    resetDeviceView.setOnClickListener(null);
    resetDeviceView = null;
    hubotaView.setOnClickListener(null);
    hubotaView = null;
    listGatewayView.setOnClickListener(null);
    listGatewayView = null;
  }
}
