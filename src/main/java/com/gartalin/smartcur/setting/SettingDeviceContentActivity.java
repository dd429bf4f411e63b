/*
 * Drives a device through a manual setting session over Bluetooth LE, sending every command as a
 * ControlEvent on RxBus. On create it subscribes to a status characteristic of the current BLE
 * device. Its first callback, success or failure, posts the setting command and starts a 2-second
 * poll that onPause stops and onResume restarts. A vertical seek bar centred at 50 works as a
 * spring-back lever: crossing 55 or 45 sends one up or down command, and releasing sends pause and
 * recentres. Leaving the screen opens SettingActivity and clears the device's favourites locally
 * and on the server; if the status bit was never seen, a confirmation dialog comes first.
 */
package com.gartalin.smartcur.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gartalin.mesh.DataCommon;
import com.gartalin.mesh.MeshAgreement;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.app.APP;
import com.gartalin.smartcur.base.GizHttpMethod;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.model.Collect;
import com.gartalin.smartcur.model.Collect_Table;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.gartalin.smartcur.weight.ProgressFragment;
import com.gartalin.utils.RxBus;
import com.base.OnDialogButtonListener;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.valroLio.ControlEvent;
import com.valroLio.PromptDialog;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SettingDeviceContentActivity extends RxAppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnTouchListener {

    private ImageView quite;
    private TextView deviceNameTx;
    private TextView finish;
    /**
     * Set when a status notification carries bit 0x02 in its second-to-last byte. Only the reserve
     * button clears it, and backView reads it to choose between the dialog and leaving directly.
     */
    private boolean isFinish = false;
    private VerticalSeekBar curPos;
    boolean setUpFlag = false;
    boolean setDownFlag = false;
    private ImageView add;
    private ImageView sub;
    private Button reserve_bt;
    /**
     * Tracks which direction's confirm button is showing: 0 none, 1 up shown, 2 down shown, 3 one
     * confirm pressed while the other direction was still pending.
     */
    int setType = 0;
    private ImageView setUpOkBt, setDownOkBt;
    /**
     * Set once the up or down direction has been confirmed, so later lever moves in that direction
     * no longer show its confirm button.
     */
    boolean upOkBtflag = false;
    boolean downOkBtflag = false;
    /**
     * isSend lets only one up or down command out per lever push. isRun marks that a command was
     * sent, so releasing the touch schedules the pause.
     */
    boolean isSend = false;
    boolean isRun = false;
    /**
     * The current 2-second poll. registRx replaces it and unsubscribeRx ends it.
     */
    private Subscription subscribe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        APP.getInstance().addActivity(this);
        setContentView(R.layout.activity_device_control);
        // Butter Knife here wires the @OnClick method. The fields below are still looked up with
        // findViewById, so they do not need binding annotations.
        ButterKnife.bind(this);
        type = getIntent().getIntExtra("type", 0);
        quite = findViewById(R.id.quite);
        deviceNameTx = findViewById(R.id.deviceNameTx);
        finish = findViewById(R.id.finish);
        setUpOkBt = findViewById(R.id.set_up_ok_bt);
        add = findViewById(R.id.add);
        curPos = findViewById(R.id.curPos);
        sub = findViewById(R.id.sub);
        setDownOkBt = findViewById(R.id.set_down_ok_bt);
        reserve_bt = findViewById(R.id.reserve_bt);
        // The listener is attached before setProgress(50), so that call reaches onProgressChanged.
        // 50 lies between 45 and 55, though, so nothing is sent.
        curPos.setOnSeekBarChangeListener(this);
        setUpOkBt.setVisibility(View.INVISIBLE);
        setDownOkBt.setVisibility(View.INVISIBLE);
        curPos.setProgress(50);
        curPos.setOnTouchListener(this);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling restarts only after a notify callback has run once; before that, notification()
        // itself starts it.
        if (isNotify) {
            registRx();
        }
    }

    private void initView() {
        notification();
    }


    /**
     * Turns true on the first notify callback, whichever of success or failure it is, and stays
     * true.
     */
    boolean isNotify = false;

    void notification() {
        // Subscribes to the status characteristic of the device held in GlobalCache. The matching
        // stopNotify is in onDestroy.
        BleManager.getInstance().notify(GlobalCache.getInstance().getCurBleDevice(), MeshAgreement.CHARA_SERVERS_CUR().toString(), MeshAgreement.CHARA_STATUS_CUR().toString(), new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                //注册成功
                Log.e("onNotifySuccess", "onNotifySuccess: ");
                // The guard makes the setting command and the poll start happen once, even if both
                // callbacks fire or one fires again.
                if (!isNotify) {
                    isNotify = true;
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getSettingData()));
                    registRx();
                }
            }

            // Failure takes the same path as success, so the session starts even without status
            // notifications; isFinish then simply never becomes true.
            @Override
            public void onNotifyFailure(final BleException exception) {
                //注册失败
                if (!isNotify) {
                    isNotify = true;
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getSettingData()));
                    registRx();
                }
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                //状态变化的返回,data为返回的数据
                Log.e("onCharacteristicChanged", "onCharacteristicChanged: " + HexUtil.formatHexString(data, true));
                // Shorter payloads are skipped to avoid indexing before the array start. For a
                // payload ending 0x03, 0x10, the test is 0x03 & 0x02 = 0x02, so isFinish is set.
                if (data.length >= 2) {
                    int isSetting = data[data.length - 2] & 0x02;
                    Log.e("onCharacteristicChanged", "onCharacteristicChanged: " + isSetting);
                    if (isSetting == 0x02) {
                        isFinish = true;
                    }
                }
            }

        });
    }


    public void unsubscribeRx() {
        if (subscribe != null && !subscribe.isUnsubscribed()) {
            subscribe.unsubscribe();
        }

    }

    /**
     * Unsubscribing any earlier poll first means only one poll runs even when onResume and the
     * notify callback both call this.
     */
    public void registRx() {
        if (subscribe != null && !subscribe.isUnsubscribed()) {
            subscribe.unsubscribe();
        }

        // interval waits 2 seconds before its first tick, ticking on the io scheduler, while
        // delivery happens on the main thread.
        subscribe = Observable.interval(2, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Long>() {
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
     * Puts the int under "type", which onCreate reads back with a default of 0.
     */
    public static void start(Context context, int type) {
        Intent starter = new Intent(context, SettingDeviceContentActivity.class);
        starter.putExtra("type", type);
        context.startActivity(starter);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Polling stops here and is restarted in onResume once the notify callbacks have run.
        unsubscribeRx();
    }

    @Override
    protected void onDestroy() {
        BleManager.getInstance().stopNotify(GlobalCache.getInstance().getCurBleDevice(), MeshAgreement.CHARA_SERVERS_CUR().toString(), MeshAgreement.CHARA_STATUS_CUR().toString());
        super.onDestroy();
    }

    /**
     * Every listed id except the ones handled below, namely quite, falls to the default branch and
     * behaves like finish.
     */
    @OnClick({R.id.quite, R.id.finish, R.id.reserve_bt, R.id.set_down_ok_bt, R.id.sub, R.id.set_up_ok_bt, R.id.add})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.finish:
                backView();
                break;
            case R.id.add:
                // Up and down use different commands by protocol version; any versionType other
                // than 1 or 2 sends nothing.
                if (DataCommon.versionType == 1) {
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getUpData()));
                } else if (DataCommon.versionType == 2) {
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getSettingSettingUpData()));
                }
                break;
            case R.id.sub:

                if (DataCommon.versionType == 1) {

                    RxBus.getInstance().post(new ControlEvent(DataCommon.getDownData()));

                } else if (DataCommon.versionType == 2) {
                    RxBus.getInstance().post(new ControlEvent(DataCommon.getSettingSettingDownData()));
                }
                break;
            case R.id.reserve_bt:
                // Reserve restarts the session: clears the finish status, both confirmations and
                // the pending direction, then sends the reverse command.
                isFinish = false;
                setUpFlag = false;
                setDownFlag = false;
                setType = 0;
                upOkBtflag = false;
                downOkBtflag = false;
                RxBus.getInstance().post(new ControlEvent(DataCommon.getReverseData()));
                break;
            case R.id.set_up_ok_bt:
                RxBus.getInstance().post(new ControlEvent(DataCommon.getSetinngYesData()));
                setUpOkBt.setVisibility(View.INVISIBLE);

                // Confirming up when only up was pending (setType 1) closes it and marks up done.
                // If down was pending (setType 2), setType becomes 3 and neither direction is
                // marked done.
                if (setType == 1) {
                    setType = 0;
                    upOkBtflag = true;
                } else if (setType == 2) {
                    setType = 3;
                }
                showWaitDialog();

                break;
            case R.id.set_down_ok_bt:
                RxBus.getInstance().post(new ControlEvent(DataCommon.getSetinngYesData()));
                setDownOkBt.setVisibility(View.INVISIBLE);
                if (setType == 2) {
                    setType = 0;
                    downOkBtflag = true;
                } else if (setType == 1) {
                    setType = 3;
                }
                showWaitDialog();
                break;

            default:
                backView();
                break;
        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // While isSend is true, further progress changes in the same push are ignored. A drag from
        // 50 through 56 to 80 sends a single up command at 56.
        if (!isSend) {
            int pos = seekBar.getProgress();
            // A dead zone of 46 to 54 around the centre sends nothing, so small movements and the
            // recentring to 50 do not move the device.
            if (pos >= 55) {
                isRun = true;
                // The confirm button appears only when no direction is pending and this direction
                // was not already confirmed.
                if (setType == 0 && !upOkBtflag) {
                    setType = 1;
                    setUpOkBt.setVisibility(View.VISIBLE);
                }
                isSend = true;

                RxBus.getInstance().post(new ControlEvent(DataCommon.getUpData()));
            } else if (pos <= 45) {
                isRun = true;
                if (setType == 0 && !downOkBtflag) {
                    setType = 2;
                    setDownOkBt.setVisibility(View.VISIBLE);

                }
                isSend = true;
                RxBus.getInstance().post(new ControlEvent(DataCommon.getDownData()));
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            onStopTrackingTouch(null);

        }
    };

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Called by the seek bar on release and, when isRun is set, 400 ms after ACTION_UP through
        // the handler; the seekBar argument is unused, so null is passed there.
        isRun = false;

        // Recentring happens while isSend is still true, so the progress change it causes cannot
        // send a command. isSend is cleared only after pause is posted.
        curPos.setProgress(50);

        RxBus.getInstance().post(new ControlEvent(DataCommon.getPauseData()));

        isSend = false;

    }


    private int type;

    /**
     * Deletes every Collect row for the current device's MAC and user, then sets the matching
     * Device row's fav to "[]" and saves it locally before pushing it to the server.
     */
    private void delCollect() {
        List<Collect> collects = SQLite.select().from(Collect.class).where(Collect_Table.mac.eq(GlobalCache.getInstance().getDevice().device_mac)).and(Collect_Table.username.eq(GlobalCache.getInstance().getUserName())).queryList();
        FlowManager.getModelAdapter(Collect.class).deleteAll(collects);
        Device device = SQLite.select().from(Device.class).where(Device_Table.did.eq(GlobalCache.getInstance().getDevice().did)).and(Device_Table.user_email.eq(GlobalCache.getInstance().getUserName())).querySingle();
        device.fav = "[]";
        FlowManager.getModelAdapter(Device.class).update(device);
        saveToNet(device);
    }

    private void saveToNet(Device device) {

        // Sends the device's did, name, type and fav, with deviceType turned into a string. The
        // result and any error are ignored, so the local update stands either way.
        GizHttpMethod.getInstance().updateDevicInfo(device.did, device.name, device.deviceType + "", device.fav).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ResponseBody>() {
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


    private void backView() {

        // Without the finish status the user must confirm in a dialog; cancelling only dismisses
        // it. Submitting does the same as the finished path except that the version-2 exit command
        // is not sent.
        if (!isFinish) {
            final PromptDialog promptDialog = PromptDialog.newInstance(getString(R.string.limitnofinish), getString(R.string.quite));
            promptDialog.setOnDialogButtonListener(new OnDialogButtonListener() {
                @Override
                public void onCancel() {
                    promptDialog.dismiss();
                }

                @Override
                public void onSubmit() {
                    SettingActivity.start(SettingDeviceContentActivity.this, getString(R.string.setting));
                    delCollect();
                }
            });
            promptDialog.show(getSupportFragmentManager(), "");


        } else {

            // Only version-2 devices receive the exit command, and it is posted before
            // SettingActivity is opened.
            if (DataCommon.versionType == 2) {
                RxBus.getInstance().post(new ControlEvent(DataCommon.getOutYesData()));
            }
            SettingActivity.start(this, getString(R.string.setting));
            delCollect();
        }
    }


    private void showWaitDialog() {
        final ProgressFragment progressFragment = new ProgressFragment();
        progressFragment.setMessage("");
        // The dialog is shown on subscription and marked successful after 1 second.
        // bindToLifecycle drops the timer if the activity's lifecycle moves on before it fires.
        Observable.timer(1, TimeUnit.SECONDS).compose(bindToLifecycle()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Long>() {
            @Override
            public void onStart() {
                super.onStart();
                progressFragment.show(getSupportFragmentManager(), "");
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Long aLong) {
                if (progressFragment != null) {
                    progressFragment.setResult(true, getString(R.string.success));
                    progressFragment.dismiss();
                }

            }
        });
    }


    /**
     * Back key presses go through backView and are consumed, so the activity is never finished by
     * the default back handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //判断是哪个按键被点击后处理
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {

            backView();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // On release, the pause is scheduled only if a command went out during this push.
        switch (event.getAction()) {

            case MotionEvent.ACTION_UP:
                if (isRun) {
                    handler.sendEmptyMessageDelayed(0, 400);
                }
                break;
        }

        // Returning false leaves the touch unconsumed, so the seek bar still handles dragging and
        // its own tracking callbacks.
        return false;
    }
}
