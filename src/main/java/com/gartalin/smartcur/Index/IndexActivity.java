/*
 * Shows the control screen for one device, identified by the MAC in the "remark" extra. On each
 * resume it looks the device up in the local SQLite table by MAC and the current user's email,
 * caches it in GlobalCache and shows its name. It replaces the content fragment only when the
 * device type differs from the last one shown. With the "isScene" extra, the settings button is
 * swapped for a scene button. That button writes pos and angle into the matching entry of the
 * cached Scene, uploads the scene, updates the local row and closes the screen. The static fields
 * activity and fragmentManager point at the live instance's state.
 */
package com.gartalin.smartcur.Index;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gartalin.mesh.DataCommon;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.app.APP;
import com.gartalin.smartcur.base.DeviceProductHelper;
import com.gartalin.smartcur.base.GizHttpMethod;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.model.Cur_SubScene;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.gartalin.smartcur.model.PRIORITY;
import com.gartalin.smartcur.model.Scene;
import com.gartalin.smartcur.setting.SettingActivity;
import com.gartalin.smartcur.utils.Base64Utils;
import com.gartalin.smartcur.weight.ProgressFragment;
import com.gartalin.utils.RxBus;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valroLio.ControlEvent;
import com.valroLio.MQTTEvent;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import es.dmoral.toasty.Toasty;

import java.util.List;

