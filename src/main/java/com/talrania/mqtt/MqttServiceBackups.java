/*
 * Unbound service that connects to a fixed broker with fixed credentials and a fixed client id,
 * then logs what arrives on one topic. onCreate builds the client, makes a main-thread handler and
 * starts a check every 10 seconds that opens a connect thread while the client is disconnected.
 * Each connect thread posts success or failure to the handler, which subscribes to the topic on
 * success. Arriving messages are posted to the handler as text and logged. onStartCommand takes
 * non-counted locks, and onDestroy releases them and shuts everything down.
 */
package com.talrania.mqtt;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.util.Log;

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
public class MqttServiceBackups extends Service {
    /**
     * Subscribed at QoS 1 after every successful connect.
     */
    private String myTopic = "test/topic";
    private MqttConnectOptions options;
    private ScheduledExecutorService scheduler;
    private MqttClient client;
    /**
     * A system property can override the broker URL; otherwise the built-in default applies.
     */
    private static final String host = System.getProperty("smartcur.mqtt.tcp", "tcp://192.168.1.184:1883");
    private static final String userName = "admin";
    private static final String passWord = "password";
    /**
     * Fixed client id, so every running copy of this service presents the same identity to the
     * broker.
     */
    private static final String clientId = "lalalalalal";

    PowerManager.WakeLock netWakeLock;
    WifiManager.WifiLock wifiLock;
    /**
     * Created with the no-argument constructor in onCreate, so it uses the main thread's looper.
     * Code 1 (message text) is posted from the callback thread, codes 2 (connected) and 3 (failed)
     * from connect threads.
     */
    private Handler handler;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it runs only when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("Gmw", "onCreate");
        // init runs before the handler exists. This is safe because messages only arrive after
        // connecting, and connecting starts only after the handler is assigned.
        init();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    Log.i("Gmw", msg.obj + "");
                } else if (msg.what == 2) {
                    Log.i("Gmw", "连接成功");
                    try {
                        // Resubscribing on each successful connect is needed because the clean
                        // session drops the subscription on every new connection.
                        client.subscribe(myTopic, 1);
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                } else if (msg.what == 3) {
                    Log.i("Gmw", "连接失败，系统正在重连");
                }
            }
        };

        startReconnect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Locks are made once and set non-reference-counted, so repeated start commands can
        // acquire them again and a single release frees each lock.
        if(netWakeLock==null||wifiLock==null){
            PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
            WifiManager wifi = (WifiManager) this.getSystemService(WIFI_SERVICE);
            netWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, MqttServiceBackups.class.getName());
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, MqttServiceBackups.class.getName());
            netWakeLock.setReferenceCounted(false);
            wifiLock.setReferenceCounted(false);
        }
        netWakeLock.acquire();
        wifiLock.acquire();

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The first check runs immediately and then every 10000 ms; each check that finds the client
     * disconnected starts another connect thread.
     */
    private void startReconnect() {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (!client.isConnected()) {
                    connect();
                }
            }
        }, 0, 10 * 1000, TimeUnit.MILLISECONDS);
    }

    //   初始化mqtt客户端
    private void init() {
        try {
            client = new MqttClient(host, clientId, new MemoryPersistence());
            // MQTT的连接设置
            options = new MqttConnectOptions();
            // 设置是否清空session
            options.setCleanSession(true);
            // 设置连接的用户名
            options.setUserName(userName);
            // 设置连接的密码
            options.setPassword(passWord.toCharArray());
            // 设置超时时间 单位为秒
            options.setConnectionTimeout(10);
            // 设置会话心跳时间 单位为秒
            options.setKeepAliveInterval(20);

            //回调
            client.setCallback(new MqttCallback() {

                @Override
                public void connectionLost(Throwable cause) {
                    Log.i("Gmw", "connectionLost");
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                    //publish后会执行到这里
                    Log.i("Gmw", "deliveryComplete");

                }

                @Override
                public void messageArrived(String topicName, MqttMessage message) throws Exception {
                    Log.i("Gmw", "messageArrived");
                    //subscribe后得到的消息会执行到这里面
                    Message msg = new Message();
                    // The text is built as the topic name, three dashes, then the message string,
                    // for the handler to log.
                    msg.what = 1;
                    msg.obj = topicName + "---" + message.toString();
                    handler.sendMessage(msg);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //连接
    private void connect() {
        // Runs the blocking connect, up to its 10 second timeout, off the scheduler thread and
        // reports the result to the handler as code 2 or 3.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    client.connect(options);
                    Message msg = new Message();
                    msg.what = 2;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 3;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("Gmw", "onDestroy");
        // The isHeld checks let this run even when onStartCommand never created or acquired the
        // locks.
        if (netWakeLock != null && netWakeLock.isHeld()) {
            netWakeLock.release();
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        // The checker stops before the disconnect so it cannot reconnect the client; close has its
        // own try, so it still runs when disconnect throws.
        try {

            scheduler.shutdown();
            client.disconnect();
        } catch (MqttException e) {
            e.printStackTrace();
        }
        try {
            client.close();
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

}
