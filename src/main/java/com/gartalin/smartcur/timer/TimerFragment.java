/*
 * Shows the timers of the signed-in user's devices for the current product key and lets the user
 * delete them or switch them on and off. A load asks the presenter for each device's timers,
 * merges them into a map keyed by set_id and a list sorted by name, mirrors the map into the local
 * Timer table and hands the list to the adapter. Adapter callbacks go through editTimer, which
 * writes commands over Bluetooth or sends them to a gateway over MQTT, then asks the server to
 * apply the same change. The gateway path keeps its pending timer and isDel in fields until a
 * MyTimerEvent arrives on RxBus or a 15-second timeout fires.
 */
package com.gartalin.smartcur.timer;

import com.gartalin.smartcur.main.NavActivity;
import android.bluetooth.BluetoothGatt;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.gartalin.mesh.DataCommon;
import com.gartalin.mesh.MushSceneControl;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.base.LoginProgressDialog;
import com.gartalin.smartcur.base.MyCache;
import com.gartalin.smartcur.event.MyTimerEvent;
import com.gartalin.smartcur.main.MyBleManager;
import com.gartalin.smartcur.model.CheckUp;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.gartalin.smartcur.model.Timer;
import com.gartalin.smartcur.model.Timer_Table;
import com.gartalin.smartcur.timer.edit.EditTimerActivity;
import com.gartalin.smartcur.weight.SwitchButton;
import com.gartalin.utils.RxBus;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.google.gson.Gson;
import com.valroLio.MQTTEvent;
import com.kongzue.dialog.v2.WaitDialog;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.trello.rxlifecycle.android.FragmentEvent;
import com.trello.rxlifecycle.components.support.RxFragment;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Acts as the adapter's item listener (remove, enable, edit) and as the pull-to-refresh listener,
 * so all list actions and reloads come back into this fragment.
 */
