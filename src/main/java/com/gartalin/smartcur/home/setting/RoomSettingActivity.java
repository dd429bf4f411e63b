/*
 * Loads the room and its devices from the local database in onCreate and keeps both in fields for
 * the life of the screen. Name and icon share one path, saveRoom, which sends both and, only on
 * success, writes them to the local row, redraws the screen and posts a RoomEvent. The icon
 * picker's result enters that path in onActivityResult together with the current name. Device
 * removal goes through the presenter, which calls updateAdapter back with the position. Room
 * removal can fail with RemoveRoomThrowable, which is shown as a not-empty warning.
 */
package com.gartalin.smartcur.home.setting;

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
import com.gartalin.smartcur.base.DeviceProductHelper;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.base.MemberAdapter;
import com.gartalin.smartcur.event.RoomEvent;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.gartalin.smartcur.model.Room;
import com.gartalin.smartcur.model.Room_Table;
import com.gartalin.utils.RxBus;
import com.base.OnDialogButtonListener;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;
import com.valbevan.EditDialogFragment;
import com.valroLio.PromptDialog;

import es.dmoral.toasty.Toasty;

import java.util.List;

import retrofit2.Response;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Settings of one room (the "setId" extra): rename it, choose its icon through RoomIconActivity,
 * remove a device from it, delete it. Every change goes through RoomSettingPresenter and then
 * posts a RoomEvent, on which RoomFragment reloads the rooms.
 */
public class RoomSettingActivity extends RxAppCompatActivity {

