/*
 * Binds the view fields of TimerActivity to views looked up by id in a source view, and forwards
 * clicks on three of them (quite, timeView, okBtn) to the activity's single onClick method. The
 * one-argument constructor uses the window's decor view as the source, so the activity's layout
 * must already be set when binding happens. Each required lookup throws if the id is absent or the
 * view has the wrong type. The bound instance holds the target and the three clickable views until
 * unbind() clears them all, and unbind() may succeed only once.
 */
package com.gartalin.smartcur.setting;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.weight.SwitchButton;

public class TimerActivity_ViewBinding implements Unbinder {
  private TimerActivity target;

  /**
   * Kept apart from target.quite so unbind can still detach the listener after the target's typed
   * fields have been nulled.
   */
  private View quiteView;

  private View timeViewView;

  private View okBtnView;

  @UiThread
  public TimerActivity_ViewBinding(TimerActivity target) {
    // The decor view covers the whole window, so any id in the content layout can be found from
    // it.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public TimerActivity_ViewBinding(final TimerActivity target, View source) {
    this.target = target;

    View view;
    // The description string is only used in the exception message thrown when the view is
    // missing.
    view = Utils.findRequiredView(source, R.id.quite, "field 'quite' and method 'onClick'");
    target.quite = Utils.castView(view, R.id.quite, "field 'quite'", ImageView.class);
    quiteView = view;
    // A debouncing listener is used so a fast double tap reaches onClick once instead of twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.deviceNameTx = Utils.findRequiredViewAsType(source, R.id.deviceNameTx, "field 'deviceNameTx'", TextView.class);
    target.setting = Utils.findRequiredViewAsType(source, R.id.setting, "field 'setting'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.timeView, "field 'timeView' and method 'onClick'");
    target.timeView = Utils.castView(view, R.id.timeView, "field 'timeView'", TextView.class);
    timeViewView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.onoffRadio = Utils.findRequiredViewAsType(source, R.id.onoffRadio, "field 'onoffRadio'", RadioButton.class);
    target.percentageRadio = Utils.findRequiredViewAsType(source, R.id.percentageRadio, "field 'percentageRadio'", RadioButton.class);
    target.repeatRadioGroup = Utils.findRequiredViewAsType(source, R.id.repeatRadioGroup, "field 'repeatRadioGroup'", RadioGroup.class);
    target.switchButton = Utils.findRequiredViewAsType(source, R.id.switchButton, "field 'switchButton'", SwitchButton.class);
    target.onoff = Utils.findRequiredViewAsType(source, R.id.onoff, "field 'onoff'", LinearLayout.class);
    target.prgTx = Utils.findRequiredViewAsType(source, R.id.prgTx, "field 'prgTx'", TextView.class);
    target.percentage = Utils.findRequiredViewAsType(source, R.id.percentage, "field 'percentage'", LinearLayout.class);
    // The layout id is seekbar while the field is seekBar, so both names must change together when
    // either is renamed.
    target.seekBar = Utils.findRequiredViewAsType(source, R.id.seekbar, "field 'seekBar'", SeekBar.class);
    view = Utils.findRequiredView(source, R.id.ok_btn, "field 'okBtn' and method 'onClick'");
    target.okBtn = Utils.castView(view, R.id.ok_btn, "field 'okBtn'", Button.class);
    okBtnView = view;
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
    TimerActivity target = this.target;
    // The target doubles as the bound flag: once nulled below, any further call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so a second unbind call is rejected even if clearing below were
    // interrupted.
    this.target = null;

    target.quite = null;
    target.deviceNameTx = null;
    target.setting = null;
    target.timeView = null;
    target.onoffRadio = null;
    target.percentageRadio = null;
    target.repeatRadioGroup = null;
    target.switchButton = null;
    target.onoff = null;
    target.prgTx = null;
    target.percentage = null;
    target.seekBar = null;
    target.okBtn = null;

    // Listeners are removed so the anonymous classes stop holding the activity through the views.
    quiteView.setOnClickListener(null);
    quiteView = null;
    timeViewView.setOnClickListener(null);
    timeViewView = null;
    okBtnView.setOnClickListener(null);
    okBtnView = null;
  }
}
