/*
 * Runs a five-step gateway provisioning sequence and reports progress to a Handler as
 * PROGRESS_NEXT (text under the "msg" bundle key), PROGRESS_SUCCESS or PROGRESS_FAILED.
 * startConfigure stores the credentials, device code and name, then joins the phone to the gateway
 * hotspot. Next, the broker address and the user's wifi credentials are POSTed to the gateway, the
 * phone moves back to the user's wifi, and the cloud status is polled until the device is online.
 * Last, the device info is uploaded and a Device row is inserted locally. Each step starts the
 * next one from its own success callback, so the order is fixed, and every Rx chain ends at the
 * activity's DESTROY event.
 */
package com.gartalin.smartcur.gateway.add;

import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.base.DeviceProductHelper;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.base.HttpMethod;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.utils.WifiTools;
import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.talrania.HYIOTParameter;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;
import com.elvilio.WebSocketUtils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

class GatewayConfigurePresenter implements WebSocketUtils.OnMessageListener {

    /**
     * Local address of the gateway's HTTP endpoint while the phone is on its hotspot. It can be
     * overridden by the "smartcur.gateway" system property.
     */
    private final String IP = System.getProperty("smartcur.gateway", "192.168.7.1:25000");
    private WifiTools wifiTools;

    private RxAppCompatActivity context;
    private Handler handler;
    private int retryCount;
    private String userHotspotName, userPassword, name, deviceCode;
    private String authoriztion, username;

    /**
     * Content type of the key=value configuration body sent in step two.
     */
    private MediaType MEDIA_TYPE_TEXT = MediaType.parse("text/plain");
    /**
     * Set by the poll's onNext. postPollFailure and the poll's unsubscribe hook read it, so no
     * failure is reported once the device has been seen online.
     */
    private boolean isGatewayReady;
    /**
     * Reset at the start of each poll so that step reports at most one PROGRESS_FAILED, although
     * several callbacks may try to report.
     */
    private boolean isPollFailurePosted;
    /**
     * BSSID captured while the phone is on the gateway hotspot. It is later uploaded and stored as
     * the device MAC.
     */
    private String wifiModuleMac;

    static final int PROGRESS_FAILED = -1;
    static final int PROGRESS_NEXT = 0;
    static final int PROGRESS_SUCCESS = 1;

    GatewayConfigurePresenter(RxAppCompatActivity context, Handler handler) {

        this.wifiTools = new WifiTools(context);
        this.context = context;
        this.handler = handler;
    }

    /**
     * 开始配置网关流程
     *
     * @param gatewaySSID     网关创建的wifi热点ssid
     * @param username        登录的用户名
     * @param authoriztion    授权参数，附加在写入网关的配置中
     * @param deviceCode      设备编码
     * @param userHotspotName 用户wifi名
     * @param userPassword    用户wifi密码
     * @param name            设备名称（自定义）
     */
    void startConfigure(String gatewaySSID, String username, String authoriztion, String deviceCode, String userHotspotName, String userPassword, String name) {
        this.username = username;
        this.authoriztion = authoriztion;
        this.deviceCode = deviceCode;
        this.userHotspotName = userHotspotName;
        this.userPassword = userPassword;
        this.name = name;
        // Every later step reads the fields set above, so they must be assigned before this call
        // starts the chain.
        connectGatewayAp(gatewaySSID);
    }


