/*
 * Configures a gateway automatically through the GizWifi SDK. onCreate registers an SDK-wide
 * listener, and initData starts onboarding with the Wi‑Fi credentials from the intent. Meanwhile a
 * Handler animates a ring progress bar. Each animation is a message that reschedules itself and
 * raises progress by one per tick until it reaches 100. PRE_GATWAY ticks while the app waits,
 * PROGRESS_SUCCESS takes over when the listener reports success, and BLE_FAILED counts failures.
 * The listener and the Handler share the progress, device and fail fields.
 */
package com.gartalin.smartcur.gateway.add;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.base.GizHttpMethod;
import com.gartalin.smartcur.base.GlobalCache;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.enumration.GizWifiConfigureMode;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.enumration.GizWifiGAgentType;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import io.netopen.hotbitmapgg.library.view.RingProgressBar;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

@SuppressLint("HandlerLeak")
public class Step3Activity extends RxAppCompatActivity {
    @BindView(R.id.progress_bar)
    RingProgressBar progressBar;
    @BindView(R.id.info_tx)
    TextView infoTx;

    private String gatewayName;
    private String wifiName;
    private String wifiPassword;

    /**
     * Starts at 5 so the ring does not begin empty; each tick passes the current value to the bar
     * and then increments it.
     */
    int progress = 5;

    private static final int PRE_GATWAY = 5;
    private static final int BLE_SUCCESS = 2;
    private static final int BLE_FAILED = 4;
    private static final int BLE_SENDDATA = 3;

