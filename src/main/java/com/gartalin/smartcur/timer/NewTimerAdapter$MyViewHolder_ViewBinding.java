/*
 * Fills the five view fields of a NewTimerAdapter.MyViewHolder by looking each one up by resource
 * id inside a given root view, and clears them again on unbind. The constructor has to run before
 * the holder's fields are read. unbind works only once, because it drops its reference to the
 * holder and a second call then throws.
 */
package com.gartalin.smartcur.timer;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.weight.SwitchButton;

public class NewTimerAdapter$MyViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder whose fields are filled; unbind sets this to null, which is how a repeated unbind is
   * detected.
   */
  private NewTimerAdapter.MyViewHolder target;

  @UiThread
  public NewTimerAdapter$MyViewHolder_ViewBinding(NewTimerAdapter.MyViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws if the id is missing under source or the view is not of the given class;
    // the quoted text names the field in that error.
    target.roomNameTx = Utils.findRequiredViewAsType(source, R.id.room_name_tx, "field 'roomNameTx'", TextView.class);
    target.timeText = Utils.findRequiredViewAsType(source, R.id.time_text, "field 'timeText'", TextView.class);
    target.recyclerItemSb = Utils.findRequiredViewAsType(source, R.id.recycler_item_sb, "field 'recyclerItemSb'", SwitchButton.class);
    target.del_btn = Utils.findRequiredViewAsType(source, R.id.del_btn, "field 'del_btn'", Button.class);
    target.content_layout = Utils.findRequiredViewAsType(source, R.id.content_layout, "field 'content_layout'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NewTimerAdapter.MyViewHolder target = this.target;
    // Copying to a local and then nulling the field makes unbind usable exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.roomNameTx = null;
    target.timeText = null;
    target.recyclerItemSb = null;
    target.del_btn = null;
    target.content_layout = null;
  }
}
