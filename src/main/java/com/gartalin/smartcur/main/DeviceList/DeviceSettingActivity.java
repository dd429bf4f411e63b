/*
 * Shows one device's settings screen, where the user can rename it, change its type, move it to
 * another hub, and reset or delete it. The screen runs in one of two modes. When the "did" extra
 * is "remote", the entry lives only in the local RemoteGroupTable and is keyed by the "mac" extra.
 * Otherwise the Device row comes from DBFlow for the signed-in user and changes go to the cloud.
 * In cloud mode, save() either calls updateDeviceInfo directly or first re-registers the device
 * under a newly chosen hub. Unbind and register results come back through mListener, and that
 * callback carries the flow on. The fields device, did, gatewayDid, commad, netConfigureTime and
 * the single progressFragment are shared by every flow.
 */
package com.gartalin.smartcur.main.DeviceList;

import com.gartalin.smartcur.main.NavActivity;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gartalin.mesh.DataCommon;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.app.APP;
import com.gartalin.smartcur.base.DeviceProductHelper;
import com.gartalin.smartcur.base.GizHttpMethod;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.base.MyCache;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.gartalin.smartcur.remote.db.DBUtil;
import com.gartalin.smartcur.setting.DeviceTypeActivity;
import com.gartalin.smartcur.utils.MacUtils;
import com.gartalin.smartcur.weight.ProgressFragment;
import com.gartalin.utils.RxBus;
import com.base.OnDialogButtonListener;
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
import com.valroLio.ControlEvent;
import com.valroLio.PromptDialog;
import com.kongzue.dialog.listener.OnMenuItemClickListener;
import com.kongzue.dialog.v2.BottomMenu;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;
import com.valbevan.EditDialogFragment;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.ResponseBody;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DeviceSettingActivity extends RxAppCompatActivity {

    @BindView(R.id.nametx)
    TextView nametx;
    @BindView(R.id.devicename)
    TextView devicename;
    @BindView(R.id.deldevice)
    TextView resetDevice;
    @BindView(R.id.list_gateway)
    RelativeLayout listGateway;
    @BindView(R.id.bind_gateway_name)
    TextView bindGatewayName;
    /**
     * The row being edited. The dialogs change it in place, and it is written back only after a
     * successful update or deleted after a successful unbind. It stays null if onCreate returns
     * early or the query finds no row.
     */
    private Device device;
    @BindView(R.id.list_devicename)
    RelativeLayout listDevicename;
    @BindView(R.id.list_devicetype)
    RelativeLayout listDevicetype;
    @BindView(R.id.edit)
    TextView edit;
    @BindView(R.id.reset)
    RelativeLayout deldevice;
    @BindView(R.id.quite)
    ImageView quite;
    @BindView(R.id.curtype)
    ImageView curtype;
    @BindView(R.id.hubota)
    Button hubota;
    /**
     * Comes from the intent. The value "remote" selects remote mode. didDeviceSafetyRegister
     * overwrites it with the id the hub registration returns.
     */
    private String did;
    /**
     * The hub choice that save() has not yet applied. It starts as device.gateway_did and
     * showHubList changes it. save() compares it with device.gateway_did to decide whether a
     * re-registration is needed.
     */
    private String gatewayDid;
    private ModelAdapter<Device> modelAdapter;
    /**
     * Used only in remote mode, as the macName key for the RemoteGroupTable queries.
     */
    private String mac;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_setting);
        ButterKnife.bind(this);
        APP.getInstance().addActivity(this);

        did = getIntent().getStringExtra("did");
        mac = getIntent().getStringExtra("mac");
        // This must run before getCurrentDevices, because that method queries through dbUtil and
        // the field starts as null.
        dbUtil = DBUtil.getInstance(this);
        modelAdapter = FlowManager.getModelAdapter(Device.class);
        // In remote mode, the view bound to R.id.reset is hidden along with the type and hub rows.
        // Rename and the delete text stay available.
        if (did != null && did.trim().equals("remote")) {
            device = getCurrentDevices(mac);
            nametx.setText(device.name);
            devicename.setText(device.name);
            deldevice.setVisibility(View.GONE);
            listDevicetype.setVisibility(View.GONE);
            listGateway.setVisibility(View.GONE);
        } else {
            // Returning here skips initView and the SDK listener registration, so device stays
            // null and no Gizwits callbacks reach this screen.
            if (GlobalCache.getInstance().getUser().email == null)
                return;
            device = SQLite.select()
                    .from(Device.class)
                    .where(Device_Table.user_email.eq((GlobalCache.getInstance().getUser().email)))
                    .and(Device_Table.did.eq(did))
                    .querySingle();
            if (device != null) {
                gatewayDid = device.gateway_did;
                nametx.setText(device.name);
                devicename.setText(device.name);
                Device hub = SQLite.select()
                        .from(Device.class)
                        .where(Device_Table.user_email.eq((GlobalCache.getInstance().getUser().email)))
                        .and(Device_Table.did.eq(device.gateway_did))
                        .querySingle();
                // The label shows one of three things: the no-hub text when gateway_did is empty,
                // the deleted-hub text when an id is set but no hub row matches it, and otherwise
                // the hub's name.
                bindGatewayName.setText(TextUtils.isEmpty(device.gateway_did) ? getString(R.string.nobindgateway) : hub==null?getString(R.string.has_del_hub):hub.name);
                curtype.setImageResource(DeviceProductHelper.getCurIcon(device.deviceType));
                // A hub itself cannot be reset over BLE, retyped or bound to another hub, so those
                // rows are hidden.
                if (device.product_key.equals(NavActivity.GATEWAKEY)) {
                    deldevice.setVisibility(View.GONE);
                    listDevicetype.setVisibility(View.GONE);
                    listGateway.setVisibility(View.GONE);
                }
            }
        }
        initView();
        GizWifiSDK.sharedInstance().setListener(mListener);
    }

    // Doubles single quotes so a value can sit inside a quoted SQL literal
    private static String escapeSql(String value) {
        // A null value passes through unchanged. For example, it's becomes it''s, so the quote
        // cannot end the literal early.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds a Device from RemoteGroupTable rows that match the mac. Each row replaces the
     * previous object, so the last match wins. With no match or a null cursor, it returns an empty
     * Device whose name and product_key are null.
     */
    private Device getCurrentDevices(String mac) {
        Device device = new Device();
        Cursor cursor = dbUtil.getCursor("select * from RemoteGroupTable where macName = '" + escapeSql(mac) + "'");
        if (cursor != null) {
            new LinkedHashMap<>();
            while (cursor.moveToNext()) {
                device = new Device();
                String goupName = cursor.getString(cursor.getColumnIndex("groupName"));
                String goupMac = cursor.getString(cursor.getColumnIndex("macName"));
                device.device_mac = (goupMac);
                device.name = (goupName);
                // The "remote" markers keep this object apart from cloud devices. save() and the
                // delete dialog branch on did before product_key is ever read.
                device.product_key = "remote";
                device.did = "remote";
            }
            cursor.close();
        }
        return device;
    }


    /**
     * The quite view has no case of its own and reaches default, which closes the screen. The type
     * row uses request code 1, but onActivityResult does not check that code.
     */
    @OnClick({R.id.edit, R.id.deldevice, R.id.reset, R.id.list_devicetype, R.id.quite, R.id.list_devicename, R.id.list_gateway,R.id.hubota})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.hubota:
                HubOtaActivity.start(this, did);
                break;
            case R.id.list_gateway:
                showHubList();
                break;
            case R.id.edit:
                save();
                break;
            case R.id.reset:
                showRestDeviceDialog();
                break;
            case R.id.deldevice:
                showDelDeviceDialog();
                break;
            case R.id.list_devicetype:
                Intent intent = new Intent(this, DeviceTypeActivity.class);
                startActivityForResult(intent, 1);
                break;
            case R.id.list_devicename:
                showEditName();
                break;
            default:
                finish();
                break;
        }
    }

    private void showHubList() {

        // Lists every hub the current user owns. Names are added in query order, so the menu index
        // maps straight back into this list.
        List<Device> hub = SQLite.select()
                .from(Device.class)
                .where(Device_Table.user_email.eq((GlobalCache.getInstance().getUser().email)))
                .and(Device_Table.product_key.eq(NavActivity.GATEWAKEY))
                .queryList();
        List<String> stringlist = new ArrayList<>();
        for (Device device1 : hub) {
            stringlist.add(device1.name);
        }
        BottomMenu.show(this, stringlist, new OnMenuItemClickListener() {
            @Override
            public void onClick(String text, int index) {
                bindGatewayName.setText(text);
                // Only the label and the pending gatewayDid change here. Nothing is sent until
                // save() runs.
                gatewayDid = hub.get(index).did;
            }
        }, true, getString(R.string.cancel));
    }

    private void showRestDeviceDialog() {
        // Confirming leads to removeDevice, which for a non-hub device resets it over BLE before
        // unbinding it from the cloud.
        final PromptDialog promptDialog = PromptDialog.newInstance(getString(R.string.resestDevice));
        promptDialog.setOnDialogButtonListener(new OnDialogButtonListener() {
            @Override
            public void onCancel() {
                promptDialog.dismiss();
            }

            @Override
            public void onSubmit() {
                removeDevice();
            }
        });
        promptDialog.show(getSupportFragmentManager(), "");
    }

    private void showDelDeviceDialog() {
        final PromptDialog promptDialog = PromptDialog.newInstance(getString(R.string.deldevicehint));
        promptDialog.setOnDialogButtonListener(new OnDialogButtonListener() {
            @Override
            public void onCancel() {
                promptDialog.dismiss();
            }

            @Override
            public void onSubmit() {
                // The same progressFragment is shown for both paths. Remote entries are deleted
                // locally, and cloud devices wait for didUnbindDevice.
                progressFragment.show(getSupportFragmentManager(), "");
                if (did != null && did.trim().equals("remote")) {
                    deleteRemote();
                    return;
                }
                delDeviceFromNet(progressFragment, null);
            }
        });
        promptDialog.show(getSupportFragmentManager(), "");
    }

    private void removeDevice() {
        // Any running scan is stopped before the BLE connect starts.
        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING)
            BleManager.getInstance().cancelScan();
        // A hub is only unbound from the cloud. There is no BLE reset step for it.
        if (device.product_key.equals(NavActivity.GATEWAKEY)) {
            progressFragment.show(getSupportFragmentManager(), "");
            delDeviceFromNet(progressFragment, null);
        } else {
            // The device must be in the cached BLE map under its MAC. If it was not found in a
            // scan, the user gets a warning and nothing is sent.
            final BleDevice bleDevice = GlobalCache.getInstance().getBleDevice().get(device.device_mac);
            if (bleDevice != null) {
                progressFragment.show(getSupportFragmentManager(), "");
                // The request's body is not read. An error stops the reset with a network warning,
                // and success moves on to the BLE connect.
                GizHttpMethod.getInstance().getBodyBindDevice()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<ResponseBody>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                progressFragment.setResult(false, getString(R.string.failed));
                                Toasty.warning(DeviceSettingActivity.this, getString(R.string.neednet)).show();
                            }

                            @Override
                            public void onNext(ResponseBody responseBody) {
                                // The password and reset frames follow this curtain's generation.
                                setVersionFromRemark();
                                connectDevice(progressFragment, bleDevice);
                            }
                        });
            } else {
                Toasty.warning(this, getString(R.string.noscandevice)).show();
            }
        }


    }

    /**
     * After a connect, the password frame is posted at 100 ms and the reset frame at 300 ms, so
     * the password is always sent first. The cloud unbind starts only with the reset frame. A
     * failed connect reports failure and does not unbind.
     */
    private void connectDevice(ProgressFragment progressFragment, BleDevice bleDevice) {
        BleManager.getInstance().connect(bleDevice.getMac(), new BleGattCallback() {
            @Override
            public void onStartConnect() {


            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                progressFragment.setResult(false, getString(R.string.failed));
                Toasty.warning(DeviceSettingActivity.this, getString(R.string.blefail)).show();

            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // Both delays are posted on the quite view, so the Runnables run on the main
                // thread.
                quite.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The password bytes are built from the cached pass data, after
                        // setVersionFromRemark has chosen the frame version.
                        RxBus.getInstance().post(new ControlEvent(bleDevice, DataCommon.pass(GlobalCache.getInstance().getPassData())));
                    }
                }, 100);

                quite.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RxBus.getInstance().post(new ControlEvent(bleDevice,DataCommon.reset()));
                        delDeviceFromNet(progressFragment, bleDevice);
                    }
                }, 300);


            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {

            }
        });
    }

    /**
     * Remote entries exist only locally, so deleting one needs no network call. The screen reports
     * success and closes right away.
     */
    private void deleteRemote() {
        dbUtil.execSQLDate("delete from RemoteGroupTable where macName = '" + escapeSql(mac) + "'");
        progressFragment.setResult(true, getString(R.string.success));
        Toasty.success(this, getString(R.string.success)).show();
        finish();
    }

    private void updateRemote() {
        String name = device.name;
        // Both values are escaped so that names or MACs containing quotes still form a valid
        // statement.
        dbUtil.execSQLDate("update RemoteGroupTable SET groupName = '" + escapeSql(name) + "' where macName = '" + escapeSql(mac) + "'");
        progressFragment.setResult(true, getString(R.string.success));
        Toasty.success(this, getString(R.string.success)).show();
        finish();
    }

    /**
     * One instance is shared by every flow. Whichever callback finishes last calls setResult to
     * show success or failure.
     */
    ProgressFragment progressFragment = new ProgressFragment();

    private void delDeviceFromNet(final ProgressFragment progressFragment, final BleDevice bleDevice) {
        // commad marks this unbind as a delete. didUnbindDevice acts only while it is set.
        commad = UNBINDDEVICE;
        GizWifiSDK.sharedInstance().unbindDevice(GlobalCache.getInstance().getUser().uid,
                GlobalCache.getInstance().getUser().accessToken,
                device.did);

    }

    /**
     * This is nonzero only between delDeviceFromNet and its didUnbindDevice callback. The unbind
     * in safeRegistDevice leaves it at 0, so that callback is ignored.
     */
    private int commad = 0;
    private int UNBINDDEVICE = 0x01;
    private DBUtil dbUtil = null;

    /**
     * onCreate registers this with the SDK. Its results drive the delete and re-register flows.
     */
    GizWifiSDKListener mListener = new GizWifiSDKListener() {
        @Override
        public void didDeviceSafetyRegister(List<ConcurrentHashMap<String, String>> successDevices, List<ConcurrentHashMap<String, Object>> failedDevices) {
            super.didDeviceSafetyRegister(successDevices, failedDevices);
            Log.e("didDeviceSafetyRegister", "didDeviceSafetyRegister: " + successDevices.size());
            if (successDevices != null && !successDevices.isEmpty()) {
                netConfigureTime = 0;
                // Only the first successful entry is used, which matches the one-device list that
                // safeRegistDevice sends.
                ConcurrentHashMap<String, String> successDevice = successDevices.get(0);
                did = successDevice.get("did");
                if (did != null) {
                    // After one second, the new id and the chosen hub are stored in device and
                    // pushed to the cloud. modelAdapter.update then writes both locally on
                    // success.
                    quite.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            device.did = did;
                            device.gateway_did = gatewayDid;
                            updateDeviceInfo();
                        }
                    }, 1000);

                } else {
                    // When no id comes back, updateDeviceInfo is retried after one second. The
                    // counter is shared with updateDeviceInfo's own error retries, and once it
                    // passes 2 the flow reports failure.
                    if (netConfigureTime > 2) {
                        netConfigureTime = 0;
                        progressFragment.setResult(false, getString(R.string.failed));

                    } else {
                        netConfigureTime++;
                        quite.postDelayed(new
                                Runnable() {
                                    @Override
                                    public void run() {

                                        updateDeviceInfo();

                                    }
                                }, 1000);
                    }


                }
            } else {
                progressFragment.setResult(false, getString(R.string.failed));
            }
        }

        @Override
        public void didUnbindDevice(GizWifiErrorCode result, String did) {
            super.didUnbindDevice(result, did);
            // On success with a pending delete, the local row is removed and the screen closes. A
            // failed pending delete only reports failure, and the row is kept.
            if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
                if (commad == UNBINDDEVICE) {
                    commad = 0;
                    modelAdapter.delete(device);
                    progressFragment.setResult(true, getString(R.string.success));
                    Toasty.success(DeviceSettingActivity.this, getString(R.string.success)).show();
                    finish();
                }
            } else if (commad == UNBINDDEVICE) {
                commad = 0;
                progressFragment.setResult(false, getString(R.string.failed));
            }
        }

        @Override
        public void didBindDevice(GizWifiErrorCode result, String did) {
            super.didBindDevice(result, did);
            Log.e("didBindDevice", "didBindDevice: " + did);
        }

        @Override
        public void didDiscovered(GizWifiErrorCode result, List<GizWifiDevice> deviceList) {
            super.didDiscovered(result, deviceList);

        }

        @Override
        public void didUserLogin(GizWifiErrorCode result, String uid, String token) {
            super.didUserLogin(result, uid, token);

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-null result is applied, whatever the request or result code. A missing
        // "position" becomes type 0, and the change is saved at once.
        if (data != null) {
            int position = data.getIntExtra("position", 0);
            device.deviceType = (position);
            curtype.setImageResource(DeviceProductHelper.getCurIcon(position));
            save();
        }


    }

    private void showEditName() {
        // The dialog opens blank, and empty input is rejected. A valid name updates both labels
        // and is saved immediately.
        final EditDialogFragment editDialogFragment = EditDialogFragment.newInstance(getString(R.string.inputdevicename), "");
        editDialogFragment.setOnDialogButtonListener(new OnDialogButtonListener() {
            @Override
            public void onCancel() {
                editDialogFragment.dismiss();
            }

            @Override
            public void onSubmit() {
                if (!TextUtils.isEmpty(editDialogFragment.getEditString())) {
                    String editString = editDialogFragment.getEditString();
                    device.name = editString;
                    nametx.setText(editString);
                    devicename.setText(editString);
                    save();
                } else {
                    Toasty.warning(DeviceSettingActivity.this, getString(R.string.namenotnull)).show();
                }
            }
        });
        editDialogFragment.show(getSupportFragmentManager(), "");
    }

    private void save() {
        progressFragment.show(getSupportFragmentManager(), "");
        // The checks run in order. Remote entries update the local table, and hubs are updated
        // directly. A device whose chosen hub differs from the stored one is re-registered.
        // Everything else, including a null gatewayDid, gets a plain update.
        if (did != null && did.trim().equals("remote")) {
            updateRemote();
            return;
        }
        if (device.product_key.equals(NavActivity.GATEWAKEY)) {
            updateDeviceInfo();
            return;
        }
        // For example, stored "A" with chosen "B" re-registers the device. Stored "A" with chosen
        // "A", or nothing chosen, goes straight to updateDeviceInfo.
        if (gatewayDid != null && !gatewayDid.equals(device.gateway_did)) {
            safeRegistDevice();
            return;
        }
        updateDeviceInfo();
    }

    /**
     * Builds a one-entry register list. meshID is the upper-cased hex of the MAC bytes, mac is the
     * same hex as HexUtil returns it, and alias is the name. The device is unbound from its
     * current id, and after 3 s it is registered on the chosen hub's GizWifiDevice from MyCache
     * with the curtain product key. The result arrives in didDeviceSafetyRegister.
     */
    private void safeRegistDevice() {
        ConcurrentHashMap<String, String> concurrentHashMap = new ConcurrentHashMap<>();
        concurrentHashMap.put("meshID", HexUtil.formatHexString(MacUtils.getMacBytes(device.device_mac)).toUpperCase());
        concurrentHashMap.put("mac", HexUtil.formatHexString(MacUtils.getMacBytes(device.device_mac)));
        concurrentHashMap.put("alias", device.name);
        List<ConcurrentHashMap<String, String>> list = new ArrayList<>();
        list.add(concurrentHashMap);
        GizWifiSDK.sharedInstance().unbindDevice(GlobalCache.getInstance().getUser().uid, GlobalCache.getInstance().getUser().accessToken, device.did);
        resetDevice.postDelayed(new Runnable() {
            @Override
            public void run() {
                GizWifiSDK.sharedInstance().deviceSafetyRegister(MyCache.getInstance().getDeviceList().get(gatewayDid), NavActivity.CURKEY, list);
            }
        }, 3000);
    }

    /**
     * Retry counter shared by update errors and register callbacks without an id. It is reset to 0
     * on final failure and on a successful registration.
     */
    int netConfigureTime;

    private void updateDeviceInfo() {

        // The version is refreshed here as well, so it follows the current device even when an
        // update comes straight from save().
        setVersionFromRemark();

        // Hubs send their plain name. Other devices send the name plus ":" plus room_did; for
        // example, "Bedroom" with room "r1" gives "Bedroom:r1", and a null room gives
        // "Bedroom:null". The type is sent as a decimal string.
        GizHttpMethod.getInstance().updateDevicInfo(
                device.did,
                device.product_key.equals(NavActivity.GATEWAKEY)?device.name:device.name + ":" + device.room_did,
                device.deviceType + "",
                device.fav
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ResponseBody>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onCompleted() {


                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("onError", "onError: " + e);
                        // The first attempt plus three retries run one second apart. With the
                        // counter at 0, 1, 2, 3, the fourth error resets it and reports failure.
                        if (netConfigureTime > 2) {
                            netConfigureTime = 0;
                            progressFragment.setResult(false, getString(R.string.failed));

                        } else {
                            netConfigureTime++;
                            quite.postDelayed(new
                                    Runnable() {
                                        @Override
                                        public void run() {

                                            updateDeviceInfo();

                                        }
                                    }, 1000);
                        }
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        progressFragment.setResult(true, getString(R.string.success));
                        Toasty.success(DeviceSettingActivity.this, getString(R.string.success)).show();
                        // The local row is written only after the cloud accepts the change, so a
                        // failed update leaves the database as it was.
                        modelAdapter.update(device);
                        finish();
                    }
                });
    }

    /** Sets DataCommon's version type from this device's remark. */
    private void setVersionFromRemark() {
        if (device != null) {
            String s = device.remark;
            if (s != null) {
                // A remark of "type:256,x" splits into two parts, and the first part "type:256"
                // gives 256.
                String[] split = device.remark.split(",");
                if (split != null && split.length == 2) {
                    try {
                        String vls = split[0].replace("type:", "");
                        int values = Integer.valueOf(vls);
                        // The high byte picks the frame version. For example, 256 >> 8 = 1 gives
                        // 0x02, and 5 >> 8 = 0 gives 0x01. Any other value, or a parse error,
                        // leaves the previous setting in place.
                        int version = values >> 8;
                        if (version == 0) {
                            DataCommon.setVersionType(0x01);
                        } else if (version == 1) {
                            DataCommon.setVersionType(0x02);
                        }
                    } catch (Exception e) {
                    }
                }else if (s.trim().contains("type:")){
                        try{
                            String vls = s.replace("type:", "");
                            int values = Integer.valueOf(vls);
                            int version = values >> 8;
                            if (version == 0) {
                                DataCommon.setVersionType(0x01);
                            } else if (version == 1) {
                                DataCommon.setVersionType(0x02);
                            }
                        } catch (Exception e) {
                        }
                    }
            }

        }
    }



    private void initView() {
    }

    /**
     * Pass "remote" as did, along with the mac, to open a local remote entry. Any other did opens
     * the user's cloud device.
     */
    public static void start(Context context, String did, String mac) {
        Intent starter = new Intent(context, DeviceSettingActivity.class);
        starter.putExtra("did", did);
        starter.putExtra("mac", mac);
        context.startActivity(starter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
