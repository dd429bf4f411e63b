/*
 * Wraps the cloud OpenAPI calls the app makes. Each public method builds a JSON request body from
 * its arguments or from local model objects, passes it to the Retrofit ApiCloud proxy, and returns
 * the resulting Observable. Callers must get the singleton through getInstance, because the static
 * api proxy stays null until getInstance creates it from GizCloud's Retrofit. Room and group
 * methods reach the same group endpoints. Device remarks carry a packed
 * "type:N,custom_info:<Base64>" string, and scene and scheduler bodies are copied field by field
 * from the Scene and Timer models.
 */
package com.gartalin.smartcur.base;

import android.text.TextUtils;
import android.util.Log;

import com.gartalin.mesh.DataCommon;
import com.gartalin.smartcur.model.Cur_SubScene;
import com.gartalin.smartcur.model.Scene;
import com.gartalin.smartcur.model.Timer;
import com.gartalin.smartcur.model.giz.GizCreatScene;
import com.gartalin.smartcur.model.giz.GizCreatTimer;
import com.gartalin.smartcur.model.giz.GizGroup;
import com.gartalin.smartcur.model.giz.GizGroupDevice;
import com.gartalin.smartcur.model.giz.GizScheduler;
import com.gartalin.smartcur.utils.Base64Utils;
import com.clj.fastble.utils.HexUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Observable;

/**
 * 功    能：与机智云OpenApi网络请求函数封装类（请参考机智云OpenApi接口说明）
 */

public class GizHttpMethod {
    /**
     * Content type for every request body built here; each body is the JSON text of a Gson
     * JsonObject or of a serialized model.
     */
    MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json");

    private static final GizHttpMethod ourInstance = new GizHttpMethod();
    /**
     * Static and null until the first getInstance call; every getInstance call replaces it with a
     * fresh proxy from GizCloud's Retrofit.
     */
    private static ApiCloud api;
    private Observable<List<Scene>> sceneList;

    private GizHttpMethod() {
    }

    public static GizHttpMethod getInstance() {
        api = GizCloud.getRetrofit().create(ApiCloud.class);
        return ourInstance;
    }

    //删除房间
    public Observable<Response<Void>> delRoom(String groupID) {
        // Rooms are groups on the server side here, so delRoom and delGroup make the same call.
        return api.delGroup(groupID);
    }

