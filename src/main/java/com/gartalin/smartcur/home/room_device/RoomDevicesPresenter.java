/*
 * Builds the device list for one group (room) of the cached user from the local database and the
 * cloud service. getDeviceList first emits the rows stored for the group. It then fetches every
 * device bound to the account and asks the service which dids belong to the group. It emits a
 * Device for each bound record matching one of those dids and replaces the group's stored rows
 * with that list. Device fields come from each record's alias and remark, whose comma parts carry
 * a type number and a Base64 fav payload.
 */
package com.gartalin.smartcur.home.room_device;

import android.text.TextUtils;
import android.util.Log;

import com.gartalin.smartcur.base.GizHttpMethod;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.base.HttpMethod;
import com.gartalin.smartcur.main.NavActivity;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.gartalin.smartcur.model.Room;
import com.gartalin.smartcur.model.Room_Table;
import com.gartalin.smartcur.model.giz.GizDevice;
import com.gartalin.smartcur.model.giz.GizGroupDevice;
import com.gartalin.smartcur.utils.Base64Utils;
import com.gartalin.smartcur.utils.MacUtils;
import com.clj.fastble.utils.HexUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class RoomDevicesPresenter {
    private RxAppCompatActivity rxAppCompatActivity;
    private Room currentRoom;
    private ModelAdapter<Device> modelAdapter;

    /**
     * Leaves the activity and model adapter unset, so getDeviceList needs the other constructor.
     */
    public RoomDevicesPresenter() {
    }


    RoomDevicesPresenter(RxAppCompatActivity rxAppCompatActivity, String roomSetId) {
        this.rxAppCompatActivity = rxAppCompatActivity;
        modelAdapter = FlowManager.getModelAdapter(Device.class);
        // currentRoom stays null when no user or email is cached, or when none of that user's
        // rooms has this set id.
        if (GlobalCache.getInstance().getUser() != null && GlobalCache.getInstance().getUser().email != null) {
            currentRoom = SQLite.select().from(Room.class).where(Room_Table.user_email.eq(GlobalCache.getInstance().getUser().email)).and(Room_Table.set_id.eq(roomSetId)).querySingle();
        }
    }

    /**
     * Sorts in place with String.compareTo, so uppercase names sort before lowercase ones and a
     * null name throws.
     */
    public void sortDeviceList(List<Device> deviceList) {
        Collections.sort(deviceList, new Comparator<Device>() {
            @Override
            public int compare(Device o1, Device o2) {
                return o1.name.compareTo(o2.name);
            }
        });
    }


    Observable<List<Device>> getDeviceList(String groupDID) {
        Log.e("getDeviceList", "groupDID: " + groupDID);
        List<Device> deviceList = new ArrayList<>();
        // The parsing stage fills gizDevices with every bound record; the matching stage reads it
        // and only runs after that stage.
        List<GizDevice> gizDevices = new ArrayList<>();

        // Parses the bound-device response; read or JSON errors become an error emission instead
        // of escaping the function.
        Observable<List<Device>> listObservable = getBodyBindDevice().flatMap(new Func1<ResponseBody, Observable<List<Device>>>() {
            @Override
            public Observable<List<Device>> call(ResponseBody responseBody) {
                List<Device> deviceList = new ArrayList<>();

                try {
                    JSONObject jsonObject = new JSONObject(responseBody.string());
                    String deviceStr = jsonObject.getString("devices");
                    List<GizDevice> gizBeans = new Gson().fromJson(deviceStr, new TypeToken<List<GizDevice>>() {
                    }.getType());
                    gizDevices.addAll(gizBeans);

                    for (int i = 0; i < gizBeans.size(); i++) {
                        // Records whose product key equals NavActivity.GATEWAKEY are skipped here,
                        // though gizDevices above still holds them.
                        if (!gizBeans.get(i).getProduct_key().equals(NavActivity.GATEWAKEY)){
                            Device device = new Device();
                            GizDevice gizBean = gizBeans.get(i);
                            device.user = GlobalCache.getInstance().getUser();
                            // The hex mac text becomes bytes, is formatted by MacUtils and is
                            // upper-cased.
                            device.device_mac = MacUtils.getBytesMac(HexUtil.hexStringToBytes(gizBean.getMac())).toUpperCase();
                            device.did = gizBean.getDid();
                            // Only the text before the first colon is kept, e.g. "Lamp:2" gives
                            // "Lamp"; an alias with no colon stays whole.
                            device.name = gizBean.getDev_alias().split(":")[0];
                            device.remark = gizBean.getRemark();
                            device.product_key = gizBean.getProduct_key();
                            device.gateway_did = gizBean.getGw_did();
                            String[] split = gizBean.getRemark().split(",");
                            // A remark that does not split into exactly two comma parts is used
                            // whole as the type part, paired with a fixed default customInfo part.
                            if (split.length != 2) {
                                split = new String[]{device.remark, "customInfo:eyJmYXYiOltdfQ=="};
                            }
                            try {
                                // The type is the number after the first colon, e.g. "type:3"
                                // gives 3; a missing colon or a non-number leaves deviceType
                                // unchanged.
                                device.deviceType = Integer.parseInt(split[0].split(":")[1]);
                            } catch (Exception e) {
                            }
                            try {
                                // fav is the Base64-decoded text after the first colon of the
                                // second part; any failure leaves it unchanged.
                                device.fav = new String(Base64Utils.decode(split[1].split(":")[1]));
                            } catch (Exception e) {
                            }
                            // A bare empty array is rewritten as an object holding an empty fav
                            // array.
                            if (device.fav != null && device.fav.equals("[]")) {
                                device.fav = "{\"fav\":[]}";
                            }
                            deviceList.add(device);
                        }
                    }
                } catch (IOException | JSONException e) {
                    return Observable.error(e);
                }

                return Observable.just(deviceList);
            }
        });

        // The group request starts only after the bound-device response has been parsed. The
        // startWith at the end puts the stored list for the group first, so subscribers get it
        // before any network result.
        return listObservable.flatMap(new Func1<List<Device>, Observable<List<GizGroupDevice>>>() {
            @Override
            public Observable<List<GizGroupDevice>> call(List<Device> devices) {
                deviceList.addAll(devices);
                return GizHttpMethod.getInstance().getDeviceFromGroup(groupDID);
            }
        }).map(gizDevicesFromGroup -> {
            Log.e("call", "call: " + groupDID + "size" + gizDevicesFromGroup.size());
            List<Device> onlyList = new ArrayList<>();
            for (int i = 0; i < gizDevicesFromGroup.size(); i++) {
                String did = gizDevicesFromGroup.get(i).getDid();
                for (int j = 0; j < gizDevices.size(); j++) {
                    GizDevice gizDevice = gizDevices.get(j);
                    if (did.equals(gizDevice.getDid())) {
                        Device device = new Device();
                        device.user = GlobalCache.getInstance().getUser();
                        device.device_mac = MacUtils.getBytesMac(HexUtil.hexStringToBytes(gizDevice.getMac())).toUpperCase();
                        device.did = gizDevice.getDid();
                        device.name = gizDevice.getDev_alias().split(":")[0];
                        // Setting room_did to the group ties the stored rows to this group, which
                        // is the column the SQL queries filter on.
                        device.room_did = groupDID;
                        device.remark = gizDevice.getRemark();
                        device.product_key = gizDevice.getProduct_key();
                        device.gateway_did = gizDevice.getGw_did();
                        if (!TextUtils.isEmpty(gizDevice.getRemark())) {
                            String[] split2 = gizDevice.getRemark().split(",");
                            // Parse errors here are caught and leave the remaining fields at
                            // their defaults.
                            if (split2.length >= 2) {
                                try {
                                    device.deviceType = Integer.parseInt(split2[0].split(":")[1]);
                                    device.fav = new String(Base64Utils.decode(split2[1].split(":")[1]));
                                } catch (Exception e) {
                                }
                            } else {
                                // A remark with no comma is read as one name:value pair carrying
                                // only the type, e.g. "type:5" gives 5; fav stays unset.
                                String[] split3 = gizDevice.getRemark().split(":");
                                if (split3 != null && split3.length == 2) {
                                    try {
                                        device.deviceType = Integer.parseInt(split3[1]);
                                    } catch (Exception e) {
                                    }
                                }
                            }

                            if (device.fav != null && device.fav.equals("[]")) {
                                device.fav = "{\"fav\":[]}";
                            }
                        }
                        onlyList.add(device);
                    }
                }
            }

            // The group's stored rows are deleted before the new list is inserted, so devices that
            // left the group do not remain in the database; this query needs a cached user.
            List<Device> deviceListFromSQL = _getDeviceListFromSQL(groupDID);
            modelAdapter.deleteAll(deviceListFromSQL);
            modelAdapter.insertAll(onlyList);


            return onlyList;
        }).startWith(_getRxDeviceListFromSQL(groupDID));


    }


    public Observable<ResponseBody> getBodyBindDevice() {
        return GizHttpMethod.getInstance().getBodyBindDevice();
    }


    /**
     * Reconciles stored rows with a fresh list by did. A stored row with no matching did is
     * deleted. A matched row is updated from the fresh device only when the compared fields
     * differ. Fresh devices with no stored match are inserted. For example, stored {A, B} and
     * fresh {B', C} delete A, update B when B' differs, and insert C.
     */
    private void _syncDeviceToSQL(List<Device> deviceList, List<Device> databaseDeviceList) {
        for (Device dDevice : databaseDeviceList) {
            boolean isDeviceExist = false;
            for (Device nDevice : deviceList) {
                if (_isDeviceSame(dDevice, nDevice)) {
                    isDeviceExist = true;
                    //content is not same
                    if (!_isContentSame(dDevice, nDevice)) {
                        modelAdapter.update(nDevice);
                    }
                }
            }

            if (!isDeviceExist) {
                modelAdapter.delete(dDevice);
            }
        }

        for (Device nDevice : deviceList) {
            // Set when a stored row has the same did, so only devices absent from the database
            // reach the insert.
            boolean isDeviceInsertAble = false;
            for (Device dDevice : databaseDeviceList) {
                if (_isDeviceSame(dDevice, nDevice)) {
                    isDeviceInsertAble = true;
                }
            }
            if (!isDeviceInsertAble) {
                modelAdapter.insert(nDevice);
            }
        }
    }


    public List<Device> getDeviceListFromSQL(String groupDID) {
        // Returns an empty list instead of querying when there is no cached user, email or group
        // id.
        return (Device_Table.user_email != null
                && GlobalCache.getInstance().getUser() != null
                && GlobalCache.getInstance().getUser().email != null
                && Device_Table.room_did != null
                && groupDID != null
        ) ? SQLite.select().from(Device.class).where(Device_Table.user_email.eq(GlobalCache.getInstance().getUser().email))
                .and(Device_Table.room_did.eq(groupDID)).queryList()
                : new ArrayList<>();
    }

    private boolean _isContentSame(Device sDevice, Device dDevice) {
        // Compares the fields that matter for an update, but not the did, which callers have
        // already matched; equals is called on sDevice's fields, so a null there throws.
        return sDevice.room_did.equals(dDevice.room_did) &&
                sDevice.product_key.equals(dDevice.product_key) &&
                sDevice.deviceType == dDevice.deviceType &&
                sDevice.name.equals(dDevice.name) &&
                sDevice.device_mac.equals(dDevice.device_mac) &&
                sDevice.fav.equals(dDevice.fav);
    }

    private boolean _isDeviceSame(Device sDevice, Device dDevice) {
        return sDevice.did.equals(dDevice.did);
    }

    public List<Device> _getDeviceListFromSQL(String groupDID) {
        // Runs the same query as getDeviceListFromSQL without its null checks, so it throws when
        // no user is cached.
        @SuppressWarnings("unchecked")
        Where<Device> device_table_room = SQLite.select()
                .from(Device.class)
                .where(Device_Table.user_email.eq(GlobalCache.getInstance().getUser().email));
        return device_table_room.and(Device_Table.room_did.eq(groupDID)).queryList();
    }

    Observable<List<Device>> _getRxDeviceListFromSQL(String groupDID) {
        // just(0) only triggers the map, so the query runs each time the observable is subscribed,
        // not when it is built.
        return Observable.just(0).map(new Func1<Integer, List<Device>>() {
            @Override
            public List<Device> call(Integer integer) {
                return _getDeviceListFromSQL(groupDID);
            }
        });
    }

    private void removeInvalidDevice(String did) {
        // The request is tied to the activity lifecycle through bindToLifecycle, and its result
        // and errors are ignored.
        HttpMethod.newInstance().removeDevice(did)
                .compose(rxAppCompatActivity.bindToLifecycle())
                .subscribe(new Subscriber<JsonObject>() {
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
}
