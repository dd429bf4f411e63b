/*
 * Bridges a cloud group service and the local DBFlow database for the signed-in user's device
 * groups, exposing RxJava observables that emit cached rows first and server results after. Group
 * lists are fetched, filtered and reconciled into the Group table by set_id. A group's member
 * devices are resolved by matching its dids against the full bound-device list, then stored as
 * JSON in that group's json column. Every local query is scoped by the current user's email from
 * GlobalCache, so a user must be set before these methods run. loadGroupBeans later reads that
 * stored JSON back to build sub-group entries and to set the mesh version type.
 */
package com.gartalin.smartcur.group;

import android.content.Context;
import android.util.Log;

import com.gartalin.mesh.DataCommon;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.base.GizHttpMethod;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.base.HttpMethod;
import com.gartalin.smartcur.main.NavActivity;
import com.gartalin.smartcur.model.Cur_SubGroup;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Group;
import com.gartalin.smartcur.model.Group_Table;
import com.gartalin.smartcur.model.giz.GizDevice;
import com.gartalin.smartcur.model.giz.GizGroup;
import com.gartalin.smartcur.model.giz.GizGroupDevice;
import com.gartalin.smartcur.utils.Base64Utils;
import com.gartalin.smartcur.utils.MacUtils;
import com.gartalin.smartcur.utils.TimeUtils;
import com.clj.fastble.utils.HexUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import rx.Observable;
import rx.functions.Func1;

public class GroupListPresenter {
    /**
     * Adapter shared by the sync, member-list save and insert/update/delete paths for Group rows.
     */
    private ModelAdapter<Group> modelAdapter = FlowManager.getModelAdapter(Group.class);
    private ModelAdapter<Device> modelAdapterDevice = FlowManager.getModelAdapter(Device.class);

