/*
 * Shows the devices of one room, keyed by the setId extra, in a three-column grid with an add
 * button as the last item, and connects to a tapped device so its control screen can open. Each
 * resume disconnects every connected BLE device, starts a new scan that fills the MAC-to-BleDevice
 * map in GlobalCache, and reloads the device list first from the local database and then from the
 * presenter's remote stream. A tap picks BLE when Bluetooth is on and the MAC was scanned,
 * otherwise the MQTT gateway path. handlerConnect turns MyConnectEvent messages from RxBus into
 * dialogs, toasts and the jump to IndexActivity. A receiver for ACL disconnects offers a reconnect
 * prompt through a Handler.
 */
package com.gartalin.smartcur.home.room_device;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gartalin.mesh.DataCommon;
import com.gartalin.smartcur.Index.IndexActivity;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.app.APP;
import com.gartalin.smartcur.base.CustomAlertDialog;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.base.MyCache;
import com.gartalin.smartcur.device.add.list.DevicesListActivity;
import com.gartalin.smartcur.event.MyConnectEvent;
import com.gartalin.smartcur.home.RoomPresenter;
import com.gartalin.smartcur.home.setting.RoomSettingActivity;
import com.gartalin.smartcur.main.MyBleManager;
import com.gartalin.smartcur.model.Collect;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.PRIORITY;
import com.gartalin.smartcur.model.Room;
import com.gartalin.smartcur.model.Room_Table;
import com.gartalin.smartcur.weight.ProgressFragment;
import com.gartalin.utils.RxBus;
import com.base.OnDialogButtonListener;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.valroLio.ControlEvent;
import com.valroLio.MQTTEvent;
import com.valroLio.PromptDialog;
import com.kongzue.dialog.v2.WaitDialog;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 房间下 设备列表。
 * 设置/修改 房间名字。
 * 设备添加。
 */
public class RoomDevicesActivity extends RxAppCompatActivity implements RoomDevicesAdapter.OnItemListener, SwipeRefreshLayout.OnRefreshListener {

    @BindView(R.id.quite)
    ImageView quite;
    @BindView(R.id.nametx)
    TextView nametx;
    @BindView(R.id.edit)
    ImageView edit;

    @BindView(R.id.device_list)
    RecyclerView deviceList;

    @BindView(R.id.scanRefreshLayout)
    SwipeRefreshLayout scanRefreshLayout;

    /**
     * Room key from the launching intent; it drives the database queries, the presenter, the
     * settings screen and the add-device screen.
     */
    private String setId;
    private String roomName;
    private RoomDevicesPresenter roomDevicesPresenter;
    private RoomDevicesAdapter adapter;
    private ProgressFragment progressFragment;
    private Room room;
    private ModelAdapter<Collect> modelAdapter;
    /**
     * Device of the last BLE connect; MQTTConnectDevice sets it to null, and CONNECT_SUCCESS reads
     * it.
     */
    private BleDevice bleDevice;
    /**
     * MAC of the last tapped device, read later by handlerConnect, the disconnect receiver and the
     * reconnect prompt.
     */
    private String device_mac;
    private RoomPresenter roomPresenter;
    /**
     * The 15-second MQTT timeout timer, kept so a success can cancel it before it posts
     * CONNECT_FAIL.
     */
    private Subscription subscribe;
    private Subscription connectSubscription;

