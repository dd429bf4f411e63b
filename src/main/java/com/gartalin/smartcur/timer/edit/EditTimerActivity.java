/*
 * Screen for creating or changing a curtain timer and pushing it both to the curtains and to the
 * cloud. onCreate fills the hour and minute wheels and wires the repeat and target radios. In edit
 * mode it loads the chosen timer into the controls through showTimer. The add button runs
 * addTimer, which gathers the target devices and reserves a timer number per device. It then
 * writes a frame to each curtain through writeTimer, sends the cloud requests one after another,
 * and closes on full success. selectedDevice, selectedGroup and editing carry the state shared
 * between the pickers, showTimer and addTimer.
 */
package com.gartalin.smartcur.timer.edit;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.gartalin.mesh.DataCommon;
import com.gartalin.mesh.MushSceneControl;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.app.APP;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.group.GroupListPresenter;
import com.gartalin.smartcur.main.MyBleManager;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.gartalin.smartcur.model.Group;
import com.gartalin.smartcur.model.Timer;
import com.gartalin.smartcur.timer.TimerFragment;
import com.gartalin.smartcur.weight.WheelView;
import com.gartalin.utils.RxBus;
import com.valroLio.MQTTEvent;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Adds a timer: hour and minute on the wheels, repeat days or once, position and angle, for one
 * device or for every device of a group, each written to the curtain and sent with
 * EditTimerPresenter.addTimer. Timer numbers are taken from 1 up, skipping those in
 * TimerFragment.timerList, which TimerFragment sets before it opens this screen; TimerFragment
 * reloads its list when it resumes. Opened for one timer of that list, it edits that timer instead.
 */
public class EditTimerActivity extends RxAppCompatActivity {

    @BindView(R.id.cancel_btn)
    ImageButton cancelBtn;
    @BindView(R.id.title_tx)
    TextView titleTx;
    @BindView(R.id.add_btn)
    Button addBtn;
    @BindView(R.id.frameLayout5)
    FrameLayout frameLayout5;
    @BindView(R.id.hour_wheel_view)
    WheelView hourWheelView;
    @BindView(R.id.min_wheel_view)
    WheelView minWheelView;
    @BindView(R.id.repeat)
    RadioButton repeat;
    @BindView(R.id.once)
    RadioButton once;
    @BindView(R.id.rg)
    RadioGroup rg;
    @BindView(R.id.day_sun_text)
    TextView daySunText;
    @BindView(R.id.day_mon_text)
    TextView dayMonText;
    @BindView(R.id.day_tue_text)
    TextView dayTueText;
    @BindView(R.id.day_wed_text)
    TextView dayWedText;
    @BindView(R.id.day_thu_text)
    TextView dayThuText;
    @BindView(R.id.day_fri_text)
    TextView dayFriText;
    @BindView(R.id.day_sat_text)
    TextView daySatText;
    @BindView(R.id.repeat_ll)
    LinearLayout repeatLl;
    @BindView(R.id.selectDevice)
    TextView selectDevice;
    @BindView(R.id.curPos)
    SeekBar curPos;
    @BindView(R.id.rate)
    LinearLayout rate;
    @BindView(R.id.currangle)
    SeekBar currangle;
    @BindView(R.id.ll_rangle)
    LinearLayout llRangle;
    @BindView(R.id.rate_tx)
    TextView rateTx;
    @BindView(R.id.angle_tx)
    TextView angleTx;
    @BindView(R.id.group)
    RadioButton group;
    @BindView(R.id.device)
    RadioButton device;
    @BindView(R.id.rg_device)
    RadioGroup rgDevice;

    @BindString(R.string.success)
    String success;
    @BindString(R.string.failed)
    String failed;

    /**
     * Builds the add and update requests sent for each target device.
     */
    private EditTimerPresenter presenter;
    /**
     * Used both to list groups for the picker and to load a group's devices in addTimer.
     */
    private GroupListPresenter groupListPresenter;
    /**
     * The picked target. addTimer uses only the one matching the checked device or group radio,
     * and the rgDevice listener clears both when that choice changes.
     */
    private Device selectedDevice;
    private Group selectedGroup;
    /** The timer being edited, or null when adding. */
    private Timer editing;