    /**
     * Emits the locally stored groups first, then the server groups once they are reconciled into
     * the database and sorted by name; if the request or mapping fails, the stored list is re-read
     * and emitted instead, so a subscriber may receive the cached list twice.
     */
    public Observable<List<Group>> getGroupList() {
        return GizHttpMethod.getInstance().getGroupList().map(new Func1<List<GizGroup>, List<Group>>() {
            @Override
            public List<Group> call(List<GizGroup> gizGroups) {
                List<Group> groupList = new ArrayList<>();
                for (int i = 0; i < gizGroups.size(); i++) {
                    GizGroup gizGroup = gizGroups.get(i);
                    // Only groups whose multicast id is "2" or "3" are kept; any other entry is
                    // dropped before the sync, so syncRoomData deletes its local row.
                    if (gizGroup.getMulticast_id().equals("2")||gizGroup.getMulticast_id().equals("3")) {
                        Group group = new Group();
                        group.user = GlobalCache.getInstance().getUser();
                        group.set_id = gizGroup.getId();
                        try {
                            // The id was just compared to "2" or "3", so this parse yields 2 or 3.
                            group.group_id = Integer.parseInt(gizGroup.getMulticast_id());
                        } catch (Exception e) {
                        }
                        group.name = gizGroup.getGroup_name().replaceAll("\u55ed", " ");
                        group.fav = new String(Base64Utils.decode(gizGroup.getRemark()));
                        group.creatTime =  TimeUtils.data2Ms(gizGroup.getCreated_at());
                        groupList.add(group);
                    }
                }
                // The local rows are read after the server list is built so syncRoomData can
                // compare the two sets.
                List<Group> sqlGroups =getGroupListFromSQL();
                syncRoomData(groupList, sqlGroups);
                sortList(groupList);
                return groupList;
            }
        }).startWith(getGroupListFromSQL()).onErrorResumeNext(new Func1<Throwable, Observable<? extends List<Group>>>() {
            @Override
            public Observable<? extends List<Group>> call(Throwable throwable) {
                return Observable.just(getGroupListFromSQL());
            }
        });

    }
    /**
     * Raw response of all bound devices; getDeviceList parses its "devices" array.
     */
    public Observable<ResponseBody> getBodyBindDevice() {//所有设备
        return GizHttpMethod.getInstance().getBodyBindDevice();
    }
    /**
     * Resolves the devices of group set_id in two requests: first all bound devices, then the
     * group's member dids, which are matched against the full list. Emits the cached member list
     * first and falls back to it on any error; on success the matched list is written to the
     * group's json column.
     */
    public Observable<List<Device>> getDeviceList(String set_id) {
        List<Device> allDevices = new ArrayList<>();
        // Both lists are filled by the first stage of the chain and allGizDevices is read by the
        // last, so their contents depend on that order.
        List<GizDevice> allGizDevices=new ArrayList<>();
        Observable<List<Device>> listObservable = getBodyBindDevice().flatMap(new Func1<ResponseBody, Observable<List<Device>>>() {//获取所有的设备列表
            @Override
            public Observable<List<Device>> call(ResponseBody responseBody) {
                List<Device> devices = new ArrayList<>();
                // A failure to read the response or its device list is passed on as an error, so
                // the cached list is used instead.
                try {
                    String deviceStr = new JSONObject(responseBody.string()).getString("devices");
                    List<GizDevice> _gizDevices = new Gson().fromJson(deviceStr, new TypeToken<List<GizDevice>>() {
                    }.getType());
                    // The full list, gateways included, is kept for the later did matching, before
                    // the gateway filter below runs.
                    allGizDevices.addAll(_gizDevices);
                    for (int i = 0; i < _gizDevices.size(); i++) {
                        // Devices with the gateway product key are left out of the converted list.
                        if (_gizDevices.get(i).getProduct_key().equals(NavActivity.GATEWAKEY)) {
                            continue;
                        }
                        Device device = new Device();
                        GizDevice gizDevice = _gizDevices.get(i);
                        device.user = GlobalCache.getInstance().getUser();
                        // The hex MAC string is turned into bytes, re-formatted by MacUtils and
                        // upper-cased.
                        device.device_mac = MacUtils.getBytesMac(HexUtil.hexStringToBytes(gizDevice.getMac())).toUpperCase();
                        device.did = gizDevice.getDid();
                        // Only the text before the first colon of the alias is used as the name,
                        // so "Blind:1" becomes "Blind".
                        device.name = gizDevice.getDev_alias().split(":")[0];
                        device.remark = gizDevice.getRemark();
                        device.product_key = gizDevice.getProduct_key();
                        device.gateway_did = gizDevice.getGw_did();
                        // The remark is read as "key:value,key:value". For "type:5,fav:<base64>",
                        // deviceType becomes 5 and fav becomes the decoded second value. Remarks
                        // with fewer than two parts, or that do not parse, leave the rest at their
                        // defaults.
                        String[] split = gizDevice.getRemark().split(",");
                        if (split.length >= 2) {
                            try {
                                device.deviceType = Integer.parseInt(split[0].split(":")[1]);
                                device.fav = new String(Base64Utils.decode(split[1].split(":")[1]));
                            } catch (Exception e) {
                            }
                        }
                        devices.add(device);

                    }
                } catch (Exception e) {
                    return Observable.error(e);
                }
                return Observable.just(devices);
            }
        });

        return listObservable.flatMap(new Func1<List<Device>, Observable<List<GizGroupDevice>>>() {
            @Override
            public Observable<List<GizGroupDevice>> call(List<Device> devices) {
                // The group-device request starts only after the bound-device list has parsed
                // without error.
                allDevices.addAll(devices);
                return GizHttpMethod.getInstance().getDeviceFromGroup(set_id);

            }
        }).map(gizGroupDevices -> {
            List<Device> groupDeviceList = new ArrayList<>();
            //根据group绑定的device拿到详细device信息
            for (int i = 0; i < gizGroupDevices.size(); i++) {
                String did = gizGroupDevices.get(i).getDid();
                for (int j = 0; j < allGizDevices.size(); j++) {
                    GizDevice gizDevice = allGizDevices.get(j);
                    if (did.equals(gizDevice.getDid())) {
                        Device device = new Device();
                        device.user = GlobalCache.getInstance().getUser();
                        device.device_mac = MacUtils.getBytesMac(HexUtil.hexStringToBytes(gizDevice.getMac())).toUpperCase();
                        device.did = gizDevice.getDid();
                        device.name = gizDevice.getDev_alias().split(":")[0];
                        device.remark = gizDevice.getRemark();
                        device.product_key = gizDevice.getProduct_key();
                        device.gateway_did = gizDevice.getGw_did();
                        String[] split = gizDevice.getRemark().split(",");
                        if (split.length >= 2) {
                            try {
                                device.deviceType = Integer.parseInt(split[0].split(":")[1]);
                                device.fav = new String(Base64Utils.decode(split[1].split(":")[1]));
                            } catch (Exception e) {
                            }
                        }
                        groupDeviceList.add(device);
                    }
                }

            }
            // Stores the matched devices as JSON in the group's row, replacing the previous member
            // list.
            _getGroupListFromSQL(set_id, groupDeviceList);
            return groupDeviceList;
        }).startWith(_getRxDeviceListFromSQL(set_id)).onErrorResumeNext(_getRxDeviceListFromSQL(set_id));
    }