    private static final int PROGRESS_NEXT = 1;
    private static final int PROGRESS_SUCCESS = 200;
    private static final int PROGRESS_FAIL = 404;
    GizWifiDevice device;
    /**
     * Number of failures already shown; BLE_FAILED uses it to decide when to give up.
     */
    int fail;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case PROGRESS_NEXT:
                    // One tick per second; starting from 5, it takes 95 ticks (about 95 seconds)
                    // to reach 100, after which the failure text is shown.
                    if (progress < 100) {
                        progressBar.setProgress(progress++);
                        infoTx.setText(getString(R.string.configuring));
                        Message message = Message.obtain();
                        message.what = PROGRESS_NEXT;
                        this.sendEmptyMessageDelayed(PROGRESS_NEXT,1000);
                    } else {
                        this.removeMessages(PROGRESS_NEXT);
                        infoTx.setText(getString(R.string.confignet_fail));
                    }
                    break;
                case BLE_SUCCESS:
                    break;
                case BLE_FAILED:
                    // The first four failures only show the failure text as fail counts from 1 to
                    // 4; the fifth shows a toast and closes the screen.
                    if(fail<4) {
                        fail += 1;
                        infoTx.setText(getString(R.string.confignet_fail));
                    }else{
                        Toast.makeText(Step3Activity.this,R.string.failed,Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    break;
                // Starts the PROGRESS_NEXT animation, which ticks once per second.
                case BLE_SENDDATA:
                    Message message = Message.obtain();
                    message.what = PROGRESS_NEXT;
                    this.sendMessage(message);
                    break;

                case PROGRESS_SUCCESS:
                    // Ticks five times per second from wherever progress stood. For example,
                    // success at 40 takes 60 ticks, about 12 seconds, before the toast and finish.
                    if (progress < 100) {
                        progressBar.setProgress(progress++);
                        infoTx.setText(getString(R.string.connect_updateinfo));
                        this.sendEmptyMessageDelayed(PROGRESS_SUCCESS,200);
                        // From 90 onward, each tick subscribes the onboarded device if it is not
                        // subscribed yet.
                        if(progress >= 90) {
                            if(device!=null && !device.isSubscribed()) {
                                device.setSubscribe("YOUR_PRODUCT_SECRET", true);
                            }
                        }
                    } else {
                        this.removeMessages(PROGRESS_SUCCESS);
                        infoTx.setText(getString(R.string.configsucccess));
                        Toast.makeText(Step3Activity.this,R.string.success,Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    break;
                case PRE_GATWAY:
                    // Waiting animation started by initData. It is removed as soon as the listener
                    // reports a result; if no result arrives before 100, only the failure text is
                    // shown.
                    if (progress < 100) {
                        progressBar.setProgress(progress++);
                        infoTx.setText(getString(R.string.configuring));
                        this.sendEmptyMessageDelayed(PRE_GATWAY,1000);
                    } else {
                        this.removeMessages(PRE_GATWAY);
                        infoTx.setText(getString(R.string.confignet_fail));
                    }
                    break;
            }
        }
    };

    @SuppressLint("WifiManagerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step3);
        ButterKnife.bind(this);
        GizWifiSDK.sharedInstance().setListener(mListener);
        Intent intent = getIntent();
        gatewayName = intent.getStringExtra("gatewayName");
        wifiName = intent.getStringExtra("wifiName");
        wifiPassword = intent.getStringExtra("wifiPassword");

        initData();
    }

    private void initData() {
        List<GizWifiGAgentType> types = new ArrayList<>();
        types.add(GizWifiGAgentType.GizGAgentESP);
        // Starts AirLink onboarding for ESP modules with the given SSID and password and a timeout
        // of 90. The result arrives in mListener.didSetDeviceOnboarding.
        GizWifiSDK.sharedInstance().setDeviceOnboardingDeploy(wifiName,wifiPassword,GizWifiConfigureMode.GizWifiAirLink,null,90,
                types,true);

        Message message = Message.obtain();
        message.what = PRE_GATWAY;
        handler.sendMessage(message);
    }

    /**
     * Sends the chosen gateway name for the did to the cloud on an io thread; the response is
     * ignored and a failure is only logged.
     */
    private void updateGatewayInfo(String did) {
        GizHttpMethod.getInstance()
                .updateGatewayInfo(did, gatewayName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ResponseBody>() {
                    @Override
                    public void call(ResponseBody responseBody) {

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e("updateGatewayInfo",  "updateGatewayInfo: " + throwable.toString());
                    }
                });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    /**
     * Assigned when the activity is constructed, before onCreate registers it with the SDK.
     */
    GizWifiSDKListener mListener = new GizWifiSDKListener() {
        @Override
        public void didSetDeviceOnboarding(GizWifiErrorCode result, GizWifiDevice device) {
            super.didSetDeviceOnboarding(result, device);

            Log.e("didSetDeviceOnboarding","didSetDeviceOnboarding: "+result.getResult());
            // On success, it keeps the device for the subscribe step and schedules the name update
            // 3 seconds later. It also saves the password under wifi-<ssid> for Step2Activity's
            // prefill, and replaces the waiting animation with the success one.
            if(result==GizWifiErrorCode.GIZ_SDK_SUCCESS) {
                Step3Activity.this.device = device;
                infoTx.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                       updateGatewayInfo(device.getDid());
                    }
                },3000);

                SharedPreferences sp = GlobalCache.getInstance().getSharedPreferences();
                sp.edit().putString("wifi-"+wifiName,wifiPassword).apply();
                handler.removeMessages(PRE_GATWAY);
                Message message = Message.obtain();
                message.what = PROGRESS_SUCCESS;
                handler.sendMessage(message);

            }else if(result!= GizWifiErrorCode.GIZ_SDK_DEVICE_CONFIG_IS_RUNNING){
                handler.removeMessages(PRE_GATWAY);
                Message message = Message.obtain();
                message.what = BLE_FAILED;
                handler.sendMessageDelayed(message, 300);
            }
        }

        @Override
        public void didBindDevice(GizWifiErrorCode result, String did) {
            super.didBindDevice(result, did);
            Log.e("didBindDevice","didBindDevice11: "+did);
        }

        @Override
        public void didDiscovered(GizWifiErrorCode result, List<GizWifiDevice> deviceList) {
            super.didDiscovered(result, deviceList);
            Log.e("didDiscovered","didDiscovered11: "+deviceList.toString());
        }

    
    };

    /**
     * The extras are read back in onCreate under the same keys.
     */
    public static void start(Context context,String gatewayName, String wifiName, String wifiPassword) {
        Intent starter = new Intent(context, Step3Activity.class);
        starter.putExtra("gatewayName",gatewayName);
        starter.putExtra("wifiName",wifiName);
        starter.putExtra("wifiPassword", wifiPassword);
        context.startActivity(starter);
    }

    @OnClick(R.id.back_btn)
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared before the screen shown next resumes, as that screen may set its own listener then.
        if (isFinishing()) {
            GizWifiSDK.sharedInstance().setListener(null);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops all pending ticks, so no self-rescheduling message touches views after the
        // activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
