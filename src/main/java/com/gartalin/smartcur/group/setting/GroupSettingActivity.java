/*
 * Reads the group row through GroupListPresenter and the member list from GlobalCache, then shows
 * the members through MemberAdapter. Rename and member removal send the cloud request first and
 * change the local row and the screen only in onNext, so a failed request leaves both as they were
 * and shows an error toast. Deletion works the other way round: the cloud request is scheduled on
 * a background worker, while the local row is removed, the group posted and the screen closed at
 * once, without waiting for that request.
 */
package com.gartalin.smartcur.group.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.app.APP;
import com.gartalin.smartcur.base.GizHttpMethod;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.base.MemberAdapter;
import com.gartalin.smartcur.group.GroupListPresenter;
import com.gartalin.smartcur.model.Cur_SubGroup;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.gartalin.smartcur.model.Group;
import com.gartalin.utils.RxBus;
import com.base.OnDialogButtonListener;
import com.google.gson.Gson;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;
import com.valbevan.EditDialogFragment;
import com.valroLio.PromptDialog;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * Settings of one group (the "setId" extra), whose members GlobalCache.getSubGroup() holds:
 * rename it, remove a member, delete it. A deleted group is posted on the RxBus, on which
 * GroupAdapter drops it.
 */
public class GroupSettingActivity extends RxAppCompatActivity {

    @BindView(R.id.quite)
    ImageView quite;
    @BindView(R.id.nametx)
    TextView nametx;
    @BindView(R.id.edit)
    TextView edit;
    @BindView(R.id.roomtx)
    TextView roomtx;
    @BindView(R.id.room_name)
    RelativeLayout roomName;
    @BindView(R.id.device_list)
    RecyclerView deviceList;
    @BindView(R.id.delroom)
    Button delroom;

    private String setId;
    private Group group;
    /**
     * Holds the list object that getSubGroup returned, or a new empty list when it returned null,
     * so count and nameAt never see null.
     */
    private List<Cur_SubGroup> members;
    private GroupListPresenter groupListPresenter;
    private MemberAdapter adapter;

