/*
 * Fills DeviceTypeActivity's three view fields from its layout and routes clicks on the back icon
 * to the activity's onClick. The one-argument constructor searches the window's decor view, so the
 * ids may sit anywhere in the content. Each required id must exist with its stated type, or
 * construction throws. unbind nulls the fields and removes the listener, and it may run once; a
 * repeat throws IllegalStateException.
 */
package com.gartalin.smartcur.setting;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.gartalin.smartcur.R;

public class DeviceTypeActivity_ViewBinding implements Unbinder {
  private DeviceTypeActivity target;

  /**
   * Held separately so unbind can detach the listener after target.quite is nulled.
   */
  private View quiteView;

  @UiThread
  public DeviceTypeActivity_ViewBinding(DeviceTypeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DeviceTypeActivity_ViewBinding(final DeviceTypeActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.quite, "field 'quite' and method 'onClick'");
    target.quite = Utils.castView(view, R.id.quite, "field 'quite'", ImageView.class);
    quiteView = view;
    // Drops a second click that arrives before the first is handled, so a double tap calls onClick
    // and finish only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.deviceNameTx = Utils.findRequiredViewAsType(source, R.id.deviceNameTx, "field 'deviceNameTx'", TextView.class);
    target.deviceTypeList = Utils.findRequiredViewAsType(source, R.id.deviceTypeList, "field 'deviceTypeList'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DeviceTypeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so any later unbind call reaches the exception above.
    this.target = null;

    target.quite = null;
    target.deviceNameTx = null;
    target.deviceTypeList = null;

    // Removing the listener drops the anonymous class's reference to the activity.
    quiteView.setOnClickListener(null);
    quiteView = null;
  }
}
