package com.gartalin.mesh;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Firmware update packets, in the form that OTAActivity writes and closes with its end packet
 * (02 FF, the last packet index and its complement, CRC).
 */
public class MeshCommon {

    private static final int DATA_SIZE = 16;

    /**
     * Splits the firmware image into 20-byte packets: the packet index (2 bytes, low byte first), 16 bytes
     * of the image (the last packet padded with 0xFF) and the CRC-16 of those 18 bytes (initial 0xFFFF,
     * reflected polynomial 0xA001, low byte first; the same CRC as OTAActivity's end packet).
     */
    public static List<byte[]> pktFirmware(byte[] firmware) {
        List<byte[]> packets = new ArrayList<>();
        for (int offset = 0, index = 0; offset < firmware.length; offset += DATA_SIZE, index++) {
            byte[] packet = new byte[DATA_SIZE + 4];
            Arrays.fill(packet, 2, 2 + DATA_SIZE, (byte) 0xFF);
            packet[0] = (byte) (index & 0xFF);
            packet[1] = (byte) (index >> 8 & 0xFF);
            System.arraycopy(firmware, offset, packet, 2, Math.min(DATA_SIZE, firmware.length - offset));
            int crc = crc16(packet, DATA_SIZE + 2);
            packet[DATA_SIZE + 2] = (byte) (crc & 0xFF);
            packet[DATA_SIZE + 3] = (byte) (crc >> 8 & 0xFF);
            packets.add(packet);
        }
        return packets;
    }

    private static int crc16(byte[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