    //添加房间
    public Observable<ResponseBody> addRoom(String groupName, String remark) {
        // Each space in the name is replaced with a fixed substitute character before sending, so
        // a two-word name goes out with no space in it.
        String name = groupName.replaceAll(" ", "\u55ed");
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("group_name", name);
        // Rooms always get multicast id 1, while addGroup sends a caller-chosen groupType in the
        // same field.
        jsonObject.addProperty("multicast_id", 1);
        jsonObject.addProperty("remark", remark);
        Log.e("addRoom", "addRoom: " + jsonObject.toString());
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, jsonObject.toString());
        return api.addGroup(body);
    }

    //编辑房间
    public Observable<Response<Void>> editRoom(String groupID, String groupName, String remark) {
        // Same space substitution as addRoom; the remark is sent as given, unlike editGroup, which
        // Base64-encodes it.
        String name = groupName.replaceAll(" ", "\u55ed");
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("group_name", name);
        jsonObject.addProperty("remark", remark);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, jsonObject.toString());
        return api.editGroup(groupID, body);
    }

    /**
     * Identical to getDeviceFromGroup; both read members of the group with this id.
     */
    public Observable<List<GizGroupDevice>> getDeviceFromRoom(String groupID) {
        return api.getDeviceFromGroup(groupID);
    }

    public Observable<List<GizGroup>> getRoomList() {
        return api.getGroupList();
    }

    //删除群组
    public Observable<Response<Void>> delGroup(String groupID) {
        return api.delGroup(groupID);
    }

    //添加群组
    public Observable<ResponseBody> addGroup(String groupName, String remark, int groupType) {
        String name = groupName.replaceAll(" ", "\u55ed");
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("group_name", name);
        jsonObject.addProperty("multicast_id", groupType);
        jsonObject.addProperty("remark", remark);
        Log.e("addGroup", "addGroup: " + jsonObject.toString());
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, jsonObject.toString());
        return api.addGroup(body);
    }

    //更新用户设置信息
    public Observable<ResponseBody> updateUserInfo(int type, String value) {
        JsonObject jsonObject = new JsonObject();
        // Type 1 sets username and type 2 sets email; any other type sends the empty object "{}".
        if (type == 1) {
            jsonObject.addProperty("username", value);
        } else if (type == 2) {
            jsonObject.addProperty("email", value);
        }
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, jsonObject.toString());
        // A logged-in user must be held in GlobalCache, since its access token is read here for
        // the request.
        return api.updateUserInfo(body, GlobalCache.getInstance().getUser().accessToken);
    }

    //获取用户设置信息
    public Observable<ResponseBody> getUserInfo() {
        return api.getUserInfo();
    }

    //编辑群组
    public Observable<Response<Void>> editGroup(String groupID, String groupName, String remark) {
        String name = groupName.replaceAll(" ", "\u55ed");
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("group_name", name);
        // The remark is Base64 of the string's bytes in the platform default charset, so readers
        // must decode it before use.
        jsonObject.addProperty("remark", Base64Utils.encode(remark.getBytes()));
        Log.e("editGroup", "editGroup: " + jsonObject.toString());
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, jsonObject.toString());
        return api.editGroup(groupID, body);
    }

    //查询群组中有些什么成员
    public Observable<List<GizGroupDevice>> getDeviceFromGroup(String groupID) {
        return api.getDeviceFromGroup(groupID);
    }

    //查询群组
    public Observable<List<GizGroup>> getGroupList() {
        return api.getGroupList();
    }


    //绑定设备
    public Observable<ResponseBody> bindDevice(String product_key, String rawdid, String time, String token) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("product_key", product_key);
        String did = HexUtil.formatHexString(getMacBytes(rawdid));
        // rawdid is expected as colon-separated hex, such as six two-digit parts; getMacBytes
        // turns it into bytes, and HexUtil's hex text of those bytes becomes the remark.
        jsonObject.addProperty("remark", HexUtil.formatHexString(getMacBytes(rawdid)));
        Log.e("bindDevice", "bindDevice: " + did);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, jsonObject.toString());
        Log.e("bindDevice", "bindDevice: " + time + "sds" + token);
        // time and token are forwarded to the API unchanged.
        return api.bindDevice(body, time, token);
    }

    public Observable<ResponseBody> getBodyBindDevice() {
        return api.getBodyBindDevice();
    }

    //添加设备到群组
    public Observable<ResponseBody> addDevicetoGroup(String groupID, List<String> dids) {
        JsonArray jsonArray = new JsonArray();
        // Copies each device id in list order into {"dids":[...]}; duplicates are kept and an
        // empty list sends an empty array.
        for (int i = 0; i < dids.size(); i++) {
            jsonArray.add(dids.get(i));
        }
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("dids", jsonArray);
        Log.e("addDevicetoGroup", "addDevicetoGroup: " + jsonObject.toString());
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, jsonObject.toString());
        return api.addDeviceToGroup(groupID, body);
    }

    //从房间里删除设备
    public Observable<ResponseBody> removeDeviceFromRoom(String groupID, List<String> dids) {
        // Builds the same body as addDevicetoGroup and calls the same endpoint as
        // removeDeviceFromGroup.
        JsonArray jsonArray = new JsonArray();
        for (int i = 0; i < dids.size(); i++) {
            jsonArray.add(dids.get(i));
        }
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("dids", jsonArray);
        Log.e("addDevicetoGroup", "addDevicetoGroup: " + jsonObject.toString());
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, jsonObject.toString());
        return api.removeDeviceFromGroup(groupID, body);
    }

    //删除群组成员
    public Observable<ResponseBody> removeDeviceFromGroup(String groupID, List<String> dids) {
        JsonArray jsonArray = new JsonArray();
        for (int i = 0; i < dids.size(); i++) {
            jsonArray.add(dids.get(i));
        }
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("dids", jsonArray);
        Log.e("addDevicetoGroup", "addDevicetoGroup: " + jsonObject.toString());
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, jsonObject.toString());
        return api.removeDeviceFromGroup(groupID, body);
    }

    //修改设备名称
    public Observable<ResponseBody> updateDeviceName(String did, String deviceName) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("dev_alias", deviceName);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, jsonObject.toString());
        return api.updateDeviceInfo(did, body);
    }

    //修改网关名称
    public Observable<ResponseBody> updateGatewayInfo(String did, String deviceName) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("dev_alias", deviceName);
        // The remark is the hex form of the pass data cached in GlobalCache, so that data must be
        // set before this call.
        jsonObject.addProperty("remark", HexUtil.formatHexString(GlobalCache.getInstance().getPassData()));
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, jsonObject.toString());
        return api.updateDeviceInfo(did, body);
    }

    //第一次绑定设备更新设备信息
    public Observable<ResponseBody> updateInfoForFirstBind(String did, String deviceName, int versinType) {
        // Maps the version type to a device type code. For example, versinType 2 gives 256, so the
        // remark is "type:256,custom_info:" followed by Base64 of the empty favourites JSON. Any
        // value other than 1, 2 or 3 gives 4096.
        int deviceType = 0;
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("dev_alias", deviceName);
        //版本类型映射为设备类型码
        if (versinType == 1) {
            deviceType = 0;
        } else if (versinType == 2) {
            deviceType = 256;
        } else if (versinType == 3) {
            deviceType = 512;
        } else {
            deviceType = 4096;
        }
        // A newly bound device starts with an empty favourites list, which is Base64-encoded
        // inside the remark.
        String favorite = "{\"fav\":[]}";
        String customInfo = String.format("type:%d,custom_info:%s",deviceType,Base64Utils.encode(favorite.getBytes()));
        jsonObject.addProperty("remark", customInfo);

        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, jsonObject.toString());
        return api.updateDeviceInfo(did, body);
    }

    //修改设备信息
    public Observable<ResponseBody> updateDevicInfo(String did, String deviceName, String deviceType, String favorite) {
        Log.e("updateDevicInfo", "updateDevicInfo: " + deviceName);
        String customInfo = favorite;
        // A null or empty favorite falls back to the empty favourites JSON before encoding.
        if (TextUtils.isEmpty(favorite)) {
            customInfo = "{\"fav\":[]}";
        }
        customInfo = Base64Utils.encode(customInfo.getBytes());
        Log.e("updateDevicInfo", "updateDevicInfo: " + customInfo);
        String remarkStr = String.format("type:%s,custom_info:%s", deviceType, customInfo);

        // The numeric deviceType is ORed with a flag chosen by DataCommon.versionType: 1 adds
        // nothing, 2 sets 0x0100 and any other value sets 0x1000. For example, deviceType "3" with
        // versionType 2 gives 3 | 256 = 259, so the remark starts "type:259,". A non-numeric
        // deviceType makes Integer.valueOf throw NumberFormatException.
        if (DataCommon.versionType == 1) {
            int type = 0;
            type = Integer.valueOf(deviceType);
            type = type | 0x0000;
            remarkStr = String.format("type:%d,custom_info:%s", type, customInfo);
        } else if (DataCommon.versionType == 2) {
            int type = 0;
            type = Integer.valueOf(deviceType);
            type = type | 0x0100;
            remarkStr = String.format("type:%d,custom_info:%s", type, customInfo);
        } else {
            int type = 0;
            type = Integer.valueOf(deviceType);
            type = type | 0x1000;
            remarkStr = String.format("type:%d,custom_info:%s", type, customInfo);
        }
        JsonObject jsonObject = new JsonObject();
        // Only the text before the first colon is sent as the alias, so "Lamp:01" becomes "Lamp";
        // a name with no colon goes through whole.
        jsonObject.addProperty("dev_alias", deviceName.split(":")[0]);
        jsonObject.addProperty("remark", remarkStr);
        Log.e("updateDevicInfo", "updateDevicInfo: " + jsonObject.toString());
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, jsonObject.toString());
        return api.updateDeviceInfo(did, body);
    }

    //添加场景
    public Observable<ResponseBody> addScene(Scene scene) {
        GizCreatScene gizCreatScene = new GizCreatScene();
        gizCreatScene.setScene_name(scene.name);
        // The local scene_id travels only as the remark string.
        gizCreatScene.setRemark("" + scene.scene_id);

        //已加入场景的设备数据
        Gson gson = new Gson();
        // scene.json holds a JSON array of Cur_SubScene entries. Each entry becomes one "device"
        // task, in list order, carrying its raw value as a string, its did, its remark and its
        // time.
        List<Cur_SubScene> list = gson.fromJson(scene.json, new TypeToken<List<Cur_SubScene>>() {
        }.getType());

        ArrayList<GizCreatScene.Tasksbean> tasks = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            GizCreatScene.Tasksbean tasksbean = new GizCreatScene.Tasksbean();
            tasksbean.setTask_type("device");
            tasksbean.setRaw(list.get(i).raw + "");
            tasksbean.setDid(list.get(i).did);
            tasksbean.setRemark(list.get(i).remark);
            tasksbean.setTime(list.get(i).time);//时间
            tasks.add(tasksbean);
        }
        gizCreatScene.setTasks(tasks);
        String json = new Gson().toJson(gizCreatScene);
        Log.e("addScene", "addScene: " + json);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json);
        return api.addScene(body);
    }

    //删除场景
    public Observable<Response<Void>> delScene(String sceneID) {
        return api.delScene(sceneID);
    }

    //更新场景
    public Observable<Response<Void>> updateScene(Scene scene) {
        GizCreatScene gizCreatScene = new GizCreatScene();
        gizCreatScene.setScene_name(scene.name);
        gizCreatScene.setRemark("" + scene.scene_id);

        //已加入场景的设备数据
        Gson gson = new Gson();
        List<Cur_SubScene> list = gson.fromJson(scene.json, new TypeToken<List<Cur_SubScene>>() {
        }.getType());

        ArrayList<GizCreatScene.Tasksbean> tasks = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            GizCreatScene.Tasksbean tasksbean = new GizCreatScene.Tasksbean();
            tasksbean.setTask_type("device");
            tasksbean.setRaw(list.get(i).raw + "");
            tasksbean.setDid(list.get(i).did);
            // Unlike addScene, the remark is concatenated with "", so a null remark is sent as the
            // text "null".
            tasksbean.setRemark(list.get(i).remark + "");
            tasksbean.setTime(list.get(i).time);//时间
            tasks.add(tasksbean);
        }
        gizCreatScene.setTasks(tasks);
        String json = new Gson().toJson(gizCreatScene);
        Log.e("updateScene", "updateScene: " + json);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json);
        // The scene is addressed by set_id in the path, while scene_id only travels in the remark.
        return api.updateScene(scene.set_id, body);
    }

    //获取场景列表
    public Observable<ResponseBody> getSceneList() {
        return api.getSceneList();
    }

    //    获取定时列表
    public Observable<List<GizScheduler>> getScheduler(String did) {
        return api.getSchedulerList(did);
    }

    //添加定时
    public Observable<ResponseBody> addScheduler(String did, Timer timer) {
        GizCreatTimer scheduler = new GizCreatTimer();
        // Hours and minutes under 10 get a leading zero, so hour 7 and min 5 give the time
        // "07:05".
        String hour = timer.hour < 10 ? "0" + timer.hour : timer.hour + "";
        String min = timer.min < 10 ? "0" + timer.min : timer.min + "";
        // Date and repeat are fixed values. The timer's own repeat days travel in the remark as
        // "timer_id:repeatDay"; for example, timer_id 3 gives "3:" followed by repeatDay.
        scheduler.setDate("2028-01-01");
        // Enabled only when status is exactly 1; raw carries the rate as a string.
        scheduler.setEnabled(timer.status == 1 ? true : false);
        scheduler.setRaw(timer.rate + "");
        scheduler.setRepeat("wed");
        scheduler.setRemark(timer.timer_id + ":" + timer.repeatDay);
        scheduler.setTime(hour + ":" + min);
        String json = new Gson().toJson(scheduler);
        Log.e("addScheduler", "addScheduler: " + json);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json);
        return api.addScheduler(did, body);
    }

    //删除定时器
    public Observable<Response<Void>> delScheduler(String did, String timerID) {
        return api.delScheduler(did, timerID);
    }

    //更新定时
    public Observable<Response<Void>> updateScheduler(String did, Timer timer) {

        GizCreatTimer scheduler = new GizCreatTimer();
        // Same field mapping as addScheduler; the scheduler to change is addressed by
        // timer.set_id.
        String hour = timer.hour < 10 ? "0" + timer.hour : timer.hour + "";
        String min = timer.min < 10 ? "0" + timer.min : timer.min + "";
        scheduler.setRepeat("wed");
        scheduler.setDate("2028-01-01");
        scheduler.setEnabled(timer.status == 1 ? true : false);
        scheduler.setRaw(timer.rate + "");
        scheduler.setRemark(timer.timer_id + ":" + timer.repeatDay);
        scheduler.setTime(hour + ":" + min);
        String json = new Gson().toJson(scheduler);
        Log.e("updateScheduler", "updateScheduler: " + json);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json);
        return api.updateScheduler(did, timer.set_id, body);
    }

    private byte[] getMacBytes(String mac) {
        // Each colon-separated part is parsed as base 16 into one byte, and values above 127 wrap
        // negative: "C8" = 200 becomes -56. Fewer than six parts leave trailing zero bytes, and
        // more than six throw ArrayIndexOutOfBoundsException.
        byte[] macBytes = new byte[6];
        String[] macParts = mac.split(":");
        for (int i = 0; i < macParts.length; i++) {
            int value = Integer.parseInt(macParts[i], 16);
            macBytes[i] = (byte) value;
        }
        return macBytes;
    }
}
