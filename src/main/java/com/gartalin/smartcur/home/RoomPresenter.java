/*
 * Keeps the signed-in user's rooms and their devices in step between a remote group service,
 * reached through GizHttpMethod, and a local DBFlow database. Each remote call is an RxJava
 * Observable whose mapping step writes its result into the Room or Device tables, so those tables
 * serve as the cache. Room and device reads fall back to the tables when the remote call fails,
 * and the room list emits the cached rows before the server rows. Rooms are tied to remote groups
 * through set_id, and a room's devices are found by matching the room's member dids against the
 * user's bound devices.
 */
package com.gartalin.smartcur.home;

import android.content.Context;
import android.util.Log;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.base.GizHttpMethod;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.main.NavActivity;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.gartalin.smartcur.model.Group;
import com.gartalin.smartcur.model.Group_Table;
import com.gartalin.smartcur.model.Room;
import com.gartalin.smartcur.model.Room_Table;
import com.gartalin.smartcur.model.User;
import com.gartalin.smartcur.model.giz.GizDevice;
import com.gartalin.smartcur.model.giz.GizGroup;
import com.gartalin.smartcur.model.giz.GizGroupDevice;
import com.gartalin.smartcur.utils.Base64Utils;
import com.gartalin.smartcur.utils.MacUtils;
import com.gartalin.smartcur.utils.TimeUtils;
import com.clj.fastble.utils.HexUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 房间的管理器
 */

public class RoomPresenter {
    /**
     * Taken once at construction; the SQL helpers that filter on user.email use this snapshot,
     * while _isRoomNameExist, _getDeviceListFromSQLForDevice and the mapped models read the
     * current user from GlobalCache each time.
     */
    private User user = GlobalCache.getInstance().getUser();
    private ModelAdapter<Room> modelAdapter = FlowManager.getModelAdapter(Room.class);
    private ModelAdapter<Device> modelAdapterDevice = FlowManager.getModelAdapter(Device.class);

    /**
     * Creates a room on the server and stores it locally, emitting the new Room, or an error
     * carrying the localized duplicate-name message when the name already exists locally.
     */
    Observable<Room> addRoom(Context context, final String name) {
        // The duplicate check covers both the Group and the Room tables, so a room cannot share a
        // name with a group either.
        if (_isRoomNameExist(name)) {
            return Observable.error(new Throwable(context.getString(R.string.room_group_name_already_exists)));
        }
        // The literal 1 sent here is the same value stored as groupId below.
        return GizHttpMethod
                .getInstance()
                .addRoom(name, String.valueOf(1))
                .map(new Func1<ResponseBody, Room>() {
                    @Override
                    public Room call(ResponseBody responseBody) {
                        Room room = null;
                        try {
                            // The server's "id" field becomes set_id, which later calls use to
                            // address this room remotely.
                            String str = new String(responseBody.string());
                            JSONObject jsonObject = new JSONObject(str);
                            String id = jsonObject.getString("id");
                            room = new Room();
                            room.user = GlobalCache.getInstance().getUser();
                            room.name = name;
                            room.groupId = Integer.parseInt(String.valueOf(1));
                            room.set_id = id;
                            room.createTime = System.currentTimeMillis();
                            modelAdapter.insert(room);

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any read, parse or insert failure makes the mapping emit null rather
                            // than an error, so subscribers must handle a null Room.
                            room = null;
                        }
                        return room;
                    }
                });
    }

    /**
     * Renames a room on the server and, once that call emits, renames it locally; the passed Room
     * is changed in place and also emitted.
     */
    Observable<Room> updateRoom(final Room room, final String newName) {
        return GizHttpMethod
                .getInstance()
                .editRoom(room.set_id, newName, String.valueOf(room.groupId))
                .map(new Func1<Response<Void>, Room>() {
                    @Override
                    public Room call(Response<Void> voidResponse) {
                        room.name = newName;
                        modelAdapter.update(room);
                        return room;
                    }
                });
    }

