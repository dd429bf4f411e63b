/*
 * Three-step limit-setting screen. Opening it posts the setting command and clears the
 * SettingFinish preference. Each press of the setting button moves type from 1 to 2 to 3, changes
 * which jog buttons are shown, and posts the confirm command at steps 2 and 3. Up, down and pause
 * send plain commands while type is 1 and the night variants otherwise. A two-second poll of the
 * setting-context command runs from every onResume to the next onPause, and quit closes the screen
 * only once SettingFinish is true.
 */
package com.gartalin.smartcur.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gartalin.mesh.DataCommon;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.app.APP;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.utils.RxBus;
import com.valroLio.ControlEvent;

import es.dmoral.toasty.Toasty;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SettingRiLightContentActivity extends AppCompatActivity {


    @BindView(R.id.setting)
    ImageView setting;
    @BindView(R.id.quite)
    ImageView quite;
    @BindView(R.id.pause)
    ImageView pause;
    @BindView(R.id.up)
    ImageView up;
    @BindView(R.id.down)
    ImageView down;
    @BindView(R.id.deviceNameTx)
    TextView deviceNameTx;
    /**
     * Step counter driven by the setting button. It starts from the type extra, and a value
     * outside 1 to 3 makes the setting button do nothing.
     */
    private int type;
    private Snackbar snackbar;
    @BindView(R.id.ll)
    LinearLayout ll;
    boolean isSetting;
    private Subscription subscribe;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        APP.getInstance().addActivity(this);
        setContentView(R.layout.activity_setting_rilightupcontent);
        ButterKnife.bind(this);
        type = getIntent().getIntExtra("type", 0);

        // Built once with indefinite length and closed only by its action button; showSnakeBar
        // reuses it by changing its text.
        snackbar = Snackbar.make(ll, "snackbar", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("i know!", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });

        initView();
    }

    void showSnakeBar(String msg) {
        snackbar.setText(msg);
        snackbar.show();
    }

    private void initView() {
        RxBus.getInstance().post(new ControlEvent(DataCommon.getSettingData()));
        // Clearing the flag here means quit is refused until SettingFinish is set to true again.
        GlobalCache.getInstance().getSharedPreferences().edit().putBoolean("SettingFinish", false).apply();
    }


    public static void start(Context context, int type) {
        Intent starter = new Intent(context, SettingRiLightContentActivity.class);
        starter.putExtra("type", type);
        context.startActivity(starter);
    }

    public void unsubscribeRx() {
        if (subscribe != null && !subscribe.isUnsubscribed()) {
            subscribe.unsubscribe();
        }
    }

    public void registRx() {
        if (subscribe != null && !subscribe.isUnsubscribed()) {
            subscribe.unsubscribe();
        }
        subscribe = Observable.interval(2, TimeUnit.SECONDS).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Subscriber<Long>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Long aLong) {
                        RxBus.getInstance().post(new ControlEvent(DataCommon.getSettingContextData()));
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The poll restarts on every resume, not only after a jog.
        registRx();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unsubscribeRx();
    }

    @OnClick({R.id.setting, R.id.quite, R.id.pause, R.id.up, R.id.down})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.setting:
                if (type == 1) {
                    // Step 1 to 2: only up stays visible, and no confirm is sent yet.
                    type = 2;
                    up.setVisibility(View.VISIBLE);
                    pause.setVisibility(View.INVISIBLE);
                    down.setVisibility(View.INVISIBLE);
                } else if (type == 2) {
                    // Step 2 to 3: the confirm command is posted and only down stays visible.
                    type = 3;
                    down.setVisibility(View.VISIBLE);
                    pause.setVisibility(View.INVISIBLE);
                    up.setVisibility(View.INVISIBLE);
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getSetinngYesData()));
                } else if (type == 3) {
                    // Step 3: a further confirm is posted and the screen closes.
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getSetinngYesData()));
                    finish();
                }

                break;
            case R.id.quite:
                // The flag is read with default false, so a preference never written also blocks
                // leaving.
                if (!GlobalCache.getInstance().getSharedPreferences().getBoolean("SettingFinish", false)) {
                    Toasty.error(this, getString(R.string.limitnofinish)).show();
                } else {
                    finish();
                }
                break;
            case R.id.pause:
                // Example: type 1 sends getPauseData; type 2, 3 or any other value sends
                // getPauseNightData.
                if (type == 1) {
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getPauseData()));
                } else {
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getPauseNightData()));
                }
                break;
            case R.id.up:
                // Moving up shows pause and down again, undoing the hiding done when the step
                // changed.
                pause.setVisibility(View.VISIBLE);
                down.setVisibility(View.VISIBLE);
                if (type == 1) {
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getUpData()));
                } else {
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getUpNightData()));
                }

                break;
            case R.id.down:

                pause.setVisibility(View.VISIBLE);
                up.setVisibility(View.VISIBLE);
                if (type == 1) {
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getDownData()));
                } else {
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getDownNightData()));
                }
                break;
        }
    }
}
