/*
 * Screen that adds one timer to the device held in GlobalCache and then sends and saves it.
 * onCreate binds the views, seeds hour and min from the current clock, and keeps the on/off and
 * percentage panels in step with the on/off radio. The OK button runs addTimer, which builds a
 * Timer from the shared hour and min fields and the widgets. It posts the clock frame and, 200 ms
 * later, the timer frame on the RxBus, then calls the cloud. The Timer is inserted locally and the
 * screen closed only when the cloud reply carries an id.
 */
package com.gartalin.smartcur.setting;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gartalin.mesh.DataCommon;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.app.APP;
import com.gartalin.smartcur.base.GizHttpMethod;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Timer;
import com.gartalin.smartcur.model.Timer_Table;
import com.gartalin.smartcur.weight.SwitchButton;
import com.gartalin.utils.RxBus;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;
import com.valroLio.ControlEvent;

import es.dmoral.toasty.Toasty;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Adds a timer to the current device (GlobalCache.getDevice()): a time, repeat days (none means
 * once), and either open/close (the switch) or a position in percent. The timer frame goes to the
 * device as a ControlEvent, built with DataCommon.setTimer as TimerFragment builds it, and the
 * timer is saved with GizHttpMethod.addScheduler, then stored as a Timer row under the cloud's id,
 * where getFreeTimerId finds it.
 */
public class TimerActivity extends RxAppCompatActivity {

    @BindView(R.id.quite)
    ImageView quite;
    @BindView(R.id.deviceNameTx)
    TextView deviceNameTx;
    @BindView(R.id.setting)
    ImageView setting;
    @BindView(R.id.timeView)
    TextView timeView;
    @BindView(R.id.onoffRadio)
    RadioButton onoffRadio;
    @BindView(R.id.percentageRadio)
    RadioButton percentageRadio;
    @BindView(R.id.repeatRadioGroup)
    RadioGroup repeatRadioGroup;
    @BindView(R.id.switchButton)
    SwitchButton switchButton;
    @BindView(R.id.onoff)
    LinearLayout onoff;
    @BindView(R.id.prgTx)
    TextView prgTx;
    @BindView(R.id.percentage)
    LinearLayout percentage;
    @BindView(R.id.seekbar)
    SeekBar seekBar;
    @BindView(R.id.ok_btn)
    Button okBtn;

    /**
     * Taken from GlobalCache in onCreate; its name, mac and did feed the header, the local timer
     * lookup, the frames and the cloud call.
     */
    private Device device;
    /**
     * Chosen time in 24-hour form, seeded from the clock and replaced by the picker; addTimer
     * copies both values into the Timer.
     */
    private int hour;
    private int min;

    /**
     * Takes no extras: the target device is whatever GlobalCache holds when onCreate runs.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, TimerActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);
        APP.getInstance().addActivity(this);
        ButterKnife.bind(this);
        // GlobalCache must already hold a device, since the next line reads its name.
        device = GlobalCache.getInstance().getDevice();
        deviceNameTx.setText(device.name);
        Calendar now = Calendar.getInstance();
        // HOUR_OF_DAY gives 0..23, matching the 24-hour picker opened from the time label.
        hour = now.get(Calendar.HOUR_OF_DAY);
        min = now.get(Calendar.MINUTE);
        showTime();
        // The listener fires on uncheck as well as on check, so showMode follows every change of
        // this radio.
        onoffRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showMode();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prgTx.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // No change event fires for the bar's starting value, so the label is set once here;
        // afterwards the listener above keeps it in step while dragging.
        prgTx.setText(seekBar.getProgress() + "%");
        // Run once so the panels match the radio's initial state before any change event.
        showMode();
    }

    private void showTime() {
        // Locale.US keeps Latin digits; hour 7 and min 5 show as 07:05.
        timeView.setText(String.format(Locale.US, "%02d:%02d", hour, min));
    }

    private void showMode() {
        onoff.setVisibility(onoffRadio.isChecked() ? View.VISIBLE : View.GONE);
        percentage.setVisibility(onoffRadio.isChecked() ? View.GONE : View.VISIBLE);
    }

    @OnClick({R.id.quite, R.id.timeView, R.id.ok_btn})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.timeView:
                // Opens in 24-hour mode at the current choice; the listener stores the new time
                // and redraws the label.
                new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        hour = hourOfDay;
                        min = minute;
                        showTime();
                    }
                }, hour, min, true).show();
                break;
            case R.id.ok_btn:
                addTimer();
                break;
            case R.id.quite:
            // The back arrow and any other bound id close the screen.
            default:
                finish();
                break;
        }
    }

    /**
     * Bit i of the repeat days is the i-th day box, Sunday first; 0 means once.
     */
    private int getRepeatDay() {
        int repeatDay = 0;
        // The index counts every child, so a child that is not a CompoundButton still takes a bit
        // position; with the second and fourth boxes checked the result is 0b1010, which is 10.
        for (int i = 0; i < repeatRadioGroup.getChildCount(); i++) {
            View child = repeatRadioGroup.getChildAt(i);
            if (child instanceof CompoundButton && ((CompoundButton) child).isChecked()) {
                repeatDay |= 1 << i;
            }
        }
        return repeatDay;
    }