    public static void start(Context context, String setId) {
        Intent starter = new Intent(context, GroupSettingActivity.class);
        starter.putExtra("setId", setId);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_setting);
        APP.getInstance().addActivity(this);
        ButterKnife.bind(this);
        setId = getIntent().getStringExtra("setId");
        groupListPresenter = new GroupListPresenter();
        // group is used below without a null check (name, set_id, fav), so this screen expects the
        // row for setId to exist locally.
        group = groupListPresenter.getGroupFromSQL(setId);
        members = GlobalCache.getInstance().getSubGroup();
        if (members == null) {
            members = new ArrayList<>();
        }
        adapter = new MemberAdapter(this, new MemberAdapter.Members() {
            @Override
            public int count() {
                return members.size();
            }

            @Override
            public String nameAt(int position) {
                // The name comes from the local Device table, not from the member itself; see
                // getMemberName.
                return getMemberName(members.get(position));
            }

            @Override
            public void remove(int position) {
                removeMember(position);
            }
        });
        deviceList.setLayoutManager(new LinearLayoutManager(this));
        deviceList.setAdapter(adapter);
        // The title and the name row both show the group name, and a successful rename updates
        // both.
        nametx.setText(group.name);
        roomtx.setText(group.name);
    }

    @OnClick({R.id.quite, R.id.edit, R.id.room_name, R.id.delroom})
    public void onClick(View view) {
        switch (view.getId()) {
            // The edit button and the name row open the same dialog.
            case R.id.edit:
            case R.id.room_name:
                showEditNameDialog();
                break;
            case R.id.delroom:
                showDeleteDialog();
                break;
            case R.id.quite:
            default:
                finish();
                break;
        }
    }

    private void showEditNameDialog() {
        final EditDialogFragment dialogFragment = EditDialogFragment.newInstance(getString(R.string.input_group_name), group.name);
        dialogFragment.setOnDialogButtonListener(new OnDialogButtonListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onSubmit() {
                String name = dialogFragment.getEditString();
                // An empty entry is refused here and nothing is sent.
                if (TextUtils.isEmpty(name)) {
                    Toasty.warning(GroupSettingActivity.this, getString(R.string.namenotnull)).show();
                } else {
                    rename(name);
                }
            }
        });
        dialogFragment.show(getSupportFragmentManager(), "");
    }

    private void rename(final String name) {
        // The remark carries the group's collect entries, as GroupCollectActivity sends it.
        GizHttpMethod.getInstance().editGroup(group.set_id, name, group.fav)
                .compose(this.<Response<Void>>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<Void>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Toasty.error(GroupSettingActivity.this, getString(R.string.failed)).show();
                    }

                    @Override
                    public void onNext(Response<Void> voidResponse) {
                        // The local row and both labels change only after the server has accepted
                        // the new name. group.fav is passed through unchanged, so renaming leaves
                        // the collect entries as they were.
                        group.name = name;
                        groupListPresenter.saveGroupToDB(false, group);
                        nametx.setText(name);
                        roomtx.setText(name);
                        Toasty.success(GroupSettingActivity.this, getString(R.string.updatesuccess)).show();
                    }
                });
    }

    private void removeMember(final int position) {
        // The member is looked up by position now but removed as that object in onNext. If the
        // list shifted while the request ran, the same entry still leaves.
        final Cur_SubGroup member = members.get(position);
        List<String> dids = new ArrayList<>();
        // The cloud call takes a list of device ids; here it holds exactly one, the member's
        // device_code.
        dids.add(member.device_code);
        GizHttpMethod.getInstance().removeDeviceFromGroup(setId, dids)
                .compose(this.<ResponseBody>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ResponseBody>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Toasty.error(GroupSettingActivity.this, getString(R.string.failed)).show();
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        members.remove(member);
                        // Redraws every row from the updated list.
                        adapter.notifyDataSetChanged();
                        // The group row caches its members as JSON; drop this one there too.
                        List<Device> devices = groupListPresenter._getDeviceListFromSQL(setId);
                        // Drops every cached device whose did equals the member's device_code,
                        // duplicates included, and keeps the others in their order.
                        Iterator<Device> iterator = devices.iterator();
                        while (iterator.hasNext()) {
                            if (member.device_code.equals(iterator.next().did)) {
                                iterator.remove();
                            }
                        }
                        // The row's json is rebuilt from the filtered list: a group of two whose
                        // member was removed is saved with an array of one device.
                        group.json = new Gson().toJson(devices);
                        groupListPresenter.saveGroupToDB(false, group);
                        Toasty.success(GroupSettingActivity.this, getString(R.string.success)).show();
                    }
                });
    }

    private void showDeleteDialog() {
        final PromptDialog promptDialog = PromptDialog.newInstance(getString(R.string.screens_delete_confirm, group.name));
        promptDialog.setOnDialogButtonListener(new OnDialogButtonListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onSubmit() {
                // removeSet sends its request on the thread that calls it, so call it on io.
                Schedulers.io().createWorker().schedule(new Action0() {
                    @Override
                    public void call() {
                        groupListPresenter.removeSet(group.set_id);
                    }
                });
                // Runs right after the worker is scheduled, so the local row is already gone and
                // the group already posted, whatever removeSet's request ends in.
                groupListPresenter.removeSQLGroup(Collections.singletonList(group));
                // The Group object itself is the event that is posted.
                RxBus.getInstance().post(group);
                // The io worker is not tied to this activity, so removeSet can still be running
                // after the screen has closed.
                finish();
            }
        });
        promptDialog.show(getSupportFragmentManager(), "");
    }

    private String getMemberName(Cur_SubGroup member) {
        // Finds the member among the current user's devices by did.
        Device device = SQLite.select().from(Device.class)
                .where(Device_Table.user_email.eq(GlobalCache.getInstance().getUser().email))
                .and(Device_Table.did.eq(member.device_code))
                .querySingle();
        // A member with no matching device row is shown by its MAC.
        return device != null ? device.name : member.mac;
    }
}
