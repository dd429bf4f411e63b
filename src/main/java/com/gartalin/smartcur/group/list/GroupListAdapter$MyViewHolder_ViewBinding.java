/*
 * Binds the two views of a GroupListAdapter row. The constructor finds scene_icon and scene_tx in
 * the row view and stores them in the holder. It fails if either view is missing or has the wrong
 * type. unbind clears both fields and drops the holder.
 */
package com.gartalin.smartcur.group.list;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gartalin.smartcur.R;

public class GroupListAdapter$MyViewHolder_ViewBinding implements Unbinder {
  private GroupListAdapter.MyViewHolder target;

  @UiThread
  public GroupListAdapter$MyViewHolder_ViewBinding(GroupListAdapter.MyViewHolder target,
      View source) {
    this.target = target;

    target.sceneIcon = Utils.findRequiredViewAsType(source, R.id.scene_icon, "field 'sceneIcon'", ImageView.class);
    target.sceneTx = Utils.findRequiredViewAsType(source, R.id.scene_tx, "field 'sceneTx'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupListAdapter.MyViewHolder target = this.target;
    // A second unbind throws, because target was cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.sceneIcon = null;
    target.sceneTx = null;
  }
}
