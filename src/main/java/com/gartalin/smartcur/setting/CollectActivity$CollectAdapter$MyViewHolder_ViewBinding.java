/*
 * Fills the five view fields of a favourites-list row holder from its item view and clears them
 * again on unbind. Each lookup requires the id to be present with the stated view type, or
 * construction throws. No listeners are set here; the holder adds its own click listeners after
 * this binding has filled the fields.
 */
package com.gartalin.smartcur.setting;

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

public class CollectActivity$CollectAdapter$MyViewHolder_ViewBinding implements Unbinder {
  private CollectActivity.CollectAdapter.MyViewHolder target;

  @UiThread
  public CollectActivity$CollectAdapter$MyViewHolder_ViewBinding(
      CollectActivity.CollectAdapter.MyViewHolder target, View source) {
    // Kept so unbind can null the same holder's fields.
    this.target = target;

    target.collectDel = Utils.findRequiredViewAsType(source, R.id.collectDel, "field 'collectDel'", ImageView.class);
    target.collectName = Utils.findRequiredViewAsType(source, R.id.collectName, "field 'collectName'", TextView.class);
    target.ll = Utils.findRequiredViewAsType(source, R.id.ll, "field 'll'", LinearLayout.class);
    target.swipe = Utils.findRequiredViewAsType(source, R.id.swipe, "field 'swipe'", SwipeLayout.class);
    target.collectEdit = Utils.findRequiredViewAsType(source, R.id.collectEdit, "field 'collectEdit'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CollectActivity.CollectAdapter.MyViewHolder target = this.target;
    // A null target means unbind already ran, and a second call throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.collectDel = null;
    target.collectName = null;
    target.ll = null;
    target.swipe = null;
    target.collectEdit = null;
  }
}
