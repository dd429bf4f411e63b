/*
 * Shows the sub-scenes of one stored scene as a three-column grid that ends in an add tile, and
 * connects to a tapped device before opening the device control screen. Each resume reloads the
 * scene from the database through ScenePresenter. The adapter drops entries whose device is
 * unknown for the current user, and the trimmed list is written back. A tap picks Bluetooth or the
 * MQTT gateway path and records the choice in GlobalCache. The outcome comes back as
 * MyConnectEvent messages on RxBus, which drive the progress dialog and the next screen, and the
 * MQTT path arms a 15-second timer that posts a failure unless success cancels it first.
 */
package com.gartalin.smartcur.scene.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.base.MyCache;
import com.gartalin.smartcur.device.add.list.DevicesListActivity;
import com.gartalin.smartcur.event.MyConnectEvent;
import com.gartalin.smartcur.main.MyBleManager;
import com.gartalin.smartcur.model.Cur_SubScene;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.gartalin.smartcur.model.PRIORITY;
import com.gartalin.smartcur.model.Scene;
import com.gartalin.smartcur.scene.ScenePresenter;
import com.gartalin.smartcur.scene.setting.SceneSettingActivity;
import com.gartalin.smartcur.weight.ProgressFragment;
import com.gartalin.utils.RxBus;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.google.gson.Gson;
import com.valroLio.MQTTEvent;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SceneListActivity extends RxAppCompatActivity implements SceneListAdapter.onItemClickListener {

    @BindView(R.id.scene_device_list)
    RecyclerView sceneDeviceList;
    @BindView(R.id.quite)
    ImageView quite;
    @BindView(R.id.nametx)
    TextView nametx;
    @BindView(R.id.edit)
    ImageView edit;
    /**
     * Id of the scene being shown; falls back to 1 when the launching intent carries no sceneId
     * extra.
     */
    private int sceneId;
    private SceneListAdapter adapter;
    private ScenePresenter scenePresenter;
    /**
     * Scene row loaded in loadData; null when no stored scene matches sceneId, and then editing is
     * refused.
     */
    private Scene scene;
    List<Cur_SubScene> subSceneList = new ArrayList<>();
    private String sceneName;
    private ProgressFragment progressFragment;
    /**
     * Set on each item tap from the cached BLE devices keyed by MAC, and read by the success
     * handler to choose which MAC to open.
     */
    private BleDevice bleDevice;
    /**
     * MAC taken from the tapped sub-scene's remark; kept for the success handler and the
     * current-MAC cache.
     */
    private String mac;
    /**
     * Pending MQTT connection timeout; replaced on each MQTT attempt and cancelled on success so
     * that a late failure event is not posted.
     */
    private Subscription mqttTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_list);
        APP.getInstance().addActivity(this);
        // Views must be bound before nametx is set and before initView touches the RecyclerView.
        ButterKnife.bind(this);
        scenePresenter = new ScenePresenter();
        sceneId = getIntent().getIntExtra("sceneId", 1);
        sceneName = getIntent().getStringExtra("sceneName");
        nametx.setText(sceneName);
        // The adapter created here is the one loadData fills from onResume, so this must run
        // first.
        initView();
        registRx();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made in the settings or device list screens
        // opened from here.
        loadData();
    }


    private void registRx() {
        // Connection results arrive as MyConnectEvent messages, including the start and fail
        // events this screen posts itself. The subscription ends at DESTROY and delivers on the
        // main thread because the handler shows dialogs and toasts and starts activities.
        RxBus.getInstance().toObserverable(MyConnectEvent.class).compose(this.<MyConnectEvent>bindUntilEvent(ActivityEvent.DESTROY))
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
     * Maps an event type to the UI: nothing for a disconnect, a fresh progress dialog on start,
     * navigation on success, and a failure message for any other type, such as the timer's
     * CONNECT_FAIL.
     */
    private void handlerConnect(int type) {
        switch (type) {
            case MyConnectEvent.DISCONNECT:
                break;
            // connecting
            case MyConnectEvent.CONNECT_START:
                // Dismissing the previous dialog keeps a repeated start event from stacking two
                // progress dialogs.
                if (progressFragment != null) {
                    progressFragment.dismiss();
                }
                progressFragment = new ProgressFragment();
                progressFragment.setMessage(getString(R.string.logging));
                progressFragment.show(getSupportFragmentManager(), "");
                break;
            // connected
            case MyConnectEvent.CONNECT_SUCCESS:
                // Success cancels the MQTT timeout so it cannot later post CONNECT_FAIL over a
                // working connection.
                if (mqttTimer != null) {
                    mqttTimer.unsubscribe();
                }
                if (progressFragment != null) {
                    progressFragment.setResult(true, getString(R.string.success));
                    progressFragment.dismiss();
                }
                Toasty.success(this, getString(R.string.connectsuccess)).show();
                // When the tapped item had a known BLE device, that device's MAC is opened and it
                // becomes the current BLE device; otherwise the MAC from the sub-scene remark is
                // used.
                if (bleDevice != null) {
                    IndexActivity.start(this, bleDevice.getMac(), true);
                    GlobalCache.getInstance().setCurBleDevice(bleDevice);
                } else {
                    IndexActivity.start(this, mac, true);
                }
                GlobalCache.getInstance().setCurMac(mac);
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

    @OnClick({R.id.quite, R.id.edit})
    public void onClick(View view) {
        switch (view.getId()) {
            // Editing needs a loaded scene; the adapter's filtered list is handed over through
            // GlobalCache before the settings screen opens with the scene's set_id.
            case R.id.edit:
                if (scene == null) {
                    Toasty.error(this, getString(R.string.chooseone)).show();
                } else {
                    GlobalCache.getInstance().setSubScene(adapter.getSubSceneList());
                    SceneSettingActivity.start(this, scene.set_id);
                }
                break;
            // Only the quit and edit views are bound to this handler, so any other id is the quit
            // button.
            default:
                finish();
                break;
        }
    }

    private void loadData() {
        // Example: a stored scene with three sub-scenes, one of whose device ids is missing from
        // the user's device table, shows two tiles plus the add tile, and the adapter returns
        // true.
        scene = scenePresenter.getSceneFromSQL(sceneId);
        if (scene != null) {
            Log.e("loadData", "loadData: ");
            nametx.setText(scene.name);
            subSceneList = scenePresenter.loadSceneBeans(scene);
            boolean needUpdateScene = adapter.setSubSceneList(subSceneList);
            // The adapter's list now holds only matched sub-scenes, so it is serialized back into
            // scene.json and persisted. The update's results are ignored and the call is tied to
            // the activity lifecycle.
            if (needUpdateScene) {
                subSceneList = adapter.getSubSceneList();
                scene.json = new Gson().toJson(subSceneList);
                scenePresenter.updateScene(scene).compose(bindToLifecycle()).subscribe(new Subscriber<Scene>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Scene scene) {

                    }
                });
            }
        } else {
            // With no stored scene the grid is cleared down to just the add tile.
            adapter.setSubSceneList(new ArrayList<Cur_SubScene>());
            Log.e("loadData", "loadData:noscene ");
        }


    }

    private void initView() {
        adapter = new SceneListAdapter(sceneId);
        adapter.setListener(this);
        // A cache of 255 item views keeps bound tiles instead of rebinding them while the grid
        // scrolls.
        sceneDeviceList.setItemViewCacheSize(255);
        sceneDeviceList.setHasFixedSize(true);
        sceneDeviceList.setLayoutManager(new GridLayoutManager(this, 3));
        sceneDeviceList.setAdapter(adapter);
    }


    /**
     * The extra keys must match those read in onCreate; scneName is shown as the title until
     * loadData replaces it with the stored name.
     */
    public static void start(Context context, int sceneId, String scneName) {
        Intent starter = new Intent(context, SceneListActivity.class);
        starter.putExtra("sceneId", sceneId);
        starter.putExtra("sceneName", scneName);
        context.startActivity(starter);
    }

    @Override
    public void onItemClick(int position) {
        /*判断点击的是Plus*/
        if (position == adapter.getItemCount() - 1) {
            // The last position is the add tile because getItemCount is the list size plus one; a
            // scene that has not loaded passes "0" as its set_id.
            DevicesListActivity.startForScene(this, scene == null ? "0" : scene.set_id, sceneId + "", sceneName, 2);
            /*判断点击的是小灯泡*/
        } else if (position >= 0) {
            // A holder that is no longer laid out reports position -1, which the >= 0 test skips.
            GlobalCache.getInstance().setScene(scene);
            String did = adapter.getSubSceneList().get(position).did;
            // Looks up the tapped device for the current user so its remark can set DataCommon's
            // version type before connecting.
            Device device = SQLite.select()
                    .from(Device.class)
                    .where(Device_Table.user_email.eq(GlobalCache.getInstance().getUser().email))
                    .and(Device_Table.did.eq(did))
                    .querySingle();
            if (device != null) {
                String type = device.remark;
                if (type != null) {
                    /* 存在remark 不一定是合法的type*/
                    String[] split = device.remark.split(",");
                    // A remark of two comma-separated parts takes its type from the first part.
                    // For example, "type:257,x" gives 257, and 257 >> 8 = 1, so the version type
                    // is 2; "type:200" gives 0 and version type 1. Higher values leave the version
                    // type unchanged, and a non-numeric value throws and is ignored.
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
                        // A single-part remark that contains "type:" is parsed the same way after
                        // the prefix is stripped.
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

            }
            // The sub-scene's remark holds the MAC, which keys the cache of known BLE devices;
            // bleDevice is null when none matches.
            mac = adapter.getSubSceneList().get(position).remark;
            bleDevice = GlobalCache.getInstance().getBleDevice().get(mac);
            Log.e("onItemClick", "onItemClick: " + mac);
            /*判断蓝牙是否打开*/
            if (!BleManager.getInstance().isBlueEnable()) {
                /*蓝牙没打开的话再判断MQTT是否连接*/
                if (MyCache.getInstance().getGizWifiDevice() == null) {
                    // Bluetooth is off and no gateway is cached, so there is no path to the
                    // device.
                    Toast.makeText(SceneListActivity.this, getString(R.string.openble), Toast.LENGTH_SHORT).show();
                } else {
                    /*判断网关是否在线*/
                    if (!MyCache.getInstance().getGizWifiDevice().isOnline()) {
                        // The gateway is cached but offline.
                        Toast.makeText(SceneListActivity.this, getString(R.string.gateoffline), Toast.LENGTH_SHORT).show();
                    } else {
                        /*连接 MQTT*/
                        GlobalCache.getInstance().setControlState(PRIORITY.MQTT);
                        // Bluetooth is off and the gateway is online, so control goes over MQTT.
                        MQTTConnectDevice(mac);
                    }
                }
            } else {
                /*判断蓝牙是否注册过*/
                if (bleDevice != null) {
                    /*连接蓝牙*/
                    GlobalCache.getInstance().setControlState(PRIORITY.BLE);
                    // Bluetooth is on and the device is known, so control goes over BLE.
                    connect(bleDevice);
                } else {
                    /*如果未添加蓝牙判断MQTT是否已经连接*/
                    if (MyCache.getInstance().getGizWifiDevice() == null) {
                        Toast.makeText(SceneListActivity.this, getString(R.string.nodevicescan), Toast.LENGTH_SHORT).show();
                    } else {
                        /*连接 MQTT*/
                        GlobalCache.getInstance().setControlState(PRIORITY.MQTT);
                        // Bluetooth is on but the device is unknown, so control falls back to MQTT
                        // when a gateway is cached.
                        MQTTConnectDevice(mac);
                    }
                }
            }
        }
    }

    @Override
    public void onItemLongClick(int position) {

    }

    /**
     * Starts an MQTT attempt by posting the MAC on RxBus, records it as the current MAC, and arms
     * the timeout. A warning toast appears when gateway codes are cached, but the attempt still
     * goes ahead.
     */
    private void MQTTConnectDevice(String device_mac) {
        if (GlobalCache.getInstance().getGateWayCode().size() != 0) {
            Toasty.warning(SceneListActivity.this, getString(R.string.getway)).show();
        }
        RxBus.getInstance().post(new MQTTEvent(device_mac));
        GlobalCache.getInstance().setCurMac(device_mac);
        /*此处需要计时若不能连接连接超时弹出连接超时还是停在此页面*/
        if (mqttTimer != null) {
            // Only one timeout may be pending, so an earlier attempt's timer is cancelled before a
            // new one is armed.
            mqttTimer.unsubscribe();
        }
        mqttTimer = Observable.timer(15, TimeUnit.SECONDS)
                .compose(this.<Long>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Long>() {
                    @Override
                    public void onStart() {
                        // onStart runs at subscription, before the delay, so CONNECT_START is
                        // posted at once and the progress dialog appears immediately.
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
                        // Reached only if 15 seconds pass without success cancelling the timer;
                        // the failure event lands in handlerConnect's default branch.
                        RxBus.getInstance().post(new MyConnectEvent(MyConnectEvent.CONNECT_FAIL));
                        unsubscribe();
                    }
                });

    }

    private void connect(BleDevice bleDevice) {
        // Kept so that the success handler opens this device's MAC.
        this.bleDevice = bleDevice;
        MyBleManager.getInstance().connectOne(bleDevice, true);
    }
}