    /**
     * Emits the cached rooms first, then the server's rooms once they arrive; if the server call
     * fails, the cached list is emitted again instead of an error.
     */
    public Observable<List<Room>> getRoomList(Context context) {

        return GizHttpMethod
                .getInstance()
                .getRoomList()
                .map(new Func1<List<GizGroup>, List<Room>>() {
                    @Override
                    public List<Room> call(List<GizGroup> gizGroups) {
                        List<Room> roomList = new ArrayList<>();
                        for (int i = 0; i < gizGroups.size(); i++) {
                            GizGroup gizGroup = gizGroups.get(i);
                            // Only groups whose multicast_id is "1" are rooms; other groups are
                            // ignored here.
                            if (gizGroup.getMulticast_id().equals("1")) {
                                Room room = new Room();
                                room.user = GlobalCache.getInstance().getUser();
                                room.set_id = gizGroup.getId();
                                try {
                                    // A remark that is not an integer leaves groupId at its
                                    // default.
                                    room.groupId = Integer.parseInt(gizGroup.getRemark());
                                } catch (Exception e) {

                                }
                                // Each occurrence of that one escaped character in the stored
                                // group name is shown as a space.
                                room.name = gizGroup.getGroup_name().replaceAll("\u55ed", " ");
                                room.createTime = TimeUtils.data2Ms(gizGroup.getCreated_at());
                                roomList.add(room);
                            }

                        }
                        // The user's cached rooms are dropped and replaced by the server list, so
                        // rooms removed on the server disappear locally.
                        List<Room> sqlRooms = _getRoomListFromSQL();
                        modelAdapter.deleteAll(sqlRooms);
                        try {
                            modelAdapter.insertAll(roomList);
                        } catch (Exception e) {

                            String message = e.getMessage();
                            // If the bulk insert throws, the same rows are written as updates
                            // instead.
                            modelAdapter.updateAll(roomList);
                        }
                        // Sorting happens after the insert, so only the emitted list is ordered by
                        // name.
                        sortList(roomList);
                        _getRoomListFromSQL();
                        return roomList;
                    }
                }).startWith(getRoomFormSQL())
                .onErrorResumeNext(getRoomFormSQL());
    }

