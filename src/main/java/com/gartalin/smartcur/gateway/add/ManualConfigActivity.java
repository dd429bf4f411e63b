/*
 * Finishes adding a gateway by hand. After the user joins the module's own Wi‑Fi network in system
 * settings, onResume spots that network and starts a chain of stages. The chain posts the broker
 * address, the home Wi‑Fi credentials and the licence to the module, polls the cloud until the
 * device reports online, then registers the device and stores it locally. Each stage runs in a
 * callback of the one before (an OkHttp enqueue, then two RxJava subscriptions). Every stage
 * reports through postProgress, postFailed or postSuccess, which move to the UI thread to drive
 * the shared progressFragment. The launching intent's extras are the only inputs, so the screen
 * must be opened through start.
 */
package com.gartalin.smartcur.gateway.add;

import com.gartalin.smartcur.main.NavActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.app.APP;
import com.gartalin.smartcur.base.DeviceProductHelper;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.base.HttpMethod;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.weight.ProgressFragment;
import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.talrania.HYIOTParameter;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.functions.Func2;

public class ManualConfigActivity extends RxAppCompatActivity {
    private final String IP = System.getProperty("smartcur.gateway", "192.168.7.1:25000");

    WifiManager wifiManager;

    /**
     * BSSID of the network joined in onResume, used as the device MAC in both the cloud update and
     * the local Device row; it stays null until that network has been seen.
     */
    String wifiModuleMac;

    int retryCount = 0;

    /**
     * Count of completed stages, changed only inside UI-thread runnables; the bar shows it as a
     * share of 7.
     */
    float progress;

    private MediaType MEDIA_TYPE_TEXT = MediaType.parse("text/plain");
    private String wifiName;
    private String wifiPassword;
    private String authoriztion;
    private String name;

