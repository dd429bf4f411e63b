/*
 * Binds a device row holder's icon and label fields to the views with matching ids in its item
 * view, and clears them again on unbind.
 */
package com.gartalin.smartcur.home.room_device;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gartalin.smartcur.R;

public class RoomDevicesAdapter$MyViewHolder_ViewBinding implements Unbinder {
  private RoomDevicesAdapter.MyViewHolder target;

  @UiThread
  public RoomDevicesAdapter$MyViewHolder_ViewBinding(RoomDevicesAdapter.MyViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws when the id is absent or the view has another type, naming the field in
    // the message.
    target.deviceIcon = Utils.findRequiredViewAsType(source, R.id.device_icon, "field 'deviceIcon'", ImageView.class);
    target.deviceTx = Utils.findRequiredViewAsType(source, R.id.device_tx, "field 'deviceTx'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RoomDevicesAdapter.MyViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping the target first makes any second unbind fail with the exception above.
    this.target = null;

    target.deviceIcon = null;
    target.deviceTx = null;
  }
}
