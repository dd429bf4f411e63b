/*
 * Runs the app's main screen: a sliding side pane lists the user's devices in collapsible gateway
 * and device groups, and a bottom radio group switches the content area between room, group, scene
 * and timer fragments. On create and on every resume it asks GizWifiSDK for the user's bound
 * devices, runs a throttled BLE scan, and reloads the device list from NavPresenter into the
 * side-pane adapter. The SDK listener subscribes each discovered bound device. It hands the
 * gateway to ControlManager and routes other devices' binary data into MyCache. State is shared
 * through the GlobalCache and MyCache singletons. ControlManager's receiver is registered in
 * onCreate and released in onDestroy, and BLE is shut down in onStop only when the activity is
 * finishing.
 */
package com.gartalin.smartcur.main;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.app.APP;
import com.gartalin.smartcur.base.DeviceProductHelper;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.base.HttpMethod;
import com.gartalin.smartcur.base.LoginProgressDialog;
import com.gartalin.smartcur.base.MyCache;
import com.gartalin.smartcur.device.add.AddDeviceActivity;
import com.gartalin.smartcur.gateway.add.Step1Activity;
import com.gartalin.smartcur.rf433.AddMoreDeviceActivity;
import com.gartalin.smartcur.group.GroupFragment;
import com.gartalin.smartcur.home.RoomFragment;
import com.gartalin.smartcur.login.LoginActivity;
import com.gartalin.smartcur.main.DeviceList.DeviceSettingActivity;
import com.gartalin.smartcur.main.DeviceList.Level0Item;
import com.gartalin.smartcur.model.Collect;
import com.gartalin.smartcur.model.Collect_Table;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.gartalin.smartcur.model.User;
import com.gartalin.smartcur.person.PersonActivity;
import com.gartalin.smartcur.remote.db.DBUtil;
import com.gartalin.smartcur.scene.SceneFragment;
import com.gartalin.smartcur.timer.TimerFragment;
import com.gartalin.smartcur.weight.DrawerToggle;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.utils.HexUtil;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Acts as its own listener for three things: side-pane slides (forwarded to the drawer toggle),
 * popup add-menu clicks, and pull-to-refresh on the side pane.
 */
