/*
 * Lists nearby Bluetooth LE devices whose names contain "BO" and are not yet stored for the
 * signed-in user, and opens ConfigDeviceActivity for the tapped entry. onResume disconnects every
 * connected BLE device and loads the user's Device rows into meshBeaconData by MAC. It then seeds
 * methodData from the GlobalCache BLE cache and starts a scan. When a scan finishes it posts
 * message 0, and the handler restarts scanning in passive mode. Scanning therefore loops until a
 * tap, destruction, or a pull-to-refresh, which restarts it in adding mode. methodData and
 * addGroupAdapter are static so that refreshDataByMac can drop a MAC from the shown list. Both
 * buttons call goDie, which stores isFirst as false, sets result code 100 and finishes.
 */
package com.gartalin.smartcur.device.add;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.gartalin.mesh.scan.MeshScan;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.app.APP;
import com.gartalin.smartcur.base.DeviceProductHelper;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.base.LoginProgressDialog;
import com.gartalin.smartcur.model.BleDeviceMethod;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AddDeviceActivity extends RxAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, AddDeviceAdapter.OnItemListener {


    @BindView(R.id.scanRefreshLayout)
    SwipeRefreshLayout scanRefreshLayout;
    @BindView(R.id.listView)
    RecyclerView scanResultListView;
    @BindView(R.id.addgroup)
    Button adddevice;
    @BindView(R.id.quite)
    ImageView quite;


    /**
     * Static map of the user's stored devices keyed by device_mac, replaced with a fresh map on
     * each onResume; scan results whose MAC is in it are not offered for adding.
     */
    private static Map<String, Device> meshBeaconData = new HashMap<>();
    /**
     * Static MAC-keyed map of the entries shown in the list; it outlives a single activity
     * instance and is replaced when an adding scan gets its first matching result.
     */
    private static Map<String, BleDeviceMethod> methodData= new HashMap<>();


    public static final String ORINAME = "BOFU -----";

    private BluetoothAdapter mBluetoothAdapter;
    LoginProgressDialog dialog;
    private String mac;
    /**
     * Any message restarts scanning with flg false. In that mode no new MACs are added, and only
     * entries already in the adapter's map get their name and RSSI refreshed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            startScan(false);

        }
    };
    private String deviceName;
    private List<Device> devices;
    private ModelAdapter<Device> modelAdapter;
    MeshScan scanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_group);
        ButterKnife.bind(this);
        APP.getInstance().addActivity(this);


        modelAdapter = FlowManager.getModelAdapter(Device.class);
        BleManager.getInstance().enableBluetooth();
        initView();

        // Both the add button and the quit icon leave the screen the same way.
        adddevice.setOnClickListener(view -> {

            goDie();

        });


        quite.setOnClickListener(view -> {


            goDie();
        });



    }

    public void goDie() {
        // apply writes the flag asynchronously, so the write may still be pending when finish
        // runs.
        GlobalCache.getInstance().getSharedPreferences().edit().putBoolean("isFirst", false).apply();
        setResult(100);
        finish();
    }

    private void initView() {
        scanRefreshLayout.setOnRefreshListener(this);
        // Places the refresh spinner's end position 400 pixels from the top.
        scanRefreshLayout.setProgressViewOffset(false, 0, 400);
        scanner = new MeshScan(this);
        addGroupAdapter = new AddDeviceAdapter(this);
        addGroupAdapter.setOnItemListener(this);
        scanResultListView.setLayoutManager(new LinearLayoutManager(this));
        scanResultListView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        scanResultListView.setHasFixedSize(true);
        // Keeps up to 255 item views cached off-screen before they are recycled.
        scanResultListView.setItemViewCacheSize(255);
        scanResultListView.setAdapter(addGroupAdapter);

    }

    private void setScanRule() {
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setScanTimeOut(5000)
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }


    @Override
    public void onRefresh() {
        Log.e("onRefresh", "onRefresh: ");
        // Drops any restart already queued by the previous scan, so the refresh scan is not
        // immediately replaced by a passive one.
        handler.removeMessages(0);
        startScan(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
            BleManager.getInstance().cancelScan();
        }
        handler.removeMessages(0);
        // addGroupAdapter is static, so it is cleared only when it is still this activity's
        // adapter, leaving a newer instance's adapter intact.
        if (scanResultListView.getAdapter() == addGroupAdapter) {
            addGroupAdapter = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh map means devices removed from the database since the last visit are no longer
        // hidden.
        meshBeaconData = new HashMap<>();
        List<BleDevice> allConnectedDevice = BleManager.getInstance().getAllConnectedDevice();

        for (BleDevice d : allConnectedDevice) {
            BleManager.getInstance().disconnect(d);
        }

        // Only rows whose user_email matches the signed-in user count as already added.
        devices = SQLite.select().from(Device.class).where(Device_Table.user_email.eq(GlobalCache.getInstance().getUserName())).queryList();
        for (int i = 0; i < devices.size(); i++) {
            meshBeaconData.put(devices.get(i).device_mac, devices.get(i));
        }
        HashMap<String, BleDevice> getBleDevice = GlobalCache.getInstance().getBleDevice();

        if (getBleDevice != null && getBleDevice.size() > 0) {

            Set<String> strings = getBleDevice.keySet();

            for (String s : strings) {
                BleDevice bleDevice = getBleDevice.get(s);
                if (bleDevice != null && bleDevice.getName() != null) {
                    // Because && binds tighter than ||, a "----" name qualifies on its own, while
                    // the scan-record checks apply only to "8888" names; both then need a MAC that
                    // is not stored.
                    String name = bleDevice.getName();

                    // Names containing "----", or "8888" names passing the scan-record check, are
                    // added unless already stored.
                    if ((name.contains("----") || name.contains("8888") && bleDevice.getScanRecord().length > 6 && bleDevice.getScanRecord()[5] != 1) && !meshBeaconData.containsKey(bleDevice.getMac())) {

                        BleDeviceMethod bmd = new BleDeviceMethod();
                        bmd.setMac(bleDevice.getMac());
                        bmd.setName(bleDevice.getName());
                        bmd.setRssi(bleDevice.getRssi());

                        methodData.put(bleDevice.getMac(), bmd);
                    }
                }
            }

            // The adapter keeps a reference to methodData itself, so later puts into the same map
            // show up in its map at once.
            addGroupAdapter.refreshBLE(methodData);
        }

        startScan(true);
    }


    /**
     * Set when a scan starts and consumed by the first name-matching result, so methodData is
     * reset at most once per adding scan.
     */
    boolean isHave = false;

    /**
     * flg true (onResume or refresh) allows new devices to be added and clears the list on the
     * first match; flg false only updates entries already listed.
     */
    private void startScan(boolean flg) {

        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
            BleManager.getInstance().cancelScan();
        }

        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                Log.e("onScanStarted", "onScanStarted: " + success);
                isHave = true;
            }

            @Override
            public void onScanning(BleDevice result) {


                // Unnamed or non-"BO" results return before isHave is consumed. If no matching
                // device appears during a refresh scan, the list is therefore not cleared.
                if (result.getName() == null || !result.getName().contains("BO")) {
                    return;
                }

                if (isHave) {
                    isHave = false;
                    if (flg) {
                        // The adapter still holds the previous map until refreshBLE is next
                        // called, so the containsKey checks below see the old entries until then.
                        methodData = new HashMap<>();
                    }

                }

                // "BOFU Smart" names and names containing "777" are neither listed nor cached.
                if (result.getName().equalsIgnoreCase("BOFU Smart") || result.getName().contains("777")) {

                } else if (result.getName() != null && result.getName().contains("8888") && result.getScanRecord() != null && result.getScanRecord().length > 6 && result.getScanRecord()[5] == 1) {

                    // An "8888" device whose scan-record byte 5 equals 1 is only logged; it is
                    // neither listed nor cached.
                    Log.e("startScan01", "onScanning0: " + result.getMac());
                } else {
                    Log.e("startScan1", "onScanning1: " + result.getMac());

                    // A new entry needs a MAC absent from both the shown list and the stored
                    // devices, and a scan in adding mode.
                    if (!addGroupAdapter.getMeshBeaconData().containsKey(result.getMac()) && !meshBeaconData.containsKey(result.getMac()) && flg) {
                        Log.e("startScan2", "onScanning2: " + result.getMac());
                        BleDeviceMethod bmd = new BleDeviceMethod();
                        bmd.setMac(result.getMac());
                        bmd.setName(result.getName());
                        bmd.setRssi(result.getRssi());

                        methodData.put(result.getMac(), bmd);
                        addGroupAdapter.refreshBLE(methodData);
                    } else if (addGroupAdapter.getMeshBeaconData().containsKey(result.getMac())) {
                        Log.e("startScan3", "onScanning3: " + result.getMac());
                        mac = result.getMac();
                        BleDeviceMethod bmd = new BleDeviceMethod();
                        bmd.setMac(result.getMac());
                        bmd.setName(result.getName());
                        bmd.setRssi(result.getRssi());

                        methodData.put(result.getMac(), bmd);
                        addGroupAdapter.refreshBLE(methodData);
                    } else {
                        // Stored devices, and unlisted MACs seen in passive mode, are only logged.
                        Log.e("startScan4", "startScan4: " + result.getMac());
                    }

                    // Every result reaching this branch is cached, whichever sub-branch ran, so
                    // the next onResume can seed the list from it.
                    GlobalCache.getInstance().getBleDevice().put(result.getMac(), result);

                }

            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {

                Log.e("startScan", "onScanFinished: " + scanResultList.size());
                // Stops the pull-to-refresh spinner once any scan ends.
                if (scanRefreshLayout.isRefreshing()) {
                    scanRefreshLayout.setRefreshing(false);
                }

                if (scanResultList != null && scanResultList.size() > 0) {
                    for (BleDevice d : scanResultList) {

                        if (d != null && d.getName() != null) {

                            if (d.getName().contains("BO")) {

                                // Applies the same exclusions as onScanning before caching results
                                // in GlobalCache.
                                if (d.getName().equalsIgnoreCase("BOFU Smart") || d.getName().contains("777") || (d.getName() != null && d.getName().contains("8888") && d.getScanRecord() != null && d.getScanRecord().length > 6 && d.getScanRecord()[5] == 1)) {
                                    // Filtered devices are skipped; later results are still
                                    // cached.
                                    continue;
                                } else {
                                    GlobalCache.getInstance().getBleDevice().put(d.getMac(), d);
                                }
                            }
                        }
                    }
                }
                // The restart is queued only while the activity is alive, which keeps the scan
                // loop from outliving it.
                if (!AddDeviceActivity.this.isDestroyed()) {
                    handler.sendEmptyMessage(0);
                }
            }
        });
    }


    /**
     * Static so that the static refreshDataByMac can rebuild the list from outside an instance.
     */
    static AddDeviceAdapter addGroupAdapter;

    @Override
    public void onClick(int position) {

        // Stops the restart loop and any running scan before leaving for configuration.
        handler.removeMessages(0);
        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
            BleManager.getInstance().cancelScan();
        }

        // position indexes the adapter's RSSI-sorted list; the MAC found there is then looked up
        // in the adapter's map.
        String key = addGroupAdapter.getMeshStringData().get(position).getMac();

        BleDeviceMethod meshBeaconMsg = addGroupAdapter.getMeshBeaconData().get(key);

        ConfigDeviceActivity.start(AddDeviceActivity.this, meshBeaconMsg.getMac(), meshBeaconMsg.getName(), DeviceProductHelper.SMARTCUR);



        handler.removeMessages(0);
    }



    /**
     * Removes the MAC from methodData and rebuilds the list. Any exception is swallowed, so when
     * addGroupAdapter is null only the removal takes effect.
     */
    public static void refreshDataByMac(String msg) {
        try {
            methodData.remove(msg);
            addGroupAdapter.refreshBLE(methodData);
        } catch (Exception e) {
        }

    }
}
