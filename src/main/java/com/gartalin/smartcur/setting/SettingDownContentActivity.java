/*
 * Second step of setting the travel limits. The user jogs the motor with up, down and pause, and
 * each press is posted as a ControlEvent on RxBus; the setting button confirms the limit. The type
 * extra passed through start decides which jog buttons show at first, and the first jog shows the
 * hidden ones. While jogging, registRx posts the setting-context command every two seconds, and
 * isRegistRx and isPause decide whether onResume restarts that poll and which command up and down
 * send. Confirming also clears this device's stored favourites, both locally and on the server.
 */
package com.gartalin.smartcur.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gartalin.mesh.DataCommon;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.app.APP;
import com.gartalin.smartcur.base.GizHttpMethod;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.model.Collect;
import com.gartalin.smartcur.model.Collect_Table;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.gartalin.utils.RxBus;
import com.valroLio.ControlEvent;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SettingDownContentActivity extends AppCompatActivity {


    @BindView(R.id.setting)
    TextView setting;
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
     * Decides which buttons initView hides: 1 hides up and pause, 2 hides pause and down, and any
     * other value, including the default 0, leaves every button shown.
     */
    private int type;
    boolean isSetting;
    private Subscription subscribe;
    /**
     * True while the two-second poll should run. The first up or down press sets it and pause
     * clears it, so onPause can stop the poll without losing whether onResume should start it
     * again.
     */
    boolean isRegistRx;
    /**
     * Once pause is pressed this stays true for the rest of the screen's life. Up and down then no
     * longer start the poll, and with versionType 2 they send the setting-mode commands instead of
     * the plain ones.
     */
    boolean isPause = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_downcontent);
        APP.getInstance().addActivity(this);
        ButterKnife.bind(this);
        type = getIntent().getIntExtra("type", 0);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped on first launch because isRegistRx starts false; the poll only begins with an up
        // or down press.
        if (isRegistRx) {
            registRx();
        }
    }

    private void initView() {
        Log.e("initView", "initView: " + type);
        // Example: arriving from the up-limit screen after pressing up first gives type 1, so only
        // down is left to jog the other way.
        if (type == 1) {
            up.setVisibility(View.INVISIBLE);
            pause.setVisibility(View.INVISIBLE);
        } else if (type == 2) {
            pause.setVisibility(View.INVISIBLE);
            down.setVisibility(View.INVISIBLE);
        }
    }

    public void unsubscribeRx() {
        if (subscribe != null && !subscribe.isUnsubscribed()) {
            subscribe.unsubscribe();
        }
    }

    public void registRx() {
        // Any running poll is cancelled first, so repeated calls never leave two intervals posting
        // at once.
        if (subscribe != null && !subscribe.isUnsubscribed()) {
            subscribe.unsubscribe();
        }
        // interval gives its first tick after two seconds and then one every two seconds; each
        // tick moves to the main thread before the command is posted.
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


    /**
     * Callers pass the type recorded on the up-limit screen; onCreate reads it back from the type
     * extra.
     */
    public static void start(Context context, int type) {
        Intent starter = new Intent(context, SettingDownContentActivity.class);
        starter.putExtra("type", type);
        context.startActivity(starter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the subscription stops here. isRegistRx keeps its value, so onResume starts the
        // poll again.
        unsubscribeRx();
    }

    @OnClick({R.id.setting, R.id.quite, R.id.pause, R.id.up, R.id.down})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.setting:
                // Waits 100 ms, then posts the confirm command, marks the setting finished (the
                // up-setting screen below lets the user leave again) and opens SettingActivity,
                // clearing this device's favourites.
                quite.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RxBus.getInstance().post(new ControlEvent(DataCommon.getSetinngYesData()));
                        GlobalCache.getInstance().getSharedPreferences().edit().putBoolean("SettingFinish", true).apply();
                        SettingActivity.start(SettingDownContentActivity.this, getString(R.string.setting));
                        delCollect();
                    }
                }, 100);

                break;
            case R.id.quite:
                finish();
                break;
            case R.id.pause:
                // Pausing stops the poll for good: isRegistRx is cleared, so neither onResume nor
                // a later up or down press restarts it.
                isPause = true;
                if (isRegistRx) {
                    isRegistRx = false;
                    unsubscribeRx();
                }
                RxBus.getInstance().post(new ControlEvent(DataCommon.getPauseData()));
                break;
            case R.id.up:
                if (!isSetting) {
                    isSetting = true;
                }
                // The poll starts only on the first jog, and only if pause has not been pressed
                // yet.
                if (!isRegistRx && !isPause) {
                    isRegistRx = true;
                    registRx();
                }
                // Once the motor moves up, pause and down become usable whatever type had hidden
                // them.
                pause.setVisibility(View.VISIBLE);
                down.setVisibility(View.VISIBLE);
                // Example: with versionType 2 and an earlier pause this sends
                // getSettingSettingUpData; any other combination sends getUpData.
                if (DataCommon.versionType == 2 && isPause) {
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getSettingSettingUpData()));
                } else {
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getUpData()));
                }
                break;
            case R.id.down:
                if (!isSetting) {
                    isSetting = true;
                }
                if (!isRegistRx && !isPause) {
                    isRegistRx = true;
                    registRx();
                }
                pause.setVisibility(View.VISIBLE);
                up.setVisibility(View.VISIBLE);
                // Mirrors the up branch: versionType 2 after a pause sends
                // getSettingSettingDownData, otherwise getDownData.
                if (DataCommon.versionType == 2 && isPause) {
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getSettingSettingDownData()));
                } else {
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getDownData()));
                }
                break;
        }
    }

    // 删除本地信息
    private void delCollect() {
        // Favourites are keyed by device MAC and user name; every matching row is loaded and then
        // removed in one deleteAll call.
        List<Collect> collects = SQLite.select().from(Collect.class).
                where(
                        Collect_Table.mac.eq(GlobalCache.getInstance().getDevice().device_mac)
                ).and(
                        Collect_Table.username.eq(GlobalCache.getInstance().getUserName())
                )
                .queryList();
        FlowManager.getModelAdapter(Collect.class).deleteAll(collects);
        // The device row is matched on did and user_email, both taken from GlobalCache; its fav
        // field is then reset to the empty list string "[]".
        Device device = SQLite.select().from(Device.class).where(
                Device_Table.did.eq(GlobalCache.getInstance().getDevice().did)
        ).and(
                Device_Table.user_email.eq(GlobalCache.getInstance().getUserName())
        ).querySingle();
        device.fav = "[]";
        FlowManager.getModelAdapter(Device.class).update(device);
        // The local row is updated first, then the same values go to the server.
        saveToNet(device);
    }

    private void saveToNet(Device device) {
        // The request runs on the io scheduler; deviceType is joined with an empty string to send
        // it as text, and the response body is not read.
        GizHttpMethod.getInstance().
                updateDevicInfo(device.did, device.name, device.deviceType + "",
                        device.fav)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ResponseBody>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                    }
                });
    }
}
