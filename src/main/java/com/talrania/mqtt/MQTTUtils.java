/*
 * Wraps one Paho MqttClient so that every broker operation runs on a single background
 * HandlerThread. The public connect, publish, subscribe, unsubscribe and release methods post
 * messages to that thread's handler. Its handleMessage dispatches them, in posting order, to the
 * underscore methods that make the blocking client calls. init builds a fresh client and connect
 * options from an access token whenever the token changes. Results go out through the
 * StatusCallback field. The constructor takes wake and Wi-Fi locks that stay held until release,
 * which also quits the looper, so an instance cannot be reused after it.
 */
package com.talrania.mqtt;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.talrania.HYIOTParameter;
import com.talrania.MD5;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MQTTUtils {

    /**
     * Handler message codes: 100 to 102 carry a topic, plus a payload for publish, in the message
     * Bundle, while 200 and 201 carry no data.
     */
    private static final int MSG_WHAT_PUBLISH = 100;
    private static final int MSG_WHAT_SUBSCRIBE = 101;
    private static final int MSG_WHAT_UNSUBSCRIBE = 102;

    private static final int MSG_WHAT_CONNECT = 200;
    private static final int MSG_WHAT_DISCONNECT = 201;

    /**
     * Bundle keys shared by the posting methods and handleMessage; if the two sides used different
     * keys, the handler would read null.
     */
    private static final String DATA_TOPIC = "topic";
    private static final String DATA_PAYLOAD = "payload";
    private MqttConnectOptions options;
    private MqttClient client;
    private StatusCallback callback;
    /**
     * Bound to the looper of the background thread made in the constructor, so client calls run
     * one at a time in posting order.
     */
    private Handler handler;
    private PowerManager.WakeLock netWakeLock;
    private android.net.wifi.WifiManager.WifiLock wifiLock;

    /**
     * Token the current client was built with; connect compares it with the new token to decide
     * whether to rebuild, and init overwrites it only with a non-empty token.
     */
    private String accessToken = "";
    private Context context;


    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    /**
     * A first call with token A builds the client, a second call with A reuses it, and a call with
     * B closes the old client and builds a new one. Any rebuild in init runs synchronously on the
     * caller's thread; only the connect itself is queued.
     */
    public void connect(String token) {
        if (client == null || (accessToken != null && !accessToken.equals(token))) {
            init(token);
        }
        // A refused (empty) token leaves client null: _connect then fails and reports onDisconnected.
        if (!isConnected()) {
            // onStartConnecting fires on the caller's thread, before the queued attempt reports
            // its result from the handler thread.
            if (callback != null) {
                callback.onStartConnecting();
            }
            // When the client is already connected nothing is queued, so a repeated connect with
            // the same token produces no callback at all.
            handler.sendEmptyMessage(MSG_WHAT_CONNECT);
        }
    }

    /**
     * If the client is not connected when the handler reaches this message, the publish is dropped
     * and no callback fires.
     */
    public void publish(String topic, byte[] payload) {
        Message message = handler.obtainMessage();
        message.what = MSG_WHAT_PUBLISH;
        Bundle bundle = new Bundle();
        bundle.putString(DATA_TOPIC, topic);
        bundle.putByteArray(DATA_PAYLOAD, payload);
        message.setData(bundle);
        handler.sendMessage(message);

    }

    /**
     * Queues a QoS 0 subscription; the outcome arrives as onSubscribe or onUnsubscribe, and
     * nothing is reported when the client is disconnected at handling time.
     */
    public void subscribe(String topic) {
        Message message = handler.obtainMessage();
        message.what = MSG_WHAT_SUBSCRIBE;
        Bundle bundle = new Bundle();
        bundle.putString(DATA_TOPIC, topic);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Success is reported as onUnsubscribe and failure as onSubscribe.
     */
    public void unsubscribe(String topic) {
        Message message = handler.obtainMessage();
        message.what = MSG_WHAT_UNSUBSCRIBE;
        Bundle bundle = new Bundle();
        bundle.putString(DATA_TOPIC, topic);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Each dispatch checks this field for null, so setting null silences all notifications.
     */
    public void setStatusCallback(StatusCallback callback) {
        this.callback = callback;
    }

    /**
     * Locks are acquired here, so they are held from construction until release is handled, even
     * if connect is never called.
     */
    public MQTTUtils(Context context) {
        this.context = context;
        setLock();
        HandlerThread handlerThread = new HandlerThread("serviceCalculate");
        handlerThread.start();
        // Runs on the background thread; codes not listed in the switch are ignored.
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                switch (msg.what) {
                    case MSG_WHAT_PUBLISH:
                        _publish(bundle.getString(DATA_TOPIC), bundle.getByteArray(DATA_PAYLOAD));
                        break;
                    case MSG_WHAT_SUBSCRIBE:
                        _subscribe(bundle.getString(DATA_TOPIC));
                        break;
                    case MSG_WHAT_UNSUBSCRIBE:
                        _unsubscribe(bundle.getString(DATA_TOPIC));
                        break;
                    case MSG_WHAT_CONNECT:
                        _connect();
                        break;
                    case MSG_WHAT_DISCONNECT:
                        _release();
                        break;
                }
            }
        };
    }

    /**
     * Each lock is created once, then both are acquired. Wake and Wi-Fi locks are reference
     * counted by default, so each acquire needs its own release, which _release supplies once.
     */
    private void setLock() {
        if (netWakeLock == null || wifiLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            netWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, MQTTUtils.class.getName());
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, MQTTUtils.class.getName());
        }
        netWakeLock.acquire();
        wifiLock.acquire();
    }

    /**
     * A null or empty token returns at once and leaves accessToken, client and options as they
     * were, so a client built from an earlier token is kept.
     */
    private void init(String token) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        this.accessToken = token;
        String hostAddress = HYIOTParameter.getMqttServiceUrl();
        String passWord = accessToken;
        // The password is the raw token and the user name is the app id plus MD5.getMD5 of it. The
        // client id puts ut/ in front of the user name, so one token always yields one client id.
        String userName = "YOUR_APP_ID" +
                "/" + MD5.getMD5(passWord);
        String clientId = "ut/" + userName;

        Log.i("MQTTUtils", "clientId: " + clientId + "; name:" + userName);
        // The previous client is disconnected and closed before it is replaced; errors are ignored
        // so that a broken old client cannot stop the new one from being built.
        if (client != null) {
            try {
                if (client.isConnected()) {
                    client.disconnect();
                }
                client.close();
            } catch (Exception e) {
            }
        }
        try {
            client = new MqttClient(hostAddress, clientId, new MemoryPersistence());
            options = new MqttConnectOptions();
            // With a non-clean session the broker keeps this client id's subscriptions across
            // reconnects.
            options.setCleanSession(false);
            options.setUserName(userName);
            options.setPassword(passWord.toCharArray());
            // 超时时间,单位s

            options.setConnectionTimeout(5);
            // 设置会话心跳时间,单位s
            options.setKeepAliveInterval(10);

            //回调
            client.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    if (callback != null) {
                        callback.onDisconnected();
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                    if (callback != null) {
                        callback.onPublish();
                    }
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    if (callback != null) {
                        callback.onMessage(topic, message.getPayload());
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Runs on the handler thread; an existing connection is reported as onConnected without
     * reconnecting. client.connect blocks for up to the 5 second timeout, and a failed attempt is
     * reported once with no retry.
     */
    private void _connect() {
        Log.e("_connect", "_connect: ");
        if (isConnected()) {
            if (callback != null) {
                callback.onConnected();
            }
            return;
        }
        try {
            client.connect(options);
            if (callback != null) {
                callback.onConnected();
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onDisconnected();
            }
        }
    }

    private void _publish(String topic, byte[] payload) {
        if (isConnected()) {
            try {
                // QoS 0 and not retained; a send failure is swallowed without a callback.
                client.publish(topic, payload, 0, false);
            } catch (MqttException e) {
            }

        }
    }

    private void _subscribe(String topic) {
        if (isConnected()) {
            try {
                // A failed subscription is reported through onUnsubscribe for the same topic.
                client.subscribe(topic, 0);
                if (callback != null) {
                    callback.onSubscribe(topic);
                }
            } catch (MqttException e) {
                if (callback != null) {
                    callback.onUnsubscribe(topic);
                }
            }
        }
    }

    private void _unsubscribe(String topic) {
        if (isConnected()) {
            try {
                client.unsubscribe(topic);
                if (callback != null) {
                    callback.onUnsubscribe(topic);
                }
            } catch (MqttException e) {
                if (callback != null) {
                    callback.onSubscribe(topic);
                }
            }
        }
    }

    /**
     * The locks are released first, and onDisconnected is sent before the client actually
     * disconnects. All steps share one try, so an exception skips the remaining steps, but the
     * looper still quits.
     */
    private void _release() {
        try {
            if (netWakeLock != null) {
                netWakeLock.release();
            }
            if (wifiLock != null) {
                wifiLock.release();
            }
            if (callback != null) {
                callback.onDisconnected();
            }
            if (client != null) {
                client.disconnect();
                client.close();
            }
        } catch (Exception e) {
        }
        // Quitting the looper ends the background thread; messages posted after this are never
        // handled.
        handler.getLooper().quit();
    }

    /**
     * This request is queued like the others, so publishes and subscriptions posted before it are
     * still carried out first.
     */
    public void release() {
        handler.sendEmptyMessage(MSG_WHAT_DISCONNECT);
    }

}
