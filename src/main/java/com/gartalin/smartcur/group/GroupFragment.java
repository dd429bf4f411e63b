/*
 * Shows the user's groups in a three-column grid that reloads on every resume or pull-to-refresh,
 * and stores each fetched group and its favourites locally. Tapping a group chooses a control
 * path. With Bluetooth off, it needs an online gateway and opens the control screen in MQTT mode.
 * With Bluetooth on, it posts the group's cached BLE devices on the RxBus, then waits for a
 * ListConnectEvent or a 15-second timer before closing the progress dialog and opening the control
 * screen chosen by group_id. The last grid tile starts a two-dialog flow that names and creates a
 * group, and a long press opens that group's list screen.
 */
package com.gartalin.smartcur.group;

import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.app.APP;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.base.LoginProgressDialog;
import com.gartalin.smartcur.base.MyCache;
import com.gartalin.smartcur.event.ListConnectEvent;
import com.gartalin.smartcur.group.control.GroupControlActivity;
import com.gartalin.smartcur.group.control.VerticalGroupControlActivity;
import com.gartalin.smartcur.group.list.GroupListActivity;
import com.gartalin.smartcur.model.Collect;
import com.gartalin.smartcur.model.Collect_Table;
import com.gartalin.smartcur.model.Cur_SubGroup;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Group;
import com.gartalin.smartcur.model.Group_Table;
import com.gartalin.smartcur.model.PRIORITY;
import com.gartalin.smartcur.model.Room;
import com.gartalin.smartcur.model.Room_Table;
import com.gartalin.smartcur.utils.StringRegularUtils;
import com.gartalin.utils.RxBus;
import com.base.OnDialogButtonListener;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valroLio.ControlEvent;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.trello.rxlifecycle.android.FragmentEvent;
import com.trello.rxlifecycle.components.support.RxFragment;
import com.valbevan.EditDialogFragment;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Serves as the grid adapter's click listener and the swipe layout's refresh listener, so both
 * taps and pulls come back into this fragment.
 */