    /**
     * Starts a background device fetch for every room, which caches each room's devices through
     * getDeviceList, and immediately emits an empty list without waiting for those fetches.
     */
    public Observable<List<Device>> getRoomListOfDevice(Context context) {

        return GizHttpMethod
                .getInstance()
                .getRoomList()
                .flatMap(new Func1<List<GizGroup>, Observable<List<Device>>>() {
                    @Override
                    public Observable<List<Device>> call(List<GizGroup> gizGroups) {
                        // Rooms are visited from last to first; each fetch runs on the io
                        // scheduler and its results and errors are discarded, since only the
                        // database writes matter.
                        for (int i = gizGroups.size() - 1; i >= 0; i--) {
                            if (gizGroups.get(i).getMulticast_id().equals("1")) {
                                getDeviceList(gizGroups.get(i).getId()).subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Subscriber<List<Device>>() {
                                            @Override
                                            public void onCompleted() {

                                            }

                                            @Override
                                            public void onError(Throwable e) {

                                            }

                                            @Override
                                            public void onNext(List<Device> devices) {

                                            }
                                        });
                            }
                        }
                        return Observable.just(new ArrayList<Device>());
                    }
                });
    }

    /**
     * Fetches the user's bound devices, then the member list of the room with this set_id, and
     * emits the bound devices that are members, tagged with room_did = set_id and written to the
     * Device table. Any failure along the chain is replaced by the devices already cached for that
     * room; that query runs only when the fallback is subscribed.
     */
    Observable<List<Device>> getDeviceList(String set_id) {
        Log.e("getDeviceList", "groupDID: " + set_id);
        // These lists belong to this call rather than to a subscription, so a second subscription
        // to the returned Observable appends to the same lists.
        List<Device> allDevices = new ArrayList<>();
        List<GizDevice> allGizDevices = new ArrayList<>();
        Observable<List<Device>> listObservable = getBodyBindDevice()
                .flatMap(new Func1<ResponseBody, Observable<List<Device>>>() {
                    @Override
                    public Observable<List<Device>> call(ResponseBody responseBody) {
                        List<Device> devices = new ArrayList<Device>();
                        try {
                            // The body must be a JSON object with a "devices" array; anything else
                            // raises JSONException and ends in the cached fallback.
                            String str = new JSONObject(responseBody.string()).getString("devices");
                            List<GizDevice> gizDevices = new Gson().fromJson(str, new TypeToken<List<GizDevice>>() {
                            }.getType());
                            // Every bound device is kept here, including gateways, so the room
                            // match below can also find gateway entries.
                            allGizDevices.addAll(gizDevices);
                            for (int i = 0; i < gizDevices.size(); i++) {
                                // Devices whose product key equals NavActivity.GATEWAKEY are left
                                // out of this list.
                                if (!gizDevices.get(i).getProduct_key().equals(NavActivity.GATEWAKEY)) {
                                    Device device = new Device();
                                    GizDevice gizDevice = gizDevices.get(i);
                                    device.user = GlobalCache.getInstance().getUser();
                                    // The hex MAC text is turned into bytes and formatted by
                                    // MacUtils, then upper-cased.
                                    device.device_mac = MacUtils.getBytesMac(HexUtil.hexStringToBytes(gizDevice.getMac()))
                                            .toUpperCase();
                                    device.did = gizDevice.getDid();
                                    // Only the alias text before the first colon is used as the
                                    // name.
                                    device.name = gizDevice.getDev_alias().split(":")[0];
                                    device.remark = gizDevice.getRemark();
                                    device.product_key = gizDevice.getProduct_key();
                                    device.gateway_did = gizDevice.getGw_did();
                                    // The remark is expected as two comma-separated "key:value"
                                    // parts, for example "type:3,customInfo:X"; any other count is
                                    // replaced by the whole remark plus a fixed default customInfo
                                    // entry.
                                    String[] split = gizDevice.getRemark().split(",");
                                    if (split.length != 2) {
                                        split = new String[]{device.remark, "customInfo:eyJmYXYiOltdfQ=="};
                                    }
                                    try {
                                        // For "type:3" this takes "3", so deviceType is 3; a
                                        // missing or non-numeric value leaves the default.
                                        device.deviceType = Integer.parseInt(split[0].split(":")[1]);
                                    } catch (Exception e) {

                                    }
                                    try {
                                        // The value after the colon in the second part is
                                        // Base64-decoded into the fav text; a decode failure
                                        // leaves fav unset.
                                        device.fav = new String(Base64Utils
                                                .decode(split[1].split(":")[1]));
                                    } catch (Exception e) {

                                    }
                                    // A bare "[]" is wrapped as an object with an empty fav array,
                                    // so later readers always see the same shape.
                                    if (device.fav != null && device.fav.equals("[]")) {
                                        device.fav = "{\"fav\":[]}";
                                    }
                                    devices.add(device);
                                }
                            }
                            return Observable.just(devices);
                        } catch (IOException | JSONException e) {
                            // A read or JSON failure is passed on as an error, so the call falls
                            // back to the cached devices.
                            return Observable.error(e);
                        }
                    }
                });
        // The room's member list is requested only after the bound-device list has been parsed,
        // because the match below reads allGizDevices.
        return listObservable.flatMap(new Func1<List<Device>, Observable<List<GizGroupDevice>>>() {
            @Override
            public Observable<List<GizGroupDevice>> call(final List<Device> devices) {
                allDevices.addAll(devices);
                return GizHttpMethod
                        .getInstance()
                        .getDeviceFromGroup(set_id);
            }
        }).map(gizDevices -> {
            // Each member did is compared against every bound device, so a did listed more than
            // once yields more than one Device.
            final List<Device> devices = new ArrayList<>();
            for (int i = 0; i < gizDevices.size(); i++) {
                String did = gizDevices.get(i).getDid();
                for (int i1 = 0; i1 < allGizDevices.size(); i1++) {
                    GizDevice device1 = allGizDevices.get(i1);
                    if (did.equals(device1.getDid())) {
                        Device device = new Device();
                        device.user = GlobalCache.getInstance().getUser();
                        device.device_mac = MacUtils.getBytesMac(HexUtil.hexStringToBytes(device1.getMac())).toUpperCase();
                        device.did = device1.getDid();
                        device.name = device1.getDev_alias().split(":")[0];
                        device.room_did = set_id;
                        device.remark = device1.getRemark(); //设备备注
                        device.product_key = device1.getProduct_key();
                        device.gateway_did = device1.getGw_did();
                        String[] split = device1.getRemark().split(",");
                        // A malformed part leaves the remaining fields at their defaults.
                        if (split.length >= 2) {
                            try {
                                // Both values share one try, so a bad deviceType also leaves fav
                                // unset.
                                device.deviceType = Integer.parseInt(split[0].split(":")[1]);
                                device.fav = new String(Base64Utils
                                        .decode(split[1].split(":")[1]));
                            } catch (Exception e) {

                            }
                        } else {
                            // A remark with no comma is read as a single "key:value" pair, for
                            // example "type:4" gives deviceType 4.
                            String[] split1 = device1.getRemark().split(":");
                            if (split1 != null && split1.length == 2) {
                                try {
                                    device.deviceType = Integer.parseInt(split1[1]);
                                } catch (Exception e) {
                                }
                            }
                        }
                        if (device.fav != null && device.fav.equals("[]")) {
                            device.fav = "{\"fav\":[]}";
                        }
                        Log.e("call", "call: " + device.fav);
                        devices.add(device);
                    }
                }
            }
            // The matched devices are written to the Device table before they are emitted.
            _getDeviceListFromSQLForDevice(devices);
            return devices;
        }).onErrorResumeNext(_getRxDeviceListFromSQL(set_id));
    }

    /**
     * Writes each device as a fresh row: an existing row for the same user email and did is
     * deleted first, so the new object replaces every stored field, including room_did.
     */
    private void _getDeviceListFromSQLForDevice(final List<Device> devices) {

        for (Device device : devices) {
            Device device1 = SQLite.select().from(Device.class)
                    .where(Device_Table.user_email.eq(GlobalCache.getInstance().getUser().email))
                    .and(Device_Table.did.eq(device.did))
                    .querySingle();
            if (device1 != null) {
                modelAdapterDevice.delete(device1);
                modelAdapterDevice.insert(device);
            } else {
                modelAdapterDevice.insert(device);
            }
        }
    }

    /**
     * Emits the raw response body listing the user's bound devices, left unparsed for the caller.
     */
    public Observable<ResponseBody> getBodyBindDevice() {
        return GizHttpMethod.getInstance().getBodyBindDevice();
    }

    /**
     * Wraps the cached lookup in map so the database is read when the Observable is subscribed,
     * not when it is built.
     */
    Observable<List<Device>> _getRxDeviceListFromSQL(final String set_id) {
        return Observable.just(0)
                .map(new Func1<Integer, List<Device>>() {
                    @Override
                    public List<Device> call(Integer integer) {
                        return _getDeviceListFromSQL(set_id);
                    }
                });
    }

    /**
     * Sorts in place by name using String.compareTo, which is case-sensitive and orders by
     * character code.
     */
    public void sortList(List<Room> rooms) {
        Collections.sort(rooms, new Comparator<Room>() {

            @Override
            public int compare(Room o1, Room o2) {
                return o1.name.compareTo(o2.name);
            }
        });
    }

    /**
     * Deletes a room on the server and then locally, but only when no cached device has this
     * room's set_id as room_did; otherwise it emits an Exception with no message.
     */
    Observable<Response<Void>> removeRoom(final Room room) {
        if (_getDeviceListFromSQL(room.set_id).size() > 0) {
            return Observable.error(new Exception());
        }
        return GizHttpMethod
                .getInstance()
                .delRoom(room.set_id)
                .doOnNext(new Action1<Response<Void>>() {
                    @Override
                    public void call(Response<Void> voidResponse) {
                        // The local row is removed only after the server call emits a response.
                        modelAdapter.delete(room);
                    }
                });

    }

    /**
     * Cached devices of one room for the user captured at construction.
     */
    private List<Device> _getDeviceListFromSQL(String set_id) {

        Where<Device> where = SQLite.select().from(Device.class)
                .where(Device_Table.user_email.eq(user.email));
        return where.and(Device_Table.room_did.eq(set_id)).queryList();
    }

    /**
     * Deferred like _getRxDeviceListFromSQL, so each subscription reads the current table
     * contents.
     */
    private Observable<List<Room>> getRoomFormSQL() {

        return Observable.just(0).map(new Func1<Integer, List<Room>>() {
            @Override
            public List<Room> call(Integer integer) {
                return _getRoomListFromSQL();
            }
        });
    }

    /**
     * from SQL
     *
     * @return List<Room>
     */

    public List<Room> _getRoomListFromSQL() {
        // Filters on the email of the user captured when this presenter was built.
        return SQLite.select()
                .from(Room.class)
                .where(Room_Table.user_email.eq(user.email))
                .queryList();
    }

    /**
     * 本地判断名字重复
     */
    private boolean _isRoomNameExist(String queryName) {
        // Matching is on the exact name for the current user; either table holding it counts as a
        // duplicate.
        Group group = SQLite.select().from(Group.class)
                .where(Group_Table.user_email.eq(GlobalCache.getInstance().getUser().email))
                .and(Group_Table.name.eq(queryName)).querySingle();
        Room room = SQLite.select().from(Room.class)
                .where(Room_Table.user_email.eq(GlobalCache.getInstance().getUser().email))
                .and(Room_Table.name.eq(queryName)).querySingle();
        return room != null || group != null;
    }

    /**
     * Returns the lowest id from 32769 to 36864 inclusive that none of the user's rooms uses,
     * running up to 4096 single-row queries; for example, with 32769 and 32770 taken it returns
     * 32771.
     */
    private int _getAvailableGroupId() {
        if (user != null) {
            for (int i = 32769; i < 36865; i++) {
                Room room = SQLite.select()
                        .from(Room.class)
                        .where(Room_Table.user_email.eq(user.email))
                        .and(Room_Table.groupId.eq(i))
                        .querySingle();
                if (room == null) return i;
            }
            // 65535 is returned both when every id in the range is taken and when there is no
            // user.
            return 65535;
        } else {
            return 65535;
        }
    }

    /**
     * Reconciles the stored rooms with a new list: stored rooms matched in the new list are
     * updated when name or groupId differ, unmatched stored rooms are deleted, and new rooms with
     * no stored match are inserted.
     */
    private void syncRoomData(List<Room> newData, List<Room> oldData) {
        for (final Room dbRoom : oldData) {
            boolean isExist = false;
            for (final Room nRoom : newData) {
                if (isRoomSame(dbRoom, nRoom)) {
                    isExist = true;
                    if (!isContentSame(dbRoom, nRoom)) {
                        // The update writes the new room's values, not the stored ones.
                        modelAdapter.update(nRoom);
                    }
                }
            }
            if (!isExist) {
                modelAdapter.delete(dbRoom);
            }

        }
        // A second pass is needed because the first only visits stored rooms and cannot find rooms
        // that are new.
        for (final Room nRoom : newData) {
            boolean isExist = false;
            for (final Room dbRoom : oldData) {
                if (isRoomSame(dbRoom, nRoom)) {
                    isExist = true;
                }
            }
            if (!isExist) {
                modelAdapter.insert(nRoom);
            }
        }
    }

    /**
     * Two rooms count as unchanged only when both the name and groupId are equal.
     */
    private boolean isContentSame(Room room1, Room room2) {
        return room1.name.equals(room2.name) && room1.groupId == room2.groupId;
    }

    private boolean isRoomSame(Room room1, Room room2) {
        return room1.set_id == room2.set_id;
    }
}
