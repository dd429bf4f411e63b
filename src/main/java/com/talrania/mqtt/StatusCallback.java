/*
 * Listener through which the MQTT wrappers report connection state, messages, deliveries and
 * subscription results.
 */
package com.talrania.mqtt;

public interface StatusCallback {

    void onStartConnecting();

    void onConnected();

    void onDisconnected();

    void onMessage(String topic, byte[] payload);

    void onPublish();

    void onSubscribe(String topic);

    void onUnsubscribe(String topic);
}
