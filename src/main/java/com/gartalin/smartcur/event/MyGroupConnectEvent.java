package com.gartalin.smartcur.event;

/**
 * 分组
 */
public class MyGroupConnectEvent {
}
