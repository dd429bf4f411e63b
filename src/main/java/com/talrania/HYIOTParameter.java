/*
 * Supplies the cloud's HTTP base URL, the user and device template names and the MQTT hosts. Each
 * URL and host can be overridden by a JVM system property, falling back to a built-in default.
 */
package com.talrania;

/**
 * HYIoT云的参数：API地址、用户与设备模板、MQTT服务器
 */
public class HYIOTParameter {

    public static String getHttpServiceUrl() {
        // HyIotClient uses this as Retrofit's base URL, so it must end with a slash.
        return System.getProperty("smartcur.hyiot.url", "https://api.hyiot.example/");
    }

    public static String getTemplateUser() {
        return "smartcur_user";
    }

    public static String getTemplateDevice() {
        return "smartcur_curtain";
    }

    /**
     * MQTT over WebSocket，与MqttService同一服务器
     */
    public static String getMqttServiceUrl() {
        return System.getProperty("smartcur.mqtt.ws", "ws://mqtt-broker.example:1884");
    }

    /**
     * 网关连接的MQTT服务器主机（端口1883由调用者拼接）
     */
    public static String getBrokerUrl() {
        return System.getProperty("smartcur.mqtt.host", "mqtt-broker.example");
    }
}