public class GroupFragment extends RxFragment implements GroupAdapter.onItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Created in onCreateView, so any method that uses it must run after the view exists.
     */
    GroupListPresenter groupPresenter;
    @BindView(R.id.group_list)
    RecyclerView groupListView;
    /**
     * Holds the ButterKnife bindings made in onCreateView; onDestroyView releases them, after
     * which the bound view fields are null.
     */
    Unbinder unbinder;
    @BindView(R.id.refresh_layout)
    SwipeRefreshLayout refreshLayout;
    /**
     * Progress dialog shown while BLE connections are pending; each show replaces it, and
     * showLoginDiag(false) dismisses the current one.
     */
    LoginProgressDialog dialog;
    int positon;
    /**
     * Handle for the 15-second connection timeout; cancelled when a new tap starts or when any
     * ListConnectEvent arrives.
     */
    private Subscription subscribe;
    /**
     * Handle for the ListConnectEvent listener; cancelled at the start of each tap so only the
     * latest tapped group reacts.
     */
    private Subscription ListConnectSub;

    /**
     * Keyed by set_id and filled only by groups created in addGroup.
     */
    HashMap<String, Group> integerGroupHashMap = new HashMap<>();
    /**
     * Last list handed to the adapter; addGroup appends to it and re-sorts, so it mirrors the grid
     * between refreshes.
     */
    private List<Group> allGroupList = new ArrayList<>();
    /**
     * Handle for the group-list request; a new refresh unsubscribes the previous one so two
     * responses cannot both fill the grid.
     */
    private Subscription subscribe1;
    /**
     * DBFlow adapter for Collect rows, fetched in onViewCreated and used by sysCollect to insert
     * favourites.
     */
    private ModelAdapter<Collect> modelAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group, container, false);
        unbinder = ButterKnife.bind(this, view);
        groupPresenter = new GroupListPresenter();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        groupListView.setHasFixedSize(true);
        // Three columns, scrolling vertically.
        groupListView.setLayoutManager(new GridLayoutManager(getContext(), 3, GridLayoutManager.VERTICAL, false));
        adapter = new GroupAdapter();
        adapter.setListener(this);
        groupListView.setAdapter(adapter);
        modelAdapter = FlowManager.getModelAdapter(Collect.class);
        refreshLayout.setOnRefreshListener(this);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases view bindings; subscriptions bound to DESTROY_VIEW end at the same point, and
        // callbacks still null-check refreshLayout.
        unbinder.unbind();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the group list each time the fragment returns to the foreground, which also
        // drops existing BLE connections.
        onRefresh();
    }

    /**
     * Grid adapter whose last item is the add-group tile, so group positions run from 0 to
     * getItemCount() - 2.
     */
    GroupAdapter adapter;

    /**
     * Disconnects every BLE device, then fetches groups on the io thread and fills the grid on the
     * main thread. The refresh spinner runs from onStart until the first result, completion or
     * error.
     */
    private void getGroupList() {
        // Connections are dropped before reloading, so returning here from a control screen starts
        // from a disconnected state.
        for (BleDevice device : BleManager.getInstance().getAllConnectedDevice()) {
            BleManager.getInstance().disconnect(device);
        }


        if (subscribe1 != null && !subscribe1.isUnsubscribed()) {
            subscribe1.unsubscribe();
        }
        // bindUntilEvent(DESTROY_VIEW) ends the request when the view goes, so no callback updates
        // the grid after unbinding.
        subscribe1 = groupPresenter.getGroupList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<List<Group>>bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(new Subscriber<List<Group>>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        if (refreshLayout != null) {
                            if (!refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(true);
                            }
                        }
                    }

                    @Override
                    public void onCompleted() {
                        if (refreshLayout != null) {
                            if (refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(false);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are only logged and the spinner stopped; the grid keeps its
                        // previous contents.
                        Log.e("getGroupList", "getGroupList: " + e);

                        if (refreshLayout != null ) {
                            if (refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(false);
                            }
                        }
                    }

                    @Override
                    public void onNext(List<Group> groupList) {
                        // The spinner stops on the first result, before the list is checked.
                        if (refreshLayout != null) {
                            if (refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(false);
                            }
                        }

                        // Only a non-empty list whose first group has a name is applied. A null,
                        // empty or nameless result leaves the grid and the cache as they were.
                        if (groupList != null && groupList.size()>0 && groupList.get(0).name != null) {
                            // Cached globally before the per-group work, so other screens see the
                            // fresh list.
                            GlobalCache.getInstance().setGroup(groupList);
                            if (groupList.size() == 0) {
                                groupPresenter.removeSQLGroup(groupPresenter.getGroupListFromSQL());
                            }
                            // For each group: refresh its adapter entry and store it, request its
                            // subgroup devices, then replace its stored favourites.
                            for (Group group : groupList) {
                                Log.d("awd", "onNext() called with: sceneList = [" + group.toString() + "]");
                                adapter.refreshSceneAndSaveDB(group);
                                setSubGroupList(group);

                                sysCollect(group);
                            }
                            // Sorted after the per-group work, then handed to the adapter and kept
                            // as allGroupList for addGroup to extend.
                            groupPresenter.sortList(groupList);
                            adapter.setGroup(groupList);
                            allGroupList = groupList;

                        }
                    }
                });
    }

    /**
     * Requests the devices under the group's set_id on the io thread. The result is only logged
     * here, and groups without a set_id are skipped.
     */
    void setSubGroupList(Group group) {
        if (group != null && group.set_id != null) {
            groupPresenter.getDeviceList(group.set_id)
                    .subscribeOn(Schedulers.io())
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
                            Log.e("onNext", "onNext: " + devices.size());
                        }
                    });
        }
    }

    /**
     * Replaces the stored favourites of one group with those decoded from its fav JSON. Example: a
     * group with set_id X whose fav holds two entries ends with those two Collect rows for the
     * current user and mac X in place of earlier ones.
     */
    private void sysCollect(Group group) {
        if (group != null && group.fav != null && !TextUtils.isEmpty(group.fav)) {
            Gson gson = new Gson();
            List<Collect> collects = gson.fromJson(group.fav, new TypeToken<List<Collect>>() {
            }.getType());
            if (collects != null) {
                // Old rows are deleted only after the JSON parses to a non-null list, so a null
                // parse result leaves the stored favourites untouched.
                List<Collect> collects1 = SQLite.select().from(Collect.class).where(Collect_Table.username.eq(GlobalCache.getInstance().getUserName()))
                        .and(Collect_Table.mac.eq("" + group.set_id))
                        .queryList();
                FlowManager.getModelAdapter(Collect.class).deleteAll(collects1);
                for (Collect collect : collects) {
                    // Each decoded entry is stamped with the current user and uses the group's
                    // set_id as mac, so the delete query on the next sync finds it.
                    collect.username = GlobalCache.getInstance().getUserName();
                    collect.user = GlobalCache.getInstance().getUser();
                    collect.mac = group.set_id;
                    modelAdapter.insert(collect);
                }
            }
        }
    }

    /**
     * Shows a fresh progress dialog or dismisses the current one; any exception from show or
     * dismiss is caught and ignored.
     */
    private void showLoginDiag(boolean show) {
        try {

            if (show) {
                dialog = new LoginProgressDialog();
                dialog.show(getFragmentManager(), "");

            } else {
                if (dialog != null)
                    dialog.dismiss();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Opens the add-group flow for the last tile, or starts controlling the tapped group. With
     * Bluetooth off, it needs an existing, online gateway and at least one subgroup, then opens
     * the control screen in MQTT mode. With Bluetooth on and subgroups present, it disconnects
     * everything, collects cached BleDevices by subgroup mac, posts them, and waits for a
     * connection event or the timeout.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onItemClick(final int position) {
        // Resets the shared counter that the connected toast reports.
        APP.connectedCount = 0;
        // Cancels any wait left from an earlier tap so its timer or listener cannot open a screen
        // for a different group.
        if (subscribe != null && !subscribe.isUnsubscribed())
            subscribe.unsubscribe();
        if (ListConnectSub != null && !ListConnectSub.isUnsubscribed()) {
            ListConnectSub.unsubscribe();
        }
        if (position == adapter.getItemCount() - 1) {
            // 添加分组
            showChooseGroupType();
        } else {
            // An empty ControlEvent is posted before any path is taken, even when the tap ends in
            // a warning.
            RxBus.getInstance().post(new ControlEvent());
            // Positions index the adapter's list directly; the add tile was handled above.
            final List<Group> groups = adapter.getGroupSparseArray();
            final Group group = groups.get(position);


            final List<BleDevice> bleDevices = new ArrayList<>();
            // The group's subgroups are loaded and published to GlobalCache before branching, so
            // control screens can read them.
            List<Cur_SubGroup> cur_subGroups = groupPresenter.loadGroupBeans(group);
            GlobalCache.getInstance().setSubGroup(cur_subGroups);

            // 蓝牙开启
            BleManager.getInstance().isBlueEnable();// 获取蓝牙是否开启

            // On the gateway path, a missing gateway, an offline gateway and no subgroups each
            // stop with a message, checked in that order.
            if (!BleManager.getInstance().isBlueEnable()) {
                if (MyCache.getInstance().getGizWifiDevice() == null) {
                    Toast.makeText(getContext(), getString(R.string.openble), Toast.LENGTH_SHORT).show();
                } else if (!MyCache.getInstance().getGizWifiDevice().isOnline()) {
                    Toast.makeText(getContext(), getString(R.string.gateoffline), Toast.LENGTH_SHORT).show();

                } else if (cur_subGroups.size() == 0) {
                    Toasty.warning(getContext(), getString(R.string.nodeviceforgroup)).show();
                } else {
                    GlobalCache.getInstance().setControlState(PRIORITY.MQTT);
                    // group_id 2 opens the horizontal control screen and 3 the vertical one; any
                    // other value opens nothing.
                    if (group.group_id == 2) {
                        GroupControlActivity.start(getContext(), group.name, group.set_id);

                    } else if (group.group_id == 3) {
                        VerticalGroupControlActivity.start(getContext(), group.name, group.set_id);
                    }
                }

            } else if (cur_subGroups.size() > 0) {
                showLoginDiag(true);

                for (BleDevice device : BleManager.getInstance().getAllConnectedDevice()) {
                    BleManager.getInstance().disconnect(device);
                }
                // Only macs found in the cached BLE device map are collected; uncached subgroups
                // are skipped. Control state switches to BLE only when at least one match is
                // found, but the list is posted even if empty.
                for (int i = 0; i < cur_subGroups.size(); i++) {
                    String mac = cur_subGroups.get(i).mac;

                    BleDevice bleDevice;

                    bleDevice = GlobalCache.getInstance().getBleDevice().get(mac);
                    if (bleDevice != null) {
                        GlobalCache.getInstance().setControlState(PRIORITY.BLE);
                        bleDevices.add(bleDevice);
                    }
                }

                // The 100 ms delay means the listener subscribed below is in place before the
                // devices are posted.
                groupListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RxBus.getInstance().post(new ControlEvent(bleDevices));

                    }
                }, 100);

                // Listens for connection results until the fragment pauses. An event with at least
                // one connected device opens the control screen and ends the listener; an event
                // with none shows a failure toast and keeps listening.
                ListConnectSub = RxBus.getInstance().toObserverable(ListConnectEvent.class)
                        .compose(this.<ListConnectEvent>bindUntilEvent(FragmentEvent.PAUSE))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<ListConnectEvent>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {

                                unsubscribe();

                            }

                            @Override
                            public void onNext(ListConnectEvent listConnectEvent) {

                                // Any event cancels the timeout, including one that reports no
                                // connections.
                                if (subscribe != null && !subscribe.isUnsubscribed()) {
                                    subscribe.unsubscribe();
                                }

                                showLoginDiag(false);
                                if (BleManager.getInstance().getAllConnectedDevice() != null) {


                                    if (BleManager.getInstance().getAllConnectedDevice().size() == 0) {

                                        Toasty.warning(getContext(), getString(R.string.connectfail)).show();

                                    } else {
                                        Toast.makeText(getContext(), getString(R.string.connectedlength) + APP.connectedCount, Toast.LENGTH_LONG).show();

                                        if (group.group_id == 2) {
                                            GroupControlActivity.start(getContext(), group.name, group.set_id);

                                        } else if (group.group_id == 3) {
                                            VerticalGroupControlActivity.start(getContext(), group.name, group.set_id);
                                        }
                                        unsubscribe();
                                    }
                                }
                            }
                        });

                // 超时
                subscribe = Observable.timer(15, TimeUnit.SECONDS)
                        .compose(this.<Long>bindUntilEvent(FragmentEvent.PAUSE))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Long>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {

                                subscribe.unsubscribe();
                            }

                            @Override
                            public void onNext(Long aLong) {

                                showLoginDiag(false);

                                for (BleDevice device : BleManager.getInstance().getAllConnectedDevice()) {
                                    BleManager.getInstance().disconnect(device);
                                }

                                if (BleManager.getInstance().getAllConnectedDevice() != null) {


                                    if (BleManager.getInstance().getAllConnectedDevice().size() == 0) {

                                        Toasty.warning(getContext(), getString(R.string.connectfail)).show();

                                    } else {

                                        Toast.makeText(getContext(), getString(R.string.connectedlength) + APP.connectedCount, Toast.LENGTH_LONG).show();

                                        if (group.group_id == 2) {
                                            GroupControlActivity.start(getContext(), group.name, group.set_id);

                                        } else if (group.group_id == 3) {
                                            VerticalGroupControlActivity.start(getContext(), group.name, group.set_id);
                                        }
                                        unsubscribe();
                                    }
                                }
                            }
                        });
            } else {
                // Bluetooth is on but the group has no subgroups, so nothing is connected.
                Toasty.warning(getContext(), getString(R.string.nodeviceforgroup)).show();
            }
        }
    }

    /**
     * 添加分组
     */
    private void showChooseGroupType() {
        // The choice index maps to a group type by adding 2: the first option gives type 2 and the
        // second type 3, matching the group_id values onItemClick checks.
        String[] groupType = new String[]{getString(R.string.sanCurtain), getString(R.string.devicetype8)};
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.choose_group_tpe)
                .setSingleChoiceItems(groupType, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showEditNameDialog(which + 2);
                        dialog.dismiss();
                    }
                }).create();

        dialog.show();
    }

    /**
     * 添加分组
     */
    private void showEditNameDialog(final int type) {
        final EditDialogFragment editDialogFragment = EditDialogFragment.newInstance(getString(R.string.input_group_name), "", true);
        editDialogFragment.setOnDialogButtonListener(new OnDialogButtonListener() {
            @Override
            public void onCancel() {
                editDialogFragment.dismiss();
            }

            @Override
            public void onSubmit() {
                // The name must be non-empty and pass canUseName; otherwise a warning toast is
                // shown instead of creating the group.
                if (!TextUtils.isEmpty(editDialogFragment.getEditString()) && StringRegularUtils.canUseName(editDialogFragment.getEditString())) {
                    addGroup(editDialogFragment.getEditString(), type);
                } else {
                    Toasty.warning(getContext(), getString(R.string.namenotnull_input)).show();
                }
            }
        });
        editDialogFragment.show(getActivity().getSupportFragmentManager(), "");
    }

    /**
     * 判断组名是否已存在（分组或房间）
     *
     * @param name 组名
     */
    private boolean _isGoupNameExist(String name) {
        // Looks up both tables by the current user's email and the exact name; a match in either
        // counts as taken, so a group cannot reuse a room's name.
        Group group = SQLite.select().from(Group.class)
                .where(Group_Table.user_email.eq(GlobalCache.getInstance().getUser().email))
                .and(Group_Table.name.eq(name))
                .querySingle();
        Room room = SQLite.select().from(Room.class)
                .where(Room_Table.user_email.eq(GlobalCache.getInstance().getUser().email))
                .and(Room_Table.name.eq(name))
                .querySingle();
        return room != null || group != null;
    }

    /**
     * 添加分组
     */
    private void addGroup(String string, int type) {
        // Duplicate names are rejected locally before any network call.
        boolean b = _isGoupNameExist(string);
        if (b) {
            Toast.makeText(getContext(), getString(R.string.room_group_name_already_exists), Toast.LENGTH_SHORT).show();
            return;
        }
        // No subscribeOn is applied here, so the presenter's observable decides where the work
        // runs; results are delivered on the main thread.
        groupPresenter.addGroup(getContext(), string, type)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Group>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("addGroup", "addGroup: " + e);
                        // Every failure is reported to the user as a network warning.
                        Toasty.warning(getContext(), getString(R.string.nonet)).show();

                    }

                    @Override
                    public void onNext(Group group) {
                        // The new group is mapped, saved and given to the adapter, then appended
                        // to allGroupList and re-sorted so it appears in order without a full
                        // reload.
                        integerGroupHashMap.put(group.set_id, group);
                        groupPresenter.saveGroupToDB(true, group);
                        adapter.refreshSceneAndSaveDB(group);

                        if (allGroupList != null) {
                            allGroupList.add(group);
                            groupPresenter.sortList(allGroupList);
                            adapter.setGroup(allGroupList);
                        }
                    }
                });
    }

    @Override
    public void onItemLongClick(int position) {
        // A long press on the add tile is ignored; any other tile opens the list screen for that
        // group's set_id and name.
        if (position != adapter.getItemCount() - 1) {
            List<Group> groups = adapter.getGroupSparseArray();
            GroupListActivity.start(getContext(), groups.get(position).set_id, groups.get(position).name);
        }
    }

    /**
     * Both pull-to-refresh and onResume end up here.
     */
    @Override
    public void onRefresh() {

        getGroupList();
    }


    /**
     * Connects one device by its mac through BleManager; every callback only logs, so this
     * fragment's state does not change.
     */
    private void connectList(final BleDevice bleDevice) {
        BleManager.getInstance().connect(bleDevice.getMac(), new BleGattCallback() {
            @Override
            public void onStartConnect() {
                Log.e("onStartConnect", "onStartConnect: ");
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Log.e("onConnectFail", "onConnectFail: " + exception);

            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {

                Log.e("111onConnectSuccess", "onConnectSuccess: " + bleDevice.getMac());
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                Log.e("onDisConnected", "connectList: " + isActiveDisConnected + device.getMac());

            }
        });
    }


}
