/*
 * Shows the devices of one group in a three-column grid that ends with an add tile. The group id
 * arrives under the "room_did" extra. Each onResume fetches the group through the presenter to set
 * the title, then loads the device list on an io thread, sorts it, and hands it to
 * GroupListAdapter on the main thread. The subscription is bound to the PAUSE event, so a load
 * still running when the screen is paused is cut off, and the next resume starts a fresh one. The
 * add tile opens the device picker; the edit button caches sub-group beans in GlobalCache and then
 * opens group settings.
 */
package com.gartalin.smartcur.group.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.app.APP;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.device.add.list.DevicesListActivity;
import com.gartalin.smartcur.group.GroupListPresenter;
import com.gartalin.smartcur.group.setting.GroupSettingActivity;
import com.gartalin.smartcur.model.Cur_SubGroup;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Group;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class GroupListActivity extends RxAppCompatActivity implements GroupListAdapter.onItemClickListener {
    @BindView(R.id.quite)
    ImageView quite;
    @BindView(R.id.nametx)
    TextView nametx;
    @BindView(R.id.edit)
    ImageView edit;
    @BindView(R.id.group_device_list)
    RecyclerView GroupDeviceList;
    private GroupListAdapter adapter;
    private GroupListPresenter groupListPresenter;
    private String set_id, groupName;
    private Group group;
    List<Cur_SubGroup> subSceneList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_list);
        ButterKnife.bind(this);
        APP.getInstance().addActivity(this);
        groupListPresenter = new GroupListPresenter();
        // The key is named "room_did" but holds the group's set id; start writes the same key.
        set_id = getIntent().getStringExtra("room_did");
        Log.e("onCreate", "onCreate: " + set_id);
        groupName = getIntent().getStringExtra("groupName");
        // The adapter is created here, before onResume calls loadData, because the subscriber
        // writes into it.
        initView();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading runs on every resume, not only once, so returning from the picker or settings
        // screen shows fresh data.
        loadData();
    }

    @OnClick({R.id.quite, R.id.edit})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.quite:
                finish();
                break;
            case R.id.edit:
                // group stays null until loadData finds it; until then the edit tap does nothing.
                if (null == group) {
                    break;
                }
                // The beans go through GlobalCache, because the settings screen receives only the
                // set id in its intent.
                GlobalCache.getInstance().setSubGroup(groupListPresenter.loadGroupBeans(group));
                GroupSettingActivity.start(this, group.set_id);
                break;
        }
    }

    /**
     * 加载数据
     */
    private void loadData() {
        group = groupListPresenter.getGroupFromSQL(set_id);
        // The title is set only when the group and its name exist. Otherwise the layout's own text
        // stays.
        if (null != group && null != group.name && null != nametx) {
            nametx.setText(group.name);
        }
        groupListPresenter.getDeviceList(set_id)
                .compose(this.<List<Device>>bindUntilEvent(ActivityEvent.PAUSE))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Device>>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("onError", "onError:roomdevicesactivity " + e);
                    }

                    @Override
                    public void onNext(List<Device> devices) {
                        Log.e("onNext", "onNext: " + devices.size());
                        // The return value is ignored, so the adapter receives the very list
                        // object the presenter was given.
                        groupListPresenter.sortDeviceList(devices);
                        adapter.setDeviceList(devices);
                    }
                });
    }

    private void initView() {
        adapter = new GroupListAdapter();
        adapter.setListener(this);
        // Up to 255 off-screen rows are kept bound instead of being rebound when they scroll back
        // in.
        GroupDeviceList.setItemViewCacheSize(255);
        GroupDeviceList.setHasFixedSize(true);
        // Three columns: with 5 devices there are 6 items, laid out as two full rows.
        GroupDeviceList.setLayoutManager(new GridLayoutManager(this, 3));
        GroupDeviceList.setAdapter(adapter);
    }

    public static void start(Context context, String set_id, String groupName) {
        Intent starter = new Intent(context, GroupListActivity.class);
        starter.putExtra("room_did", set_id);
        starter.putExtra("groupName", groupName);
        context.startActivity(starter);
    }

    @Override
    public void onItemClick(int position) {
        // Only the trailing add tile reacts. With 4 devices, getItemCount is 5, so position 4
        // opens the picker, and taps on device tiles do nothing.
        if (position == adapter.getItemCount() - 1) {
            // "0" is sent as the group id when the group has not loaded; the mode value 4 is
            // passed through as is.
            DevicesListActivity.startForScene(this, null == group ? "0" : group.set_id, set_id, groupName, 4);
        }
    }

    @Override
    public void onItemLongClick(int position) {

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

}
