/*
 * Binds and clears the four views of a DevicesListAdapter row holder. The constructor looks up
 * each view in the row by id and stores it on the holder, and unbind sets them back to null. A
 * second unbind throws IllegalStateException, because target is cleared on the first call.
 */
package com.gartalin.smartcur.device.add.list;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gartalin.smartcur.R;

public class DevicesListAdapter$MyViewHolder_ViewBinding implements Unbinder {
  private DevicesListAdapter.MyViewHolder target;

  @UiThread
  public DevicesListAdapter$MyViewHolder_ViewBinding(DevicesListAdapter.MyViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType fails if the row layout lacks the id or if the view there is not of
    // the given class.
    target.devicetype = Utils.findRequiredViewAsType(source, R.id.devicetype, "field 'devicetype'", ImageView.class);
    target.deviceNameTx = Utils.findRequiredViewAsType(source, R.id.deviceNameTx, "field 'deviceNameTx'", TextView.class);
    target.macTx = Utils.findRequiredViewAsType(source, R.id.macTx, "field 'macTx'", TextView.class);
    target.checkbox = Utils.findRequiredViewAsType(source, R.id.checkbox, "field 'checkbox'", CheckBox.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DevicesListAdapter.MyViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.devicetype = null;
    target.deviceNameTx = null;
    target.macTx = null;
    target.checkbox = null;
  }
}
