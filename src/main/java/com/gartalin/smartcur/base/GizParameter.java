/*
 * Holds the cloud API region as a mutable static and turns it into the base URL for requests,
 * reading the current region on each getHttpServiceUrl call.
 */
package com.gartalin.smartcur.base;

/**
 * 功     能：机智云OpenAPI基础参数类
 */

public class GizParameter {
    /**
     * 机智云API访问服务器的地区
     */
    public static ServerArea serverArea = ServerArea.US;

    /**
     * 当前服务器区域
     */
    public enum ServerArea {
        US,
        CN,
        EUROP,
    }

    /**
     * 根据服务器区域AREA 转化成API接口域名
     *
     * @return url
     */
    public static String getHttpServiceUrl() {
        String serviceUrl;
        // CN and EUROP get their own hosts; US falls to the default branch.
        switch (GizParameter.serverArea) {
            case CN:
                serviceUrl = "https://api.gizwits.com/app/";
                break;
            case EUROP:
                serviceUrl = "https://euapi.gizwits.com/app/";
                break;
            default:
                serviceUrl = "https://usapi.gizwits.com/app/";
                break;
        }
        // When set, the system property "smartcur.giz.url" overrides the region-based URL.
        return System.getProperty("smartcur.giz.url", serviceUrl);
    }
}
