/*
 * Connects HubOtaActivity's fields to views in its layout and wires two of them to the activity's
 * onClick, then undoes all of it on unbind. The constructor looks up each id under the given root
 * view, casts it to the field's type and stores it on the target. The close and upgrade views also
 * get click listeners that forward to target.onClick. unbind may run only once, and it leaves the
 * target's fields null.
 */
package com.gartalin.smartcur.main.DeviceList;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.gartalin.smartcur.R;

public class HubOtaActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; unbind uses null to detect a second call.
   */
  private HubOtaActivity target;

  private View quiteView;

  private View upgradeBtnView;

  @UiThread
  public HubOtaActivity_ViewBinding(HubOtaActivity target) {
    // Uses the window's decor view as the search root, so the content view must already be set or
    // the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public HubOtaActivity_ViewBinding(final HubOtaActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.quite, "field 'quite' and method 'onClick'");
    target.quite = Utils.castView(view, R.id.quite, "field 'quite'", ImageView.class);
    quiteView = view;
    // The debounced listener drops extra clicks that arrive in quick succession, so a double tap
    // calls onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.deviceNameTx = Utils.findRequiredViewAsType(source, R.id.deviceNameTx, "field 'deviceNameTx'", TextView.class);
    target.setting = Utils.findRequiredViewAsType(source, R.id.setting, "field 'setting'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progressBar'", ProgressBar.class);
    target.txVersion = Utils.findRequiredViewAsType(source, R.id.tx_version, "field 'txVersion'", TextView.class);
    view = Utils.findRequiredView(source, R.id.upgrade_btn, "field 'upgradeBtn' and method 'onClick'");
    target.upgradeBtn = Utils.castView(view, R.id.upgrade_btn, "field 'upgradeBtn'", TextView.class);
    upgradeBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.upgradeCardBtn = Utils.findRequiredViewAsType(source, R.id.upgrade_card_btn, "field 'upgradeCardBtn'", CardView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HubOtaActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.quite = null;
    target.deviceNameTx = null;
    target.setting = null;
    target.progressBar = null;
    target.txVersion = null;
    target.upgradeBtn = null;
    target.upgradeCardBtn = null;

    // Listeners are cleared so the views stop holding a reference to the activity.
    quiteView.setOnClickListener(null);
    quiteView = null;
    upgradeBtnView.setOnClickListener(null);
    upgradeBtnView = null;
  }
}