    /**
     * TimerFragment opens it with (0, 1) to add a timer, and with (i, 2) to edit the timer at
     * index i of TimerFragment.timerList (cloud timer ids are text, so the list's index stands in
     * for the id).
     */
    public static void start(Context context, int timerSetId, int type) {
        Intent starter = new Intent(context, EditTimerActivity.class);
        // onCreate reads this type; any value other than 2, including a missing extra, means add.
        starter.putExtra("timerSetId", timerSetId);
        starter.putExtra("type", type);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_timer);
        APP.getInstance().addActivity(this);
        ButterKnife.bind(this);
        presenter = new EditTimerPresenter();
        groupListPresenter = new GroupListPresenter();

        // Entries run 00..23 and 00..59, so a wheel position equals its value, and addTimer reads
        // getPosition as the hour and minute.
        hourWheelView.setDatas(numbers(24));
        minWheelView.setDatas(numbers(60));
        Calendar now = Calendar.getInstance();
        // Add mode starts at the current time; in edit mode showTimer overrides it.
        hourWheelView.setCurrentItem(now.get(Calendar.HOUR_OF_DAY));
        minWheelView.setCurrentItem(now.get(Calendar.MINUTE));

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                repeatLl.setVisibility(repeat.isChecked() ? View.VISIBLE : View.GONE);
            }
        });
        repeatLl.setVisibility(repeat.isChecked() ? View.VISIBLE : View.GONE);

        rgDevice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Switching between device and group drops the previous pick, so addTimer never
                // uses a target chosen under the other mode.
                selectedDevice = null;
                selectedGroup = null;
                selectDevice.setText(R.string.screens_select);
            }
        });

        // One listener class serves both bars: the position label gets a % suffix and the angle
        // label shows a bare number.
        curPos.setOnSeekBarChangeListener(new ValueListener(rateTx, "%"));
        currangle.setOnSeekBarChangeListener(new ValueListener(angleTx, ""));
        rateTx.setText(curPos.getProgress() + "%");
        angleTx.setText(String.valueOf(currangle.getProgress()));
        if (getIntent().getIntExtra("type", 1) == 2) {
            // The index must still be valid in TimerFragment.timerList, which TimerFragment fills
            // before opening this screen.
            showTimer(TimerFragment.timerList.get(getIntent().getIntExtra("timerSetId", 0)));
        }
    }

    /**
     * Edit mode: the wheels, days, position and angle show the timer, and its curtain is chosen.
     */
    private void showTimer(Timer timer) {
        // Set first, so addTimer takes the update path and keeps this timer's number and status.
        editing = timer;
        hourWheelView.setCurrentItem(timer.hour);
        minWheelView.setCurrentItem(timer.min);
        // A non-zero day mask means the timer repeats.
        repeat.setChecked(timer.repeatDay != 0);
        TextView[] days = {daySunText, dayMonText, dayTueText, dayWedText, dayThuText, dayFriText, daySatText};
        for (int i = 0; i < days.length; i++) {
            // onClick toggles a day, so this relies on every day starting unselected; bit i maps
            // to days[i], e.g. mask 0b0000110 selects Monday and Tuesday.
            if ((timer.repeatDay & 1 << i) != 0) onClick(days[i]);
        }
        curPos.setProgress(timer.rate);
        currangle.setProgress(timer.angle);
        // The curtain is found by mac among this user's stored devices; if none matches,
        // selectedDevice stays null and the label keeps its text.
        selectedDevice = SQLite.select().from(Device.class)
                .where(Device_Table.user_email.eq(GlobalCache.getInstance().getUser().email))
                .and(Device_Table.device_mac.eq(timer.mac))
                .querySingle();
        if (selectedDevice != null) selectDevice.setText(selectedDevice.name);
    }

    private static List<String> numbers(int count) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Two digits, so 5 becomes 05.
            list.add(i < 10 ? "0" + i : String.valueOf(i));
        }
        return list;
    }

    @OnClick({R.id.cancel_btn, R.id.add_btn, R.id.day_sun_text, R.id.day_mon_text, R.id.day_tue_text, R.id.day_wed_text,
            R.id.day_thu_text, R.id.day_fri_text, R.id.day_sat_text, R.id.selectDevice})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_btn:
                addTimer();
                break;
            case R.id.selectDevice:
                // Which list opens depends on the group radio; both dialogs store their pick and
                // show its name on this label.
                if (group.isChecked()) {
                    chooseGroup();
                } else {
                    chooseDevice();
                }
                break;
            case R.id.day_sun_text:
            case R.id.day_mon_text:
            case R.id.day_tue_text:
            case R.id.day_wed_text:
            case R.id.day_thu_text:
            case R.id.day_fri_text:
            case R.id.day_sat_text:
                // The selected flag is the day state read by getRepeatDay and toggled by
                // showTimer; the grey background only displays it.
                view.setSelected(!view.isSelected());
                view.setBackgroundColor(view.isSelected() ? Color.LTGRAY : Color.TRANSPARENT);
                break;
            case R.id.cancel_btn:
            default:
                // The close button and any other bound id finish the screen.
                finish();
                break;
        }
    }

    private void chooseDevice() {
        // Lists all of this user's stored devices; with none, the dialog opens empty and the
        // selection stays unchanged.
        final List<Device> devices = SQLite.select().from(Device.class)
                .where(Device_Table.user_email.eq(GlobalCache.getInstance().getUser().email))
                .queryList();
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = devices.get(i).name;
        }
        new AlertDialog.Builder(this).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedDevice = devices.get(which);
                selectDevice.setText(selectedDevice.name);
            }
        }).show();
    }

    private void chooseGroup() {
        // Groups come from the local database through the presenter, in the order it returns them.
        final List<Group> groups = groupListPresenter.getGroupListFromSQL();
        String[] names = new String[groups.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = groups.get(i).name;
        }
        new AlertDialog.Builder(this).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedGroup = groups.get(which);
                selectDevice.setText(selectedGroup.name);
            }
        }).show();
    }

    /**
     * Bit 0 is Sunday up to bit 6 Saturday; once gives 0.
     */
    private int getRepeatDay() {
        // Once ignores any selected days, so switching to once after picking days still gives 0.
        if (once.isChecked()) return 0;
        TextView[] days = {daySunText, dayMonText, dayTueText, dayWedText, dayThuText, dayFriText, daySatText};
        int repeatDay = 0;
        for (int i = 0; i < days.length; i++) {
            // Sunday and Saturday selected give 1 | 64 = 65.
            if (days[i].isSelected()) repeatDay |= 1 << i;
        }
        return repeatDay;
    }

    private boolean isTimerIdUsed(int timerId) {
        // Reads the static list that TimerFragment keeps, so that list must be filled before this
        // screen runs.
        for (Timer timer : TimerFragment.timerList) {
            if (timer.timer_id == timerId) return true;
        }
        return false;
    }

    private void addTimer() {
        List<Device> targets = new ArrayList<>();
        // Device mode needs a picked device; group mode expands the picked group into its stored
        // devices by set_id.
        if (device.isChecked() && selectedDevice != null) {
            targets.add(selectedDevice);
        } else if (group.isChecked() && selectedGroup != null) {
            targets.addAll(groupListPresenter._getDeviceListFromSQL(selectedGroup.set_id));
        }
        // Nothing picked, or a group with no devices, stops here before any frame or request is
        // sent.
        if (targets.isEmpty()) {
            Toasty.warning(this, getString(R.string.chooseone)).show();
            return;
        }
        // The wheel position is the value, because the wheels hold 00..23 and 00..59.
        final int hour = hourWheelView.getPosition();
        final int min = minWheelView.getPosition();
        final int repeatDay = getRepeatDay();
        final int rateValue = curPos.getProgress();
        final int angle = currangle.getProgress();
        // One free timer number per device; an edited timer keeps its own.
        final List<Integer> timerIds = new ArrayList<>();
        int timerId = 1;
        for (int i = 0; i < targets.size(); i++) {
            while (isTimerIdUsed(timerId)) timerId++;
            // In edit mode timerId++ is not evaluated, so every target gets the edited timer's own
            // number.
            timerIds.add(editing != null ? editing.timer_id : timerId++);
        }
        // An edit keeps the timer's current status, while a new timer starts at 1.
        final int status = editing != null ? editing.status : 1;
        final List<Device> devices = targets;
        for (int i = 0; i < devices.size(); i++) {
            // Frames go out to every device before any cloud call, and they stay in place if a
            // call later fails. setTimer gets 3 when status is 1 and 4 otherwise.
            writeTimer(devices.get(i).device_mac, DataCommon.setTimer(status == 1 ? 3 : 4, timerIds.get(i), hour, min, repeatDay, rateValue, angle, status));
        }
        // concatMap runs the requests one at a time in device order. toList waits for all of them,
        // so onNext fires once, and only when every request has succeeded.
        Observable.range(0, devices.size())
                .concatMap(new Func1<Integer, Observable<Timer>>() {
                    @Override
                    public Observable<Timer> call(Integer i) {
                        Device d = devices.get(i);
                        if (editing != null) {
                            // An edit keeps the existing cloud id and timer number.
                            return presenter._updateTimer(editing.set_id, editing.timer_id, status, rateValue, hour, min, repeatDay, d.did, d.device_mac, angle);
                        }
                        // New timers are sent with status 1 and the number reserved for this
                        // device's index.
                        return presenter.addTimer(timerIds.get(i), 1, rateValue, hour, min, repeatDay, d.did, d.device_mac, angle);
                    }
                })
                .toList()
                .compose(this.<List<Timer>>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Timer>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any failed request ends the chain here; devices already written keep
                        // their frames, and the screen stays open.
                        Toasty.error(EditTimerActivity.this, failed).show();
                    }

                    @Override
                    public void onNext(List<Timer> timers) {
                        Toasty.success(EditTimerActivity.this, success).show();
                        // Closing returns to TimerFragment, which reloads its list when it
                        // resumes.
                        finish();
                    }
                });
    }

    /**
     * Writes a timer frame to the curtain as TimerFragment does: over BLE when the curtain is in
     * range (the clock first, then the timer), otherwise through the gateway.
     */
    private void writeTimer(String mac, byte[] frame) {
        // BLE handles are cached by mac, so a curtain with no cached handle has no entry here and
        // goes through the gateway.
        BleDevice bleDevice = GlobalCache.getInstance().getBleDevice().get(mac);
        if (BleManager.getInstance().isBlueEnable() && bleDevice != null) {
            // One connection sends the clock frame first and then the timer frame.
            MyBleManager.getInstance().connectAndSendData(null, bleDevice, true, DataCommon.updateDeviceTime(), frame);
        } else {
            // Otherwise the frame is wrapped in a MushSceneControl and posted on the RxBus as an
            // MQTTEvent for this one mac.
            MushSceneControl control = new MushSceneControl();
            control.rate = frame;
            control.angle = frame;
            RxBus.getInstance().post(new MQTTEvent(Collections.singletonList(mac), Collections.singletonList(control)));
        }
    }

    /**
     * Shows a seek bar's value, with a suffix, in a text view.
     */
    private static class ValueListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * The label and suffix are fixed per bar, and each bar gets its own instance.
         */
        private final TextView textView;
        private final String suffix;

        ValueListener(TextView textView, String suffix) {
            this.textView = textView;
            this.suffix = suffix;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Runs whenever the value changes, whether by touch or by setProgress; 40 with suffix
            // % shows 40%.
            textView.setText(progress + suffix);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
