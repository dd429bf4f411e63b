/*
 * Shows scene tiles in a two-column grid and runs a scene when a tile is tapped. Each resume
 * reloads scenes through ScenePresenter, which emits the cached database list first and then the
 * server list, and the adapter stores and persists each scene it receives. A tap parses the
 * scene's sub-scene list and drops current BLE links. With Bluetooth on, sub-scenes whose MAC is
 * in the GlobalCache BLE map become BLE commands and the rest become an MQTTEvent; with Bluetooth
 * off, all go through the Wi-Fi gateway if it is online. Commands leave as RxBus events, and the
 * adapter's scene keys start at 1, so clicks look up position + 1.
 */
package com.gartalin.smartcur.scene;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.gartalin.mesh.DataCommon;
import com.gartalin.mesh.MushSceneControl;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.base.LoginProgressDialog;
import com.gartalin.smartcur.base.MyCache;
import com.gartalin.smartcur.event.ListConnectEvent;
import com.gartalin.smartcur.model.Cur_SubScene;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.gartalin.smartcur.model.Scene;
import com.gartalin.smartcur.scene.list.SceneListActivity;
import com.gartalin.smartcur.utils.Base64Utils;
import com.gartalin.utils.RxBus;
import com.clj.fastble.BleManager;
import com.clj.fastble.bluetooth.BleBluetooth;
import com.clj.fastble.data.BleDevice;
import com.google.gson.Gson;
import com.valroLio.ControlEvent;
import com.valroLio.MQTTEvent;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.trello.rxlifecycle.android.FragmentEvent;
import com.trello.rxlifecycle.components.support.RxFragment;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Acts as the adapter's click listener and the swipe-to-refresh listener, so both user actions
 * land in this class.
 */