    /**
     * ButterKnife.bind must run before initView, which uses the bound views, and setId must be
     * read before the presenter is built with it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices);
        APP.getInstance().addActivity(this);
        ButterKnife.bind(this);
        setId = getIntent().getStringExtra("setId");
        roomName = getIntent().getStringExtra("roomName");
        roomDevicesPresenter = new RoomDevicesPresenter(this, setId);
        roomPresenter = new RoomPresenter();
        modelAdapter = FlowManager.getModelAdapter(Collect.class);
        initView();
        registerBoradcastReceiver();
    }

    /**
     * Any earlier subscription is dropped first so repeated taps never stack handlers; binding
     * until PAUSE stops this screen from reacting once another screen covers it, and the next tap
     * registers again.
     */
    private void registRx() {
        if (connectSubscription != null && !connectSubscription.isUnsubscribed())
            connectSubscription.unsubscribe();
        connectSubscription = RxBus.getInstance().toObserverable(MyConnectEvent.class).compose(bindUntilEvent(ActivityEvent.PAUSE))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<MyConnectEvent>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(MyConnectEvent myConnectEvent) {
                        handlerConnect(myConnectEvent.getType());
                    }
                });
    }

    /**
     * DISCONNECT only logs, CONNECT_START and CONNECT_SUCCESS drive the progress dialog, and every
     * other type, such as the CONNECT_FAIL posted by the MQTT timeout, falls to default and
     * reports a timeout.
     */
    private void handlerConnect(int type) {
        switch (type) {
            case MyConnectEvent.DISCONNECT:
                Log.e("handlerConnect", "handlerConnect: ");
                break;
            case MyConnectEvent.CONNECT_START:
                // The old progress dialog is dismissed before a new one is made, so this field
                // leaves at most one on screen.
                if (progressFragment != null)
                    progressFragment.dismiss();
                progressFragment = new ProgressFragment();
                progressFragment.setMessage(getString(R.string.logging));
                progressFragment.show(getSupportFragmentManager(), "");
                break;
            case MyConnectEvent.CONNECT_SUCCESS:
                // Stops the MQTT timeout so it cannot post a failure after this success.
                if (subscribe != null) {
                    subscribe.unsubscribe();
                }
                if (progressFragment != null) {
                    progressFragment.setResult(true, getString(R.string.logging));
                    progressFragment.dismiss();
                }
                Toasty.success(RoomDevicesActivity.this, getString(R.string.connectsuccess)).show();
                // On the MQTT path bleDevice is cleared, so only a BLE connect stores a current
                // BleDevice. The current MAC is stored in both cases.
                IndexActivity.start(RoomDevicesActivity.this, device_mac, false);
                if (bleDevice != null) {
                    GlobalCache.getInstance().setCurBleDevice(bleDevice);
                }
                GlobalCache.getInstance().setCurMac(device_mac);
                break;
            default:
                if (progressFragment != null) {
                    progressFragment.setResult(false, getString(R.string.login_failed));
                    progressFragment.dismiss();
                }
                Toasty.warning(this, getString(R.string.connecttimerout)).show();
                break;
        }
    }

    /**
     * Clicks on quite and on any other bound id close the screen; only edit opens the room
     * settings.
     */
    @OnClick({R.id.quite, R.id.edit})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.edit:/*编辑房间名*/
                RoomSettingActivity.start(this, setId);
                break;
            case R.id.quite:
            default:
                finish();
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Every open BLE link is dropped on each resume, so a later tap always starts a new
        // connect.
        for (BleDevice connectedDevice : BleManager.getInstance().getAllConnectedDevice()) {
            BleManager.getInstance().disconnect(connectedDevice);
        }
        scan();
        // getData's subscription ends at PAUSE, so each resume must start it again.
        getData();

        // Looks up the room by the current user's email and this setId; an empty Room stands in
        // when no row matches so the name lookup does not hit null.
        room = SQLite.select().from(Room.class)
                .where(Room_Table.user_email.eq(GlobalCache.getInstance().getUser().email))
                .and(Room_Table.set_id.eq(setId))
                .querySingle();
        if (room == null) {
            room = new Room();
        }
        nametx.setText(room.name);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call made in onCreate.
        unregisterReceiver(stateChangeReceiver);
        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
            BleManager.getInstance().cancelScan();
        }
    }

    /**
     * Shows a wait dialog, then one second later marks it a success and dismisses it; RxJava calls
     * onStart on the subscribing thread, so the dialog appears at once.
     */
    private void showWaitDialog() {
        ProgressFragment progressFragment = new ProgressFragment();
        progressFragment.setMessage("wait...");
        Observable.timer(1, TimeUnit.SECONDS)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Long>() {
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

    private void scan() {
        // A scan that is still running is cancelled before the new one starts.
        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
            BleManager.getInstance().cancelScan();
        }
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
            }

            @Override
            public void onScanning(BleDevice result) {
                Log.e("onScanning", "onScanning");
                // Every device found is stored by MAC, and the first entry for a MAC is kept
                // during the scan.
                HashMap<String, BleDevice> bleDevice = GlobalCache.getInstance().getBleDevice();
                if (!bleDevice.containsKey(result.getMac()))
                    bleDevice.put(result.getMac(), result);
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                // At the end, devices whose name contains BOFU or BO8888 replace their entry with
                // the final result; a device named "BOFU-01" is stored once while scanning and
                // then overwritten here, while one with no name stays as first stored.
                if (scanResultList != null && scanResultList.size() > 0) {
                    for (BleDevice bleDevice : scanResultList) {
                        if (bleDevice != null && bleDevice.getName() != null)
                            if (bleDevice.getName().contains("BOFU") || bleDevice.getName().contains("BO8888"))
                                GlobalCache.getInstance().getBleDevice().put(bleDevice.getMac(), bleDevice);
                    }
                }
                // Ends the swipe-refresh spinner started by onRefresh.
                if (scanRefreshLayout.isRefreshing()) {
                    scanRefreshLayout.setRefreshing(false);
                }
            }
        });
    }


    private void closeScan() {
        BleManager.getInstance().cancelScan();
    }

    private void getData() {
        // The cached list is shown at once and only replaces the adapter's list when it has items,
        // so an empty cache leaves the grid as it was.
        List<Device> list = roomDevicesPresenter.getDeviceListFromSQL(setId);
        roomDevicesPresenter.sortDeviceList(list);
        if (list != null && list.size() > 0) {
            adapter.setDeviceList(list);
        }
        WaitDialog.show(this, getString(R.string.issetting)).setCanCancel(true);
        // Each list from the remote stream is sorted the same way and replaces the grid; the wait
        // dialog closes on the first item, on completion or on error.
        roomDevicesPresenter.getDeviceList(setId)
                .compose(bindUntilEvent(ActivityEvent.PAUSE))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Device>>() {
                    @Override
                    public void onCompleted() {
                        WaitDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("onError", "onError:room devices activity " + e);
                        WaitDialog.dismiss();
                    }

                    @Override
                    public void onNext(List<Device> list) {
                        WaitDialog.dismiss();
                        Log.e("onNext", "onNext1111: " + list.size());
                        roomDevicesPresenter.sortDeviceList(list);
                        adapter.setDeviceList(list);
                    }
                });
    }


    private void initView() {
        scanRefreshLayout.setOnRefreshListener(this);
        adapter = new RoomDevicesAdapter();
        adapter.setOnItemListener(this);
        // Three devices per row.
        deviceList.setLayoutManager(new GridLayoutManager(this, 3));
        deviceList.setHasFixedSize(true);
        deviceList.setAdapter(adapter);
    }

    /**
     * The extra keys here must match those read in onCreate.
     */
    public static void start(Context context, String setId, String roomName) {
        Intent starter = new Intent(context, RoomDevicesActivity.class);
        starter.putExtra("setId", setId);
        starter.putExtra("roomName", roomName);
        context.startActivity(starter);
    }

    /**
     * The last adapter position is the add button; any other position picks a device, sets the
     * protocol version from its remark, and connects over BLE or MQTT.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onClick(int position) {
        closeScan();
        registRx();/*注册事件*/
        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
            BleManager.getInstance().cancelScan();
        }
        // Opens the add-device screen for this room with the flag 1.
        if (position == adapter.getItemCount() - 1) {/*单击添加按钮*/
            DevicesListActivity.startForRoom(this, setId, 1);
        } else if (adapter != null && (adapter.getDeviceList() != null || adapter.getDeviceList().size() < position)) {/*单击列表*/
            Device device = adapter.getDeviceList().get(position);
            if (device != null) {
                GlobalCache.getInstance().setDevice(device);
                // The remark holds "type:N", alone or as the first of two comma-separated parts; N
                // shifted right by 8 picks the version, so "type:256,x" gives 1 and version type
                // 2, "type:5" gives 0 and version type 1, and 512 or more, or any parse error,
                // leaves the version type unchanged.
                String type = device.remark;
                if (type != null) {
                    String[] split = device.remark.split(",");
                    if (split != null && split.length == 2) {
                        try {
                            String vls = split[0].replace("type:", "");
                            int values = Integer.valueOf(vls);
                            int version = values >> 8;
                            if (version == 0) {
                                DataCommon.setVersionType(1);
                            } else if (version == 1) {
                                DataCommon.setVersionType(2);
                            }
                        } catch (Exception e) {

                        }
                    } else if (type.trim().contains("type:")) {
                        try {
                            String vls = type.replace("type:", "");
                            int values = Integer.valueOf(vls);
                            int version = values >> 8;
                            if (version == 0) {
                                DataCommon.setVersionType(1);
                            } else if (version == 1) {
                                DataCommon.setVersionType(2);
                            }
                        } catch (Exception e) {
                        }
                    }
                }

                device_mac = device.device_mac;
                if (position >= 0) {/*控制界面*/
                    // With Bluetooth off, only an online gateway allows control, through MQTT.
                    if (!BleManager.getInstance().isBlueEnable()) {/*不可用，关闭状态的时候 寻找网关。*/
                        if (MyCache.getInstance().getGizWifiDevice() == null) { /*设备列表没有网关*/
                            Toast.makeText(this, getString(R.string.openble), Toast.LENGTH_SHORT).show();
                        } else {
                            if (!MyCache.getInstance().getGizWifiDevice().isOnline()) {
                                Toast.makeText(this, getString(R.string.gateoffline), Toast.LENGTH_SHORT).show();
                            } else {
                                GlobalCache.getInstance().setControlState(PRIORITY.MQTT);
                                MQTTConnectDevice();
                            }
                        }
                    } else {
                        // With Bluetooth on, a scanned MAC is connected over BLE; otherwise a
                        // known gateway is used through MQTT, and with neither a toast tells the
                        // user no device was found.
                        BleDevice bleDevice = GlobalCache.getInstance().getBleDevice().get(device_mac);
                        if (bleDevice != null) {
                            GlobalCache.getInstance().setControlState(PRIORITY.BLE);
                            connect(bleDevice);
                        } else {
                            if (MyCache.getInstance().getGizWifiDevice() != null) {
                                GlobalCache.getInstance().setControlState(PRIORITY.MQTT);
                                MQTTConnectDevice();
                            } else {
                                Toast.makeText(this, getString(R.string.nodevicescan), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the connect request for device_mac as an MQTTEvent and starts a 15-second timer; its
     * onStart posts CONNECT_START at once, and if nothing cancels it in time it posts
     * CONNECT_FAIL, which handlerConnect shows as a timeout.
     */
    private void MQTTConnectDevice() {
        GlobalCache.getInstance().setControlState(PRIORITY.MQTT);
        bleDevice = null;
        if (MyCache.getInstance().getGizWifiDevice() != null) {
            Toasty.warning(this, getString(R.string.geteway)).show();
        }
        RxBus.getInstance().post(new MQTTEvent(device_mac));
        GlobalCache.getInstance().setCurMac(device_mac);
        // A previous timer is cancelled so two timeouts cannot race.
        if (subscribe != null && !subscribe.isUnsubscribed())
            subscribe.unsubscribe();
        subscribe = Observable.timer(15, TimeUnit.SECONDS)
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Long>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        RxBus.getInstance().post(new MyConnectEvent(MyConnectEvent.CONNECT_START));
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Long integer) {
                        RxBus.getInstance().post(new MyConnectEvent(MyConnectEvent.CONNECT_FAIL));
                        unsubscribe();
                    }
                });
    }

    private void connect(BleDevice bleDevice) {
        // Kept so CONNECT_SUCCESS can store this device as the current one.
        this.bleDevice = bleDevice;
        MyBleManager.getInstance().connectOne(bleDevice, true);
    }

    /*获取房间列表*/
    public void getRoomListOfDevice() {
        roomPresenter.getRoomListOfDevice(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Device>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("onError", "onError: " + e);
                    }

                    @Override
                    public void onNext(List<Device> devices) {
                        Log.e("onNext", "onNext: 121");
                    }
                });

    }

    @Override
    public void onRefresh() {
        // Drops any queued message 0 before scanning so a queued rescan does not start on top of
        // this one.
        scanhandler.removeMessages(0);
        scan();
        getData();
    }

    /**
     * 注册广播
     */
    private void registerBoradcastReceiver() {
        // Only ACL disconnect broadcasts are registered here.
        IntentFilter disConnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(stateChangeReceiver, disConnectedFilter);

    }

    private BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                // Only a disconnect of the device last chosen on this screen counts.
                // APP.isConnecting keeps repeated broadcasts from opening more than one prompt
                // until the retry in showDialog clears it, or the prompt cannot be shown.
                BleDevice bleDevice = GlobalCache.getInstance().getBleDevice().get(device_mac);
                if (bleDevice != null) {
                    boolean flag = MyBleManager.getInstance().isConnect(bleDevice);
                    if (!flag && !APP.isConnecting) {
                        APP.isConnecting = true;
                        handler.sendEmptyMessage(0);
                    }
                }
            }
        }
    };

    /**
     * Runs showDialog on the main thread; if it throws, APP.isConnecting is cleared so a later
     * disconnect can prompt again.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                showDialog();
            } catch (Exception e) {
                APP.isConnecting = false;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 扫描
     */
    Handler scanhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            scan();
        }
    };


    private CustomAlertDialog customAd = null;

    /**
     * Builds a non-cancelable alert with the disconnect message, on the parent activity, whose two
     * buttons both just close it.
     */
    private void showDelDeviceDialog2() {
        customAd = new CustomAlertDialog(getParent());
        customAd.setMessage(getString(R.string.disconnected));
        customAd.setOnPositiveButton("", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customAd.dismiss();
            }
        });
        customAd.setOnNegativeButton("", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customAd.dismiss();
            }
        });
        customAd.setCancelable(false);
        customAd.show();
    }

    /**
     * The prompt and its progress dialog are shown through IndexActivity's static fragmentManager,
     * not this activity's.
     */
    private void showDialog() {
        PromptDialog promptDialog = PromptDialog.newInstance(getString(R.string.disconnected));
        promptDialog.setOnDialogButtonListener(new OnDialogButtonListener() {
            @Override
            public void onCancel() {
                promptDialog.dismiss();
            }

            @Override
            public void onSubmit() {
                // Submit reconnects the same way a tap does: BLE if the MAC was scanned, MQTT if a
                // gateway is known, otherwise a toast and no progress dialog.
                BleDevice bleDevice = GlobalCache.getInstance().getBleDevice().get(device_mac);
                if (bleDevice != null) {
                    GlobalCache.getInstance().setControlState(PRIORITY.BLE);
                    MyBleManager.getInstance().connectOne(bleDevice);
                } else {
                    if (MyCache.getInstance().getGizWifiDevice() != null) {
                        GlobalCache.getInstance().setControlState(PRIORITY.MQTT);
                        MQTTConnectDevice();
                    } else {
                        Toast.makeText(RoomDevicesActivity.this, getString(R.string.nodevicescan), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if (progressFragment != null) {
                    progressFragment.dismiss();
                }
                progressFragment = new ProgressFragment();
                progressFragment.setMessage("");
                progressFragment.show(IndexActivity.fragmentManager, "");
                // Two seconds after submit, APP.isConnecting is cleared, a ControlEvent carrying
                // DataCommon.getLocation() is posted, and the progress dialog is closed as a
                // failed login.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        APP.isConnecting = false;
                        RxBus.getInstance().post(new ControlEvent(DataCommon.getLocation()));
                        if (progressFragment != null) {
                            progressFragment.setResult(false, getString(R.string.login_failed));
                            progressFragment.dismiss();
                        }
                    }
                }, 2000);
            }
        });
        if (IndexActivity.fragmentManager != null) {
            promptDialog.show(IndexActivity.fragmentManager, "");
        } else {
            // With nowhere to show the prompt, the flag is cleared so a later disconnect can try
            // again.
            APP.isConnecting = false;
        }
    }

}
