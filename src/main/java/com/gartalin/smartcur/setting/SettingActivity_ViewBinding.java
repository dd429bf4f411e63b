/*
 * Binds the setting screen's views into SettingActivity's fields and routes clicks on twelve of
 * them to target.onClick. The constructor looks up every id under a root view, casts each to its
 * field's type and assigns it. For clickable views it also keeps its own reference and attaches a
 * debouncing listener. unbind nulls all the activity's view fields, then detaches the twelve
 * listeners through those kept references, and may run only once per binding.
 */
package com.gartalin.smartcur.setting;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.weight.SwitchButton;

public class SettingActivity_ViewBinding implements Unbinder {
    /**
     * Holds the bound activity until unbind sets it to null; a null here is how a repeated unbind
     * is detected.
     */
    private SettingActivity target;

    /**
     * This and the eleven fields below hold only the views that got a click listener, so unbind
     * can still reach them after the activity's own fields are nulled. Views bound without a
     * listener get no entry here.
     */
    private View quiteView;
    private View upsettingView;
    private View listDevicenameView;
    private View listDevicetypeView;
    private View collectView;
    private View timerView;
    private View studyView;
    private View speedView;
    private View delremoteView;
    private View verticaldeviceView;
    private View otaView;
    private View adjustlightView;

    @UiThread
    public SettingActivity_ViewBinding(SettingActivity target) {
        // Uses the window's decor view as the search root, so every id in the activity's whole
        // view tree can be found.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public SettingActivity_ViewBinding(final SettingActivity target, View source) {
        this.target = target;

        View view;
        // Clickable views use a two-step pattern: find the raw view, then cast it for the field.
        // The uncast view is kept as well, because the listener is attached to it and later
        // removed from it.
        view = Utils.findRequiredView(source, R.id.quite, "field 'quite' and method 'onClick'");
        target.quite = Utils.castView(view, R.id.quite, "field 'quite'", ImageView.class);
        quiteView = view;
        // Butter Knife's debouncing listener drops further clicks until the main thread re-enables
        // it after the current one. Quick double taps therefore reach onClick only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        // findRequiredViewAsType does the lookup and cast in one call. It is used where no
        // listener is needed, so no separate view reference is kept.
        target.deviceNameTx = Utils.findRequiredViewAsType(source, R.id.deviceNameTx, "field 'deviceNameTx'", TextView.class);
        target.reverseonoff = Utils.findRequiredViewAsType(source, R.id.reverseonoff, "field 'reverseonoff'", SwitchButton.class);
        target.reverse = Utils.findRequiredViewAsType(source, R.id.reverse, "field 'reverse'", RelativeLayout.class);
        view = Utils.findRequiredView(source, R.id.upsetting, "field 'upsetting' and method 'onClick'");
        target.upsetting = Utils.castView(view, R.id.upsetting, "field 'upsetting'", LinearLayout.class);
        upsettingView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        target.devicename = Utils.findRequiredViewAsType(source, R.id.devicename, "field 'devicename'", TextView.class);
        view = Utils.findRequiredView(source, R.id.list_devicename, "field 'listDevicename' and method 'onClick'");
        target.listDevicename = Utils.castView(view, R.id.list_devicename, "field 'listDevicename'", RelativeLayout.class);
        listDevicenameView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        target.curtype = Utils.findRequiredViewAsType(source, R.id.curtype, "field 'curtype'", ImageView.class);
        // The field is listDevicelist but its id is list_devicetype, and the kept view goes into
        // listDevicetypeView. All three names refer to the same view.
        view = Utils.findRequiredView(source, R.id.list_devicetype, "field 'listDevicelist' and method 'onClick'");
        target.listDevicelist = Utils.castView(view, R.id.list_devicetype, "field 'listDevicelist'", RelativeLayout.class);
        listDevicetypeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.collect, "field 'collect' and method 'onClick'");
        target.collect = Utils.castView(view, R.id.collect, "field 'collect'", LinearLayout.class);
        collectView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.timer, "field 'timer' and method 'onClick'");
        target.timer = Utils.castView(view, R.id.timer, "field 'timer'", LinearLayout.class);
        timerView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.study, "field 'study' and method 'onClick'");
        target.study = Utils.castView(view, R.id.study, "field 'study'", LinearLayout.class);
        studyView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        target.speedTx = Utils.findRequiredViewAsType(source, R.id.speedTx, "field 'speedTx'", TextView.class);
        view = Utils.findRequiredView(source, R.id.speed, "field 'speed' and method 'onClick'");
        target.speed = Utils.castView(view, R.id.speed, "field 'speed'", RelativeLayout.class);
        speedView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.delremote, "field 'delremote' and method 'onClick'");
        target.delremote = Utils.castView(view, R.id.delremote, "field 'delremote'", LinearLayout.class);
        delremoteView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.verticaldevice, "field 'verticaldevice' and method 'onClick'");
        target.verticaldevice = Utils.castView(view, R.id.verticaldevice, "field 'verticaldevice'", LinearLayout.class);
        verticaldeviceView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        // hintline and putView (below) are bound as plain View with no cast, so any view class in
        // the layout is accepted for these ids.
        target.hintline = Utils.findRequiredView(source, R.id.hintline, "field 'hintline'");
        view = Utils.findRequiredView(source, R.id.ota, "field 'ota' and method 'onClick'");
        target.ota = Utils.castView(view, R.id.ota, "field 'ota'", LinearLayout.class);
        otaView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.adjustlight, "field 'adjustlight' and method 'onClick'");
        target.adjustlight = Utils.castView(view, R.id.adjustlight, "field 'adjustlight'", LinearLayout.class);
        adjustlightView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        target.putView = Utils.findRequiredView(source, R.id.put, "field 'putView'");
        target.bindGatewayName = Utils.findRequiredViewAsType(source, R.id.bind_gateway_name, "field 'bindGatewayName'", TextView.class);
        target.listGateway = Utils.findRequiredViewAsType(source, R.id.list_gateway, "field 'listGateway'", RelativeLayout.class);
        target.dayReverseSb = Utils.findRequiredViewAsType(source, R.id.dayReverseSb, "field 'dayReverseSb'", SwitchButton.class);
        target.dayReverse = Utils.findRequiredViewAsType(source, R.id.dayReverse, "field 'dayReverse'", RelativeLayout.class);
        target.nightReverseSb = Utils.findRequiredViewAsType(source, R.id.nightReverseSb, "field 'nightReverseSb'", SwitchButton.class);
        target.nightReverse = Utils.findRequiredViewAsType(source, R.id.nightReverse, "field 'nightReverse'", RelativeLayout.class);
    }

    /**
     * Must run on the binding that bound the activity, at most once. A second call throws rather
     * than touching already cleared views.
     */
    @Override
    @CallSuper
    public void unbind() {
        SettingActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The stored target is cleared before any field is touched, so a call that re-enters
        // during the clearing also fails the null check.
        this.target = null;

        // Nulling the activity's fields drops its references to the view tree. Any code that runs
        // after unbind and reads these fields sees null.
        target.quite = null;
        target.deviceNameTx = null;
        target.reverseonoff = null;
        target.reverse = null;
        target.upsetting = null;
        target.devicename = null;
        target.listDevicename = null;
        target.curtype = null;
        target.listDevicelist = null;
        target.collect = null;
        target.timer = null;
        target.study = null;
        target.speedTx = null;
        target.speed = null;
        target.delremote = null;
        target.verticaldevice = null;
        target.hintline = null;
        target.ota = null;
        target.adjustlight = null;
        target.putView = null;
        target.bindGatewayName = null;
        target.listGateway = null;
        target.dayReverseSb = null;
        target.dayReverse = null;
        target.nightReverseSb = null;
        target.nightReverse = null;

        // Listeners are removed through the kept views because the activity fields above are
        // already null. Each listener holds the activity, so detaching it also releases that
        // reference from the views.
        quiteView.setOnClickListener(null);
        quiteView = null;
        upsettingView.setOnClickListener(null);
        upsettingView = null;
        listDevicenameView.setOnClickListener(null);
        listDevicenameView = null;
        listDevicetypeView.setOnClickListener(null);
        listDevicetypeView = null;
        collectView.setOnClickListener(null);
        collectView = null;
        timerView.setOnClickListener(null);
        timerView = null;
        studyView.setOnClickListener(null);
        studyView = null;
        speedView.setOnClickListener(null);
        speedView = null;
        delremoteView.setOnClickListener(null);
        delremoteView = null;
        verticaldeviceView.setOnClickListener(null);
        verticaldeviceView = null;
        otaView.setOnClickListener(null);
        otaView = null;
        adjustlightView.setOnClickListener(null);
        adjustlightView = null;
    }
}
