/*
 * Binds a list row's delete icon, name text, container, swipe layout and edit icon to the row
 * holder's fields with ButterKnife, and clears them again in unbind. The constructor looks up each
 * view by id inside the row view; unbind may run only once, because it sets target to null.
 */
package com.gartalin.smartcur.group.collect;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gartalin.smartcur.R;
import com.daimajia.swipe.SwipeLayout;

public class GroupCollectActivity$CollectAdapter$MyViewHolder_ViewBinding implements Unbinder {
  private GroupCollectActivity.CollectAdapter.MyViewHolder target;

  @UiThread
  public GroupCollectActivity$CollectAdapter$MyViewHolder_ViewBinding(GroupCollectActivity.CollectAdapter.MyViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws if the row layout lacks the id or the view has another type, so a layout
    // change fails here, when the holder is built, rather than later on a click.
    target.collectDel = Utils.findRequiredViewAsType(source, R.id.collectDel, "field 'collectDel'", ImageView.class);
    target.collectName = Utils.findRequiredViewAsType(source, R.id.collectName, "field 'collectName'", TextView.class);
    target.ll = Utils.findRequiredViewAsType(source, R.id.ll, "field 'll'", LinearLayout.class);
    target.swipe = Utils.findRequiredViewAsType(source, R.id.swipe, "field 'swipe'", SwipeLayout.class);
    target.collectEdit = Utils.findRequiredViewAsType(source, R.id.collectEdit, "field 'collectEdit'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind(){
    GroupCollectActivity.CollectAdapter.MyViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.collectDel = null;
    target.collectName = null;
    target.ll = null;
    target.swipe = null;
    target.collectEdit = null;
  }
}
