/*
 * Wraps the device HTTP calls in Rx observables for the gateway screens. getGatewayList turns the
 * all-devices response into Device objects, keeping only entries whose "info" object has all four
 * of remark, device_type, product_key and room_did, and sends a removal request for each entry
 * that lacks any of them. getGatewayStatus reduces a status response to its "online" flag, and
 * delGateway hands a device code to the remove call. No request is made until the caller
 * subscribes to the returned observable.
 */
package com.gartalin.smartcur.gateway;

import android.util.Log;

import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.base.HttpMethod;
import com.gartalin.smartcur.main.NavActivity;
import com.gartalin.smartcur.model.Device;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class GatewayPresenter {


    /**
     * 获取网关列表，信息不完整的设备会被删除
     */
    Observable<List<Device>> getGatewayList(RxAppCompatActivity activity) {

        // The map runs once per response, so both the filtering and the removal requests for
        // incomplete entries happen each time the list observable is subscribed.
        return HttpMethod.newInstance().getDeviceList(HttpMethod.TYPE_ALL_DEVICE).map(new Func1<JsonObject, List<Device>>() {
            @Override
            public List<Device> call(JsonObject jsonObject) {

                JsonArray infos = jsonObject.getAsJsonArray("infos");
                List<Device> gateways = new ArrayList<>();
                // A missing "did" or "n" key makes get return null, so the getAsString call throws
                // and the whole list fails through onError rather than skipping one entry.
                for (JsonElement elements : infos) {
                    JsonObject json = elements.getAsJsonObject();
                    Device device = new Device();
                    // Each device is tagged with the user held in GlobalCache at mapping time, not
                    // at request time.
                    device.user = GlobalCache.getInstance().getUser();
                    device.did = json.get("did").getAsString();
                    device.name = json.get("n").getAsString();
                    JsonObject deviceInfo = json.getAsJsonObject("info");
                    // All four keys must be present. For example, an info object with remark,
                    // device_type and product_key but no room_did is not added to the list and
                    // goes to the removal call below.
                    if (deviceInfo.has("remark") && deviceInfo.has("device_type") && deviceInfo.has("product_key") && deviceInfo.has("room_did")) {
                        device.device_mac = deviceInfo.get("remark").getAsString();
                        device.deviceType = deviceInfo.get("device_type").getAsInt();
                        device.product_key = deviceInfo.get("product_key").getAsString();
                        device.room_did = deviceInfo.get("room_did").getAsString();
                        gateways.add(device);
                        if(NavActivity.GATEWAKEY.equals(device.product_key)){
                            Log.e("call", "call: " );
                        }
                        continue;
                    }
                    // The removal is subscribed on the spot and tied to the activity's DESTROY
                    // event. Its result and errors are ignored, and the returned list does not
                    // wait for it.
                    delGateway(device.did).compose(activity.bindUntilEvent(ActivityEvent.DESTROY)).subscribe(new Subscriber<Object>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }


                        @Override
                        public void onNext(Object o) {

                        }
                    });

                }
                return gateways;
            }
        });
    }

    /**
     * 获取网关的在线状态
     *
     * @param deviceCode : 设备编码
     */
    Observable<Boolean> getGatewayStatus(String deviceCode) {

        return HttpMethod.newInstance().getDeviceStatus(deviceCode).map(new Func1<JsonObject, Boolean>() {
            @Override
            public Boolean call(JsonObject jsonObject) {
                // A response without an "online" key makes get return null, so the conversion
                // throws and the caller receives onError.
                return jsonObject.get("online").getAsBoolean();
            }
        });
    }

    /**
     * 按照设备编码删除设备
     */
    Observable<JsonObject> delGateway(String deviceCode) {

        return HttpMethod.newInstance().removeDevice(deviceCode);
    }


}
