/*
 * Handles room-setting operations for RoomSettingActivity by combining server requests made
 * through GizHttpMethod with the local DBFlow Device table. Taking a device out of a room is a
 * chained flow. It first detaches the device on the server and then sends the device's name again.
 * After that it marks the local row with room id "0" and refreshes the activity's list, with a
 * progress dialog shown throughout. Room deletion and renaming return Observables for the caller
 * to subscribe to. Every local query is limited to the user name held in GlobalCache.
 */
package com.gartalin.smartcur.home.setting;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.base.GizHttpMethod;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.gartalin.smartcur.model.Room;
import com.gartalin.smartcur.weight.ProgressFragment;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.trello.rxlifecycle.android.ActivityEvent;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class RoomSettingPresenter {

    private RoomSettingActivity activity;
    /**
     * delDeiceFromSet uses this adapter to write the device row once both server calls have
     * succeeded.
     */
    private ModelAdapter<Device> ModelDevice;
    private ModelAdapter<Room> ModelRoom;
    private Device device;

    public RoomSettingPresenter(RoomSettingActivity roomSettingActivity) {
        this.activity = roomSettingActivity;
        ModelDevice = FlowManager.getModelAdapter(Device.class);
        ModelRoom = FlowManager.getModelAdapter(Room.class);
    }

        public ModelAdapter<Device> getModelDevice() {
                return ModelDevice;
        }

        public void setModelDevice(ModelAdapter<Device> modelDevice) {
                ModelDevice = modelDevice;
        }

        public ModelAdapter<Room> getModelRoom() {
                return ModelRoom;
        }

        public void setModelRoom(ModelAdapter<Room> modelRoom) {
                ModelRoom = modelRoom;
        }



        public void delDeiceFromSet(String set_id, String did, final int adapterPosition) {

                // The device with this did must exist locally for the current user, because its
                // did and name are read further down; the row is also stored in the device field.
                final Device device = this.device = SQLite.select().from(Device.class)
                        .where(Device_Table.user_email.eq(GlobalCache.getInstance().getUserName()))
                        .and(Device_Table.did.eq(did))
                        .querySingle();


                // The removal endpoint accepts a list of device ids, and here the list holds only
                // this one device.
                List<String> integers = new ArrayList<>();
                integers.add(device.did);
                GizHttpMethod.getInstance().removeDeviceFromRoom(set_id, integers)
                        .flatMap(new Func1<ResponseBody, Observable<ResponseBody>>() {
                                @Override
                                public Observable<ResponseBody> call(ResponseBody responseBody) {
                                        // This request is sent only after the removal response
                                        // arrives, and it uses the name stored in the local row.
                                        return GizHttpMethod.getInstance().updateDeviceName(device.did, device.name);
                                }
                        })
                        .doOnNext(new Action1<ResponseBody>() {
                                @Override
                                public void call(ResponseBody responseBody) {
                                        // This step comes before observeOn, so the database write
                                        // runs off the main thread, ahead of the UI callbacks.
                                        device.room_did = "0";
                                        ModelDevice.update(device);
                                }
                        })
                        .compose(activity.<ResponseBody>bindUntilEvent(ActivityEvent.DESTROY))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<ResponseBody>() {
                                ProgressFragment progressDialog;

                                @Override
                                public void onStart() {
                                        super.onStart();
                                        // onStart runs on the thread that calls delDeiceFromSet,
                                        // before the io work begins, so the dialog is shown before
                                        // the first request goes out.
                                        progressDialog = new ProgressFragment();
                                        progressDialog.show(activity.getSupportFragmentManager(), "");
                                }

                                @Override
                                public void onCompleted() {
                                        if (progressDialog != null) progressDialog.dismiss();
                                }

                                @Override
                                public void onError(Throwable e) {
                                        // On failure the dialog only shows the failure text and is
                                        // not dismissed here.
                                        progressDialog.setResult(false, activity.getString(R.string.failed));
                                }

                                @Override
                                public void onNext(ResponseBody o) {
                                        // On success the dialog shows the success text and the
                                        // activity updates its list at adapterPosition;
                                        // onCompleted is then called directly, so the dialog is
                                        // dismissed at once.
                                        progressDialog.setResult(true, activity.getString(R.string.success));
                                        activity.updateAdapter(adapterPosition);
                                        onCompleted();

                                }
                        });


        }


        Observable<Response<Void>> removeRoom(final Room room) {
                // A room that still has devices in the local table is refused with
                // RemoveRoomThrowable, and the server is never contacted.
                if (_getDeviceListFromSQL(room.set_id).size() > 0) return
                        Observable.error(new RemoveRoomThrowable());
                return GizHttpMethod.getInstance().delRoom(room.set_id);
        }

        private List<Device> _getDeviceListFromSQL(String set_id) {

                Where<Device> where = SQLite.select().from(Device.class)
                        .where(Device_Table.user_email.eq(GlobalCache.getInstance().getUserName()));
                // The set_id "0" selects all of the user's devices in any room, while any other id
                // filters by room_did. For example, removeRoom called with "0" is refused whenever
                // the user has at least one device.
                return set_id.equals("0") ? where.queryList() : where.and(Device_Table.room_did.eq(set_id)).queryList();
        }



        public Observable<Response<Void>> updateRoom(String set_id, String name, int groupId) {
                // The groupId is sent as a string, so 3 becomes "3"; nothing is sent until the
                // caller subscribes.
                return GizHttpMethod.getInstance().editRoom(set_id, name, String.valueOf(groupId));

        }
        
}
