/*
 * Requests a password reset by email through the Wi-Fi SDK. A submit click checks the typed
 * address, stores it in account and starts the SDK. When the SDK reports a successful start,
 * mListener sends the reset request for the stored account. The password-change callback then
 * shows a success or failure toast. Because the listener is registered in onCreate but reads
 * account later, account has to be set before the start event arrives.
 */
package com.gartalin.smartcur.forgot;

import com.gartalin.smartcur.main.NavActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.utils.Animation;
import com.gartalin.smartcur.utils.StringRegularUtils;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.enumration.GizEventType;
import com.gizwits.gizwifisdk.enumration.GizLogPrintLevel;
import com.gizwits.gizwifisdk.enumration.GizUserAccountType;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ForgotActivity extends RxAppCompatActivity {

    @BindView(R.id.email_et)
    EditText emailEt;
    @BindView(R.id.submit_btn)
    Button submitBtn;
    @BindView(R.id.back_btn)
    ImageButton backBtn;
    @BindView(R.id.frameLayout)
    FrameLayout frameLayout;

    /**
     * Set on each submit click and read later, asynchronously, by the SDK start callback; it stays
     * null until the first submit.
     */
    private String account;

    /**
     * Launches this screen from any context, with no extras.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, ForgotActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);
        ButterKnife.bind(this);

        // The listener is registered here, before any submit can start the SDK, so the
        // start-success event is not missed.
        GizWifiSDK.sharedInstance().setListener(mListener);

    }

    @OnClick({R.id.back_btn, R.id.submit_btn})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.submit_btn:
                account = emailEt.getText().toString();
                if (validateForm(account)) {
                    // Every valid submit starts the SDK again; the reset itself is sent from the
                    // start callback, not from this click.
                    initSDK();
                }
                break;
            // The back button, and any other bound id that is not submit, closes the activity.
            default:
                finish();
                break;
        }
    }

    boolean validateForm(String account) {
        boolean valid = true;
        // Email format is the only check. For example, "abc" fails, so the field shows an error,
        // shakes, and the SDK is never started.
        if (!StringRegularUtils.isEmail(account)) {
            emailEt.setError(getString(R.string.invalid_email));
            android.animation.Animator animator = Animation.jitterWirhLR(emailEt);
            animator.start();
            valid = false;
        }
        return valid;
    }

    void retrievePassword(String account){
        // Sends the stored email with a null verification code and an empty new password, with the
        // account type set to email.
        GizWifiSDK.sharedInstance().resetPassword(account,null,"",GizUserAccountType.GizUserEmail);
    }


    private void initSDK() {

        // The app info and the product list are built fresh on each call and handed to the SDK.
        ConcurrentHashMap<String, String> appInfo;
        List<ConcurrentHashMap<String, String>> productKeyList;
        // SDK初始化
        appInfo = new ConcurrentHashMap<String, String>();
        appInfo.put("appId", GlobalCache.APPID);
        appInfo.put("appSecret", "YOUR_APP_SECRET");

        productKeyList = new ArrayList<ConcurrentHashMap<String, String>>();
        ConcurrentHashMap<String, String> productKey_gatewayInfo = new ConcurrentHashMap<String, String>();
        productKey_gatewayInfo.put("productKey", NavActivity.GATEWAKEY);
        productKey_gatewayInfo.put("productSecret", "YOUR_GATEWAY_PRODUCT_SECRET");
        // The list has two entries, one for the gateway product key and one for the BLE product
        // key.
        productKeyList.add(productKey_gatewayInfo);
        /** BLE设备的productKey */
        ConcurrentHashMap<String, String> productKey_bleInfo = new ConcurrentHashMap<String, String>();
        productKey_bleInfo.put("productKey", NavActivity.CURKEY);
        productKey_bleInfo.put("productSecret", "YOUR_BLE_PRODUCT_SECRET");
        productKeyList.add(productKey_bleInfo);

        GizWifiSDK.sharedInstance().setLogLevel(GizLogPrintLevel.GizLogPrintI);
        /** 启动SDK */
        GizWifiSDK.sharedInstance().startWithAppInfo(getApplicationContext(),
                appInfo, productKeyList, GlobalCache.getInstance().getCloudServiceInfo(), false);

        // Passing false leaves LAN access enabled.
        GizWifiSDK.sharedInstance().disableLAN(false);
    }

    GizWifiSDKListener mListener = new GizWifiSDKListener() {
        @Override
        public void didNotifyEvent(GizEventType eventType, Object eventSource,
                                   GizWifiErrorCode eventID, String eventMessage) {
            super.didNotifyEvent(eventType, eventSource, eventID, eventMessage);
            // Only a successful start triggers the reset; every other event goes just to the
            // superclass handler.
            if (eventID == GizWifiErrorCode.GIZ_SDK_START_SUCCESS) {
                retrievePassword(account);
            }
        }

        @Override
        public void didChangeUserPassword(GizWifiErrorCode result) {
            // Any result other than GIZ_SDK_SUCCESS shows the failure toast.
            if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
                Toast.makeText(ForgotActivity.this,getString(R.string.code_send_success),Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(ForgotActivity.this,getString(R.string.code_send_fail),Toast.LENGTH_SHORT).show();
            }
        }
    };
}