    /**
     * The lowest timer number from 1 up that this device's stored timers do not use.
     */
    private int getFreeTimerId() {
        // Reads only this user's local rows for this device's mac, so timers stored under other
        // macs do not block a number.
        List<Timer> timers = SQLite.select().from(Timer.class)
                .where(Timer_Table.user_email.eq(GlobalCache.getInstance().getUser().email))
                .and(Timer_Table.mac.eq(device.device_mac))
                .queryList();
        int id = 1;
        boolean used = true;
        // Each time the current id is found, the scan restarts with the next one: stored ids {1,
        // 2, 4} find 1 and 2 taken, then 3 free, so 3 is returned; with no rows the answer is 1.
        while (used) {
            used = false;
            for (Timer t : timers) {
                if (t.timer_id == id) {
                    used = true;
                    id++;
                    break;
                }
            }
        }
        return id;
    }

    private void addTimer() {
        final Timer timer = new Timer();
        timer.user = GlobalCache.getInstance().getUser();
        timer.timer_id = getFreeTimerId();
        // New timers start with status 1, and the angle is fixed at 0 on this screen.
        timer.status = 1;
        timer.hour = hour;
        timer.min = min;
        timer.repeatDay = getRepeatDay();
        // On/off mode stores 100 for a checked switch and 0 for an unchecked one; percentage mode
        // stores the seek bar value, e.g. 40.
        timer.rate = onoffRadio.isChecked() ? (switchButton.isChecked() ? 100 : 0) : seekBar.getProgress();
        timer.angle = 0;
        timer.device_code = device.did;
        timer.mac = device.device_mac;

        // Clock first, then the timer itself, 200 ms apart as TimerFragment writes them.
        RxBus.getInstance().post(new ControlEvent(DataCommon.updateDeviceTime()));
        // A Handler, not okBtn.postDelayed, so the frame still goes out if the screen closes first.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Built from the Timer's own fields, so the frame and the saved record carry the
                // same number, time, days and rate.
                RxBus.getInstance().post(new ControlEvent(DataCommon.setTimer(3, timer.timer_id, timer.hour, timer.min, timer.repeatDay, timer.rate, timer.angle, 1)));
            }
        }, 200);

        // The frames are already posted before this call, whatever the cloud answers. The request
        // runs on an io thread and its callbacks on the main thread so Toasty and finish can touch
        // the UI. bindUntilEvent drops the reply once the activity is destroyed, so no row is
        // inserted then.
        GizHttpMethod.getInstance().addScheduler(device.did, timer)
                .compose(this.<ResponseBody>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ResponseBody>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // On a cloud failure nothing is stored locally and the screen stays open
                        // for another try.
                        Toasty.error(TimerActivity.this, getString(R.string.failed)).show();
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        try {
                            // The reply body can be read only once; its id becomes set_id, the key
                            // the cloud uses for this timer.
                            timer.set_id = new JSONObject(responseBody.string()).getString("id");
                        } catch (Exception e) {
                            Toasty.error(TimerActivity.this, getString(R.string.failed)).show();
                            // A reply without a readable id stops here, so no local row is written
                            // without a set_id.
                            return;
                        }
                        // Stored only after set_id is filled, so getFreeTimerId sees this number
                        // on the next add.
                        FlowManager.getModelAdapter(Timer.class).insert(timer);
                        Toasty.success(TimerActivity.this, getString(R.string.success)).show();
                        finish();
                    }
                });
    }
}
