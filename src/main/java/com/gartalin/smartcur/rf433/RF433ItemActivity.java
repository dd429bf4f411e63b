/*
 * Fetches the account's device list, keeps only gateway devices and shows each as a row with its
 * MAC and online label; tapping a row opens a name-entry dialog and the delete action removes it.
 * onCreate binds views, builds the presenter and calls init, which attaches an adapter with an
 * empty list and then starts the fetch in getAllData. The fetch runs on an IO thread, its results
 * arrive on the main thread, and onNext rebuilds mDatas and hands it to the adapter. The click
 * handler indexes mDatas by adapter position, so the two must stay in the same order.
 */
package com.gartalin.smartcur.rf433;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.app.APP;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.gateway.add.Step1Activity;
import com.gartalin.smartcur.main.NavActivity;
import com.gartalin.smartcur.main.NavPresenter;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.remote.widght.Adapter;
import com.gartalin.smartcur.utils.StringRegularUtils;
import com.base.OnDialogButtonListener;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;
import com.valbevan.EditDialogFragment;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RF433ItemActivity extends RxAppCompatActivity implements Adapter.IonSlidingViewClickListener,
        SwipeRefreshLayout.OnRefreshListener{

        @BindView(R.id.title_tv)
        TextView title_tv;
        @BindView(R.id.recycler_view)
        RecyclerView mRecyclerView;
        @BindView(R.id.refresh_layout)
        SwipeRefreshLayout refreshLayout;
        private NavPresenter navPresenter;
        private Adapter mAdapter;
        /**
         * Rows as maps with keys groupName, macName and online; replaced by a new list on each
         * successful fetch.
         */
        List<Map<String, String>> mDatas = new ArrayList<>();

@Override
protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_groupremote);
        APP.getInstance().addActivity(this);
        ButterKnife.bind(this);
        // The presenter is built with a null argument and is used here only for getDeviceList.
        navPresenter = new NavPresenter(null);
        init();
        }

private void init() {
        title_tv.setText(R.string.add_device);
        List<Map<String, String>> list = new ArrayList<>();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts on a local empty list; real rows only arrive when getAllData calls
        // refreshData.
        mAdapter = new Adapter(this, list);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        refreshLayout.setOnRefreshListener(this);
        getAllData();
        }

public static void start(Context context,String result) {
        Intent starter = new Intent(context, RF433ItemActivity.class);
        starter.putExtra("result_string",result);
        context.startActivity(starter);
        }

public void scanView(View v) {
        Step1Activity.start(this);
        }

private void showEditNameDialog() {
final EditDialogFragment editDialogFragment = EditDialogFragment.newInstance(getString(R.string.input_group_name), "", true);
        editDialogFragment.setOnDialogButtonListener(new OnDialogButtonListener() {
@Override
public void onCancel() {
        editDialogFragment.dismiss();
        }

@Override
public void onSubmit() {
// A name that is empty or rejected by StringRegularUtils.canUseName only shows a warning toast.
if (TextUtils.isEmpty(editDialogFragment.getEditString()) ||
        !StringRegularUtils.canUseName(editDialogFragment.getEditString())) {
        Toasty.warning(RF433ItemActivity.this, getString(R.string.namenotnull_input)).show();
        }
        }
        });
        editDialogFragment.show(getSupportFragmentManager(), "");
        }

private void getAllData() {
        // The "0" argument is passed as is; bindUntilEvent drops the subscription at DESTROY so no
        // callback runs against a destroyed screen, and observeOn keeps adapter work on the main
        // thread.
        navPresenter.getDeviceList("0")
        .compose(this.<List<Device>>bindUntilEvent(ActivityEvent.DESTROY))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<List<Device>>() {
@Override
public void onStart() {
        super.onStart();
        }

@Override
public void onCompleted() {

        }

@Override
public void onError(Throwable e) {
        // On failure the list keeps whatever rows it showed before and only a toast appears.
        Toasty.error(RF433ItemActivity.this, getString(R.string.failed)).show();
        }

@Override
public void onNext(List<Device> devices) {
        // The full unfiltered list is cached globally; only the filtered rows reach this screen.
        GlobalCache.getInstance().setDeviceList(devices);
        mDatas = new ArrayList<>();
        for (int i = 0; i < (devices.size()); i++) {
        Device device = devices.get(i);
        // Only devices whose product_key equals NavActivity.GATEWAKEY become rows; product_key
        // must be non-null since equals is called on it.
        if (devices.get(i).product_key.equals(NavActivity.GATEWAKEY)) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("groupName", devices.get(i).name);
String success;
        if (devices.get(i).is_online) {
        success = getString(R.string.online);
        } else {
success = getString(R.string.offline);
        }
        // For example a device with MAC AA:BB that is online gives the row text AA:BB-- followed
        // by the online label.
        map.put("macName", devices.get(i).device_mac + "--"+success);
        // The stored value is the online or offline label that onItemClick compares with.
        map.put("online",success);
        mDatas.add(map);
        }
        }
        mAdapter.refreshData(mDatas);

        }
        });
        }

@Override
public void onItemClick(View view, int position) {
        // position must fall inside mDatas; it matches only while the adapter shows the same rows
        // in the same order.
        if (mDatas != null) {
        Map<String, String> map = mDatas.get(position);
        if (map != null) {
        String groupName = map.get("macName");
        String connectType = map.get("online");
        if (connectType != null) {
        if (connectType.trim().equals((getString(R.string.online)))) {
        } else if (connectType.trim().equals((getString(R.string.offline)))) {
        }
        showEditNameDialog();
        }
        }
        }
        }

@Override
public void onDeleteBtnCilck(View view, int position) {
        if (mDatas != null) {
        }
        mAdapter.removeData(position);

        }

@Override
public void onRefresh() {
        // Pull to refresh does not refetch; it only hides the spinner after 1000 ms, and the check
        // skips the call when refreshing has already ended.
        refreshLayout.postDelayed(new Runnable() {
@Override
public void run() {
        if (null != refreshLayout && refreshLayout.isRefreshing()) {
        refreshLayout.setRefreshing(false);
        }
        }
        }, 1000);
        }

public void backView(View view) {
        finish();
        }

        }
