/*
 * Binds the activity's close icon, title text and favourites list to its fields with ButterKnife,
 * and clears them again in unbind.
 */
package com.gartalin.smartcur.group.collect;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gartalin.smartcur.R;

public class GroupCollectActivity_ViewBinding implements Unbinder {
  private GroupCollectActivity target;

  @UiThread
  public GroupCollectActivity_ViewBinding(GroupCollectActivity target) {
    // The window's decor view is used as the root, so the lookups search the whole layout set by
    // setContentView; that layout has to be set before this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GroupCollectActivity_ViewBinding(GroupCollectActivity target, View source) {
    this.target = target;

    target.quite = Utils.findRequiredViewAsType(source, R.id.quite, "field 'quite'", ImageView.class);
    target.deviceNameTx = Utils.findRequiredViewAsType(source, R.id.deviceNameTx, "field 'deviceNameTx'", TextView.class);
    target.collectList = Utils.findRequiredViewAsType(source, R.id.collect_list, "field 'collectList'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind(){
    GroupCollectActivity target = this.target;
    // A second unbind finds target already null and throws instead of clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.quite = null;
    target.deviceNameTx = null;
    target.collectList = null;
  }
}
