/*
 * Pairs a Bluetooth device, chosen by MAC, with the user's account under a name typed on screen.
 * Pressing bind connects over BLE, writes a default password and then a new one, and asks
 * GizWifiSDK to register the device. The SDK listener takes the returned did and sends the name to
 * the server, retrying once a second, then stores a Device row and closes the screen. On failure
 * it posts password and reset control events on the RxBus and unbinds the did. The fields mac,
 * did, deviceName and progressFragment are shared by all these callbacks.
 */
package com.gartalin.smartcur.device.add;

import com.gartalin.smartcur.main.NavActivity;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.gartalin.smartcur.base.HttpMethod;
import com.gartalin.smartcur.main.MyBleManager;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.utils.MacUtils;
import com.gartalin.smartcur.weight.ProgressFragment;
import com.gartalin.utils.RxBus;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;
import com.google.gson.JsonObject;
import com.valroLio.ControlEvent;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.ResponseBody;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ConfigDeviceActivity extends RxAppCompatActivity {

    @BindView(R.id.quite)
    ImageView quite;
    @BindView(R.id.name)
    EditText name;
    @BindView(R.id.deviceNameTx)
    TextView deviceNameTx;
    @BindView(R.id.bind)
    Button bind;


    private ProgressFragment progressFragment;
    /**
     * Comes from the "remark" extra and is also the key for looking up the cached BleDevice.
     */
    private String mac;
    /**
     * Set only from the registration callback; delDeviceFromNet later unbinds whatever value it
     * holds.
     */
    private String did;
    private String dName;
    private ConfigPresenter configPresenter;

    /**
     * Counts failed rename attempts in updateDeviceInfo. A successful registration resets it to 0.
     */
    int netConfigureTime;
    private ModelAdapter<Device> modelAdapter;

    private int pid;


    /**
     * Assigned in bindToNet before registration starts, so updateDeviceInfo and saveToDB can read
     * the typed name later.
     */
    String deviceName;

    /**
     * Looked up from GlobalCache by mac. It is used to connect and as the target of the control
     * events in addDeviceFail.
     */
    private BleDevice bleDevice;

    /**
     * Reads the extras written by start(), then registers mListener so that SDK registration
     * results come back to this screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_device);
        ButterKnife.bind(this);
        APP.getInstance().addActivity(this);
        dName = getIntent().getStringExtra("deviceName");
        mac = getIntent().getStringExtra("remark");
        pid = getIntent().getIntExtra("product_key", 1);
        bleDevice = GlobalCache.getInstance().getBleDevice().get(mac);

        modelAdapter = FlowManager.getModelAdapter(Device.class);
        // Posts an empty ControlEvent on the RxBus before any connection is made.
        RxBus.getInstance().post(new ControlEvent());
        configPresenter = new ConfigPresenter();

        GizWifiSDK.sharedInstance().setListener(mListener);

    }

    /**
     * Only an empty field is rejected. Text made of spaces is not empty, so it passes on to
     * checkNet.
     */
    @OnClick({R.id.quite, R.id.bind})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.quite:
                finish();
                break;
            case R.id.bind:
                if (TextUtils.isEmpty(name.getText().toString())) {
                    Toasty.error(this, getString(R.string.namenotnull)).show();
                    return;
                }
                checkNet();
                break;
        }
    }

    private void checkNet() {
        addDeivce(name.getText().toString());
    }

    private void removeInvalidDevice(String did) {
        HttpMethod.newInstance().removeDevice(did).compose(this.<JsonObject>bindToLifecycle()).subscribe(new Subscriber<JsonObject>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(JsonObject jsonObject) {

            }
        });
    }

    private void addDeivce(final String deviceName) {


        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
        }
        BleManager.getInstance().connect(bleDevice.getMac(), new BleGattCallback() {
            // Dismisses any earlier dialog before showing a new one, so repeated bind presses
            // don't stack dialogs.
            @Override
            public void onStartConnect() {
                if (progressFragment != null) {
                    progressFragment.dismiss();
                }
                progressFragment = new ProgressFragment();
                progressFragment.setMessage(getString(R.string.logging));
                progressFragment.show(getSupportFragmentManager(), "");
            }

            // Marks the dialog as failed, drops the link and warns the user. No registration is
            // attempted.
            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Log.e("onConnectFail", "onConnectFail: " + exception.getDescription());

                if (progressFragment != null) {
                    progressFragment.setResult(false, getString(R.string.bindfail) + exception.getDescription());
                    progressFragment.dismiss();
                }
                BleManager.getInstance().disconnect(bleDevice);
                Toasty.warning(ConfigDeviceActivity.this, getString(R.string.blefail)).show();
            }


            @Override
            public void onConnectSuccess(final BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Log.e("onConnectSuccess", "onConnectSuccess: ");

                // The "BO" plus "88" test runs first because a name such as "BOFU88" would also
                // match "BOFU". If neither test matches, the version type is left unchanged.
                if (dName != null && dName.trim().contains("BO") && dName.trim().contains("88")) {
                    DataCommon.setVersionType(2);
                } else if (dName != null && dName.trim().contains("BOFU")) {
                    DataCommon.setVersionType(1);
                }

                // write the default password first, then the new one, then register the device
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // Runs 300 ms after connecting. The second write follows 300 ms later, so
                        // bindToNet starts about 600 ms after the link is up.
                        MyBleManager.getInstance().writeOneData(bleDevice, DataCommon.setpass());


                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MyBleManager.getInstance().writeOneData(bleDevice, DataCommon.setNewpass(GlobalCache.getInstance().getPassData()));
                                bindToNet(deviceName);
                            }
                        }, 300);

                    }
                }, 300);
            }

            // Closes the GATT handle on every disconnect, whether this app or the device ended the
            // link.
            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                Log.e("onDisConnected", "addDeivce: " + isActiveDisConnected + device.getMac());
                gatt.close();
            }
        });
    }


    /**
     * Sends a one-entry list holding the mesh ID, MAC and alias to the SDK. The result arrives
     * asynchronously in didDeviceSafetyRegister.
     */
    private void bindToNet(String deviceName) {
        this.deviceName = deviceName;
        ConcurrentHashMap<String, String> concurrentHashMap = new ConcurrentHashMap<>();

        // meshID and mac come from the same MacUtils bytes; meshID is simply upper-cased.
        concurrentHashMap.put("meshID", HexUtil.formatHexString(MacUtils.getMacBytes(mac)).toUpperCase());
        concurrentHashMap.put("mac", HexUtil.formatHexString(MacUtils.getMacBytes(mac)));
        concurrentHashMap.put("alias", deviceName);

        List<ConcurrentHashMap<String, String>> list = new ArrayList<>();
        list.add(concurrentHashMap);
        GizWifiSDK.sharedInstance().deviceSafetyRegister(null, NavActivity.CURKEY, list);
    }

    /**
     * Splits the address on colons and parses each part as hex into a 6-byte array. For example,
     * "AA" becomes (byte) 0xAA, which is -86. Fewer than six parts leaves trailing zeros, and more
     * than six throws.
     */
    private byte[] getMacBytes(String address) {
        byte[] bys = new byte[6];
        String[] strArr;
        int byteValue;
        strArr = address.split(":");
        for (int i = 0; i < strArr.length; i += 1) {
            byteValue = Integer.parseInt(strArr[i], 16);
            bys[i] = (byte) byteValue;
        }

        return bys;
    }

    /**
     * Receives the SDK results; only didDeviceSafetyRegister drives the flow. It stays attached
     * until onDestroy swaps it out.
     */
    GizWifiSDKListener mListener = new GizWifiSDKListener() {
        @Override
        public void didDeviceSafetyRegister(List<ConcurrentHashMap<String, String>> concurrentHashMaps, List<ConcurrentHashMap<String, Object>> concurrentHashMapList) {
            super.didDeviceSafetyRegister(concurrentHashMaps, concurrentHashMapList);
            // Only the first returned map is read. An empty or null list, or a map without "did",
            // leads to the failure path.
            if (concurrentHashMaps != null && !concurrentHashMaps.isEmpty()) {
                netConfigureTime = 0;
                ConcurrentHashMap<String, String> s = concurrentHashMaps.get(0);
                did = s.get("did");
                if (did != null)
                    quite.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateDeviceInfo(did);
                            GizHttpMethod.getInstance().getBodyBindDevice();
                        }
                    }, 100);
                else {
                    if (progressFragment != null) {
                        progressFragment.dismiss();
                    }
                    addDeviceFail();
                }

            } else {
                if (progressFragment != null) {
                    progressFragment.dismiss();
                }
                addDeviceFail();
            }
        }

        @Override
        public void didBindDevice(GizWifiErrorCode result, String did) {
            super.didBindDevice(result, did);
            Log.e("didBindDevice", "didBindDevice: " + did);
        }

        // Only logs the MAC of each discovered device.
        @Override
        public void didDiscovered(GizWifiErrorCode result, List<GizWifiDevice> deviceList) {
            super.didDiscovered(result, deviceList);
            for (GizWifiDevice item : deviceList) {
                Log.d("didDiscovered", "didDiscovered: " + item.getMacAddress());
            }
        }

        @Override
        public void didUserLogin(GizWifiErrorCode result, String uid, String token) {
            super.didUserLogin(result, uid, token);
        }
    };


    /**
     * @param deviceCode did
     */
    private void updateDeviceInfo(final String deviceCode) {
        // Type 2 needs "BO" anywhere and "8888" at an index above 0. A name that starts with
        // "8888" therefore stays type 1.
        int type = 1;
        if (dName.indexOf("BO") >= 0 && dName.indexOf("8888") > 0) {
            type = 2;
        }
        // The request runs on an IO thread, and its callbacks return on the main thread so they
        // can touch views.
        configPresenter.updateDeviceInfo(deviceCode, deviceName, type).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ResponseBody>() {

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Log.e("updateDeviceInfo", "updateDeviceInfo: " + e);
                // Each error below the limit increments the counter and retries after 1 s. Errors
                // arrive with counts 0 to 16, and the error at count 16 gives up, so there are 17
                // attempts at most.
                if (netConfigureTime > 15) {
                    netConfigureTime = 0;
                    if (progressFragment != null) {
                        progressFragment.setResult(false, getString(R.string.bindfail));
                        progressFragment.dismiss();
                    }
                    addDeviceFail();
                } else {
                    netConfigureTime++;
                    quite.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateDeviceInfo(deviceCode);
                            GizHttpMethod.getInstance().getBodyBindDevice();
                        }
                    }, 1000);
                }
            }

            // On the first successful response, the device is saved locally, success is reported
            // and the screen closes.
            @Override
            public void onNext(ResponseBody responseBody) {
                saveToDB(deviceCode);
                if (progressFragment != null) {
                    progressFragment.setResult(true, getString(R.string.bindsuccess));
                    progressFragment.dismiss();
                }
                Toasty.success(ConfigDeviceActivity.this, getString(R.string.success)).show();
                finish();
            }
        });
    }

    /**
     * Sends the password event at 100 ms and the reset event at 300 ms, so the device receives
     * them in that order. The server-side unbind follows right after the reset. The warning toast
     * shows at once.
     */
    private void addDeviceFail() {
        quite.postDelayed(new Runnable() {
            @Override
            public void run() {
                RxBus.getInstance().post(new ControlEvent(bleDevice, DataCommon.pass(GlobalCache.getInstance().getPassData())));
            }
        }, 100);

        quite.postDelayed(new Runnable() {
            @Override
            public void run() {
                RxBus.getInstance().post(new ControlEvent(bleDevice, DataCommon.reset()));
                delDeviceFromNet(progressFragment, bleDevice);
            }
        }, 300);

        Toasty.warning(this, getString(R.string.bindfail)).show();
    }

    /**
     * Unbinds the did stored in the field, using the cached user's uid and access token.
     */
    private void delDeviceFromNet(ProgressFragment progressFragment, BleDevice device) {
        GizWifiSDK.sharedInstance().unbindDevice(GlobalCache.getInstance().getUser().uid, GlobalCache.getInstance().getUser().accessToken, did);
    }

    /**
     * Only when the screen is finishing, it disconnects every connected BLE device, not just the
     * one paired here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            List<BleDevice> bleDevices = BleManager.getInstance().getAllConnectedDevice();
            for (BleDevice item : bleDevices)
                BleManager.getInstance().disconnect(item);
        }
    }

    @Override
    protected void onDestroy() {
        // Detach this screen's listener so the SDK no longer holds the activity.
        GizWifiSDK.sharedInstance().setListener(new GizWifiSDKListener() {
        });
        super.onDestroy();
    }


    /**
     * Refreshes the add-device list for this MAC, then inserts a new row. The row has an empty
     * favourites array "[]", room "0" and the current product key.
     */
    private void saveToDB(String did) {
        AddDeviceActivity.refreshDataByMac(mac);
        Device device = new Device();
        device.user = GlobalCache.getInstance().getUser();
        device.fav = "[]";
        device.deviceType = 1;
        device.device_mac = mac;
        device.name = deviceName;
        device.did = did;
        device.product_key = NavActivity.CURKEY;
        device.room_did = "0";
        ModelAdapter<Device> modelAdapter = FlowManager.getModelAdapter(Device.class);
        modelAdapter.insert(device);
    }

    /**
     * The extra keys must match the ones read in onCreate; the MAC is passed under "remark".
     */
    public static void start(Context context, String mac, String deviceName, int pid) {
        Intent starter = new Intent(context, ConfigDeviceActivity.class);
        starter.putExtra("deviceName", deviceName);
        starter.putExtra("remark", mac);
        starter.putExtra("product_key", pid);
        context.startActivity(starter);
    }
}