    /**
     * 第一步
     * <p>
     * 将手机连接至网关的wifi热点中
     *
     * @param gatewaySSID ：网关创建的wifi热点ssid
     */
    private void connectGatewayAp(final String gatewaySSID) {

        postNextMessage(context.getString(R.string.connectingDevice));
        // Ticks once per second, 35 times. If the phone never joins the hotspot, completion after
        // about 35 s posts PROGRESS_FAILED.
        Observable.interval(1, TimeUnit.SECONDS).take(35).compose(context.bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Subscriber<Long>() {
            @Override
            public void onCompleted() {
                handler.sendEmptyMessage(PROGRESS_FAILED);
            }

            @Override
            public void onError(Throwable e) {
                Log.e("connectGatewayAp", "onError::::::::::::: " + e);
                handler.sendEmptyMessage(PROGRESS_FAILED);
            }

            @Override
            public void onNext(Long aLong) {

                // Uses contains rather than equals, so an SSID reported with surrounding quotes
                // still matches.
                if (wifiTools.getSSID().contains(gatewaySSID)) {
                    try {
                        // Blocks this io thread for 5 s after joining, before the gateway is
                        // contacted.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    writeServerUrlInWiFi();
                    // Unsubscribing stops the remaining ticks and prevents onCompleted from
                    // posting a failure. writeServerUrlInWiFi only enqueues its request, so
                    // calling it first is fine.
                    unsubscribe();
                    return;
                }
                // On ticks 0, 5, 10 … 30 an open network (empty password, type 1) is re-added. The
                // last flag is true on ticks 0, 10, 20 and 30 and false on 5, 15 and 25, because
                // (aLong / 5) % 2 alternates.
                if (aLong % 5 == 0) {
                    WifiConfiguration info = wifiTools.createWifiInfo(gatewaySSID, "", 1, (aLong / 5) % 2 == 0);
                    wifiTools.addNetwork(info);
                }
            }
        });

    }


    /**
     * 第二步
     * <p>
     * 向wifi模块中写入服务器地址及用户wifi信息，
     * 填写 socketB_destip，socketB_destport，uart_timeout，wifissid，wifipass 这几个参数
     */
    private void writeServerUrlInWiFi() {

        postNextMessage(context.getString(R.string.ConfiguringWifiInfo));

        // Must run while the phone is still on the gateway hotspot, because the BSSID of the
        // current network is what gets stored.
        wifiModuleMac = wifiTools.getBSSID();

        OkHttpClient okHttpClient = new OkHttpClient.Builder().build();

        StringBuilder builder = new StringBuilder();

        String mqttUrl = HYIOTParameter.getBrokerUrl();
        // With SSID "Home" and password "pw", the body becomes
        // socketB_destip=<broker>&socketB_destport=1883&uart_timeout=100&wifissid=Home&wifipass=pw&,
        // followed by the authoriztion string as given.
        builder.append("socketB_destip=").append(mqttUrl)
                .append("&socketB_destport=").append("1883")
                .append("&uart_timeout=").append("100")
                .append("&wifissid=").append(userHotspotName)
                .append("&wifipass=").append(userPassword)
                .append("&").append(authoriztion);

        String url_config = builder.toString();

        Log.e("writeServerUrlInWiFi", "writeServerUrlInWiFi: " + mqttUrl);

        Request request = new Request.Builder().url("http://" + IP).post(RequestBody.create(MEDIA_TYPE_TEXT, url_config)).build();

        // The call is asynchronous. Only a 2xx response moves on to step three; a transport
        // failure or any other status posts PROGRESS_FAILED.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, IOException e) {

                handler.sendEmptyMessage(PROGRESS_FAILED);

                Log.e("onFailure", "onFailure: " + e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    connectUserWiFi();
                } else {
                    handler.sendEmptyMessage(PROGRESS_FAILED);
                }
                response.close();
            }
        });
    }


    /**
     * Returns the saved configuration whose SSID equals the user hotspot name in quotes, the form
     * the saved configurations use. Otherwise it builds a new one with the user password, type 3
     * and the given flag.
     */
    private WifiConfiguration getUserWifiConfiguration(boolean type) {
        wifiTools.startScan();
        List<WifiConfiguration> list = wifiTools.getConfiguration();
        for (final WifiConfiguration config : list) {
            if (("\"" + userHotspotName + "\"").equals(config.SSID)) {
                return config;
            }
        }
        return wifiTools.createWifiInfo(userHotspotName, userPassword, 3, type);
    }

    /**
     * 第三步
     * <p>
     * 连接用户wifi
     * 连接时为5s轮询，直到连接成功或者轮询30次后结束
     */
    private void connectUserWiFi() {

        // Checks every 5 s, up to 30 times, so after about 150 s without joining, onCompleted
        // posts PROGRESS_FAILED.
        Observable.interval(5, TimeUnit.SECONDS).take(30).compose(context.bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Subscriber<Long>() {
            @Override
            public void onCompleted() {
                handler.sendEmptyMessage(PROGRESS_FAILED);
            }

            @Override
            public void onError(Throwable e) {

                Log.e("connectUserWiFi", "onError:::::::::::::::::::::::::::::::::::::::::: " + e);
                handler.sendEmptyMessage(PROGRESS_FAILED);
            }

            @Override
            public void onNext(Long aLong) {
                if (wifiTools.getSSID().contains(userHotspotName)) {
                    pollGatewayStatus();
                    // Unsubscribing after starting the poll stops further ticks and skips the
                    // failure in onCompleted.
                    unsubscribe();
                    return;
                }
                // The network is re-added on every tick that is not yet connected, with the flag
                // true on even ticks and false on odd ones.
                wifiTools.addNetwork(getUserWifiConfiguration(aLong % 2 == 0));
            }
        });
    }

    /**
     * 第四步
     * <p>
     * 启动轮询，直至设备在线
     */
    private void pollGatewayStatus() {

        postNextMessage(context.getString(R.string.waitForDevice));
        // Cleared here so a previous run's failure report does not silence this one.
        isPollFailurePosted = false;

        HttpMethod.newInstance().getDeviceStatus(deviceCode).map(new Func1<JsonObject, Boolean>() {
            @Override
            public Boolean call(JsonObject jsonObject) {
                if (!jsonObject.get("online").getAsBoolean()) {
                    // Throwing turns an offline reply into an error, so retryWhen below retries it
                    // the same way as a network failure.
                    throw new IllegalStateException("device offline");
                }
                return true;
            }
        }).retryWhen(new Func1<Observable<? extends Throwable>, Observable<?>>() {
            @Override
            public Observable<?> call(Observable<? extends Throwable> observable) {
                // Zipping with range(1, 12) allows 12 retries. Once the range is used up, the
                // retry stream completes and the chain ends without a value, which leads to a
                // failure report while isGatewayReady is still false.
                return observable.zipWith(Observable.range(1, 12), new Func2<Throwable, Integer, Integer>() {
                    @Override
                    public Integer call(Throwable throwable, Integer i) {
                        Log.i("retry", "次数" + i);
                        return i;
                    }
                }).flatMap(new Func1<Integer, Observable<? extends Long>>() {
                    @Override
                    public Observable<? extends Long> call(Integer integer) {
                        // Each retry is delayed 5 s, so the 12 retries wait about a minute in
                        // total.
                        return Observable.timer(5, TimeUnit.SECONDS);
                    }
                });
            }
        }).compose(context.<Boolean>bindUntilEvent(ActivityEvent.DESTROY)).doOnUnsubscribe(new Action0() {
            @Override
            public void call() {
                // Runs on any unsubscribe, including an activity DESTROY, so a poll that ends
                // early still reports failure unless the device was seen online.
                if (!isGatewayReady) {
                    postPollFailure();
                }
            }
        }).subscribe(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {
                if (!isGatewayReady) {
                    postPollFailure();
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e("pollGatewayStatus", "onError:::::::::::::::::::::::::::::::::::::::::: " + e);
                // An UnknownHostException does not post a failure from this callback.
                if (!(e instanceof UnknownHostException)) {
                    postPollFailure();
                }
            }

            @Override
            public void onNext(Boolean online) {
                // Set before updateGatewayInfo and before the explicit onCompleted, so both see it
                // as true and neither posts a failure.
                isGatewayReady = online;

                if (online) {
                    updateGatewayInfo();
                    onCompleted();
                    unsubscribe();
                }
            }
        });
    }

    /**
     * Synchronized so the check and set of isPollFailurePosted cannot interleave when the
     * callbacks and the unsubscribe hook run on different threads.
     */
    private synchronized void postPollFailure() {
        if (!isGatewayReady && !isPollFailurePosted) {
            isPollFailurePosted = true;
            handler.sendEmptyMessage(PROGRESS_FAILED);
        }
    }

    /**
     * 第五步
     * <p>
     * 保存wifi密码，更新设备信息并存入本地数据库
     */
    private void updateGatewayInfo() {

        postNextMessage("设更新设备信息...");

        SharedPreferences.Editor editor = GlobalCache.getInstance().getSharedPreferences().edit();
        // The key is "wifi-" plus the SSID, for example "wifi-Home". apply writes asynchronously.
        String passwordK = "wifi-" + userHotspotName;
        editor.putString(passwordK, userPassword);
        editor.apply();

        // Uploads the device code, the GATEWAY product type and the MAC captured in step two. Only
        // onError reports failure; success is posted from onNext once the local row is written.
        HttpMethod.newInstance().setDeviceInfo(deviceCode, 0, DeviceProductHelper.GATEWAY, wifiModuleMac, 0, 0, 0)
                .compose(context.bindUntilEvent(ActivityEvent.DESTROY)).subscribe(new Subscriber<JsonObject>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {

                handler.sendEmptyMessage(PROGRESS_FAILED);
            }


            @Override
            public void onNext(JsonObject jsonObject) {

                // The local row copies the uploaded values, with room "0" and the current cached
                // user.
                Device device = new Device();
                device.name = name;
                device.deviceType = 0;
                device.product_key="144e364735d64cf0abfb9971a1107849";
                device.did = deviceCode;
                device.reverse = 0;
                device.device_mac = wifiModuleMac;
                device.share = 0;
                device.room_did = "0";
                device.user = GlobalCache.getInstance().getUser();


                ModelAdapter<Device> modelAdapter = FlowManager.getModelAdapter(Device.class);
                // Inserted through the DBFlow model adapter before PROGRESS_SUCCESS is posted, so
                // the handler runs after the row exists.
                modelAdapter.insert(device);

                handler.sendEmptyMessage(PROGRESS_SUCCESS);
            }
        });
    }

    void postNextMessage(String msg) {

        // obtainMessage takes a Message from the pool that already targets this handler. The text
        // travels in the bundle under "msg", and what is PROGRESS_NEXT.
        Message message = handler.obtainMessage();
        message.what = PROGRESS_NEXT;
        Bundle bundle = new Bundle();
        bundle.putString("msg", msg);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    @Override
    public void onMessage(String message) {
        // The WebSocket listener callbacks here only log. None of them drives the provisioning
        // steps.
        Log.e("onMessage", "onMessage: "+message );
    }

    @Override
    public void onOpen() {
        Log.e("onOpen", "onOpen: " );
    }

    @Override
    public void connectSuccess() {
        Log.e("connectSuccess", "connectSuccess: " );
    }

    @Override
    public void connectFail() {
        Log.e("connectFail", "connectFail: " );
    }
}
