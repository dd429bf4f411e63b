/*
 * Bound Android service that offers MQTT operations through its MyBinder. onCreate takes wake and
 * Wi-Fi locks and starts a HandlerThread whose handler runs publish, subscribe and unsubscribe in
 * posting order. Binder connect rebuilds the client from the token in init, then starts a check
 * every 7 seconds that launches a connect attempt on a new thread whenever the client is
 * disconnected. Results go out through the StatusCallback field. onDestroy stops the checker,
 * releases the locks and closes the client.
 */
package com.talrania.mqtt;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.util.Log;

import com.talrania.MD5;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

@Deprecated
public class MqttService extends Service {

    private static final String TAG = "MqttService";

    /**
     * Only topic operations go through the handler; connecting is driven by the scheduler and
     * teardown by onDestroy.
     */
    private static final int MSG_WHAT_PUBLISH = 100;
    private static final int MSG_WHAT_SUBSCRIBE = 101;
    private static final int MSG_WHAT_UNSUBSCRIBE = 102;

    private static final String DATA_TOPIC = "topic";
    private static final String DATA_PAYLOAD = "payload";

    String token;

    private MqttConnectOptions options;
    /**
     * Periodic connection checker; it is replaced on each binder connect and shut down in
     * onDestroy.
     */
    private ScheduledExecutorService scheduler;
    private MqttClient client;
    StatusCallback callback;
    PowerManager.WakeLock netWakeLock;
    WifiManager.WifiLock wifiLock;
    private Handler handler;

    /**
     * One binder per service instance, returned to every caller that binds.
     */
    MyBinder myBinder = new MyBinder();

    /**
     * These methods run on the binding caller's thread; only the three topic operations are handed
     * to the handler thread.
     */
    public class MyBinder extends Binder {

        public boolean isConnected() {
            return client != null && client.isConnected();
        }

        /**
         * Calls init directly on the caller's thread, so closing the old client happens there and
         * may block.
         */
        public void setup(String token) {
            init(token);
        }

        /**
         * Always rebuilds the client, even for the same token, then restarts the reconnect loop,
         * whose first check runs at once.
         */
        public void connect(String token) {
            setup(token);
            startReconnect();
        }

        /**
         * If the client is not connected when the handler reaches this message, the publish is
         * dropped silently.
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
         * Queues a QoS 0 subscription; a failure is reported as onUnsubscribe.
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

        public void setStatusCallback(StatusCallback callback) {
            MqttService.this.callback = callback;
        }

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");

        // Locks are acquired once per service creation and released in onDestroy.
        setLock();

        HandlerThread handlerThread = new HandlerThread("serviceCalculate");
        handlerThread.start();

        // Codes other than the three topic operations are ignored.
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
                }
            }
        };
    }

    /**
     * Creates the locks on first use and acquires both; they are reference counted by default, so
     * each call here needs a matching release, and onDestroy releases each lock once.
     */
    public void setLock() {
        if (netWakeLock == null || wifiLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
            netWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, MqttService.class.getName());
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, MqttService.class.getName());
        }
        netWakeLock.acquire();
        wifiLock.acquire();
    }

    /**
     * Any earlier checker is shut down first, so only one loop runs. The new one checks at once
     * and then every 7000 ms. While the broker is down, the listener therefore hears
     * onDisconnected about every 7 seconds.
     */
    private void startReconnect() {
        if (scheduler != null) {
            scheduler.shutdown();
        }
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (!client.isConnected()) {
                    connect();
                }
            }
        }, 0, 7 * 1000, TimeUnit.MILLISECONDS);
    }

    private void init(String token) {
        this.token = token;
        // A system property can override the broker URL; otherwise the WebSocket default is used.
        String host = System.getProperty("smartcur.mqtt.ws", "ws://mqtt-broker.example:1884");
        String passWord = token;
        // The password is the raw token, the user name is the app id plus MD5.getMD5 of it, and
        // the client id puts ut/ in front of the user name.
        String userName = "YOUR_APP_ID" +
                "/" + MD5.getMD5(passWord);
        String clientId = "ut/" + userName;

        // The old client is disconnected and closed before it is replaced, and errors are ignored.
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
            client = new MqttClient(host, clientId, new MemoryPersistence());
            options = new MqttConnectOptions();
            // Non-clean session: the broker keeps this client id's subscriptions across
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
                    Log.i(TAG, "connectionLost");
                    if (callback != null) {
                        callback.onDisconnected();
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                    Log.i(TAG, "deliveryComplete");
                    if (callback != null) {
                        callback.onPublish();
                    }
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    Log.i(TAG, topic + " messageArrived:" + message.toString());
                    if (callback != null) {
                        callback.onMessage(topic, message.getPayload());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each attempt gets its own thread, so the scheduler thread never blocks on a connect that can
     * take up to 5 seconds.
     */
    private void connect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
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
        }).start();
    }

    private void _publish(String topic, byte[] payload) {
        // Concatenating the byte array logs its identity, not its contents.
        Log.d(TAG, "_publish() called with: topic = [" + topic + "], payload = [" + payload + "]");
        if (myBinder.isConnected()) {
            try {
                // QoS 0 and not retained; errors are swallowed without a callback.
                client.publish(topic, payload, 0, false);
            } catch (MqttException e) {
            }

        }
    }

    private void _subscribe(String topic) {
        if (myBinder.isConnected()) {
            try {
                client.subscribe(topic, 0);
                if (callback != null) {
                    callback.onSubscribe(topic);
                }
                Log.i("_subscribe", topic);
            } catch (MqttException e) {
                if (callback != null) {
                    callback.onUnsubscribe(topic);
                }
            }
        }
    }

    private void _unsubscribe(String topic) {
        if (myBinder.isConnected()) {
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
     * The scheduler is shut down before the client disconnects, so no later check reconnects it.
     * After the try, the handler's looper is quit, which ends its thread.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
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
            if (scheduler != null) {
                scheduler.shutdown();
            }
            if (client != null) {
                client.disconnect();
                client.close();
            }
        } catch (MqttException e) {
        }
        handler.getLooper().quit();
    }

}