    /**
     * Updates only when the current user has a row with this set_id; no row is created otherwise.
     */
    private void _getGroupListFromSQL(String set_id, List<Device> rDevices) {
        Group room = SQLite.select().from(Group.class)
                .where(Group_Table.user_email.eq(GlobalCache.getInstance().getUser().email))
                .and(Group_Table.set_id.eq(set_id))
                .querySingle();
        if (room != null) {
            room.json = new Gson().toJson(rDevices);
            modelAdapter.update(room);
        }
    }

    Observable<List<Device>> _getRxDeviceListFromSQL(String room_id) {
        return Observable.just(0).map(new Func1<Integer, List<Device>>() {
            @Override
            public List<Device> call(Integer integer) {
                return _getDeviceListFromSQL(room_id);
            }
        });

    }

    /**
     * Returns an empty list when the group row or its json is absent, otherwise the Device list
     * parsed from json.
     */
    public List<Device> _getDeviceListFromSQL(String set_id) {
        Group room = SQLite.select().from(Group.class)
                .where(Group_Table.user_email.eq(GlobalCache.getInstance().getUser().email))
                .and(Group_Table.set_id.eq(set_id))
                .querySingle();
        Gson gson = new Gson();
        return room != null && room.json != null ? gson.fromJson(room.json, new TypeToken<List<Device>>() {
        }.getType()) : new ArrayList<>();
    }

    /**
     * Sorts in place by name with String.compareTo, which is case-sensitive.
     */
    public void sortList(List<Group> selectDevices) {
        Collections.sort(selectDevices, new Comparator<Group>() {
            @Override
            public int compare(Group o1, Group o2) {
                return o1.name.compareTo(o2.name);
            }
        });
    }

    public void sortDeviceList(List<Device> selectDevices) {
        Collections.sort(selectDevices, new Comparator<Device>() {
            @Override
            public int compare(Device o1, Device o2) {
                return o1.name.compareTo(o2.name);
            }
        });
    }

    /**
     * Two passes keyed by set_id: local rows missing from the server list are deleted, matching
     * rows whose name changed are updated from the server group, and server groups with no local
     * row are inserted. Rows whose name is unchanged are left as stored.
     */
    private void syncRoomData(List<Group> nRooms, List<Group> dbRooms) {
        for (Group dbRoom : dbRooms) {
            boolean isExist = false;
            for (Group nRoom : nRooms) {
                if (isRoomSame(dbRoom, nRoom)) {
                    isExist = true;
                    if (!isContentSame(dbRoom, nRoom)) {
                        // The server Group carries no device json, so the stored one is copied
                        // over before the update to keep the member list.
                        nRoom.json = dbRoom.json;
                        modelAdapter.update(nRoom);
                    }
                    Log.e("syncRoomData", "syncRoomData: ");
                }
            }
            if (!isExist) {
                modelAdapter.delete(dbRoom);
            }

        }
        for (Group nRoom : nRooms) {
            boolean isExist = false;
            for (Group dbRoom : dbRooms) {
                if (isRoomSame(dbRoom, nRoom)) {
                    isExist = true;
                }
            }
            if (!isExist) {
                modelAdapter.insert(nRoom);
            }

        }


    }

    private boolean isContentSame(Group dbRoom, Group nRoom) {
        return dbRoom.name.equals(nRoom.name);
    }

    private boolean isRoomSame(Group room1, Group room2) {
        return room1.set_id.equals(room2.set_id);
    }

    /**
     * All groups of the current user, in database order.
     */
    public List<Group> getGroupListFromSQL() {
        return SQLite.select().from(Group.class)
                .where(Group_Table.user_email.eq(GlobalCache.getInstance().getUser().email))
                .queryList();

    }
    public void removeSQLGroup(List<Group> groups){
        ModelAdapter<Group> sceneModelAdapter = FlowManager.getModelAdapter(Group.class);
        sceneModelAdapter.deleteAll(groups);
    }

    public Group getGroupFromSQL(String set_id) {
        return SQLite.select().from(Group.class)
                .where(Group_Table.user_email.eq(GlobalCache.getInstance().getUser().email))
                .and(Group_Table.set_id.eq(set_id))
                .querySingle();
    }

    /**
     * isInsert picks insert or update; the caller decides whether the row already exists.
     */
    public void saveGroupToDB(boolean isInsert, Group group) {
        ModelAdapter<Group> sceneModelAdapter = FlowManager.getModelAdapter(Group.class);
        if (isInsert) {
            sceneModelAdapter.insert(group);
        } else {
            sceneModelAdapter.update(group);
        }
    }

