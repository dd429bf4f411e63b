/*
 * Collects the home Wi‑Fi name, its password and a gateway name, then branches on the
 * auto-configure box. When the box is checked, the three values go to Step3Activity for SDK
 * onboarding. When it is unchecked, the gateway is first created in the cloud and its licence
 * fetched, and everything is then passed to ManualConfigActivity. The form is refilled from the
 * current connection and saved passwords on every resume, so returning from the Wi‑Fi settings
 * opened by the switch button updates it.
 */
package com.gartalin.smartcur.gateway.add;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.base.HttpMethod;
import com.google.gson.JsonObject;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class Step2Activity extends RxAppCompatActivity {

    @BindView(R.id.wifi_name_edit)
    EditText wifiNameEdit;
    @BindView(R.id.wifi_password_edit)
    EditText wifiPasswordEdit;
    @BindView(R.id.gateway_name_edit)
    EditText gatewayNameEdit;
    @BindView(R.id.next_btn)
    Button nextBtn;

    WifiManager wifiManager;

    static final int TYPE_MQTT_DEVICE = 2;
    /**
     * Set inside the flatMap when the cloud returns the new did, and read later in onNext to start
     * the manual step.
     */
    String deviceCode;
    String authoriztion;

    @BindView(R.id.autoConfigureCheck)
    CheckBox autoConfigureCheck;

    @SuppressLint("WifiManagerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step2);
        ButterKnife.bind(this);
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        // The default name suffix is the last four digits of the current time in milliseconds,
        // from 0 to 9999; a clock ending in 1234 gives the gateway string followed by -1234.
        int data = (int) (System.currentTimeMillis() % 10000);
        gatewayNameEdit.setText(getString(R.string.gateway) + "-" + data);
    }

    public static void start(Context context) {
        Intent starter = new Intent(context, Step2Activity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String ssid = "";
        try {
            // getSSID wraps the name in quotes, which are removed here; any exception leaves the
            // name empty.
            ssid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
        } catch (Exception ex) {

        }

        wifiNameEdit.setText(ssid);
        SharedPreferences sp = GlobalCache.getInstance().getSharedPreferences();
        // Looks up a password that an earlier successful setup saved under wifi-<ssid>; the field
        // is empty when none is stored.
        String password = sp.getString("wifi-" + ssid, "");
        wifiPasswordEdit.setText(password);
        wifiManager.startScan();
    }

    /**
     * Checks all three fields instead of stopping at the first empty one, so each empty field gets
     * its own error mark.
     */
    boolean checkForm() {
        boolean isReady = true;
        if (wifiNameEdit.length() == 0) {
            wifiNameEdit.setError(getString(R.string.error_wifi_name_empty));
            isReady = false;
        }

        if (wifiPasswordEdit.length() == 0) {
            wifiPasswordEdit.setError(getString(R.string.error_wifi_password_empty));
            isReady = false;
        }

        if (gatewayNameEdit.length() == 0) {
            gatewayNameEdit.setError(getString(R.string.error_gateway_name));
            isReady = false;
        }

        return isReady;
    }

    @OnClick({R.id.back_btn, R.id.switch_other_wifi_btn, R.id.next_btn})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.switch_other_wifi_btn:
                changeOtherList();
                break;
            case R.id.next_btn:
                if(checkForm()) {
                    // Disabled to block a second submit while the requests run; only the error
                    // path turns it back on.
                    nextBtn.setEnabled(false);
                    String wifiName = wifiNameEdit.getText().toString();
                    String wifiPassword = wifiPasswordEdit.getText().toString();
                    String getewayName = gatewayNameEdit.getText().toString();

                    if (autoConfigureCheck.isChecked()) {
                        Step3Activity.start(this, getewayName, wifiName, wifiPassword);
                        finish();
                    } else {
                        // the gateway is created in the HYIoT cloud; its licence goes to the module with the Wi-Fi settings
                        HttpMethod.newInstance().addDevice(getewayName, getewayName).flatMap(new Func1<JsonObject, Observable<JsonObject>>() {
                            @Override
                            public Observable<JsonObject> call(JsonObject jsonObject) {
                                deviceCode = jsonObject.get("did").getAsString();
                                // Chains the licence request onto the did returned by addDevice,
                                // using type TYPE_MQTT_DEVICE (2).
                                return HttpMethod.newInstance().getDeviceLicense(deviceCode, TYPE_MQTT_DEVICE);
                            }
                        }).compose(this.<JsonObject>bindUntilEvent(ActivityEvent.DESTROY)).subscribe(new Subscriber<JsonObject>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Shows the failure of either request on the gateway name field
                                // and re-enables the button for another try.
                                gatewayNameEdit.setError(e.getMessage());
                                nextBtn.setEnabled(true);
                            }

                            @Override
                            public void onNext(JsonObject jsonObject) {
                                // Wraps the licence as an authorization= pair, the form
                                // ManualConfigActivity appends to the module's config body.
                                authoriztion = "authorization=" + jsonObject.get("license").getAsString();
                                ManualConfigActivity.start(Step2Activity.this, deviceCode, wifiName, wifiPassword, authoriztion, getewayName);
                                finish();
                            }
                        });
                    }
                }
                break;
        }
    }


    void changeOtherList() {
        try {
            Intent it = new Intent();
            ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.wifi.WifiSettings");
            it.setComponent(cn);
            startActivity(it);
        } catch (Exception e) {
            Intent intent = new Intent();
            intent.setAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
            startActivity(intent);
        }

    }
}