public class TimerFragment extends RxFragment implements TimerAdapter.OnItemListener, SwipeRefreshLayout.OnRefreshListener {
    @BindView(R.id.addtimer)
    Button addtimer;
    Unbinder unbinder;
    @BindView(R.id.refresh_layout)
    SwipeRefreshLayout refreshLayout;
    @BindView(R.id.timer_list_view)
    RecyclerView timerListView;
    /**
     * Read by getTimerList to decide whether to show the progress dialog; onStop clears it, and
     * nothing in this class sets it to true.
     */
    public static boolean isCurrentPage = false;
    /**
     * A LinkedHashMap keyed by set_id, so a timer with a set_id already present replaces the
     * earlier entry but keeps its first insertion slot. onResume clears it and onRefresh does not,
     * so a pull-to-refresh merges into the entries already held. saveToDB writes its values.
     */
    private HashMap<String, Timer> dataHashMap = new LinkedHashMap<>();
    TimerPresenter presenter;
    /**
     * Static, so it outlives this fragment. The adapter is built on it, and it is pointed at the
     * adapter's current list just before EditTimerActivity starts with an index into that list.
     */
    public static List<Timer> timerList = new ArrayList<>();
    NewTimerAdapter timerAdapter;
    private ModelAdapter<Timer> modelAdapter;
    /**
     * Index of the item that remove or enable last acted on; removeTimerFromNet removes this index
     * when the server confirms, so a later callback uses whatever value was set last.
     */
    int position;
    /**
     * Set by enable and read by the enable path only: the setTimer command and the server request
     * both take isChecked at the moment they run.
     */
    SwitchButton switchButton;
    private TextView roomNameTx;
    /**
     * Collects the timers of every device during one load; getTimerList replaces it with a new
     * list before any request starts.
     */
    private List<Timer> alllist = new ArrayList<>();
    /**
     * Number of device responses, success or failure, received in the current load.
     */
    private int count = 0;
    LoginProgressDialog dialog;
    /**
     * Timer and delete flag waiting on a gateway reply, saved by sendDataGateWay and read by
     * handlerSetting.
     */
    Timer timer;
    boolean isDel;
    /**
     * The 15-second gateway timeout; cancelled by handlerSetting or replaced when the next gateway
     * command is sent.
     */
    private Subscription subscribe;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timer, container, false);
        // Binds the annotated views; the unbinder is released in onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter = new TimerPresenter();
        // The adapter starts on the static timerList, so it shows whatever that list holds until
        // the first load finishes.
        timerAdapter = new NewTimerAdapter(getContext(), timerList);
        timerAdapter.setOnItemListener(this);
        timerListView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Keeps up to 20 off-screen row views ready instead of rebinding them while scrolling.
        timerListView.setItemViewCacheSize(20);
        timerListView.setAdapter(timerAdapter);
        timerListView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        // Database adapter that saveToDB uses for its bulk delete and insert.
        modelAdapter = FlowManager.getModelAdapter(Timer.class);
        refreshLayout.setOnRefreshListener(this);

    }

    /**
     * Listens for gateway replies. bindUntilEvent(PAUSE) ends the subscription on pause and
     * onResume calls this again, so one subscription is live during each resumed period. Errors
     * are ignored.
     */
    private void registRx() {
        RxBus.getInstance().toObserverable(MyTimerEvent.class)
                .compose(bindUntilEvent(FragmentEvent.PAUSE))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<MyTimerEvent>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(MyTimerEvent myTimerEvent) {
                        handlerSetting(myTimerEvent.getState());
                    }
                });
    }

    /**
     * Completes the operation that sendDataGateWay left pending in the timer and isDel fields, but
     * only when the event reports state 1. Any other state closes the wait dialog and shows a
     * failure warning. Any event cancels the pending 15-second timeout, whatever its state.
     */
    private void handlerSetting(int state) {
        if (state == 1) {
            if (isDel) {
                removeTimerFromNet(timer);
            } else {
                enableTimer(timer);
            }
        } else {
            WaitDialog.dismiss();
            Toasty.warning(getContext(), getString(R.string.failed)).show();
        }
        if (subscribe != null && !subscribe.isUnsubscribed())
            subscribe.unsubscribe();
    }


    @Override
    public void onResume() {
        super.onResume();
        dataHashMap.clear();
        timerAdapter.getRoomList().clear();
        onRefresh();
        registRx();
    }

    @Override
    public void onStop() {
        super.onStop();
        isCurrentPage = false;
    }

    @OnClick(R.id.addtimer)
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.addtimer:
                timerList = timerAdapter.getRoomList();
                EditTimerActivity.start(getContext(), 0, 1);
                break;
        }
    }

    /**
     * Linear scan of the static list by timer_id; returns true on the first match and false for an
     * empty list.
     */
    private boolean isExist(int timerid) {
        for (int i = 0; i < timerList.size(); i++) {
            if (timerid == timerList.get(i).timer_id) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stores the list on screen as JSON in GlobalCache before the view bindings are released.
        GlobalCache.getInstance().setTimer(new Gson().toJson(timerAdapter.getRoomList()));
        unbinder.unbind();
    }

    /**
     * Queries the user's devices for NavActivity.CURKEY, sorts them by name, then schedules one
     * timer request per device and merges the answers as they arrive.
     */
    void getTimerList() {
        // The progress dialog is shown only when there is a network and the page flag is set; the
        // last device response dismisses it.
        if (CheckUp.checkNet(getContext()) && isCurrentPage) {
            showLoginDiag(true);
        }
        // Without a user or an email there is nothing to query, so the method returns before any
        // device lookup.
        if (GlobalCache.getInstance().getUser() == null || GlobalCache.getInstance().getUser().email == null)
            return;
        final List<Device> devices = SQLite.select()
                .from(Device.class)
                .where(Device_Table.user_email.eq(GlobalCache.getInstance().getUser().email))
                .and(Device_Table.product_key.eq(NavActivity.CURKEY))
                .queryList();
        alllist = new ArrayList<>();
        Collections.sort(devices, new Comparator<Device>() {
            @Override
            public int compare(Device o1, Device o2) {
                return o1.name.compareTo(o2.name);
            }
        });
        // Resets the response counter so the completion check below counts only this load.
        this.count = 0;
        for (int i = 0; i < devices.size(); i++) {
            // Copy of the loop index for the anonymous Runnable to capture.
            int finalI = i;
            // The delay is i + 100 ms, so device 0 runs at 100 ms, device 1 at 101 ms and device 2
            // at 102 ms: the requests start almost together, one millisecond apart.
            addtimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The request runs on the io scheduler and its results come back on the main
                    // thread, so count, alllist and dataHashMap are changed only on the main
                    // thread.
                    presenter.getTimerList(devices.get(finalI)).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<List<Timer>>() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    Log.e("onError", "onError: " + e);
                                    // A failed request is treated as an empty list, so count still
                                    // advances and the load can finish.
                                    onNext(new ArrayList<Timer>());
                                }

                                @Override
                                public void onNext(List<Timer> timers) {
                                    count++;
                                    if (timers.size() != 0) {
                                        Collections.sort(timers, new Comparator<Timer>() {
                                            @Override
                                            public int compare(Timer o1, Timer o2) {
                                                // Sort key is hour * 100 + min, so 7:05 gives 705
                                                // and 12:30 gives 1230 and 7:05 sorts first; timers
                                                // go in order of time of day.
                                                long hourPre = o1.hour * 100 + o1.min;
                                                long hourNext = o2.hour * 100 + o2.min;
                                                return hourNext > hourPre ? -1 : (hourNext == hourPre ? 0 : 1);
                                            }
                                        });
                                        Log.e("onNext", "Timer: " + timers.toString());
                                        for (int index = 0; index < timers.size(); index++) {
                                            alllist.add(timers.get(index));
                                            // alllist keeps every timer received, but the map
                                            // keeps only the last one for each set_id.
                                            dataHashMap.put(timers.get(index).set_id, timers.get(index));
                                        }
                                        try {
                                            // Sorts by name; an exception such as a null name is
                                            // swallowed and leaves the list in its prior order.
                                            Collections.sort(alllist, new Comparator<Timer>() {
                                                @Override
                                                public int compare(Timer o1, Timer o2) {
                                                    return o1.name.compareTo(o2.name);
                                                }
                                            });
                                        } catch (Exception e) {
                                        }
                                        saveToDB(dataHashMap, false);
                                    } else {
                                        saveToDB(dataHashMap, false);
                                    }
                                    // count only advances in onNext, so the adapter is refreshed
                                    // and the progress dialog dismissed only after every device's
                                    // request has delivered a list; a failed request delivers an
                                    // empty one through onError. The counter is then reset so
                                    // the next load starts from zero.
                                    if (count >= devices.size()) {
                                        try {
                                            Collections.sort(alllist, new Comparator<Timer>() {
                                                @Override
                                                public int compare(Timer o1, Timer o2) {
                                                    return o1.name.compareTo(o2.name);
                                                }
                                            });
                                            // The adapter gets the full merged list once every
                                            // device has answered; the dialog is closed in the
                                            // same step.
                                            timerAdapter.refreshData(alllist);
                                            showLoginDiag(false);
                                        } catch (Exception e) {
                                        }
                                        count = 0;
                                    }
                                }
                            });
                }
            }, i + 100);
        }
    }

    /**
     * Each show creates a new dialog and stores it in the field, so hiding closes only the most
     * recent one. Any exception is caught, and the stored dialog is dismissed.
     */
    private void showLoginDiag(boolean show) {
        try {
            if (show) {
                dialog = new LoginProgressDialog();
                dialog.show(getFragmentManager(), "");
            } else {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        } catch (Exception e) {
            if (dialog != null)
                dialog.dismiss();
        }
    }

    /**
     * Each call rewrites all of the user's stored timers from the whole map. Every row for the
     * user's email is deleted first, then the map's values are inserted back unless isDel is true.
     * Every device's result, empty or not, makes the call with isDel false, so the table always
     * holds every timer in the map.
     */
    private void saveToDB(HashMap<String, Timer> dataHashMap, boolean isDel) {
        // This local list hides the static field of the same name and holds the rows stored for
        // the user's email.
        List<Timer> timerList = SQLite.select().from(Timer.class)
                .where(Timer_Table.user_email.eq(GlobalCache.getInstance().getUser().email)).queryList();
        modelAdapter.deleteAll(timerList);
        if (!isDel)
            modelAdapter.insertAll(new ArrayList<Timer>(dataHashMap.values()));
    }

    /**
     * Picks a channel. With Bluetooth off: no gateway device gives the open-Bluetooth toast, an
     * offline one gives the offline toast, and an online one goes through sendDataGateWay. With
     * Bluetooth on, the timer's mac is looked up among cached BLE devices; a match gets direct
     * writes, and no match falls back to the gateway if any gateway code is known.
     */
    void editTimer(final Timer timer, final boolean isDel) {
        if (!BleManager.getInstance().isBlueEnable()) {
            if (MyCache.getInstance().getGizWifiDevice() == null) {
                Toast.makeText(getContext(), getString(R.string.openble), Toast.LENGTH_SHORT).show();
            } else if (!MyCache.getInstance().getGizWifiDevice().isOnline()) {
                Toast.makeText(getContext(), getString(R.string.gateoffline), Toast.LENGTH_SHORT).show();
            } else {
                sendDataGateWay(timer, isDel);
            }
        } else {
            // The wait dialog is shown before the device lookup, and each branch below closes it
            // or leaves it for a callback to close.
            WaitDialog.show(getContext(), getString(R.string.issetting)).setCanCancel(true);
            final BleDevice bleDevice = GlobalCache.getInstance().getBleDevice().get(timer.mac);
            if (bleDevice != null) {
                if (!MyBleManager.getInstance().isConnect(bleDevice)) {
                    BleManager.getInstance().connect(bleDevice.getMac(), new BleGattCallback() {
                        @Override
                        public void onStartConnect() {
                            Log.e("onStartConnect", "onStartConnect: ");
                            WaitDialog.show(getContext(), getString(R.string.issetting)).setCanCancel(true);
                        }

                        @Override
                        public void onConnectFail(BleDevice bleDevice, BleException exception) {
                            Log.e("onConnectFail", "onConnectFail: " + exception);
                            Toasty.error(getContext(), getString(R.string.nonet)).show();
                            WaitDialog.dismiss();
                        }

                        @Override
                        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                            Log.e("onConnectSuccess", "onConnectSuccess: ");
                            // On connect the pass data is written first, the time update 200 ms
                            // later and the timer command at 400 ms; the delays put the writes in
                            // that order on the main-thread queue.
                            MyBleManager.getInstance().writeOneData(bleDevice, DataCommon.pass(GlobalCache.getInstance().getPassData()));
                            if (isDel) {
                                timerListView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyBleManager.getInstance().writeOneData(bleDevice, DataCommon.updateDeviceTime());
                                    }
                                }, 200);
                                timerListView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Delete command for this timer_id, sent last in the
                                        // sequence.
                                        MyBleManager.getInstance().writeOneData(bleDevice, DataCommon.delTimer(1, timer.timer_id));
                                    }
                                }, 400);
                                // The server removal starts right away, without waiting for the
                                // delayed writes.
                                removeTimerFromNet(timer);
                            } else {
                                timerListView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyBleManager.getInstance().writeOneData(bleDevice, DataCommon.updateDeviceTime());
                                    }
                                }, 200);

                                timerListView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Mode 3 with a final argument of 1 when the switch is on,
                                        // mode 4 with 0 when it is off; isChecked is read when the
                                        // write runs, 400 ms after scheduling.
                                        MyBleManager.getInstance().writeOneData(bleDevice, DataCommon.setTimer(switchButton.isChecked() ? 3 : 4, timer.timer_id, timer.hour, timer.min, timer.repeatDay, timer.rate, timer.angle, switchButton.isChecked() ? 1 : 0));
                                    }
                                }, 400);
                                enableTimer(timer);
                            }
                            // The dialog is closed once the writes are scheduled; the server
                            // callbacks close it again when they finish.
                            WaitDialog.dismiss();
                        }

                        @Override
                        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                            Log.e("onDisConnected", "editTimer: " + isActiveDisConnected + device.getMac());
                        }
                    });
                } else {
                    // Already connected, so the pass data goes out after 10 ms and the same
                    // time-update and command sequence follows at 200 and 400 ms.
                    WaitDialog.show(getContext(), getString(R.string.issetting)).setCanCancel(true);
                    timerListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MyBleManager.getInstance().writeOneData(bleDevice, DataCommon.pass(GlobalCache.getInstance().getPassData()));
                        }
                    }, 10);
                    if (isDel) {
                        timerListView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MyBleManager.getInstance().writeOneData(bleDevice, DataCommon.updateDeviceTime());
                            }
                        }, 200);
                        timerListView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MyBleManager.getInstance().writeOneData(bleDevice, DataCommon.delTimer(1, timer.timer_id));
                            }
                        }, 400);
                        removeTimerFromNet(timer);
                    } else {
                        timerListView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MyBleManager.getInstance().writeOneData(bleDevice, DataCommon.updateDeviceTime());
                            }
                        }, 200);
                        timerListView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MyBleManager.getInstance().writeOneData(bleDevice, DataCommon.setTimer(switchButton.isChecked() ? 3 : 4, timer.timer_id, timer.hour, timer.min, timer.repeatDay, timer.rate, timer.angle, switchButton.isChecked() ? 1 : 0));
                            }
                        }, 400);
                        enableTimer(timer);
                    }
                    WaitDialog.dismiss();
                }
            } else {
                // No cached BLE device has this mac, so any known gateway is used; with none the
                // action stops with an error.
                if (GlobalCache.getInstance().getGateWayCode().size() != 0) {
                    Toasty.warning(getContext(), getString(R.string.getway)).show();
                    sendDataGateWay(timer, isDel);
                } else {
                    Toasty.error(getContext(), getString(R.string.nodevice)).show();
                    WaitDialog.dismiss();
                }
            }
        }
    }

    /**
     * Saves the pending operation, posts one MQTT command for the timer's mac through RxBus and
     * starts a 15-second timeout. The result comes back as a MyTimerEvent, which handlerSetting
     * turns into the server request.
     */
    private void sendDataGateWay(final Timer timer, boolean isDel) {
        this.isDel = isDel;
        this.timer = timer;
        WaitDialog.show(getContext(), getString(R.string.issetting)).setCanCancel(true);
        List<String> macList = new ArrayList<>();
        macList.add(timer.mac);
        List<MushSceneControl> MqttData = new ArrayList<>();
        MushSceneControl mushSceneControl = new MushSceneControl();
        if (isDel) {
            // A delete is sent as setTimer mode 1 with the timer's own status. An edit uses the
            // switch state, as the Bluetooth path does.
            mushSceneControl.rate = DataCommon.setTimer(1, timer.timer_id, timer.hour, timer.min, timer.repeatDay, timer.rate, timer.angle, timer.status);
        } else {
            mushSceneControl.rate = DataCommon.setTimer(switchButton.isChecked() ? 3 : 4, timer.timer_id, timer.hour, timer.min, timer.repeatDay, timer.rate, timer.angle, switchButton.isChecked() ? 1 : 0);
        }
        // angle gets the same command value as rate.
        mushSceneControl.angle = mushSceneControl.rate;
        MqttData.add(mushSceneControl);
        RxBus.getInstance().post(new MQTTEvent(macList, MqttData));
        // Cancels any earlier timeout so only the latest command can time out.
        if (subscribe != null && !subscribe.isUnsubscribed())
            subscribe.unsubscribe();
        // Emits once after 15 seconds. If no reply cancelled it by then, the dialog is closed and
        // a timeout warning shown.
        subscribe = Observable.timer(15, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Long>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Long aLong) {
                        WaitDialog.dismiss();
                        Toasty.warning(getContext(), getString(R.string.settingtimeout)).show();
                        unsubscribe();
                    }
                });
    }

    @Override
    public void remove(int position) {
        Log.e("remove", "remove: ");
        if (timerAdapter.getRoomList().size() > 0) {
            Timer timer = timerAdapter.getRoomList().get(position);
            this.position = position;
            testNet(timer, true);
        }
    }

    /**
     * Passes straight to editTimer; b is the delete flag.
     */
    private void testNet(Timer timer, boolean b) {
        editTimer(timer, b);
    }

    /**
     * Asks the server to delete the timer; the request is dropped when the view is destroyed. On
     * success the row at the saved position is removed, not a row found by matching the timer.
     */
    void removeTimerFromNet(final Timer timer) {
        presenter.removeTimer(timer).compose(this.<Response<Void>>bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<Void>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        WaitDialog.dismiss();
                        // On failure the row stays and a no-network warning is shown.
                        Toasty.warning(getContext(), getString(R.string.nonet)).show();
                    }

                    @Override
                    public void onNext(Response<Void> jsonObject) {
                        WaitDialog.dismiss();
                        Toasty.success(getContext(), getString(R.string.success)).show();
                        timerAdapter.getRoomList().remove(position);
                        timerAdapter.notifyItemRemoved(position);
                    }
                });
    }


    @Override
    public synchronized void enable(Timer timer, SwitchButton switchButton, int position, TextView roomNameTx) {
        if (timerAdapter.getRoomList().size() > 0) {
            this.position = position;
            this.switchButton = switchButton;
            this.roomNameTx = roomNameTx;
            FlowManager.getModelAdapter(Timer.class).update(timer);
            testNet(timer, false);
        }
    }

    void enableTimer(Timer timer) {
        // Sends the switch state to the server; the request is dropped when the view is destroyed.
        presenter.enableTimer(timer, switchButton.isChecked()).compose(this.<Response<Void>>bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<Void>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("onError", "onError: " + e);
                        WaitDialog.dismiss();
                        // On failure the switch is flipped back so it shows the state it had
                        // before the change.
                        switchButton.setChecked(!switchButton.isChecked());
                    }

                    @Override
                    public void onNext(Response<Void> jsonObject) {
                        Log.e("onNext", "onNext: " + switchButton.isChecked());
                        if (switchButton.isChecked()) {
                            // On success the name turns black for an enabled timer and gray for a
                            // disabled one.
                            roomNameTx.setTextColor(Color.BLACK);
                        } else {
                            roomNameTx.setTextColor(Color.GRAY);
                        }
                        WaitDialog.dismiss();
                    }
                });
    }

    @Override
    public void edit(String timeSetId) {
        timerList = timerAdapter.getRoomList();
        for (int i = 0; i < timerList.size(); i++) {
            if (timerList.get(i).set_id.equals(timeSetId)) {
                EditTimerActivity.start(getContext(), i, 2);
            }
        }
    }

    @Override
    public void onRefresh() {
        getTimerList();
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshLayout != null && refreshLayout.isRefreshing())
                    refreshLayout.setRefreshing(false);
            }
        }, 1000);

    }
}