    /**
     * Re-reads group1's row by set_id and maps each stored device to a Cur_SubGroup with its MAC
     * and did. The first device's remark then selects the mesh version type.
     */
    public List<Cur_SubGroup> loadGroupBeans(Group group1){
        Group group = SQLite.select().from(Group.class)
                .where(Group_Table.user_email.eq(GlobalCache.getInstance().getUser().email))
                .and(Group_Table.set_id.eq(group1.set_id))
                .querySingle();

        Gson gson = new Gson();
        ArrayList<Device> devices=new ArrayList<>();
        if (group != null && group.json != null){
            devices = gson.fromJson(group.json, new TypeToken<List<Device>>() {
            }.getType());
        }
        List<Cur_SubGroup> curSubGroups = new ArrayList<>();
        // 遍历放入数据模型

        for (int i = 0; i < devices.size(); i++) {
            Cur_SubGroup cur_subGroup = new Cur_SubGroup();
            cur_subGroup.mac = devices.get(i).device_mac;
            cur_subGroup.device_code = devices.get(i).did;
            curSubGroups.add(cur_subGroup);
        }

        // The version is the remark's type value shifted right 8 bits: "type:5,fav:x" gives 5>>8 =
        // 0 and version type 1; "type:260,fav:x" gives 1 and version type 2. Other versions or
        // unparsable values leave DataCommon unchanged.
        if (devices!=null&&devices.size()>0){
            String type = devices.get(0).remark;
            if (type!=null){
                String[] split = devices.get(0).remark.split(",");
                if (split != null&&split.length==2){
                    try {
                        String vls=split[0].replace("type:","");
                        int values=Integer.valueOf(vls);
                        int version=values>>8;
                        if (version==0){
                            DataCommon.setVersionType(1);
                        }else if (version==1){
                            DataCommon.setVersionType(2);
                        }
                    }catch (Exception e){
                    }
                }else if (type.trim().contains("type:")){
                    try {
                        String vls=type.replace("type:","");
                        int values=Integer.valueOf(vls);
                        int version=values>>8;
                        if (version==0){
                            DataCommon.setVersionType(1);
                        }else if (version==1){
                            DataCommon.setVersionType(2);
                        }
                    }catch (Exception e){
                    }
                }
            }
        }


        return curSubGroups;
    }

    /**
     * Fails at once with a localized message when the current user already has a local group with
     * this name; otherwise creates it on the server with a Base64-encoded empty JSON array as
     * remark and builds a Group from the returned id, without saving it locally.
     */
    public Observable<Group> addGroup(Context ctx, String name, int mesh_id) {
        if (_isGoupNameExist(name)) {
            return Observable.error(new Throwable(ctx.getString(R.string.room_name_already_exists)));
        }
        return GizHttpMethod.getInstance().addGroup(name, Base64Utils.encode("[]".getBytes()),mesh_id).map(new Func1<ResponseBody, Group>() {
            @Override
            public Group call(ResponseBody responseBody) {
                try {
                    String s = new String(responseBody.string());
                    Log.e("addGroup", "addGroup: " + s);
                    // The new group's set_id comes from the "id" field of the response body.
                    String set_id = new JSONObject(s).getString("id");
                    Group group = new Group();
                    group.user = GlobalCache.getInstance().getUser();
                    group.name = name;
                    group.group_id = mesh_id;
                    group.set_id = set_id;
                    group.creatTime = System.currentTimeMillis();
                    group.fav = "[]";
                    return group;
                } catch (Exception e) {

                }
                return null;
            }
        });

    }

    private boolean _isGoupNameExist(String name) {
        Group room = SQLite.select().from(Group.class)
                .where(Group_Table.user_email.eq(GlobalCache.getInstance().getUser().email))
                .and(Group_Table.name.eq(name))
                .querySingle();
        return room != null;

    }

    /**
     * Sends the group through updateScene as a JSON string and emits the same Group object once
     * the request succeeds; the response content is not used.
     */
    public Observable<Group> updateGroup(Group group) {
        Gson gson = new Gson();
        // set_id and name are inserted as JSON strings, and the whole group is embedded as
        // JSON under "info".
        String str = String.format("{\"room_did\":%s,\"n\":%s,\"info\":%s}", gson.toJson(group.set_id), gson.toJson(group.name), gson.toJson(group));
        Log.e("updateGroup", "updateGroup: " + str);
        return HttpMethod.newInstance().updateScene(str).map(new Func1<JsonObject, Group>() {
            @Override
            public Group call(JsonObject o) {
                return group;
            }
        });
    }

    /**
     * Deletes the group on the server and returns at once; success and error are both ignored, and
     * the local row is not touched.
     */
    public void removeSet(String groupId) {
        GizHttpMethod.getInstance().delGroup(groupId).subscribe(voidResponse -> {

        }, throwable -> {

        });
    }

}
