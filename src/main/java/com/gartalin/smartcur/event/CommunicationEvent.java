/*
 * Decides whether any link is usable: the event counts as ready if there is at least one enabled
 * gateway code, or if TCP or BLE is connected.
 */
package com.gartalin.smartcur.event;

import java.util.List;

public class CommunicationEvent {
    public List<String> enableGatewayCode;
    public boolean isBleConnected;
    public boolean isTcpConnected;

    public boolean isReady(){
        boolean isReady=false;
        if (enableGatewayCode != null && enableGatewayCode.size() > 0){
            isReady = true;
        }

        if (isTcpConnected)
            isReady=true;

        if (isBleConnected)
            isReady=true;

        return isReady;
    }
}