public class SceneFragment extends RxFragment implements SceneAdapter.onItemClickListener, SwipeRefreshLayout.OnRefreshListener {
        @BindView(R.id.scene_list)
        RecyclerView sceneListView;
        @BindView(R.id.refresh_layout)
        SwipeRefreshLayout refreshLayout;
        /**
         * Holds the one-second ticker started by registDisConnectRx, so a new registration can
         * cancel the old one.
         */
        private Subscription subscribe;
        SceneAdapter sceneAdapter;
        ScenePresenter scenePresenter;
        LoginProgressDialog dialog;
        Unbinder unbinder;

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_scene, container, false);
            // ButterKnife fills the bound view fields here, and unbinder releases them in
            // onDestroyView.
            unbinder = ButterKnife.bind(this, view);
            // The presenter is created with the view, so it exists before onResume triggers the
            // first load.
            scenePresenter = new ScenePresenter();
            return view;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            sceneListView.setHasFixedSize(true);
            // Two columns, vertical scrolling.
            sceneListView.setLayoutManager(new GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false));
            sceneAdapter = new SceneAdapter();
            // Tap and long-tap events come back to onItemClick and onItemLongClick.
            sceneAdapter.setListener(this);
            sceneListView.setAdapter(sceneAdapter);
            refreshLayout.setOnRefreshListener(this);
        }

        /**
         * Ticks once per second while the view exists. Interval emits 0 after the first second, so
         * value 30 arrives about 31 seconds after subscribing. At that tick it posts a disconnect
         * ControlEvent with code 404, drops every connected BLE device and unsubscribes, so it
         * fires once.
         */
        private void registDisConnectRx() {
            // Cancels any earlier ticker so at most one countdown runs.
            if (subscribe != null && !subscribe.isUnsubscribed()) {
                subscribe.unsubscribe();
            }
            subscribe = Observable.interval(1, TimeUnit.SECONDS)
                    .compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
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
                            Log.e("onNext", "onNext: " + aLong);
                            if (aLong == 30) {
                                RxBus.getInstance().post(new ControlEvent(DataCommon.disConnect(), 404));
                                for (BleDevice device : BleManager.getInstance().getAllConnectedDevice()) {
                                    BleManager.getInstance().disconnect(device);
                                }
                                unsubscribe();
                            }

                        }
                    });
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Nulls the bound views; this is why the refresh callbacks check refreshLayout for
            // null.
            unbinder.unbind();
        }

        @Override
        public void onResume() {
            super.onResume();
            // onRefresh is called directly, without a swipe gesture, so the subscriber's onStart
            // is what turns the spinner on for this load.
            sceneAdapter.setNewData();
            onRefresh();
        }

        /**
         * The adapter's sparse array is cleared before subscribing, and each emission is then
         * merged in through refreshSceneAndSaveDB. The first emission is the cached list and the
         * second is the server list, or the cached list again after an error. The subscription
         * ends when the view is destroyed.
         */
        private void getSceneList() {
            sceneAdapter.getSceneSparseArray().clear();

            scenePresenter.getSceneList()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                    .subscribe(new Subscriber<List<Scene>>() {

                        @Override
                        public void onStart() {
                            super.onStart();
                            // onStart runs before any item arrives, so the spinner appears on
                            // loads started from onResume; a swipe has already set it.
                            if (refreshLayout != null && !refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(true);
                            }
                        }

                        @Override
                        public void onCompleted() {
                            if (refreshLayout != null && refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(false);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e("onError", "onError: " + e);
                            if (refreshLayout != null && refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(false);
                            }
                        }

                        @Override
                        public void onNext(List<Scene> sceneList) {
                            Log.e("onNext", "onNext: " + sceneList.toString());
                            if (refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(false);
                            }
                            // An empty list deletes every scene stored for the current user. The
                            // first emission is the cached list itself, so an empty cache also
                            // reaches this branch, where there is nothing to delete.
                            if(sceneList.size()==0)
                            {
                                scenePresenter.removeSQLScene(scenePresenter.getSceneListFromSQL());
                            }
                            for (Scene scene : sceneList) {
                                Log.e("awd", "onNext() called with: sceneList = [" + scene.toString() + "]");
                                sceneAdapter.refreshSceneAndSaveDB(scene);

                            }
                        }
                    });
        }

        /**
         * Writes the sub-scenes into scene.json as JSON, then sends the update. On success the
         * adapter refreshes and saves the scene. Errors are ignored, but the scene object already
         * holds the new JSON in memory either way.
         */
        private void updataSubScene(Scene scene, List<Cur_SubScene> cur_subScenes) {
            scene.json = new Gson().toJson(cur_subScenes);
            scenePresenter.updateScene(scene)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(bindToLifecycle())
                    .subscribe(new Subscriber<Scene>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(Scene scene) {
                            sceneAdapter.refreshSceneAndSaveDB(scene);
                        }
                    });

        }

        /**
         * Each show creates a new dialog and overwrites the field, so a later hide dismisses only
         * the most recent one. Exceptions, for example from fragment manager state, are swallowed.
         */
        private void showLoginDiag(boolean show) {
            try {
                if (show) {
                    dialog = new LoginProgressDialog();
                    dialog.show(getFragmentManager(), "");
                } else {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            } catch (Exception e) {

            }
        }

        /**
         * Returns bt1 followed by bt2 in a new array, e.g. {1,2} and {3} give {1,2,3}.
         */
        private byte[] byteMerger(byte[] bt1, byte[] bt2) {
            byte[] bt3 = new byte[bt1.length + bt2.length];
            System.arraycopy(bt1, 0, bt3, 0, bt1.length);
            System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
            return bt3;
        }

        /**
         * Listener for the ListConnectEvent that follows a tap. It is cancelled at the next tap
         * and when the fragment pauses.
         */
        private Subscription ListConnectSub;

        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        @Override
        public void onItemClick(int position) {
            // Cancels the previous tap's listener so it no longer acts on its old device lists.
            if (ListConnectSub != null && !ListConnectSub.isUnsubscribed()) {
                ListConnectSub.unsubscribe();
            }
            // Tile 0 maps to scene key 1. A tile with no stored scene only shows a warning.
            final Scene scene = sceneAdapter.getSceneSparseArray().get(position + 1);
            if (scene == null) {
                Toasty.warning(getContext(), getString(R.string.nodeviceforscene)).show();
                return;
            }
            // Sub-scenes are parsed from scene.json; each carries a device MAC in remark, a time
            // and a base64 raw value.
            final List<Cur_SubScene> cur_subScenes = scenePresenter.loadSceneBeans(scene);
            // The first sub-scene's did is used, or null when the list is empty.
            String did = cur_subScenes.isEmpty() ? null : cur_subScenes.get(0).did;
            final Device dev = SQLite.select().
                    from(Device.class)
                    .where(Device_Table.user_email.eq(GlobalCache.getInstance().getUser().email))
                    .and(Device_Table.did.eq(did))
                    .querySingle();

                // An empty ControlEvent is posted and every BLE link is dropped before any scene
                // command is built.
                RxBus.getInstance().post(new ControlEvent());
                for (BleDevice device : BleManager.getInstance().getAllConnectedDevice()) {
                    BleManager.getInstance().disconnect(device);
                }
                final List<BleDevice> bleDevices = new ArrayList<>();
                final List<String> macList = new ArrayList<>();
                // A scene with no sub-scenes gets the warning toast at the end instead of the
                // progress dialog.
                if (cur_subScenes.size() > 0) {
                    showLoginDiag(true);
                    final List<MushSceneControl> BleData = new ArrayList<>();
                    final List<MushSceneControl> MqttData = new ArrayList<>();
                    // Bluetooth on: each sub-scene goes to BLE if its MAC is in the cached
                    // BleDevice map, otherwise to MQTT.
                    if (BleManager.getInstance().isBlueEnable()) {
                        for (int i = 0; i < cur_subScenes.size(); i++) {
                            // remark is used as the MAC key into the cached BleDevice map.
                            BleDevice bleDevice = GlobalCache.getInstance().getBleDevice().get(cur_subScenes.get(i).remark);
                            if (bleDevice != null) {
                                bleDevices.add(bleDevice);
                                MushSceneControl mushSceneControl = new MushSceneControl();
                                // getAngle turns the sub-scene's time into the command angle.
                                mushSceneControl.angle = DataCommon.getAngle(cur_subScenes.get(i).time);
                                Device device = SQLite.select().from(Device.class)
                                        .where(Device_Table.user_email.eq(GlobalCache.getInstance().getUser().email))
                                        .and(Device_Table.device_mac.eq(bleDevice.getMac()))
                                        .querySingle();
                                // With no Device row for this MAC, the loop ends here, and this
                                // and every later sub-scene get no command.
                                if (device == null) {
                                    break;
                                }
                                // raw is base64 of decimal text: text "60" gives rate 60.
                                // deviceType 8 passes rate / 6 with integer division, so 60
                                // becomes 10 and 59 becomes 9. Other types pass the rate
                                // unchanged.
                                int rate = Integer.parseInt(new String(Base64Utils.decode(cur_subScenes.get(i).raw)));
                                if (device.deviceType == 8) {
                                    mushSceneControl.rate = DataCommon.getMorePosVerticalData(rate / 6);
                                } else {
                                    mushSceneControl.rate = DataCommon.getMorePosData(rate);
                                }
                                BleData.add(mushSceneControl);
                                continue;
                            } else {
                                // The MAC goes into macList, in the same order as the commands
                                // added to MqttData.
                                macList.add(cur_subScenes.get(i).remark);
                                Device device = SQLite.select().from(Device.class)
                                        .where(Device_Table.user_email.eq(GlobalCache.getInstance().getUser().email))
                                        .and(Device_Table.device_mac.eq(cur_subScenes.get(i).remark))
                                        .querySingle();
                                MushSceneControl mushSceneControl = new MushSceneControl();
                                mushSceneControl.angle = DataCommon.getAngle(cur_subScenes.get(i).time);
                                if (device == null) {
                                    break;
                                }
                                int rate = Integer.parseInt(new String(Base64Utils.decode(cur_subScenes.get(i).raw)));
                                if (device.deviceType == 8) {
                                    mushSceneControl.rate = DataCommon.getMorePosVerticalData(rate / 6);
                                } else {
                                    mushSceneControl.rate = DataCommon.getMorePosData(rate);
                                }
                                MqttData.add(mushSceneControl);
                            }
                        }
                        // Sub-scenes without a cached BleDevice go out through the gateway.
                        if (!MqttData.isEmpty()) {
                            RxBus.getInstance().post(new MQTTEvent(macList, MqttData));
                        }
                        // Posts the BLE target list after 100 ms on the main thread, once the
                        // disconnects above have been issued.
                        sceneListView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                RxBus.getInstance().post(new ControlEvent(bleDevices));
                            }
                        }, 100);


                        // When a ListConnectEvent arrives, flatMap posts the BLE commands at once.
                        // Two seconds later onNext disconnects and removes the devices from the
                        // connecting queue. Another 1.5 seconds later the dialog closes, so about
                        // 3.5 seconds after the event. The listener stops on pause.
                        ListConnectSub = RxBus.getInstance().toObserverable(ListConnectEvent.class)
                                .compose(bindUntilEvent(FragmentEvent.PAUSE))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .flatMap(new Func1<ListConnectEvent, Observable<ListConnectEvent>>() {
                                    @Override
                                    public Observable<ListConnectEvent> call(ListConnectEvent listConnectEvent) {
                                        RxBus.getInstance().post(new ControlEvent(bleDevices, BleData));
                                        return Observable.just(listConnectEvent);
                                    }
                                })
                                .delay(2, TimeUnit.SECONDS)
                                .subscribe(new Subscriber<ListConnectEvent>() {
                                    @Override
                                    public void onCompleted() {

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // After an error this subscriber unsubscribes and no
                                        // further ListConnectEvent is handled.
                                        unsubscribe();
                                    }

                                    @Override
                                    public void onNext(ListConnectEvent Integer) {
                                        // A disconnect command is posted to the scene's devices
                                        // before their links are dropped.
                                        RxBus.getInstance().post(new ControlEvent(bleDevices, DataCommon.disConnect()));
                                        for (BleDevice device : BleManager.getInstance().getAllConnectedDevice()) {
                                            BleManager.getInstance().disconnect(device);
                                        }
                                        for (BleDevice device : bleDevices) {
                                            // Each device is wrapped in a new BleBluetooth so the
                                            // controller can drop any pending connection for it.
                                            BleManager.getInstance().getMultipleBluetoothController().
                                                    removeConnectingBle(new BleBluetooth(device));
                                        }
                                        // Only the first ListConnectEvent after a tap is acted on.
                                        unsubscribe();
                                        sceneListView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                showLoginDiag(false);
                                            }
                                        }, 1500);
                                    }
                                });
                    } else {
                        // Bluetooth off: a missing gateway asks the user to enable Bluetooth, and
                        // an offline gateway reports that. Otherwise every sub-scene goes by MQTT
                        // and the dialog closes after 2 seconds without waiting for a reply.
                        if (MyCache.getInstance().getGizWifiDevice() == null) {
                            showLoginDiag(false);
                            Toast.makeText(getContext(), getString(R.string.openble), Toast.LENGTH_SHORT).show();
                        } else if (!MyCache.getInstance().getGizWifiDevice().isOnline()) {
                            showLoginDiag(false);
                            Toast.makeText(getContext(), getString(R.string.gateoffline), Toast.LENGTH_SHORT).show();
                        } else {
                            sceneListView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showLoginDiag(false);
                                }
                            }, 2000);

                            for (int i = 0; i < cur_subScenes.size(); i++) {
                                macList.add(cur_subScenes.get(i).remark);
                                MushSceneControl mushSceneControl = new MushSceneControl();

                                Device device = SQLite.select().from(Device.class)
                                        .where(Device_Table.user_email.eq(GlobalCache.getInstance().getUser().email))
                                        .and(Device_Table.device_mac.eq(cur_subScenes.get(i).remark))
                                        .querySingle();
                                mushSceneControl.angle = DataCommon.getAngle(cur_subScenes.get(i).time);
                                if (device == null) {
                                    break;
                                }
                                mushSceneControl.angle = DataCommon.getAngle(cur_subScenes.get(i).time);
                                int rate = Integer.parseInt(new String(Base64Utils.decode(cur_subScenes.get(i).raw)));
                                if (device.deviceType == 8) {
                                    mushSceneControl.rate = DataCommon.getMorePosVerticalData(rate / 6);
                                } else {
                                    mushSceneControl.rate = DataCommon.getMorePosData(rate);
                                }
                                MqttData.add(mushSceneControl);
                            }
                            // Posted even when the loop ended early, in which case MqttData may
                            // hold fewer commands than macList or none.
                            RxBus.getInstance().post(new MQTTEvent(macList, MqttData));
                        }
                    }

                } else {
                    Toasty.warning(getContext(), getString(R.string.nodeviceforscene)).show();
                }
            }

        @Override
        public void onItemLongClick(int position) {
            // Opens the scene editor for key position + 1, named by the stored scene or by the
            // default label: position 0 with no stored scene uses sceneTx[0].
            Scene scene = sceneAdapter.getSceneSparseArray().get(position + 1);
            if (scene == null) {
                SceneListActivity.start(getContext(), position + 1, getActivity().getString(sceneAdapter.sceneTx[position]));
            } else {
                SceneListActivity.start(getContext(), position + 1, sceneAdapter.getSceneSparseArray().get(position + 1).name);
            }
        }

        @Override
        public void onRefresh() {
            getSceneList();
        }

    }
