/*
 * Looks up each EditTimerActivity view by id and stores it in the activity's field. Clicks on ten
 * of those views go to the activity's onClick through debouncing listeners, and two strings are
 * read from resources. The constructor must run on the UI thread after the layout is set. unbind
 * then reverses this work once, nulling the activity's fields and detaching every listener added
 * here.
 */
package com.gartalin.smartcur.timer.edit;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.weight.WheelView;

/**
 * Binds EditTimerActivity's views, click handlers and strings. Each private View field keeps a view
 * that was given a click listener, so unbind can detach that listener.
 */
public class EditTimerActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind; the check at the start of unbind relies on this to reject a second call.
   */
  private EditTimerActivity target;

  private View cancelBtnView;

  private View addBtnView;

  private View daySunTextView;

  private View dayMonTextView;

  private View dayTueTextView;

  private View dayWedTextView;

  private View dayThuTextView;

  private View dayFriTextView;

  private View daySatTextView;

  private View selectDeviceView;

  @UiThread
  public EditTimerActivity_ViewBinding(EditTimerActivity target) {
    // Uses the window's decor view as the search root, so the activity's content view must already
    // be set or the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EditTimerActivity_ViewBinding(final EditTimerActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws with this description if the id is missing, so a layout without
    // cancel_btn fails here at bind time rather than later on a null field.
    view = Utils.findRequiredView(source, R.id.cancel_btn, "field 'cancelBtn' and method 'onClick'");
    // castView checks that the found view is an ImageButton and names the field in its error if it
    // is not.
    target.cancelBtn = Utils.castView(view, R.id.cancel_btn, "field 'cancelBtn'", ImageButton.class);
    cancelBtnView = view;
    // The debouncing listener ignores rapid repeat clicks. Every click lands in the activity's
    // single onClick, which must tell views apart by their id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // Views without a click handler are found and cast in one call and get no private View field,
    // since there is no listener to remove later.
    target.titleTx = Utils.findRequiredViewAsType(source, R.id.title_tx, "field 'titleTx'", TextView.class);
    view = Utils.findRequiredView(source, R.id.add_btn, "field 'addBtn' and method 'onClick'");
    target.addBtn = Utils.castView(view, R.id.add_btn, "field 'addBtn'", Button.class);
    addBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.frameLayout5 = Utils.findRequiredViewAsType(source, R.id.frameLayout5, "field 'frameLayout5'", FrameLayout.class);
    target.hourWheelView = Utils.findRequiredViewAsType(source, R.id.hour_wheel_view, "field 'hourWheelView'", WheelView.class);
    target.minWheelView = Utils.findRequiredViewAsType(source, R.id.min_wheel_view, "field 'minWheelView'", WheelView.class);
    target.repeat = Utils.findRequiredViewAsType(source, R.id.repeat, "field 'repeat'", RadioButton.class);
    target.once = Utils.findRequiredViewAsType(source, R.id.once, "field 'once'", RadioButton.class);
    target.rg = Utils.findRequiredViewAsType(source, R.id.rg, "field 'rg'", RadioGroup.class);
    // The seven weekday labels, Sunday to Saturday, are wired the same way and share the
    // activity's onClick with the two buttons above.
    view = Utils.findRequiredView(source, R.id.day_sun_text, "field 'daySunText' and method 'onClick'");
    target.daySunText = Utils.castView(view, R.id.day_sun_text, "field 'daySunText'", TextView.class);
    daySunTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.day_mon_text, "field 'dayMonText' and method 'onClick'");
    target.dayMonText = Utils.castView(view, R.id.day_mon_text, "field 'dayMonText'", TextView.class);
    dayMonTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.day_tue_text, "field 'dayTueText' and method 'onClick'");
    target.dayTueText = Utils.castView(view, R.id.day_tue_text, "field 'dayTueText'", TextView.class);
    dayTueTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.day_wed_text, "field 'dayWedText' and method 'onClick'");
    target.dayWedText = Utils.castView(view, R.id.day_wed_text, "field 'dayWedText'", TextView.class);
    dayWedTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.day_thu_text, "field 'dayThuText' and method 'onClick'");
    target.dayThuText = Utils.castView(view, R.id.day_thu_text, "field 'dayThuText'", TextView.class);
    dayThuTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.day_fri_text, "field 'dayFriText' and method 'onClick'");
    target.dayFriText = Utils.castView(view, R.id.day_fri_text, "field 'dayFriText'", TextView.class);
    dayFriTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.day_sat_text, "field 'daySatText' and method 'onClick'");
    target.daySatText = Utils.castView(view, R.id.day_sat_text, "field 'daySatText'", TextView.class);
    daySatTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.repeatLl = Utils.findRequiredViewAsType(source, R.id.repeat_ll, "field 'repeatLl'", LinearLayout.class);
    // selectDevice is the last view given a listener. The seek bars and radio groups below are
    // only stored, so any change listeners on them must be set by the activity.
    view = Utils.findRequiredView(source, R.id.selectDevice, "field 'selectDevice' and method 'onClick'");
    target.selectDevice = Utils.castView(view, R.id.selectDevice, "field 'selectDevice'", TextView.class);
    selectDeviceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.curPos = Utils.findRequiredViewAsType(source, R.id.curPos, "field 'curPos'", SeekBar.class);
    target.rate = Utils.findRequiredViewAsType(source, R.id.rate, "field 'rate'", LinearLayout.class);
    target.currangle = Utils.findRequiredViewAsType(source, R.id.currangle, "field 'currangle'", SeekBar.class);
    target.llRangle = Utils.findRequiredViewAsType(source, R.id.ll_rangle, "field 'llRangle'", LinearLayout.class);
    target.rateTx = Utils.findRequiredViewAsType(source, R.id.rate_tx, "field 'rateTx'", TextView.class);
    target.angleTx = Utils.findRequiredViewAsType(source, R.id.angle_tx, "field 'angleTx'", TextView.class);
    target.group = Utils.findRequiredViewAsType(source, R.id.group, "field 'group'", RadioButton.class);
    target.device = Utils.findRequiredViewAsType(source, R.id.device, "field 'device'", RadioButton.class);
    target.rgDevice = Utils.findRequiredViewAsType(source, R.id.rg_device, "field 'rgDevice'", RadioGroup.class);

    // The strings are copied into the activity once, using the source view's context, and stay as
    // read for the life of the binding.
    Context context = source.getContext();
    Resources res = context.getResources();
    target.success = res.getString(R.string.success);
    target.failed = res.getString(R.string.failed);
  }

  @Override
  @CallSuper
  public void unbind() {
    EditTimerActivity target = this.target;
    // A second unbind throws rather than touching views that were already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the field first marks the binding as spent before any view is released.
    this.target = null;

    // Nulling every bound field lets the activity drop its view references. Code that reads these
    // fields after unbind sees null.
    target.cancelBtn = null;
    target.titleTx = null;
    target.addBtn = null;
    target.frameLayout5 = null;
    target.hourWheelView = null;
    target.minWheelView = null;
    target.repeat = null;
    target.once = null;
    target.rg = null;
    target.daySunText = null;
    target.dayMonText = null;
    target.dayTueText = null;
    target.dayWedText = null;
    target.dayThuText = null;
    target.dayFriText = null;
    target.daySatText = null;
    target.repeatLl = null;
    target.selectDevice = null;
    target.curPos = null;
    target.rate = null;
    target.currangle = null;
    target.llRangle = null;
    target.rateTx = null;
    target.angleTx = null;
    target.group = null;
    target.device = null;
    target.rgDevice = null;

    // Each saved view has its listener removed. The anonymous listeners hold the activity, so
    // without this the views would keep it reachable.
    cancelBtnView.setOnClickListener(null);
    cancelBtnView = null;
    addBtnView.setOnClickListener(null);
    addBtnView = null;
    daySunTextView.setOnClickListener(null);
    daySunTextView = null;
    dayMonTextView.setOnClickListener(null);
    dayMonTextView = null;
    dayTueTextView.setOnClickListener(null);
    dayTueTextView = null;
    dayWedTextView.setOnClickListener(null);
    dayWedTextView = null;
    dayThuTextView.setOnClickListener(null);
    dayThuTextView = null;
    dayFriTextView.setOnClickListener(null);
    dayFriTextView = null;
    daySatTextView.setOnClickListener(null);
    daySatTextView = null;
    selectDeviceView.setOnClickListener(null);
    selectDeviceView = null;
  }
}
