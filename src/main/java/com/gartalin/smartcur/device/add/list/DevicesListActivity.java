/*
 * Shows the current user's devices that have product key NavActivity.CURKEY in a checkable list,
 * and on save assigns the checked ones to a room, a scene or a group, chosen by the "type" extra.
 * onCreate reads the extras; for scenes and groups it also loads the saved entry from the local
 * database, and the device ids of that entry fill deviceCodes. initView then calls setAdapterData
 * to fill data and hands that list to DevicesListAdapter. onClick reads the adapter's checked map
 * and takes one of two paths: sysScene rebuilds the scene json and sends it through
 * ScenePresenter, while updateDevices sends checkedDevices one network round trip at a time. A
 * ProgressFragment is shown before either path starts and is dismissed when it succeeds or fails.
 */
package com.gartalin.smartcur.device.add.list;

import com.gartalin.smartcur.main.NavActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.app.APP;
import com.gartalin.smartcur.base.GizHttpMethod;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.group.GroupListPresenter;
import com.gartalin.smartcur.model.Cur_SubGroup;
import com.gartalin.smartcur.model.Cur_SubScene;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.gartalin.smartcur.model.Group;
import com.gartalin.smartcur.model.Scene;
import com.gartalin.smartcur.scene.ScenePresenter;
import com.gartalin.smartcur.utils.Base64Utils;
import com.gartalin.smartcur.weight.ProgressFragment;
import com.google.gson.Gson;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DevicesListActivity extends RxAppCompatActivity {
    @BindView(R.id.quite)
    ImageView quite;
    @BindView(R.id.save)
    Button save;
    @BindView(R.id.deviceNameTx)
    TextView deviceNameTx;
    @BindView(R.id.device_list)
    RecyclerView deviceList;
    /**
     * Values of the "type" extra. Any value other than ADDSCENE and ADDGROUP takes the room paths
     * in setAdapterData and onClick, and so does the default of 404 when the extra is absent.
     */
    public static final int ADDROOM = 1;
    public static final int ADDSCENE = 2;
    public static final int ADDTIMER = 3;
    public static final int ADDGROUP = 4;
    /**
     * For groups this is the server group id passed to addDevicetoGroup, and for rooms it is also
     * the value written to room_did. For scenes, the value "0" makes sysScene add the scene
     * instead of updating it.
     */
    private String setId;
    /**
     * For ADDSCENE it is parsed as an int scene id, and for ADDGROUP it is the key passed to
     * getGroupFromSQL.
     */
    private String sceneId;
    private String sceneName;
    private int type;


    private ScenePresenter scenePresenter;
    private Scene scene;
    /**
     * Device ids (did) already in the scene or group. It is filled only for ADDSCENE and ADDGROUP.
     * These devices are hidden from the list and count toward the five-device limit, and sysScene
     * appends the newly checked ids to a copy of it.
     */
    private List<String> deviceCodes;
    /**
     * Sub entries of the scene as stored before this screen opened. sysScene reuses an entry whose
     * did matches.
     */
    List<Cur_SubScene> lastSavedSubScene;
    private ModelAdapter<Device> modelAdapter;
    /**
     * Maps each did to its Device for every queried device, including the hidden ones. It is
     * filled only for scenes and groups, and sysScene reads a new entry's MAC from it.
     */
    private Map<String, Device> mapDevice;

    private DevicesListAdapter adapter;

    /**
     * The rows on screen. The adapter keeps this same list, so filling it must finish before the
     * adapter is built.
     */
    List<Device> data = new ArrayList<>();
    /**
     * Copy of the checked devices taken at save. updateDevices removes one from the front per
     * round trip.
     */
    private List<Device> checkedDevices;
    private ProgressFragment progressFragment;
    private GroupListPresenter groupListPresenter;
    private Group group;
    List<Cur_SubGroup> lastSavedSubGroup;

    /**
     * startForRoom puts no sceneId extra, so it must not be used with ADDSCENE, because onCreate
     * would then parse a null sceneId.
     */
    public static void startForRoom(Context context, String setId, int type) {
        Intent starter = new Intent(context, DevicesListActivity.class);
        starter.putExtra("setId", setId);
        starter.putExtra("type", type);
        context.startActivity(starter);
    }

    /**
     * For ADDSCENE, scenId must parse as an int. For ADDGROUP it is the group key, and sceneName
     * names the group when no saved group is found.
     */
    public static void startForScene(Context context, String setId, String scenId, String sceneName, int type) {
        Intent starter = new Intent(context, DevicesListActivity.class);
        starter.putExtra("setId", setId);
        starter.putExtra("sceneId", scenId);
        starter.putExtra("type", type);
        starter.putExtra("sceneName", sceneName);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices_list);
        ButterKnife.bind(this);
        APP.getInstance().addActivity(this);
        modelAdapter = FlowManager.getModelAdapter(Device.class);
        setId = getIntent().getStringExtra("setId");
        type = getIntent().getIntExtra("type", 404);
        sceneId = getIntent().getStringExtra("sceneId");
        sceneName = getIntent().getStringExtra("sceneName");
        if (type == ADDSCENE) {
            scenePresenter = new ScenePresenter();
            // A scene id with no stored scene returns null here, which leads to the fresh scene
            // built below.
            scene = scenePresenter.getSceneFromSQL(Integer.parseInt(sceneId));
            deviceCodes = new ArrayList<>();
            if (scene != null) {
                lastSavedSubScene = scenePresenter.loadSceneBeans(scene);
                Log.e("onCreate", "onCreate: " + lastSavedSubScene);
                if (lastSavedSubScene == null) {
                    lastSavedSubScene = new ArrayList<>();
                } else {
                    // The saved dids go into deviceCodes, so setAdapterData hides those devices
                    // and onClick counts them toward the limit of five.
                    for (Cur_SubScene subScene : lastSavedSubScene) {
                        deviceCodes.add(subScene.did);
                    }
                }
                Log.e("onCreate", "onCreate:s " + deviceCodes.size());
            } else {
                // No stored scene, so a new one is built with set_id "0" and an empty json array.
                // The "0" set_id marks it as not yet on the server.
                scene = new Scene();
                scene.user = GlobalCache.getInstance().getUser();
                scene.set_id = "0";
                scene.scene_id = Integer.parseInt(sceneId);
                scene.name = sceneName;
                scene.json = "[]";
                lastSavedSubScene = new ArrayList<>();
                Log.e("onCreate", "onCreate:s sadas");
            }
        } else if (type == ADDGROUP) {
            groupListPresenter = new GroupListPresenter();
            group = groupListPresenter.getGroupFromSQL(sceneId);
            deviceCodes = new ArrayList<>();
            if (group != null) {
                lastSavedSubGroup = groupListPresenter.loadGroupBeans(group);
                if (lastSavedSubGroup == null) {
                    lastSavedSubGroup = new ArrayList<>();
                } else {
                    // Groups record their members by device_code, and these codes are matched
                    // against each device's did in setAdapterData.
                    for (Cur_SubGroup subScene : lastSavedSubGroup) {
                        deviceCodes.add(subScene.device_code);
                    }
                }
                Log.e("onCreate", "onCreate:s " + deviceCodes.size());

            } else {
                // No stored group, so a new one is built with group_id 2 and empty json and fav
                // arrays.
                group = new Group();
                group.user = GlobalCache.getInstance().getUser();
                group.set_id = "0";
                group.name = sceneName;
                group.group_id = 2;
                group.json = "[]";
                group.fav = "[]";
                lastSavedSubScene = new ArrayList<>();
                Log.e("onCreate", "onCreate:s sadas");
            }

        }

        // initView runs last because setAdapterData needs deviceCodes, which the branches above
        // fill for scenes and groups.
        initView();
    }

    private void initView() {
        setAdapterData();
        // keep one entry per MAC address
        HashMap<String, Device> map = new HashMap<>();
        for (Device datum : data) {
            map.put(datum.device_mac, datum);
        }
        data.clear();
        // The HashMap does not keep query order, so rows appear in map order. When two devices
        // share a MAC, the one later in data replaces the earlier.
        data.addAll(new ArrayList<>(map.values()));
        adapter = new DevicesListAdapter(data);
        adapter.notifyDataSetChanged();
        // A cache size of 255 keeps up to that many item views alive off screen instead of
        // rebinding them.
        deviceList.setItemViewCacheSize(255);
        deviceList.setHasFixedSize(true);
        deviceList.setLayoutManager(new LinearLayoutManager(this));
        deviceList.setAdapter(adapter);

    }

    /**
     * All three branches run the same query for the user's devices with the current product key.
     * Scenes and groups hide devices whose did is in deviceCodes, and rooms show only devices with
     * no room.
     */
    private void setAdapterData() {
        switch (type) {
            case ADDSCENE:
                List<Device> devices = SQLite.select().from(Device.class).where(Device_Table.user_email.eq(GlobalCache.getInstance().getUserName())).and(Device_Table.product_key.eq(NavActivity.CURKEY)).queryList();
                Map<String, String> map = new HashMap<String, String>();
                mapDevice = new HashMap<>();
                int size = devices.size();
                // With no saved devices, every queried device is shown and put in mapDevice.
                if (deviceCodes.size() == 0) {
                    for (int i = 0; i < size; i++) {
                        mapDevice.put(devices.get(i).did, devices.get(i));
                        data.add(devices.get(i));
                    }
                } else {
                    int s = deviceCodes.size();
                    for (int i = 0; i < s; i++) {
                        // The map is used only as a set of saved dids, to make each lookup a
                        // single containsKey.
                        map.put(deviceCodes.get(i), deviceCodes.get(i));
                    }
                    for (int i = 0; i < size; i++) {
                        if (!map.containsKey(devices.get(i).did)) {
                            data.add(devices.get(i));
                        }
                        // mapDevice takes every device, hidden or shown. For example, devices A, B
                        // and C with deviceCodes [B] give data A and C, and mapDevice A, B and C.
                        mapDevice.put(devices.get(i).did, devices.get(i));
                    }
                }
                break;
            case ADDGROUP:
                List<Device> devices1 = SQLite.select().from(Device.class).where(Device_Table.user_email.eq(GlobalCache.getInstance().getUserName())).and(Device_Table.product_key.eq(NavActivity.CURKEY)).queryList();
                Map<String, String> map1 = new HashMap<String, String>();
                mapDevice = new HashMap<>();
                int size1 = devices1.size();
                if (deviceCodes.size() == 0) {
                    for (int i = 0; i < size1; i++) {
                        mapDevice.put(devices1.get(i).did, devices1.get(i));
                        data.add(devices1.get(i));
                    }
                } else {
                    int s = deviceCodes.size();
                    for (int i = 0; i < s; i++) {
                        map1.put(deviceCodes.get(i), deviceCodes.get(i));
                    }
                    for (int i = 0; i < size1; i++) {
                        if (!map1.containsKey(devices1.get(i).did)) {
                            data.add(devices1.get(i));
                        }
                        mapDevice.put(devices1.get(i).did, devices1.get(i));
                    }
                }
                break;
            default:
                List<Device> devices2 = SQLite.select().from(Device.class).where(Device_Table.user_email.eq(GlobalCache.getInstance().getUserName())).and(Device_Table.product_key.eq(NavActivity.CURKEY)).queryList();
                int size2 = devices2.size();
                Log.e("setAdapterData", "setAdapterData: "+devices2.size());
                for (int i = 0; i < size2; i++) {
                        // A room_did of "0" is the value that marks a device as not in any room,
                        // so only those devices are offered for a room.
                        if (devices2.get(i).room_did.equals("0")) {
                            data.add(devices2.get(i));
                        }
                }
                Log.e("setAdapterData", "setAdapterData: "+data.size());
                break;

        }


    }

    /**
     * The quit view closes the screen. Save checks the selection, then starts the path for the
     * current type.
     */
    @OnClick({R.id.quite, R.id.save})
    public void onClick(View view) {
        int id = view.getId();
        // The map is keyed by MAC. Its size is the number of checked rows.
        Map<String, Device> checkedResult = adapter.getCheckedResult();
        switch (id) {
            case R.id.quite:
                finish();
                break;
            default:
                switch (type) {
                    case ADDSCENE:
                        if (checkedResult.size() == 0) {
                            Toasty.error(this, getString(R.string.chooseone)).show();
                            return;
                        }
                        // The limit counts saved devices plus newly checked ones. For example, 3
                        // saved and 3 checked makes 6, so a warning is shown and nothing is sent,
                        // while 3 and 2 is allowed.
                        if (checkedResult.size() + deviceCodes.size() > 5) {
                            Toasty.warning(this, getString(R.string.ScenedeviceNum) + deviceCodes.size() + getString(R.string.ge) + getString(R.string.mainSceneDevice)).show();
                            return;
                        }
                        progressFragment = new ProgressFragment();
                        if (progressFragment != null) {
                            progressFragment.show(getSupportFragmentManager(), "");
                        }
                        // The values are copied into a fresh list, because the path that follows
                        // reads or removes from it.
                        checkedDevices = new ArrayList<>();
                        checkedDevices.addAll(checkedResult.values());
                        sysScene();
                        break;
                    case ADDGROUP:
                        if (checkedResult.size() == 0) {
                            if (progressFragment != null) {
                                progressFragment.dismiss();
                            }
                            Toasty.error(this, getString(R.string.chooseone)).show();
                            return;
                        }
                        // Groups use the same five-device limit as scenes, counting deviceCodes
                        // from the group's saved device_code values.
                        if (checkedResult.size() + deviceCodes.size() > 5) {
                            Toasty.warning(this, getString(R.string.GroupdeviceNum) + deviceCodes.size() + getString(R.string.ge) + getString(R.string.mainGroupDevice)).show();
                            return;
                        }
                        progressFragment = new ProgressFragment();
                        if (progressFragment != null) {
                            progressFragment.show(getSupportFragmentManager(), "");
                        }
                        checkedDevices = new ArrayList<>();
                        checkedDevices.addAll(checkedResult.values());
                        updateDevices(ADDGROUP);
                        break;
                    default:
                        Log.e("onClick", "onClick: " + checkedResult.size());
                        if (checkedResult.size() == 0) {
                            Toasty.error(this, getString(R.string.chooseone)).show();
                            return;
                        }
                        progressFragment = new ProgressFragment();
                        if (progressFragment != null) {
                            progressFragment.show(getSupportFragmentManager(), "");
                        }
                        checkedDevices = new ArrayList<>();
                        checkedDevices.addAll(checkedResult.values());
                        // Rooms have no device limit. ADDROOM tells updateDevices to also write
                        // room_did locally.
                        updateDevices(ADDROOM);
                        break;
                }
                break;
        }
    }

    /**
     * Rebuilds the scene json with one entry per did in deviceCodes and per checked device. A saved entry is reused so
     * its raw and time values survive. A new entry gets raw set to the Base64 of "0", time 0, and
     * remark set to the device MAC.
     */
    private void sysScene() {
        List<Cur_SubScene> currentSubScene = new ArrayList<>();
        // The ids are copied so deviceCodes stays unchanged. Saved ids come first and the newly
        // checked ids follow, which sets the order of entries in the json.
        List<String> sceneCodes = new ArrayList<>(deviceCodes);
        int size = checkedDevices.size();
        for (int i = 0; i < size; i++) {
            sceneCodes.add(checkedDevices.get(i).did);
        }
        for (String deviceCode : sceneCodes) {
            boolean isExist = false;
            // A linear search of the saved entries for each id. The first entry with a matching
            // did is kept as it is.
            for (Cur_SubScene subScene : lastSavedSubScene) {
                if (subScene.did.equals(deviceCode)) {
                    currentSubScene.add(subScene);
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                Cur_SubScene subScene = new Cur_SubScene();
                subScene.did = deviceCode;
                // A checked did is always found in mapDevice, because setAdapterData put every
                // queried device there.
                subScene.remark = mapDevice.get(deviceCode).device_mac;
                subScene.raw = Base64Utils.encode("0".getBytes());
                subScene.time = 0;
                currentSubScene.add(subScene);
            }
        }
        scene.json = new Gson().toJson(currentSubScene);
        Log.e("sysScene", "sysScene: " + scene.json);
        // set_id "0" means the scene is not yet on the server, so it is added, and the set_id
        // returned by the server is copied onto the field scene.
        if (setId.equals("0")) {
            scenePresenter.addScene(scene).map(new Func1<Scene, Scene>() {
                @Override
                public Scene call(Scene scene1) {
                    scene.set_id = scene1.set_id;
                    return scene1;
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Scene>() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    if (progressFragment != null) {
                        progressFragment.dismiss();
                    }
                    Toasty.warning(DevicesListActivity.this, getString(R.string.nonet)).show();
                }

                @Override
                public void onNext(Scene scene) {
                    if (progressFragment != null) {
                        progressFragment.dismiss();
                    }
                    // saveSceneToDB receives true after an add and false after an update.
                    scenePresenter.saveSceneToDB(true, scene);
                    Toasty.success(DevicesListActivity.this, getString(R.string.updatescenesuccess)).show();
                    finish();
                }
            });
        } else {
            // Updates send the scene that already has a server set_id, with the same success and
            // error handling as an add.
            scenePresenter.updateScene(scene).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Scene>() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    if (progressFragment != null) {
                        progressFragment.dismiss();
                    }
                    Toasty.warning(DevicesListActivity.this, getString(R.string.nonet)).show();
                }

                @Override
                public void onNext(Scene scene) {
                    if (progressFragment != null) {
                        progressFragment.dismiss();
                    }
                    scenePresenter.saveSceneToDB(false, scene);
                    Toasty.success(DevicesListActivity.this, getString(R.string.updatescenesuccess)).show();
                    finish();
                }
            });
        }
    }


    /**
     * Sends the pending devices one per round trip: a name update, then an add to group setId,
     * then a recursive call for the next device. An empty list means all were sent, so it shows
     * success and closes. An error ends the chain, leaving the devices not yet sent in
     * checkedDevices.
     */
    private void updateDevices(final int type) {
        if (checkedDevices.size() == 0) {
            if (progressFragment != null) {
                progressFragment.dismiss();
            }
            Toasty.success(this, getString(R.string.updatesuccess)).show();
            finish();
        } else {
            // Removing the head before each request shrinks the list by one per success, so the
            // recursion ends at the empty case.
            final Device remove = checkedDevices.remove(0);
            // The device is re-read by user email and MAC, so the room update below writes to the
            // stored row.
            final Device device = SQLite.select()
                    .from(Device.class)
                    .where(Device_Table.user_email.eq(GlobalCache.getInstance().getUserName()))
                    .and(Device_Table.device_mac.eq(remove.device_mac))
                    .querySingle();
            if (type == ADDROOM) {
                // room_did is written to the local row before the network calls, so it stays set
                // even if those calls fail.
                device.room_did = setId;
                modelAdapter.update(device);
            }


            // flatMap runs the add-to-group request only after the name update emits, so both
            // calls for one device happen in order.
            GizHttpMethod.getInstance().updateDeviceName(device.did, device.name).flatMap(new Func1<ResponseBody, rx.Observable<ResponseBody>>() {
                @Override
                public rx.Observable<ResponseBody> call(ResponseBody responseBody) {
                    ArrayList<String> dids = new ArrayList<>();
                    dids.add(device.did);
                    return GizHttpMethod.getInstance().addDevicetoGroup(setId, dids);
                }
            }).compose(bindUntilEvent(ActivityEvent.DESTROY)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ResponseBody>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    if (progressFragment != null) {
                        progressFragment.dismiss();
                    }
                    Toasty.warning(DevicesListActivity.this, getString(R.string.nonet)).show();
                }

                @Override
                public void onNext(ResponseBody jsonObject) {
                    // Each success moves on to the next device, and the empty case shows success
                    // and closes the screen.
                    updateDevices(type);
                }
            });
        }
    }

}