public class NavActivity extends RxAppCompatActivity implements SlidingPaneLayout.PanelSlideListener, PopupMenu.OnMenuItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    @BindView(R.id.main)
    RadioButton main;
    @BindView(R.id.scene)
    RadioButton scene;
    @BindView(R.id.timer)
    RadioButton timer;
    @BindView(R.id.group)
    RadioButton group;
    @BindView(R.id.name)
    TextView name;
    @BindView(R.id.refresh_layout)
    SwipeRefreshLayout refreshLayout;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.rg)
    RadioGroup rg;

    /**
     * Created in onCreate after view binding, and fed every pane slide, open and close callback so
     * the toolbar indicator follows the pane.
     */
    DrawerToggle mDrawerToggle;

    @BindView(R.id.layout_fragment)
    FrameLayout layoutFragment;
    @BindView(R.id.layout_content)
    LinearLayout layoutContent;
    @BindView(R.id.sliding_panel_layout)
    SlidingPaneLayout slidingPaneLayout;
    @BindView(R.id.deviceList)
    RecyclerView deviceList;

    @BindView(R.id.user_img)
    ImageView userImg;
    @BindView(R.id.user)
    TextView userName;
    @BindView(R.id.exit)
    TextView exit;
    @BindView(R.id.version_code)
    TextView versionCode;
    @BindView(R.id.deviceware)
    TextView deviceware;
    @BindView(R.id.jur)
    TextView jur;
    @BindView(R.id.adddevice)
    ImageView adddevice;

    /**
     * Set in onCreate before initView runs. initView's first programmatic tab click calls the
     * fragmentManager helper, which reads this field, so reordering those two lines would fail at
     * startup.
     */
    private FragmentManager fragmentManager;
    /**
     * The fragment currently visible in layout_fragment, hidden by the next tab switch; null until
     * the first tab is selected.
     */
    private Fragment showFragment;
    /**
     * Built in initNav. It must exist before setDeviceList's results or the onActivityResult timer
     * reach it, because both call it on the main thread.
     */
    private DeviceWareAdapter wareAdapter;
    /**
     * DBFlow adapter for Collect rows, used by sysCollect to insert synced favourites.
     */
    private ModelAdapter<Collect> modelAdapter;
    /**
     * Backing list shared with wareAdapter; setDeviceList clears and refills it with fresh group
     * headers on each load.
     */
    List<MultiItemEntity> data = new ArrayList<>();
    /**
     * Only assigned and closed inside getCurrentRemote.
     */
    private DBUtil dbUtil = null;

    public final static String ORINAME = "BOFU -----";

    /**
     * Product key compared against Device.product_key and GizWifiDevice.getProductKey() to
     * recognise gateway devices in the list, the adapter and the SDK discovery callback.
     */
    public static final String GATEWAKEY = "144e364735d64cf0abfb9971a1107849";
    /**
     * Product key that marks a device as a curtain. Devices whose key matches neither this nor
     * GATEWAKEY are left out of both side-pane groups.
     */
    public static final String CURKEY = "YOUR_CURTAIN_PRODUCT_KEY";
    /**
     * Broadcast receiver for the connectivity, Bluetooth and screen actions registered in
     * onCreate; it also holds the discovered gateway through saveGateWay.
     */
    private ControlManager controlManager;
    private NavPresenter navPresenter;
    private boolean isSplash;
    /**
     * Progress dialog shown on a non-first launch and dismissed two seconds later.
     */
    LoginProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav);
        // Registers this activity with the application object's activity list.
        APP.getInstance().addActivity(this);
        // Binding must come before any use of the annotated views, because the drawer toggle,
        // initView and initNav all touch them.
        ButterKnife.bind(this);
        navPresenter = new NavPresenter(this);
        controlManager = new ControlManager(this);

        // Requests bound devices only when the cached user has a uid and token. The reply goes to
        // whichever GizWifiSDKListener is installed, and mListener is installed in onResume.
        if (GlobalCache.getInstance().getUser() != null && GlobalCache.getInstance().getUser().uid!=null && GlobalCache.getInstance().getUser().accessToken != null){
            GizWifiSDK.sharedInstance().getBoundDevices(GlobalCache.getInstance().getUser().uid,GlobalCache.getInstance().getUser().accessToken);
        }
        // ControlManager gets connectivity changes, Bluetooth on/off changes, and screen-on,
        // screen-off and unlock events.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        // The receiver is unregistered in onDestroy; keep the two calls paired.
        registerReceiver(controlManager, intentFilter);

        // Links the sliding pane to the toolbar's navigation icon. syncState plus an explicit
        // onPanelClosed put the indicator into its closed state at startup.
        mDrawerToggle = new DrawerToggle(this, slidingPaneLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerToggle.syncState();
        mDrawerToggle.onPanelClosed(slidingPaneLayout);
        slidingPaneLayout.setPanelSlideListener(this);
        fragmentManager = getSupportFragmentManager();
        // initView selects the room tab, initNav builds the side-pane adapter, and setScanRule
        // sets the BLE timeout that scan() relies on.
        initView();
        initNav();
        setScanRule();

        modelAdapter = FlowManager.getModelAdapter(Collect.class);

        // The isFirst preference defaults to true. On a first launch this opens AddDeviceActivity
        // with request code 100 and shows a persistent hint. Otherwise it shows the login dialog
        // and closes it after two seconds.
        if (GlobalCache.getInstance().getSharedPreferences().getBoolean("isFirst",true)){
            Intent intent = new Intent(this,AddDeviceActivity.class);
            startActivityForResult(intent,100);
            showAddDeviceHint();
        }else {
            showLoginDiag(true);
            // The delayed dismiss is posted through a view's handler, so it runs on the main
            // thread after 2000 ms.
            exit.postDelayed(() -> showLoginDiag(false),2000);
        }
        // First list load; onResume's onRefresh triggers another right after.
        setDeviceList(0);
        // Opens the person screen straight away when the application flag says the account has no
        // email.
        if (!APP.isHaveEmail){
            PersonActivity.start(this);
        }
    }

    /**
     * The snackbar is anchored to the device-library header and uses an indefinite length, so it
     * stays until its action button is pressed.
     */
    private void showAddDeviceHint() {
        Snackbar snackbar = Snackbar.make(deviceware,getString(R.string.add_device_hint),Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(getString(R.string.i_know), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    /**
     * show=true creates a new dialog and keeps it in the field, and show=false dismisses whatever
     * the field holds. Any exception from either path is caught and dropped, so callers never see
     * it.
     */
    private void showLoginDiag(boolean show){
        try {
            if (show){
                dialog = new LoginProgressDialog();
                dialog.show(getSupportFragmentManager(),"");
            }else {
                if (dialog!=null)
                    dialog.dismiss();
            }
        }catch (Exception e){
        }
    }

    /**
     * Writes a fresh login into the cached User: new uid and token, refreshTimeout reset to 0, and
     * lastLoginTime set to now. The row is updated in the database and the object is stored back
     * in GlobalCache. A cached user must already exist.
     */
    private void initUser(String uid, String token) {
        final ModelAdapter<User> modelAdapter = FlowManager.getModelAdapter(User.class);
        User user = GlobalCache.getInstance().getUser();
        user.accessToken = token;
        user.uid = uid;
        user.refreshTimeout = 0;
        user.lastLoginTime = System.currentTimeMillis();
        modelAdapter.update(user);
        GlobalCache.getInstance().setUser(user);
    }

    /**
     * Each scan started through BleManager stops by itself after 5000 ms. scan() uses the same
     * 5-second window to avoid restarting a scan that is still running.
     */
    private void setScanRule() {
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setScanTimeOut(5000)         //  扫描5s
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    /**
     * Handles the side-pane and toolbar controls; the jur entry is bound but does nothing.
     */
    @OnClick({R.id.user_img,R.id.user,R.id.exit,R.id.deviceware,R.id.jur,R.id.adddevice})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.jur:
                break;
            case R.id.exit:
                // Clears the cached gateway codes, then opens the login screen and finishes this
                // activity.
                GlobalCache.getInstance().getGateWayCode().clear();
                LoginActivity.start(this);
                finish();
                break;
            case R.id.user_img:
                PersonActivity.start(this);
                break;
            case R.id.user:
                PersonActivity.start(this);
                break;
            case R.id.deviceware:
                // Selection toggles the device-library collapse: selected hides the whole list
                // with GONE, and unselected shows it again.
                deviceware.setSelected(!deviceware.isSelected());
                if (deviceware.isSelected()) {
                    deviceList.setVisibility(View.GONE);
                } else {
                    deviceList.setVisibility(View.VISIBLE);
                }
                break;
            default:
                // Of the bound ids, only adddevice falls through to here; it opens the add menu
                // anchored to the tapped view.
                PopupMenu popupMenu = new PopupMenu(this, view);
                popupMenu.setOnMenuItemClickListener(this);
                popupMenu.inflate(R.menu.menu_main);
                popupMenu.show();
                break;
        }
    }

    /**
     * Adding a gateway starts the Step1Activity flow, and "add more" opens AddMoreDeviceActivity.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.item_addgetway:
                Step1Activity.start(this);
                break;
            case R.id.item_addmore:
                AddMoreDeviceActivity.start(this);
                break;
            default:
                // Any other item (add-curtain) opens AddDeviceActivity with request code 100,
                // which onActivityResult checks for. Returning false leaves the click unconsumed.
                Intent intent = new Intent(this,AddDeviceActivity.class);
                startActivityForResult(intent,100);
                break;
        }
        return false;
    }



    /**
     * Reacts only when request 100 (AddDeviceActivity) returns result code 100. It opens the side
     * pane, then 800 ms later, on the main thread, expands every group so the new device is
     * visible. The timer emits once; the explicit unsubscribe ends the subscription after that
     * tick.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == 100){
            slidingPaneLayout.openPane();
            Observable
                    .timer(800, TimeUnit.MILLISECONDS)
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
                            wareAdapter.expandAll();
                            wareAdapter.notifyDataSetChanged();
                            unsubscribe();
                        }
                    });


        }
    }


    /**
     * Runs on every return to the screen: resets the tab labels, reinstalls the SDK listener,
     * starts a BLE scan unless one began within 5 s, and reloads the device list.
     */
    @Override
    protected void onResume() {
        super.onResume();
        main.setText(R.string.room);
        group.setText(R.string.group);
        scene.setText(R.string.scene);
        timer.setText(R.string.timer);
        GizWifiSDK.sharedInstance().setListener(mListener);
        scan();
        onRefresh();
    }

    /**
     * Stops a running scan when the screen leaves the foreground; its results would otherwise keep
     * filling GlobalCache.
     */
    @Override
    protected void onPause() {
        super.onPause();
        //取消正在进行的扫描
        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
            BleManager.getInstance().cancelScan();
        }
    }

    /**
     * Wall-clock time when the last scan actually started; 0 at first, so the first scan() call
     * always proceeds.
     */
    long startScanTime;

    /**
     * Throttled to one start per 5 s. Example: a scan started at t=10000 ms blocks a call at
     * t=13000 (difference 3000), while a call at t=15001 cancels any leftover scan and starts a
     * new one.
     */
    private void scan() {
        if (System.currentTimeMillis() - startScanTime > 5 * 1000) {
            if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING)
                BleManager.getInstance().cancelScan();
            BleManager.getInstance().scan(new BleScanCallback() {
                @Override
                public void onScanStarted(boolean success) {
                    startScanTime = System.currentTimeMillis();
                }

                @Override
                public void onScanning(BleDevice result) {
                    // While scanning, each device whose name contains "BO" is recorded once per
                    // MAC. It goes into both the MAC map and the cached list, and repeat sightings
                    // of the same MAC are skipped.
                    if (result.getName() != null && result.getName().contains("BO")) {
                        HashMap<String, BleDevice> bleDevice = GlobalCache.getInstance().getBleDevice();
                        if (!bleDevice.containsKey(result.getMac())) {
                            bleDevice.put(result.getMac(), result);
                            GlobalCache.getInstance().addBleDeviceList(result);
                        }
                    }
                }

                @Override
                public void onScanFinished(List<BleDevice> scanResultList) {
                    if (scanResultList != null && scanResultList.size() > 0) {
                        for (BleDevice bleDevice : scanResultList) {
                            if (bleDevice != null && bleDevice.getName() != null) {
                                if (bleDevice.getName().contains("BOFU") || bleDevice.getName().contains("BO8888"))
                                    GlobalCache.getInstance().getBleDevice().put(bleDevice.getMac(), bleDevice);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Looks up the current user's device with this MAC. If none is found, nothing happens.
     * Otherwise it asks the server to remove it by did and deletes the local row whether the
     * request succeeds or fails.
     */
    private void delDevce(String mac) {
        final Device device = SQLite.select().from(Device.class).where(Device_Table.user_email.eq(GlobalCache.getInstance().getUser().email)).and(Device_Table.device_mac.eq(mac)).querySingle();
        if (device != null) {
            HttpMethod.newInstance().removeDevice(device.did)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<JsonObject>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            final ModelAdapter<Device> modelAdapter = FlowManager.getModelAdapter(Device.class);
                            modelAdapter.delete(device);
                        }

                        @Override
                        public void onNext(JsonObject jsonObject) {
                            final ModelAdapter<Device> modelAdapter = FlowManager.getModelAdapter(Device.class);
                            modelAdapter.delete(device);
                        }

                    });

        }
    }

    /**
     * Seeds the list with a gateway header and a device header so the pane is not empty before the
     * first load. It also attaches the refresh listener and shows the app version.
     */
    private void initNav() {
        Level0Item lv0 = new Level0Item(getString(R.string.geteway));
        Level0Item lv1 = new Level0Item(getString(R.string.device));
        refreshLayout.setOnRefreshListener(this);
        data.add(lv0);
        data.add(lv1);
        wareAdapter = new DeviceWareAdapter(data);
        deviceList.setHasFixedSize(true);
        deviceList.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        deviceList.setLayoutManager(new LinearLayoutManager(this));
        deviceList.setAdapter(wareAdapter);
        wareAdapter.setType(wareAdapter.CUR);
        versionCode.setText(String.format(getString(R.string.curversion), getVersionName(this)));
    }

    /**
     * Reads versionName from this app's PackageInfo.
     */
    private String getVersionName(Context context) {
        return this.getPackageInfo(context).versionName;
    }

    /**
     * Returns null if the package lookup throws; the exception is only printed.
     */
    private PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;

        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);


        } catch (Exception e) {
            e.printStackTrace();
        }

        return pi;
    }


    /**
     * Loads devices through NavPresenter with argument "0". bindUntilEvent(DESTROY) drops any
     * result that arrives after the activity is destroyed. The work runs on io and the results are
     * handled on the main thread.
     */
    private void setDeviceList(final int type) {
        navPresenter.getDeviceList("0")
                .compose(this.<List<Device>>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Device>>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("onError", "onErrornavactivity: " + e);
                    }

                    @Override
                    public void onNext(List<Device> devices) {
                        // The whole list is cached in GlobalCache before the filtering below, so
                        // devices that fit neither group still reach other screens.
                        GlobalCache.getInstance().setDeviceList(devices);
                        Level0Item lv0 = new Level0Item(getString(R.string.geteway));
                        Level0Item lv1 = new Level0Item(getString(R.string.device));
                        // Sorts each device under a header by product_key: gateway key to the
                        // gateway header, curtain key to the device header, anything else to
                        // neither. Every device must have a non-null product_key.
                        for (int i = 0; i < devices.size(); i++) {
                            String product_key = devices.get(i).product_key;
                            Device device = devices.get(i);
                            if (devices.get(i).product_key.equals(GATEWAKEY)) {
                                lv0.addSubItem(devices.get(i));
                            } else if (devices.get(i).product_key.equals(CURKEY)) {
                                lv1.addSubItem(devices.get(i));
                            }
                        }
                        // Rebuilding with new header objects resets every group to collapsed. The
                        // device group is placed first and the gateway group second, the reverse
                        // of initNav's order.
                        data.clear();

                        data.add(lv1);
                        data.add(lv0);
                        wareAdapter.setNewData(data);

                        // Each device's stored favourites are brought in line with the copy that
                        // came from the server.
                        for (Device device : devices) {
                            sysCollect(device);
                        }
                    }
                });
    }

    private void getRoomList(List<Device> devices) {

    }

    /**
     * Turns each RemoteGroupTable row into a Device with the row's groupName and macName, and sets
     * both product_key and did to "remote". Returns an empty list if the cursor is null.
     */
    private List<Device> getCurrentRemote() {
        dbUtil = DBUtil.getInstance(this);
        List<Device> allDevices = new ArrayList<>();
        Device device = new Device();
        Cursor cursor = dbUtil.getCursor("select * from RemoteGroupTable");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                device = new Device();
                String goupName = cursor.getString(cursor.getColumnIndex("groupName"));
                String goupMac = cursor.getString(cursor.getColumnIndex("macName"));
                device.device_mac = goupMac;
                device.name = goupName;
                device.product_key = "remote";
                device.did = "remote";
                allDevices.add(device);
            }
        }
        dbUtil.close();
        return allDevices;
    }




    /**
     * For non-gateway devices with a non-empty fav string: parses it as a JSON object, takes its
     * "fav" array and maps that with Gson to Collect objects. It then deletes the user's existing
     * rows for this MAC and inserts the new ones with user and MAC filled in. Example:
     * {"fav":[a,b]} leaves exactly two rows for that MAC. A malformed string or a missing "fav"
     * key throws before the delete, so old rows are kept.
     */
    private void sysCollect(Device device) {
        Gson gson = new Gson();
        if (!device.product_key.equals(GATEWAKEY)) {
            if (!TextUtils.isEmpty(device.fav)) {
                try {
                    JSONObject jsonObject = new JSONObject(device.fav);
                    String g = jsonObject.getJSONArray("fav").toString();
                    List<Collect> collects = gson.fromJson(g, new TypeToken<List<Collect>>() {
                    }.getType());
                    if (collects != null) {
                        List<Collect> collectList = SQLite.select().from(Collect.class)
                                .where(Collect_Table.username.eq(GlobalCache.getInstance().getUserName()))
                                .and(Collect_Table.mac.eq(device.device_mac))
                                .queryList();
                        FlowManager.getModelAdapter(Collect.class).deleteAll(collectList);
                        for (Collect collect : collects) {
                            collect.username = GlobalCache.getInstance().getUserName();
                            collect.user = GlobalCache.getInstance().getUser();
                            collect.mac = device.device_mac;
                            modelAdapter.insert(collect);
                        }
                    }
                } catch (JSONException e) {
                }

            }
        }
    }

    /**
     * BLE cleanup runs only when the activity is finishing, not on every stop, so a backgrounded
     * activity keeps its connections. The receiver is unregistered in onDestroy. All connected devices are
     * disconnected before BleManager is destroyed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.isFinishing()) {
            for (BleDevice bleDevice : BleManager.getInstance().getAllConnectedDevice()) {
                BleManager.getInstance().disconnect(bleDevice);
            }
            BleManager.getInstance().destroy();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(controlManager);
    }

    /**
     * Starts NavActivity with a plain intent; no extras are put on it.
     */
    public static void start(Context context, boolean isSplash) {
        Intent starter = new Intent(context, NavActivity.class);
        context.startActivity(starter);
    }

    /**
     * Every tab change first disconnects all BLE connections. The room tab turns batch mode on and
     * shows the add button. The other tabs turn batch mode off and hide the button with INVISIBLE,
     * which keeps its space in the toolbar.
     */
    private void initView() {
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                for (BleDevice bleDevice : BleManager.getInstance().getAllConnectedDevice()) {
                    BleManager.getInstance().disconnect(bleDevice);
                }
                switch (i) {
                    case R.id.main:
                        GlobalCache.getInstance().setBatchMode(true);
                        // A new fragment is built on every switch, but the helper reuses the one
                        // already added under the tag, so the new instance is used only the first
                        // time.
                        fragmentManager(R.id.layout_fragment, new RoomFragment(), "RoomFragment");
                        name.setText(R.string.room);
                        adddevice.setVisibility(View.VISIBLE);
                        break;
                    case R.id.group:
                        GlobalCache.getInstance().setBatchMode(false);
                        fragmentManager(R.id.layout_fragment, new GroupFragment(), "GroupFragment");
                        name.setText(R.string.group);
                        adddevice.setVisibility(View.INVISIBLE);
                        break;
                    case R.id.scene:
                        GlobalCache.getInstance().setBatchMode(false);
                        fragmentManager(R.id.layout_fragment, new SceneFragment(), "SceneFragment");
                        name.setText(R.string.scene);
                        adddevice.setVisibility(View.INVISIBLE);
                        break;
                    default:
                        GlobalCache.getInstance().setBatchMode(false);
                        fragmentManager(R.id.layout_fragment, new TimerFragment(), "TimerFragment");
                        name.setText(R.string.timer);
                        // Flags the timer page as current whenever the timer tab is picked.
                        TimerFragment.isCurrentPage = true;
                        adddevice.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        });
        // Clicking the first radio child checks it, which fires the listener above and shows the
        // room fragment at startup.
        rg.getChildAt(0).performClick();
    }

    /**
     * Static helper that sets the translucent status bar flag on KitKat and later; it has no
     * effect on older versions.
     */
    public static void setTranslucent(AppCompatActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * All three pane callbacks pass straight to the drawer toggle so its indicator tracks the
     * slide offset and the open/closed state.
     */
    @Override
    public void onPanelSlide(@NonNull View panel, float slideOffset) {
        mDrawerToggle.onPanelSlide(panel, slideOffset);
    }

    @Override
    public void onPanelOpened(@NonNull View panel) {
        mDrawerToggle.onPanelOpened(panel);
    }

    @Override
    public void onPanelClosed(@NonNull View panel) {
        mDrawerToggle.onPanelClosed(panel);
    }

    /**
     * Package-private hook that closes the side pane.
     */
    void closeSlidePanel() {
        slidingPaneLayout.closePane();
    }

    //fragment管理器
    protected void fragmentManager(int resid, Fragment fragment, String tag) {
        // Hides the current fragment, then shows the one already registered under the tag, or adds
        // the given one if none exists, and records it as current. Example: room, group, room: the
        // third call finds "RoomFragment" and shows it again with its state intact. commit() is
        // asynchronous, so the change appears on a later frame.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment mFragment;
        if (showFragment != null)
            fragmentTransaction.hide(showFragment);
        mFragment = fragmentManager.findFragmentByTag(tag);
        if (mFragment != null) {
            fragmentTransaction.show(mFragment);
        } else {
            mFragment = fragment;
            fragmentTransaction.add(resid, mFragment, tag);
        }
        showFragment = mFragment;
        fragmentTransaction.commit();
    }

    /**
     * Time of the last back press that showed the exit toast; 0 means none yet.
     */
    private long exitTime = 0;

    /**
     * Back needs two presses within 2000 ms to finish. Example: a press at t shows the toast and
     * stores t; a press at t+1500 finishes, while one at t+2500 shows the toast again. The event
     * is consumed in both cases.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(this, getString(R.string.quitemain), Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Changes the spinner only when its state differs from the request, and does nothing if the
     * view is not bound.
     */
    void setRefreshView(boolean is) {
        if (refreshLayout != null) {
            if (is) {
                if (!refreshLayout.isRefreshing())
                    refreshLayout.setRefreshing(true);
            } else {
                if (refreshLayout.isRefreshing())
                    refreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Repeats the bound-device request and the list load. The spinner is stopped after a fixed
     * 1000 ms, whether or not the load has finished.
     */
    @Override
    public void onRefresh() {
        if (GlobalCache.getInstance().getUser() != null && GlobalCache.getInstance().getUser().uid != null && GlobalCache.getInstance().getUser().accessToken != null) {
            GizWifiSDK.sharedInstance().getBoundDevices(GlobalCache.getInstance().getUser().uid, GlobalCache.getInstance().getUser().accessToken);
        }
        setDeviceList(1);
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                setRefreshView(false);
            }
        }, 1000);
    }

    /**
     * Attached to each bound non-gateway device in didDiscovered. On a successful report that
     * carries a "binary" entry, it passes the raw bytes to MyCache.sysData; any other report is
     * ignored.
     */
    GizWifiDeviceListener mDeviceListener = new GizWifiDeviceListener() {

        @Override
        public void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
            super.didReceiveData(result, device, dataMap, sn);
            Log.e("didReceiveDatagateway","didReceiveDatagateway: "+result.getResult()+"size"+dataMap.size()+"name"+device.getAlias());
            if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
                if (dataMap.get("binary") != null){
                    byte[] event_data = (byte[]) dataMap.get("binary");
                    String s = HexUtil.formatHexString(event_data, true);
                    MyCache.getInstance().sysData(event_data);
                }

            }
        }

        // Net status changes get only the base handling.
        @Override
        public void didUpdateNetStatus(GizWifiDevice device, GizWifiDeviceNetStatus netStatus) {
            super.didUpdateNetStatus(device, netStatus);
        }

    };

    /**
     * Installed as the SDK's global listener in every onResume.
     */
    GizWifiSDKListener mListener = new GizWifiSDKListener() {

        @Override
        public void didUserLogin(GizWifiErrorCode result, String uid, String token) {
            super.didUserLogin(result, uid, token);
            if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
                initUser(uid, token);
            }
        }


        // Bind results get only the base handling.
        @Override
        public void didBindDevice(GizWifiErrorCode result, String did) {
            super.didBindDevice(result, did);

        }

        // Unbound devices are skipped. Each bound one is stored in MyCache by did and subscribed
        // if it isn't already. The gateway is kept as MyCache's gateway and handed to
        // ControlManager. Every other device gets mDeviceListener so its data reaches MyCache.
        @Override
        public void didDiscovered(GizWifiErrorCode result, List<GizWifiDevice> deviceList) {
            super.didDiscovered(result, deviceList);
            for (GizWifiDevice gizWifiDevice : deviceList) {
                if (gizWifiDevice.isBind()) {
                    MyCache.getInstance().getDeviceList().put(gizWifiDevice.getDid(), gizWifiDevice);
                    if (!gizWifiDevice.isSubscribed())
                        gizWifiDevice.setSubscribe(null, true);

                    if (gizWifiDevice.getProductKey().equals(GATEWAKEY)) {
                        MyCache.getInstance().setGizWifiDevice(gizWifiDevice);
                        saveGateWay(gizWifiDevice);
                    }else
                        gizWifiDevice.setListener(mDeviceListener);
                }
            }
        }
    };

    /**
     * Stores the gateway in ControlManager's gatway field.
     */
    public void saveGateWay(GizWifiDevice gizWifiDevice) {
        controlManager.gatway = gizWifiDevice;
    }


    /**
     * Drives the side-pane list with three layouts: level 0 for group headers (Level0Item), level
     * 1 for device rows, and level 2 for remote rows. The base adapter picks the layout from each
     * entity's item type and handles expand and collapse of header children.
     */
    class DeviceWareAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {
        public static final int TYPE_LEVEL_0 = 0;
        public static final int TYPE_LEVEL_1 = 1;
        public static final int TYPE_LEVEL_2 = 2;

        /**
         * Product type codes from DeviceProductHelper; initNav stores CUR through setType.
         */
        public int GETWAY = DeviceProductHelper.GATEWAY;
        public int CUR = DeviceProductHelper.SMARTCUR;

        private int type;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        /**
         * Registers one layout per item type. The list passed in is the activity's shared data
         * list.
         */
        public DeviceWareAdapter(List<MultiItemEntity> data) {
            super(data);
            addItemType(TYPE_LEVEL_0, R.layout.item_device_tiltem0);
            addItemType(TYPE_LEVEL_1, R.layout.item_device_ware);
            addItemType(TYPE_LEVEL_2, R.layout.item_device_remote);
        }

        @Override
        protected void convert(BaseViewHolder helper, MultiItemEntity item) {
            switch (helper.getItemViewType()) {
                default:
                    // A header's icon depends on its title: the gateway group gets the gateway
                    // icon and any other group the device-library icon. This default branch also
                    // takes any unregistered item type and casts it to Level0Item.
                    switch (getString(R.string.geteway).equals(((Level0Item) item).subTitle) ? 1 : 0) {
                        case 0:
                            helper.setImageResource(R.id.iv_nav_head, R.drawable.icon_device_library);
                            break;
                        case 1:
                            helper.setImageResource(R.id.iv_nav_head, R.drawable.skidding_icon_gateway);
                            break;
                        default:
                            helper.setImageResource(R.id.iv_nav_head, R.drawable.icon_jurisdiction);
                            break;
                    }

                    // The position is read at click time, not bind time, so it stays right after
                    // groups above it expand or collapse. Any exception from expand or collapse is
                    // dropped.
                    final Level0Item lv0 = (Level0Item) item;
                    helper.setText(R.id.warename, lv0.subTitle);
                    helper.itemView.setOnClickListener(v -> {
                        int pos = helper.getAdapterPosition();
                        try {
                            if (lv0.isExpanded()) {
                                collapse(pos);
                            } else {
                                expand(pos);
                            }
                        } catch (Exception e) {
                        }
                    });
                    break;
                case TYPE_LEVEL_2:
                    // Level 2 rows show the device name. A gateway's MAC gets "---" plus the
                    // online or offline string: an online gateway with MAC m shows m + "---" + the
                    // online text. Other devices show only the MAC.
                    final Device device = (Device) item;

                    helper.setText(R.id.remoteName, device.name);
                    if (device.product_key.equals(GATEWAKEY)) {      //网关设备

                        boolean isOnline = device.is_online;
                        if (isOnline) {
                            helper.setText(R.id.remoteMacTx, device.device_mac + "---" + (getString(R.string.online)));
                        } else {
                            helper.setText(R.id.remoteMacTx, device.device_mac + "---" + (getString(R.string.offline)));
                        }

                        helper.setImageResource(R.id.remote_head, R.drawable.icon_jurisdiction);
                    } else {
                        helper.setText(R.id.remoteMacTx, device.device_mac);
                        helper.setImageResource(R.id.remote_head, R.drawable.icon_jurisdiction);
                    }

                    // Tapping a row opens DeviceSettingActivity with the device's did and MAC.
                    helper.itemView.setOnClickListener(v -> {
                        DeviceSettingActivity.start(NavActivity.this, device.did, device.device_mac);
                    });

                    break;
                case TYPE_LEVEL_1:
                    // Level 1 rows: a gateway shows MAC plus online/offline and the gateway icon.
                    // A curtain shows its MAC and an icon chosen by DeviceProductHelper from its
                    // deviceType. Any other product shows the default icon.
                    final Device device1 = (Device) item;

                    helper.setText(R.id.deviceNameTx, device1.name);
                    if (device1.product_key.equals(GATEWAKEY)) {      //网关设备
                        boolean isOnline = device1.is_online;
                        if (isOnline) {
                            helper.setText(R.id.macTx, device1.device_mac + "---" + (getString(R.string.online)));
                        } else {
                            helper.setText(R.id.macTx, device1.device_mac + "---" + (getString(R.string.offline)));
                        }
                        helper.setImageResource(R.id.devicetype,R.drawable.gateway_icon);
                    } else {
                        if (device1.product_key.equals(CURKEY)) {
                            helper.setText(R.id.macTx, device1.device_mac);
                            helper.setImageResource(R.id.devicetype,DeviceProductHelper.getCurIcon(device1.deviceType));
                        } else {
                            helper.setText(R.id.deviceNameTx, device1.name);
                            helper.setText(R.id.macTx, device1.device_mac);
                            helper.setImageResource(R.id.devicetype,R.drawable.icon_jurisdiction);
                        }
                    }

                    // Same as level 2, a tap opens the device's settings screen by did and MAC.
                    helper.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DeviceSettingActivity.start(NavActivity.this, device1.did, device1.device_mac);
                        }
                    });


                    break;
            }
        }

    }

}