    /**
     * Request code for RoomIconActivity; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int REQUEST_ICON = 1;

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
    @BindView(R.id.curtype)
    ImageView curtype;
    @BindView(R.id.list_devicetype)
    RelativeLayout listDevicetype;
    @BindView(R.id.device_list)
    RecyclerView deviceList;
    @BindView(R.id.delroom)
    Button delroom;

    private String setId;
    private Room room;
    private List<Device> devices;
    private RoomSettingPresenter presenter;
    private MemberAdapter adapter;

    public static void start(Context context, String setId) {
        Intent starter = new Intent(context, RoomSettingActivity.class);
        starter.putExtra("setId", setId);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_setting);
        APP.getInstance().addActivity(this);
        ButterKnife.bind(this);
        setId = getIntent().getStringExtra("setId");
        presenter = new RoomSettingPresenter(this);
        // Looks up the room by the current user's email and setId.
        room = SQLite.select().from(Room.class)
                .where(Room_Table.user_email.eq(GlobalCache.getInstance().getUser().email))
                .and(Room_Table.set_id.eq(setId))
                .querySingle();
        // Without a local row, a new Room with only set_id and user filled in is used, so the
        // screen still opens, with an empty name.
        if (room == null) {
            room = new Room();
            room.set_id = setId;
            room.user = GlobalCache.getInstance().getUser();
        }
        // The same rows RoomSettingPresenter counts before it lets a room be removed.
        devices = SQLite.select().from(Device.class)
                .where(Device_Table.user_email.eq(GlobalCache.getInstance().getUserName()))
                .and(Device_Table.room_did.eq(setId))
                .queryList();
        // devices is the list this adapter reads; updateAdapter removes from it at the same
        // position before notifying.
        adapter = new MemberAdapter(this, new MemberAdapter.Members() {
            @Override
            public int count() {
                return devices.size();
            }

            @Override
            public String nameAt(int position) {
                return devices.get(position).name;
            }

            @Override
            public void remove(int position) {
                // The position travels with the request, so the presenter can hand it back to
                // updateAdapter once the device has left the room.
                presenter.delDeiceFromSet(setId, devices.get(position).did, position);
            }
        });
        deviceList.setLayoutManager(new LinearLayoutManager(this));
        deviceList.setAdapter(adapter);
        showRoom();
    }

    private void showRoom() {
        nametx.setText(room.name);
        roomtx.setText(room.name);
        // The stored icon number selects the drawable; RoomIconActivity returns numbers 1 to 11.
        curtype.setImageResource(DeviceProductHelper.getRoomIcon(room.groupId));
    }

    @OnClick({R.id.quite, R.id.edit, R.id.room_name, R.id.list_devicetype, R.id.delroom})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.edit:
            case R.id.room_name:
                showEditNameDialog();
                break;
            case R.id.list_devicetype:
                RoomIconActivity.start(this, REQUEST_ICON);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with data counts, so backing out of the picker changes nothing. The
        // current name is sent again because saveRoom always sends both values, and if the extra
        // is missing, the current icon number is used.
        if (requestCode == REQUEST_ICON && resultCode == RESULT_OK && data != null) {
            saveRoom(room.name, data.getIntExtra("groupId", room.groupId));
        }
    }

    private void showEditNameDialog() {
        final EditDialogFragment dialogFragment = EditDialogFragment.newInstance(getString(R.string.input_room_name), room.name);
        dialogFragment.setOnDialogButtonListener(new OnDialogButtonListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onSubmit() {
                String name = dialogFragment.getEditString();
                if (TextUtils.isEmpty(name)) {
                    Toasty.warning(RoomSettingActivity.this, getString(R.string.namenotnull)).show();
                } else {
                    // Keeps the current icon number, so a rename sends the same icon.
                    saveRoom(name, room.groupId);
                }
            }
        });
        dialogFragment.show(getSupportFragmentManager(), "");
    }

    /**
     * Sends the name and icon number, then stores them in the local row.
     */
    private void saveRoom(final String name, final int groupId) {
        presenter.updateRoom(setId, name, groupId)
                .compose(this.<Response<Void>>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<Void>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Toasty.error(RoomSettingActivity.this, getString(R.string.failed)).show();
                    }

                    @Override
                    public void onNext(Response<Void> voidResponse) {
                        // The fields change only after the server has accepted, so a failed
                        // request leaves the row and the screen as they were.
                        room.name = name;
                        room.groupId = groupId;
                        presenter.getModelRoom().update(room);
                        showRoom();
                        // Posted after the local update, so listeners that reload the rooms see
                        // the new name and icon.
                        RxBus.getInstance().post(new RoomEvent());
                        Toasty.success(RoomSettingActivity.this, getString(R.string.updatesuccess)).show();
                    }
                });
    }

    private void showDeleteDialog() {
        final PromptDialog promptDialog = PromptDialog.newInstance(getString(R.string.screens_delete_confirm, room.name));
        promptDialog.setOnDialogButtonListener(new OnDialogButtonListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onSubmit() {
                removeRoom();
            }
        });
        promptDialog.show(getSupportFragmentManager(), "");
    }

    private void removeRoom() {
        presenter.removeRoom(room)
                .compose(this.<Response<Void>>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<Void>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A RemoveRoomThrowable means the presenter refused because the room still
                        // holds devices, and it gets its own warning. Any other error gets the
                        // generic failure message.
                        if (e instanceof RemoveRoomThrowable) {
                            Toasty.warning(RoomSettingActivity.this, getString(R.string.screens_room_not_empty)).show();
                        } else {
                            Toasty.error(RoomSettingActivity.this, getString(R.string.failed)).show();
                        }
                    }

                    @Override
                    public void onNext(Response<Void> voidResponse) {
                        // The local row is deleted only after the server has removed the room, and
                        // the event is posted before this screen closes.
                        presenter.getModelRoom().delete(room);
                        RxBus.getInstance().post(new RoomEvent());
                        Toasty.success(RoomSettingActivity.this, getString(R.string.success)).show();
                        finish();
                    }
                });
    }

    /**
     * Called by RoomSettingPresenter.delDeiceFromSet once the device has left the room.
     */
    public void updateAdapter(int position) {
        // A position outside the list changes nothing locally, but the RoomEvent is still posted.
        if (position >= 0 && position < devices.size()) {
            devices.remove(position);
            // Later rows move up: removing position 1 of 3 leaves the former position 2 at 1.
            adapter.notifyItemRemoved(position);
        }
        RxBus.getInstance().post(new RoomEvent());
    }
}
