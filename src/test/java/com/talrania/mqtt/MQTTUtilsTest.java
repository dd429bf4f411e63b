/*
 * Runs MQTTUtils against a broker on this machine. The status callback records the connect,
 * disconnect, subscribe and message events in a list that the test waits on. The calls must go in
 * order: connect and wait, subscribe and wait, then publish to that same topic, so that the client
 * receives its own message. release in finally frees the client even when a wait fails. The second
 * test only creates MqttService, binds it and destroys it, with no connect.
 */
package com.talrania.mqtt;

import static com.gartalin.smartcur.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** The MQTT client against the broker on this machine (smartcur.mqtt.ws, set by the build), and MqttService before any connect. */
@RunWith(RobolectricTestRunner.class)
public class MQTTUtilsTest {

    @Test
    public void refusesAnEmptyTokenThenConnectsSubscribesAndReceivesItsOwnMessage() {
        // A CopyOnWriteArrayList, so the client's callback threads can add events while the test
        // thread reads them.
        List<String> events = new CopyOnWriteArrayList<>();
        MQTTUtils mqtt = new MQTTUtils(RuntimeEnvironment.getApplication());
        mqtt.setStatusCallback(new StatusCallback() {
            public void onStartConnecting() {
            }

            public void onConnected() {
                events.add("connected");
            }

            public void onDisconnected() {
                events.add("disconnected");
            }

            public void onMessage(String topic, byte[] payload) {
                events.add(topic + " " + new String(payload, StandardCharsets.UTF_8));
            }

            public void onPublish() {
            }

            public void onSubscribe(String topic) {
                events.add("subscribed " + topic);
            }

            public void onUnsubscribe(String topic) {
            }
        });
        // A random topic keeps messages from other runs on the same broker out of this test.
        String topic = "smartcur/test/" + UUID.randomUUID();
        try {
            // an empty token ends as a failed connect; a real one then connects
            mqtt.connect("");
            waitFor("the failed connect", () -> events.contains("disconnected"));
            // Cleared so that the next wait sees only the second connect's events.
            events.clear();
            mqtt.connect("token-" + UUID.randomUUID());
            // Waits for either outcome, so a refused connect fails at the assert below and shows
            // which event came first.
            waitFor("the connection", () -> events.contains("connected") || events.contains("disconnected"));
            assertEquals("connected", events.get(0));
            mqtt.subscribe(topic);
            waitFor("the subscription", () -> events.contains("subscribed " + topic));
            mqtt.publish(topic, "hello".getBytes(StandardCharsets.UTF_8));
            waitFor("its own message", () -> events.contains(topic + " hello"));
        } finally {
            mqtt.release();
        }
    }

    @Test
    public void aServiceBoundAndDestroyedBeforeAnyConnectReportsNotConnected() {
        ServiceController<MqttService> service = Robolectric.buildService(MqttService.class).create();
        // onBind is called directly, so the binder exists while no client has ever connected.
        MqttService.MyBinder binder = (MqttService.MyBinder) service.get().onBind(new Intent());
        assertFalse(binder.isConnected());
        service.destroy();
    }
}
