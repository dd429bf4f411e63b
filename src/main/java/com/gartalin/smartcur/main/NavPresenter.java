/*
 * Loads the signed-in user's devices for one room selector, merging a local database cache with
 * the bound-device list fetched over HTTP. getDeviceList first emits the cached rows, then parses
 * the server response into Device records and replaces the cached rows with them. If the request
 * or parsing fails, it falls back to the cache again. The database helpers filter every query by
 * the current user's email, so GlobalCache must already hold a user before any method runs.
 */
package com.gartalin.smartcur.main;

import android.util.Log;

import com.gartalin.smartcur.base.GizHttpMethod;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.gartalin.smartcur.model.giz.GizDevice;
import com.gartalin.smartcur.utils.Base64Utils;
import com.gartalin.smartcur.utils.MacUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.telink.util.ArraysUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class NavPresenter {
    private NavActivity rxAppCompatActivity;
    /**
     * Shared adapter for Device rows, used for the bulk delete and insert in getDeviceList and the
     * per-row replace in _getDeviceListFromSQLForDevice.
     */
    private ModelAdapter<Device> modelAdapter;

    public  NavPresenter(NavActivity rxAppCompatActivity){
        this.rxAppCompatActivity = rxAppCompatActivity;
        modelAdapter = FlowManager.getModelAdapter(Device.class);
    }

    /**
     * Emits the cached devices for set_id first, then the server list. If the request or reading its
     * response fails, the cached list is emitted again instead.
     */
    public Observable<List<Device>> getDeviceList(final String set_id){
        return GizHttpMethod.getInstance().getBodyBindDevice()
                .flatMap(new Func1<ResponseBody, Observable<List<Device>>>() {
                    @Override
                    public Observable<List<Device>> call(ResponseBody responseBody) {
                        List<Device> deviceList = new ArrayList<Device>();
                        try {
                            // The response must hold a "devices" array. A missing key throws and
                            // is caught below, which passes the error on to the cache fallback.
                            String msg = new JSONObject(responseBody.string()).getString("devices");

                            //得到gizdevice获取新的devicelist
                            List<GizDevice> gizDeviceList = new Gson().fromJson(msg, new TypeToken<List<GizDevice>>(){}.getType());
                            for (int i=0 ;i<gizDeviceList.size();i++){
                                // Devices whose product key is not the gateway key carry extra
                                // data: the alias packs name and room, and the remark packs type
                                // and favourites. Gateways take the plain branch below.
                                if (!gizDeviceList.get(i).getProduct_key().equals(NavActivity.GATEWAKEY)){
                                    Device temp = new Device();
                                    GizDevice gizDevice = gizDeviceList.get(i);
                                    temp.user = GlobalCache.getInstance().getUser();
                                    // The server MAC is a hex string; it is turned into bytes,
                                    // formatted by MacUtils and upper-cased so stored MACs share
                                    // one case.
                                    temp.device_mac = MacUtils.getBytesMac(ArraysUtils.hexToBytes(gizDevice.getMac())).toUpperCase();
                                    temp.did = gizDevice.getDid();
                                    String dev_alias = gizDevice.getDev_alias();
                                    temp.remark = gizDevice.getRemark();
                                    temp.product_key = gizDevice.getProduct_key();
                                    temp.gateway_did = gizDevice.getGw_did();
                                    // The alias is read as "name:room". For example, "Lamp:3"
                                    // gives name "Lamp" and room_did "3", while "Lamp" gives
                                    // room_did "0". A null alias would throw here and send the
                                    // whole request to the cache fallback.
                                    String[] tempSplit = dev_alias.split(":");
                                    temp.is_online = gizDevice.isIs_online();
                                    temp.name = tempSplit[0];
                                    if (tempSplit.length == 1) {
                                        temp.room_did = "0";
                                    }else {
                                        temp.room_did = tempSplit[1];
                                    }

                                    // Only a two-part alias triggers this: the server alias is
                                    // overwritten with the bare name. The call is fire-and-forget,
                                    // so errors are swallowed and the local record keeps the
                                    // parsed room either way.
                                    if (tempSplit.length == 2) {
                                        //同步设备名
                                        GizHttpMethod.getInstance().updateDeviceName(temp.did,temp.name)
                                                .subscribeOn(AndroidSchedulers.mainThread())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(new Subscriber<ResponseBody>() {
                                                    @Override
                                                    public void onCompleted() {

                                                    }

                                                    @Override
                                                    public void onError(Throwable e) {

                                                    }

                                                    @Override
                                                    public void onNext(ResponseBody responseBody) {
                                                        Log.e("onNext","onNext:updateDeviceName ");
                                                    }
                                                });
                                    }

                                    // The remark is expected as "typeKey:type,customInfo:payload".
                                    // Any remark without exactly one comma is replaced by the raw
                                    // remark plus a default customInfo entry, so remarkSplit[1]
                                    // always exists below.
                                    String remarkSplit[] = gizDevice.getRemark().split(",");
                                    if (remarkSplit.length != 2){
                                        String tmp[] = {temp.remark,"customInfo:eyJmYXYiOltdfQ=="};
                                        remarkSplit = tmp;
                                    }
                                    try {
                                        // For example, "deviceType:5" yields 5. A missing colon or
                                        // a non-numeric value is ignored, leaving deviceType as
                                        // Device initialises it.
                                        temp.deviceType = Integer.parseInt(remarkSplit[0].split(":")[1]);
                                    } catch (Exception ignored) {

                                    }

                                    String[] infoSplit = remarkSplit[1].split(":");
                                    // When the info part has no value after the colon (for example
                                    // "customInfo:", because split drops trailing empty strings),
                                    // fav becomes the literal {"fav":[]} without decoding.
                                    // Otherwise the value is Base64-decoded into fav.
                                    String remarkInfo = infoSplit.length < 2 ? "{\"fav\":[]}" : infoSplit[1];
                                    temp.fav = infoSplit.length < 2 ? remarkInfo : new String(Base64Utils.decode(remarkInfo));

                                    // A decoded bare "[]" is normalised to the object form, so
                                    // stored fav is never just an empty array.
                                    if (temp.fav != null&&temp.fav.equals("[]") ){
                                        temp.fav = "{\"fav\":[]}";
                                    }

                                    deviceList.add(temp);
                                }else {
                                    // Gateways keep the full alias as the name and get no room,
                                    // type or favourites parsing, so room_did is left unset.
                                    Device temp = new Device();
                                    GizDevice gizDevice = gizDeviceList.get(i);
                                    temp.user = GlobalCache.getInstance().getUser();
                                    temp.device_mac = MacUtils.getBytesMac(ArraysUtils.hexToBytes(gizDevice.getMac())).toUpperCase();
                                    temp.did = gizDevice.getDid();
                                    String dev_alias = gizDevice.getDev_alias();
                                    temp.name = dev_alias;
                                    temp.is_online = gizDevice.isIs_online();
                                    temp.remark = gizDevice.getRemark();
                                    temp.product_key = gizDevice.getProduct_key();
                                    temp.gateway_did = gizDevice.getGw_did();
                                    deviceList.add(temp);
                                }
                            }
                            // The cached rows matching set_id are deleted before the fresh list is
                            // inserted. Both steps finish before the new list is emitted.
                            List<Device> deleteDeviceList = _getDeviceListFromSQL(set_id);
                            modelAdapter.deleteAll(deleteDeviceList);
                            modelAdapter.insertAll(deviceList);
                            return Observable.just(deviceList);

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Returning an error here, rather than throwing, lets
                            // onErrorResumeNext below replace it with the cached list.
                            return Observable.error(e);
                        }
                    }
                }).startWith(_getRxDeviceListFromSQL(set_id)).onErrorResumeNext(_getRxDeviceListFromSQL(set_id));

    }


    /**
     * Queries rows owned by the current user's email. A set_id of "0" returns all of them; any
     * other value also requires room_did to equal set_id. A null set_id throws.
     */
    public List<Device> _getDeviceListFromSQL(String set_id) {
        Where<Device> deviceWhere = SQLite.select()
                .from(Device.class)
                .where(Device_Table.user_email.eq(GlobalCache.getInstance().getUser().email));
        if (set_id.equals("0")){

            return   deviceWhere.queryList();
        }else{
            return deviceWhere.and(Device_Table.room_did.eq(set_id)).queryList();
        }
    }


    Observable<List<Device>> _getRxDeviceListFromSQL(final String set_id) {
        // Wrapping the query in map over a single dummy value delays it until subscription. As a
        // result, the startWith copy and the fallback copy each read the database when they run,
        // not when getDeviceList is called.
        return Observable.just(0).map(new Func1<Integer, List<Device>>() {
            @Override
            public List<Device> call(Integer integer) {
                return _getDeviceListFromSQL(set_id);
            }
        });
    }

    /**
     * For each given device, any stored row with the same did for the current user is deleted
     * first, then the given device is inserted, so each did ends up with one row holding the new
     * values.
     */
    private void _getDeviceListFromSQLForDevice(List<Device> deviceList){
        for (Device note : deviceList) {
            Device d = SQLite.select()
                    .from(Device.class)
                    .where(Device_Table
                            .user_email
                            .eq(GlobalCache.getInstance().getUser().email))
                    .and(Device_Table.did.eq(note.did))
                    .querySingle();
            if (d != null){
                modelAdapter.delete(d);
                modelAdapter.insert(note);
            }else {
                modelAdapter.insert(note);
            }

        }
    }



}