    /**
     * Created in confirmGatewayModule. The post* methods dereference it, so they must only run
     * after a configuration run has started.
     */
    ProgressFragment progressFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_config);
        APP.getInstance().addActivity(this);
        ButterKnife.bind(this);
        // Only four extras are read here; the device code under did is read from the intent again
        // at each place that needs it.
        Intent intent = getIntent();
        wifiName = intent.getStringExtra("wifiName");
        wifiPassword = intent.getStringExtra("wifiPassword");
        authoriztion = intent.getStringExtra("authoriztion");
        name = intent.getStringExtra("n");
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
    }

    /**
     * Stores the inputs under the keys that onCreate, pollGatewayStatus and updateGatewayInfo read
     * back. authoriztion is appended verbatim to the module's config body, so it must already be a
     * key=value pair.
     */
    public static void start(Context context, String device_code, String wifiName, String wifiPassword, String authoriztion, String n) {
        Intent starter = new Intent(context, ManualConfigActivity.class);
        starter.putExtra("did", device_code);
        starter.putExtra("wifiName", wifiName);
        starter.putExtra("wifiPassword", wifiPassword);

        starter.putExtra("authoriztion", authoriztion);
        starter.putExtra("n", n);

        context.startActivity(starter);
    }


    @OnClick({R.id.backBtn, R.id.goSettingBtn})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.backBtn:
                finish();
                break;
            case R.id.goSettingBtn:
                connectAp();
                break;
        }
    }

    /**
     * First tries the system Wi‑Fi settings screen by explicit component; if that start throws, it
     * falls back to the generic pick-network action. Returning from either screen resumes this
     * activity, and onResume then checks the network.
     */
    void connectAp() {
        try {
            Intent it = new Intent();
            ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.wifi.WifiSettings");
            it.setComponent(cn);
            startActivity(it);
        } catch (Exception e) {
            Intent intent = new Intent();
            intent.setAction(android.net.wifi.WifiManager.ACTION_PICK_WIFI_NETWORK);
            startActivity(intent);
        }
    }

    /**
     * Called from OkHttp and Rx callbacks that may run off the main thread, so the fragment is
     * only touched inside runOnUiThread.
     */
    void postFailed() {
        Log.e("postFailed", progress + "");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressFragment.setResult(false, getString(R.string.failed));
            }
        });
    }

    void postSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressFragment.setResult(true, getString(R.string.success));
            }
        });
    }

    /**
     * The increment sits inside the runnable so progress only changes on the UI thread. With
     * integer division, the first call shows 1*100/7 = 14, the second 28 and the third 42.
     */
    void postProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress += 1;
                progressFragment.setProgress((int) (progress * 100 / 7));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        String ssid = "";
        try {
            ssid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
        } catch (Exception e) {
        }
        // Runs on every resume, including the return from Wi‑Fi settings. A run starts only when
        // the current SSID contains the fixed marker; the SSID has its quotes stripped and is
        // empty if the lookup threw. Each resume that matches starts a new run.
        if (ssid.contains("RAK47217_AP_")) {
            wifiModuleMac = wifiManager.getConnectionInfo().getBSSID();
            confirmGatewayModule();
        }
    }

    /**
     * The dialog is shown before any request goes out, so the post* callbacks always find
     * progressFragment set.
     */
    private void confirmGatewayModule() {
        progressFragment = new ProgressFragment();
        progressFragment.show(getSupportFragmentManager(), "");
        progressFragment.setMessage(getString(R.string.configuring));
        writeServerUrlInWiFi();
    }



    void writeServerUrlInWiFi() {
        OkHttpClient client = new OkHttpClient.Builder().build();

        // Builds the module config as &-joined key=value pairs: the broker host from
        // HYIOTParameter with fixed port 1883, a UART timeout of 100, the target Wi‑Fi SSID and
        // password, and finally the licence pair as given.
        String url_config = "socketB_destip=" +  HYIOTParameter.getBrokerUrl() + "&socketB_destport=1883&uart_timeout=100&wifissid=" + wifiName + "&wifipass=" + wifiPassword + "&" + authoriztion;
        Log.e("writeServerUrlInWiFi", "writeServerUrlInWiFi: " + wifiName);

        // Sent as a plain-text body to the root path of the module.
        Request request = new Request.Builder()
                .url("http://" + IP)
                .post(RequestBody.create(MEDIA_TYPE_TEXT, url_config))
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postFailed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only the status code is used, so the body is closed at once; isSuccessful reads
                // the status code, which remains available after close.
                response.close();
                // A 2xx answer counts one stage and moves on to polling the cloud. Any other code,
                // or a network failure in onFailure, ends the run as failed.
                if (response.isSuccessful()) {
                    postProgress();
                    pollGatewayStatus();
                } else {
                    postFailed();
                }
            }
        });
    }

    /**
     * Asks the cloud for the device's status. map turns an offline answer into an exception, so
     * retryWhen treats it the same as a failed request.
     */
    void pollGatewayStatus() {
        String deviceCode = getIntent().getStringExtra("did");
        HttpMethod.newInstance().
                getDeviceStatus(deviceCode)
                .map(new Func1<JsonObject, Boolean>() {
                    @Override
                    public Boolean call(JsonObject jsonObject) {
                        boolean online = jsonObject.get("online").getAsBoolean();
                        if (!online) {
                            throw new IllegalStateException("gateway offline");
                        }
                        return online;
                    }
                })
                .retryWhen(new Func1<Observable<? extends Throwable>, Observable<?>>() {
                    @Override
                    public Observable<?> call(Observable<? extends Throwable> observable) {
                        // Pairs each error with the next number from 1 to 12 and waits 5 seconds
                        // before resubscribing. After the 12th error the range is used up, the zip
                        // completes, and retryWhen completes the stream without a value. That
                        // allows at most 13 attempts with about 60 seconds of waiting between
                        // them.
                        return observable.zipWith(Observable.range(1, 12), new Func2<Throwable, Integer, Integer>() {
                            @Override
                            public Integer call(Throwable throwable, Integer i) {
                                Log.i("retry", "次数" + i);
                                return i;
                            }
                        }).flatMap(new Func1<Integer, Observable<? extends Long>>() {
                            @Override
                            public Observable<? extends Long> call(Integer retryCount) {
                                return Observable.timer(5, TimeUnit.SECONDS);
                            }
                        });
                    }
                }).compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Subscriber<Boolean>() {
                    private boolean received;

                    @Override
                    public void onCompleted() {
                        // Completing without any onNext means every attempt failed or reported
                        // offline, and that is shown as a failure.
                        if (!received) {
                            postFailed();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An UnknownHostException ends the stream without any failure being shown.
                        if (!(e instanceof UnknownHostException)) {
                            postFailed();
                        }
                    }

                    @Override
                    public void onNext(Boolean online) {
                        received = true;
                        postProgress();
                        updateGatewayInfo();
                    }
                });
    }

    void updateGatewayInfo() {
        Intent intent = getIntent();
        String wifiName = intent.getStringExtra("wifiName");
        String wifiPassword = intent.getStringExtra("wifiPassword");
        // Saves the password under wifi-<ssid>, the key Step2Activity reads to prefill the form
        // for the same network.
        SharedPreferences.Editor editor = GlobalCache.getInstance().getSharedPreferences().edit();
        editor.putString("wifi-" + wifiName, wifiPassword);
        editor.apply();
        String deviceCode = getIntent().getStringExtra("did");
        Log.e("updateGatewayInfo", "updateGatewayInfo6: " );

        // Registers the device in the cloud as a gateway with the module MAC; the local row is
        // written only when this call returns a reply.
        HttpMethod.newInstance()
                .setDeviceInfo(deviceCode, 0, DeviceProductHelper.GATEWAY, wifiModuleMac, 0, 0, 0)
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        postFailed();
                    }

                    @Override
                    public void onNext(JsonObject jsonObject) {
                        // Mirrors the cloud record locally: type 0, not shared, in room 0, owned
                        // by the cached user.
                        Device device = new Device();
                        device.name = name;
                        device.deviceType = 0;
                        device.product_key = NavActivity.GATEWAKEY;
                        device.did = deviceCode;
                        device.reverse = 0;
                        device.device_mac = wifiModuleMac;
                        device.share = 0;
                        device.room_did = "0";
                        device.user = GlobalCache.getInstance().getUser();

                        ModelAdapter<Device> modelAdapter = FlowManager.getModelAdapter(Device.class);
                        modelAdapter.insert(device);

                        // Counts the final stage before showing the success result, then closes
                        // the screen.
                        postProgress();
                        postSuccess();
                        Toasty.success(ManualConfigActivity.this, getString(R.string.configsucccess)).show();
                        finish();
                    }
                });

    }
}
