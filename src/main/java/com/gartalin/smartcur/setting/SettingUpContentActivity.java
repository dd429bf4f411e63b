/*
 * First step of setting the travel limits. On open it posts the setting command and clears
 * SettingFinish, then lets the user jog the motor with up, down and pause posted on RxBus. The
 * first up or down press sets isSetting, records the direction in type (1 for up, 2 for down) and
 * starts a two-second poll of the setting-context command, which pause stops for good. Confirming
 * is only allowed after such a press: after 100 ms it posts the confirm command and opens
 * SettingDownContentActivity with type. Back and quit both show a warning instead of closing until
 * SettingFinish is true.
 */
package com.gartalin.smartcur.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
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

public class SettingUpContentActivity extends AppCompatActivity {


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
    private int type;
    private Snackbar snackbar;
    @BindView(R.id.ll)
    LinearLayout ll;
    /**
     * Handle of the current poll; null until registRx first runs.
     */
    private Subscription subscribe;

    /**
     * Becomes true on the first up or down press and stays true; the setting button checks it
     * before allowing the next step.
     */
    boolean isSetting;
    /**
     * Once pause is pressed this stays true, so later jogs do not restart the poll, and with
     * versionType 2 they send the setting-mode commands instead of the plain ones.
     */
    boolean isPause = false;
    boolean isRegistRx = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        APP.getInstance().addActivity(this);
        setContentView(R.layout.activity_setting_upcontent);
        ButterKnife.bind(this);
        type = getIntent().getIntExtra("type", 0);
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
        GlobalCache.getInstance().getSharedPreferences().edit().putBoolean("SettingFinish", false).apply();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back key-down is always consumed here, so the default back handling never runs; other
        // keys go to the superclass.
        boolean b;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Default false means the warning also shows if SettingFinish was never written.
            if (!GlobalCache.getInstance().getSharedPreferences().getBoolean("SettingFinish", false)) {
                Toasty.warning(this, getString(R.string.limitnofinish)).show();
            } else {
                finish();
            }
            b = true;
        } else {
            b = super.onKeyDown(keyCode, event);
        }
        return b;
    }

    public static void start(Context context, int type) {
        Intent starter = new Intent(context, SettingUpContentActivity.class);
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
        // The poll is restarted here if an up/down press had started it before a pause.
        super.onResume();
        if (isRegistRx) {
            registRx();
        }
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
                if (isSetting) {

                    // After 100 ms the confirm command is posted and the next screen opens; finish
                    // is not called, so this screen stays beneath it.
                    quite.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RxBus.getInstance().post(new ControlEvent(DataCommon.getSetinngYesData()));
                            SettingDownContentActivity.start(SettingUpContentActivity.this, type);
                        }
                    }, 100);

                } else {
                    // Without an earlier up or down press, confirming only shows an error toast.
                    Toasty.error(this, getString(R.string.chooselimit)).show();
                }
                break;
            case R.id.quite:
                if (!GlobalCache.getInstance().getSharedPreferences().getBoolean("SettingFinish", false)) {
                    Toasty.warning(this, getString(R.string.limitnofinish)).show();
                } else {
                    finish();
                }
                break;
            case R.id.pause:

                // Clearing isRegistRx here also stops onResume from restarting the poll.
                if (isRegistRx) {
                    isRegistRx = false;
                    unsubscribeRx();
                }
                isPause = true;
                RxBus.getInstance().post(new ControlEvent(DataCommon.getPauseData()));
                break;
            case R.id.up:
                if (!isSetting) {
                    isSetting = true;
                    // Only the first direction sets type; later presses the other way keep it.
                    // Example: up then down leaves type 1, so the down-limit screen shows only
                    // down.
                    type = 1;
                }
                // The poll starts on the first jog unless pause came first.
                if (!isRegistRx && !isPause) {
                    isRegistRx = true;
                    registRx();
                }
                // Example: with versionType 2 after a pause this sends getSettingSettingUpData,
                // otherwise getUpData.
                if (DataCommon.versionType == 2 && isPause) {
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getSettingSettingUpData()));
                } else {
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getUpData()));
                }

                break;
            case R.id.down:
                if (!isSetting) {
                    isSetting = true;
                    // Example: pressing down first gives type 2, so the next screen shows only the
                    // up button.
                    type = 2;
                }

                if (!isRegistRx && !isPause) {
                    isRegistRx = true;
                    registRx();
                }
                // Same choice as for up: versionType 2 after a pause sends
                // getSettingSettingDownData, otherwise getDownData.
                if (DataCommon.versionType == 2 && isPause) {
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getSettingSettingDownData()));
                } else {
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getDownData()));
                }
                break;
        }
    }
}
