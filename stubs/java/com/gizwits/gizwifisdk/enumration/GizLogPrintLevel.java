// Stand-in for the Gizwits SDK's log level enum (not served by any registry): the level the app passes to setLogLevel.
package com.gizwits.gizwifisdk.enumration;

public enum GizLogPrintLevel {
    GizLogPrintI
}