import retrofit2.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class IndexActivity extends RxAppCompatActivity {
    private Device device;
    private boolean issetting = false;
    @BindView(R.id.quite)
    ImageView quite;
    @BindView(R.id.deviceNameTx)
    TextView deviceNameTx;
    @BindView(R.id.setting)
    ImageView setting;
    @BindView(R.id.fragment)
    FrameLayout fragment;
    @BindView(R.id.sceneSetting)
    TextView sceneSetting;
    ProgressFragment progressFragment;
    public static Activity activity;
    private Scene scene;
    private boolean isScene;
    private String macAddress;
    /**
     * Initial sentinel that makes the first successful onResume install a fragment, unless a
     * device's type happens to equal 10010.
     */
    int currentDeviceType = 10010;
    private static IndexActivity sInstance = new IndexActivity();



    public static IndexActivity getInstance() {
        return sInstance;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isFinishing() is true only when the activity is really leaving. Then, if control
        // currently runs over MQTT, an MQTTEvent with the current MAC and true is posted.
        if (isFinishing()) {
            if (GlobalCache.getInstance().getControlState() == PRIORITY.MQTT) {
                RxBus.getInstance().post(new MQTTEvent(GlobalCache.getInstance().getCurMac(), true));
            }
        }
        if (!issetting)
        {
        }
        // issetting is set in onClick just before SettingActivity opens and is cleared on every
        // pause, so it only spans that one transition.
        issetting = false;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference only if it still points here, so a newer IndexActivity that
        // already replaced it is kept.
        if (activity == this) {
            activity = null;
        }
    }


    @Nullable
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);
        ButterKnife.bind(this);
        DataCommon.setType(1);
        APP.getInstance().addActivity(this);
        // The MAC comes from the "remark" extra that start() writes.
        macAddress = getIntent().getStringExtra("remark");
        fragmentManager = getSupportFragmentManager();
        activity = this;
        isScene = getIntent().getBooleanExtra("isScene", false);
        if (isScene) {
            // sysScene reads scene.json, so a Scene must be cached in GlobalCache before the
            // activity is started with isScene true.
            scene = GlobalCache.getInstance().getScene();
            setting.setVisibility(View.GONE);
            sceneSetting.setVisibility(View.VISIBLE);
        }
        Log.e("onCreate","onCreate: "+isScene);
        deviceNameTx.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                RxBus.getInstance().post(new ControlEvent(DataCommon.vison()));
                return true;
            }
        });
        fragmentManager = getSupportFragmentManager();


    }

    /**
     * A static handle to the support FragmentManager, assigned in onCreate and used by
     * fragmentManager(...) to swap the content fragment.
     */
    public static FragmentManager fragmentManager;
    private Fragment showFragment;

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Matching on both MAC and the logged-in user's email keeps the same device saved
            // under another account from being picked. querySingle yields null when no row
            // matches, and any exception here is swallowed, leaving the screen unchanged.
            device = SQLite.select().from(Device.class).where(Device_Table.device_mac.eq(macAddress)).and(Device_Table.user_email.eq(GlobalCache.getInstance().getUserName())).querySingle();
            if (device != null) {
                GlobalCache.getInstance().setDevice(device);
                deviceNameTx.setText(device.name);
                name = device.name;
                // The fragment is rebuilt only when the type changed since the last resume.
                // Returning from SettingActivity therefore keeps the existing fragment and its
                // state.
                if (currentDeviceType != device.deviceType) {
                    DataCommon.setType(1);
                    fragmentManager(R.id.fragment,DeviceProductHelper.getCurFragment( device.deviceType,isScene), "2131230923"+"sdasdas");
                    currentDeviceType=device.deviceType;
                }
            }
        } catch (Exception e) {
        }

    }

    private String name;
    /**
     * angle and pos are read by sysScene as the new time and raw values of the current device's
     * sub-scene.
     */
    public int angle;
    public int pos;

    /**
     * The caller passes the device MAC and whether the screen edits a scene instead of opening
     * settings.
     */
    public static void start(Context context, String mac, boolean isScene) {
        Intent starter = new Intent(context, IndexActivity.class);
        starter.putExtra("remark", mac);
        Log.e("start","start: "+isScene);
        starter.putExtra("isScene", isScene);
        context.startActivity(starter);
    }

    @SuppressWarnings("WrongConstant")
    private void sysScene() {
        Gson gson = new Gson();
        List<Cur_SubScene> subScenes = gson.fromJson(scene.json, new TypeToken<List<Cur_SubScene>>() {
        }.getType());
        for (int i = 0; i < subScenes.size(); i++) {
            if (GlobalCache.getInstance().getCurBleDevice() != null) {
                //this is a BLE device
                if (subScenes.get(i).remark.equals(GlobalCache.getInstance().getCurBleDevice().getMac())) {
                    Cur_SubScene cur_subScene = subScenes.get(i);
                    cur_subScene.raw = Base64Utils.encode((pos + "").getBytes());
                    //修改定时值
                    cur_subScene.time = angle;
                }
            } else {
                //otherwise match by the current MQTT device MAC
                if (subScenes.get(i).remark.equals(GlobalCache.getInstance().getCurMac())) {
                    Cur_SubScene cur_subScene = subScenes.get(i);
                    cur_subScene.raw = Base64Utils.encode((pos + "").getBytes());
                    //修改定时值
                    cur_subScene.time = angle;
                }
            }
        }
        String json = gson.toJson(subScenes);
        scene.json = json;
        // The local row is updated only inside onNext, after the server call succeeds, so a failed
        // upload leaves the stored Scene untouched.
        final ModelAdapter<Scene> modelAdapter = FlowManager.getModelAdapter(Scene.class);
        // The request runs on the io scheduler and results come back on the main thread.
        // bindUntilEvent(DESTROY) unsubscribes if the activity is destroyed first, so no callback
        // touches a dead activity.
        updateScene(scene).subscribeOn(Schedulers.io())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Scene>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only the error path dismisses the wait dialog. On success the activity
                        // finishes instead.
                        showWaitDialog(false);
                        Toast.makeText(IndexActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(Scene scene) {
                        modelAdapter.update(scene);
                        Toasty.success(IndexActivity.this, getString(R.string.updatescenesuccess)).show();
                        IndexActivity.this.finish();
                    }
                });

    }

    /**
     * Maps whatever Response the server call emits back to the Scene that was sent, so subscribers
     * receive the same object they passed in.
     */
    public Observable<Scene> updateScene(final Scene scene) {
        return GizHttpMethod.getInstance().updateScene(scene)
                .map(new Func1<Response<Void>, Scene>() {
                    @Override
                    public Scene call(Response<Void> voidResponse) {
                        return scene;
                    }
                });
    }

    /**
     * A ProgressFragment is created and shown only when none exists yet. Hiding dismisses the
     * existing one.
     */
    public void showWaitDialog(boolean isShow) {
        if (isShow) {
            if (progressFragment == null) {
                progressFragment = new ProgressFragment();
                progressFragment.setMessage(getString(R.string.setting));
                progressFragment.show(getSupportFragmentManager(), "");
            }
        } else {
            if (progressFragment != null) {
                progressFragment.dismiss();
            }
        }

    }

    @OnClick({R.id.quite, R.id.setting, R.id.sceneSetting})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.quite:
                finish();
                break;
            // The default branch handles both the settings and the scene button. In scene mode it
            // shows the wait dialog and saves the scene; otherwise it marks issetting and opens
            // SettingActivity with the device name.
            default:
                if (isScene) {
                    showWaitDialog(true);
                    sysScene();
                    break;
                }
                issetting = true;
                SettingActivity.start(IndexActivity.this, name);
                break;
        }
    }

    protected void fragmentManager(int resid, Fragment fragment, String tag) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(resid, fragment, tag);
        // commitNowAllowingStateLoss applies the replace synchronously and is allowed after state
        // has been saved, which onResume can hit.
        ft.commitNowAllowingStateLoss();
    }
}
