/*
 * Wires a day-and-night curtain fragment to its layout in the usual Butter Knife way. The
 * constructor looks up each view by id in the source view, casts it and stores it in the target's
 * fields. It attaches a debouncing click listener to six image buttons, and every listener
 * forwards to the target's single onClick. The six clickable views are also kept in this object so
 * that unbind can detach their listeners. Call the constructor once and unbind once; a second
 * unbind throws.
 */
package com.gartalin.smartcur.deviceFragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.weight.CurImagView;
import com.gartalin.smartcur.weight.DayNightCurtain;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;

public class DeviceType12DayAndNightFragment_ViewBinding implements Unbinder {
    /**
     * Holds the fragment whose fields are filled in; unbind sets it to null, and a null value is
     * what marks the bindings as cleared.
     */
    private DeviceType12DayAndNightFragment target;

    /**
     * The clickable views are kept here as well as in the target, because unbind nulls the target
     * fields before it removes the listeners from these views.
     */
    private View upView;
    private View pauseView;
    private View downView;
    private View collectView;
    private View subView;
    private View addView;

    @UiThread
    public DeviceType12DayAndNightFragment_ViewBinding(final DeviceType12DayAndNightFragment target, View source) {
        this.target = target;

        // A view that is absent or of the wrong type makes the lookup fail, and the quoted
        // description names the field in that error.
        target.cur = Utils.findRequiredViewAsType(source, R.id.cur_sun, "field 'cur'", CurImagView.class);
        View view;
        // The view is found once, then cast into the field and remembered, so the field, the
        // listener and the stored reference all point to the same instance.
        view = Utils.findRequiredView(source, R.id.up, "field 'up' and method 'onClick'");
        target.up = Utils.castView(view, R.id.up, "field 'up'", ImageView.class);
        upView = view;
        // The debouncing listener drops a click that arrives while an earlier debounced click is
        // still being handled, so a fast double tap reaches onClick only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // All six buttons share this one handler, so onClick must tell them apart by the
                // view's id.
                target.onClick(p0);}
        });
        view = Utils.findRequiredView(source, R.id.pause, "field 'pause' and method 'onClick'");
        target.pause = Utils.castView(view, R.id.pause, "field 'pause'", ImageView.class);
        pauseView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);}
        });
        view = Utils.findRequiredView(source, R.id.down, "field 'down' and method 'onClick'");
        target.down = Utils.castView(view, R.id.down, "field 'down'", ImageView.class);
        downView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);}
        });
        // The id collect is bound to a field with a different name, collectImg.
        view = Utils.findRequiredView(source, R.id.collect, "field 'collectImg' and method 'onClick'");
        target.collectImg = Utils.castView(view, R.id.collect, "field 'collectImg'", ImageView.class);
        collectView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);}
        });
        view = Utils.findRequiredView(source, R.id.sub, "field 'sub' and method 'onClick'");
        target.sub = Utils.castView(view, R.id.sub, "field 'sub'", ImageView.class);
        subView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);}
        });
        // Views with no click handler are looked up and cast in one step, and nothing is kept for
        // them outside the target.
        target.curPos = Utils.findRequiredViewAsType(source, R.id.curPos, "field 'curPos'", SeekBar.class);
        view = Utils.findRequiredView(source, R.id.add, "field 'add' and method 'onClick'");
        target.add = Utils.castView(view, R.id.add, "field 'add'", ImageView.class);
        addView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);}
        });
        target.prgTx = Utils.findRequiredViewAsType(source, R.id.prgTx, "field 'prgTx'", TextView.class);
        target.eletcIm = Utils.findRequiredViewAsType(source, R.id.eletc, "field 'eletcIm'", ImageView.class);
        target.curNight = Utils.findRequiredViewAsType(source, R.id.cur_night, "field 'curNight'", CurImagView.class);
        target.curriTx = Utils.findRequiredViewAsType(source, R.id.curri_tx, "field 'curriTx'", TextView.class);
        target.curnightTx = Utils.findRequiredViewAsType(source, R.id.curnight_tx, "field 'curnightTx'", TextView.class);
        // Both of these sliders come from the vertical seek bar widget library, not from the
        // platform's SeekBar.
        target.curPosRi = Utils.findRequiredViewAsType(source, R.id.curPos_ri, "field 'curPosRi'", VerticalSeekBar.class);
        target.curPosNight = Utils.findRequiredViewAsType(source, R.id.curPos_night, "field 'curPosNight'", VerticalSeekBar.class);
        target.window = Utils.findRequiredViewAsType(source, R.id.window, "field 'window'", ImageView.class);
        target.dayNightCurtainView = Utils.findRequiredViewAsType(source, R.id.dayNightCurtainView, "field 'dayNightCurtainView'", DayNightCurtain.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        // The target is copied to a local and this.target is set to null first, so a repeated call
        // reaches the exception.
        DeviceType12DayAndNightFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Every bound field is set to null so the fragment keeps no reference to views from a
        // layout that has been torn down.
        target.cur = null;
        target.up = null;
        target.pause = null;
        target.down = null;
        target.collectImg = null;
        target.sub = null;
        target.curPos = null;
        target.add = null;
        target.prgTx = null;
        target.eletcIm = null;
        target.curNight = null;
        target.curriTx = null;
        target.curnightTx = null;
        target.curPosRi = null;
        target.curPosNight = null;
        target.window = null;
        target.dayNightCurtainView = null;

        // Each listener is removed before its reference is dropped, because the anonymous
        // listeners hold the fragment.
        upView.setOnClickListener(null);
        upView = null;
        pauseView.setOnClickListener(null);
        pauseView = null;
        downView.setOnClickListener(null);
        downView = null;
        collectView.setOnClickListener(null);
        collectView = null;
        subView.setOnClickListener(null);
        subView = null;
        addView.setOnClickListener(null);
        addView = null;
    }
}
