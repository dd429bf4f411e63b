// Stand-in for the BLE curtain motors (hosts that are not rebuilt here): three simulated curtains that the
// com.clj.fastble stand-in (BleManager) finds, connects to and writes to. Each keeps its state: travel position
// (0..100, moving over time at its speed), a second ("night") position, slat angle, battery, speed, travel
// limits, password, timers, learned remotes and firmware update progress; commands from
// com.gartalin.mesh.DataCommon change it, and it answers on its status characteristic:
//   password answer  E4 11 02 01 <1 accepted | 0 refused>
//   version answer   E4 11 02 FD <6 ASCII bytes, e.g. "05.0.3">
//   status report    E4 11 02 D0 <channel: D2 main/day, 70 night> <flags> <position 0..100>
//     flags: bits 0x18 battery (0 = enough; generation 2: 0x08 middle, 0x10 low; generation 1 the other way
//     round), bit 0x02 travel limits (generation 2: set = limits set; generation 1: set = limits not set).
// Generation 1 curtains ("BOFU" names) and generation 2 curtains ("BO..88.." names) expose different GATT
// services (the same values as com.gartalin.mesh.MeshAgreement) and take DataCommon's version 1 / version 2
// password frames; both take the same control commands. Tests read and set the state through get(mac) and
// call reset() between tests.
package com.clj.fastble;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.data.BleDevice;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SimulatedCurtains {

    // The curtains' GATT tables.
    static final String SERVICE_GEN1 = "6e9c1000-3b7a-4d2e-8f51-c0a7e2b41d01";
    static final String COMMAND_GEN1 = "6e9c1001-3b7a-4d2e-8f51-c0a7e2b41d01";
    static final String STATUS_GEN1 = "6e9c1002-3b7a-4d2e-8f51-c0a7e2b41d01";
    static final String SERVICE_GEN2 = "6e9c2000-3b7a-4d2e-8f51-c0a7e2b41d01";
    static final String COMMAND_GEN2 = "6e9c2001-3b7a-4d2e-8f51-c0a7e2b41d01";
    static final String STATUS_GEN2 = "6e9c2002-3b7a-4d2e-8f51-c0a7e2b41d01";
    static final String SERVICE_OTA = "6e9cf000-3b7a-4d2e-8f51-c0a7e2b41d01";
    static final String COMMAND_OTA = "6e9cf001-3b7a-4d2e-8f51-c0a7e2b41d01";

    public static final String MAC_1 = "02:C0:7A:00:00:01";
    public static final String MAC_2 = "02:C0:7A:00:00:02";
    public static final String MAC_3 = "02:C0:7A:00:00:03";

    /** One motor step every STEP_MS; at speed 100 a step is 4 %, so a full travel takes 2.5 s. */
    private static final long STEP_MS = 100;

    private static final List<Curtain> CURTAINS = new CopyOnWriteArrayList<>();
    private static Handler handler;

    static {
        build();
    }

    private SimulatedCurtains() {
    }

    /** The curtain with this MAC (either case), or null. */
    public static Curtain get(String mac) {
        if (mac == null) {
            return null;
        }
        for (Curtain curtain : CURTAINS) {
            if (curtain.mac.equalsIgnoreCase(mac)) {
                return curtain;
            }
        }
        return null;
    }

    public static List<Curtain> all() {
        return Collections.unmodifiableList(new ArrayList<>(CURTAINS));
    }

    /**
     * Back to the factory state: the three curtains unbound, in range, unconnected, at their first positions;
     * scans and connection attempts in progress are forgotten.
     */
    public static synchronized void reset() {
        BleManager.getInstance().clearState();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        build();
    }

    private static void build() {
        List<Curtain> curtains = new ArrayList<>();
        curtains.add(new Curtain(MAC_1, "BO8888-01", 2, -48, 0, 90, "05.0.3"));
        curtains.add(new Curtain(MAC_2, "BO8888-02", 2, -60, 50, 40, "05.0.3"));
        curtains.add(new Curtain(MAC_3, "BOFU-03", 1, -71, 100, 15, "02.1.0"));
        CURTAINS.clear();
        CURTAINS.addAll(curtains);
    }

    /** The curtain if it is in range, else null. */
    static Curtain reachable(String mac) {
        Curtain curtain = get(mac);
        return curtain != null && curtain.inRange ? curtain : null;
    }

    private static Handler handler() {
        Looper main = Looper.getMainLooper();
        if (handler == null || handler.getLooper() != main) {
            handler = new Handler(main);
        }
        return handler;
    }

    public static final class Curtain {
        public final String mac;
        public final String name;
        /** 1 or 2: which password frames and GATT service it takes (DataCommon's versionType). */
        public final int generation;
        public final int rssi;

        /** Main (day) travel position, 0..100; a test may set it while the curtain stands still. */
        public volatile int position;
        /** Second (night) travel position, 0..100. */
        public volatile int nightPosition;
        /** Slat angle (last DataCommon.getAngle value). */
        public volatile int angle;
        /** Battery charge in %, reported as the flags' battery bits. */
        public volatile int battery;
        /** Travel speed in % (25, 50, 75, 100). */
        public volatile int speed = 100;
        public volatile boolean limitsSet = true;
        /** Firmware version, 6 ASCII characters. */
        public volatile String version;
        /** Every frame written to the command characteristic, as upper-case hex joined by ',' ("C1,03,01"). */
        public final List<String> received = new CopyOnWriteArrayList<>();
        /** Device clock as last set (the DataCommon.updateDeviceTime frame), or null. */
        public volatile String deviceTime;
        /** Timer frames by timer number. */
        public final Map<Integer, String> timers = new ConcurrentHashMap<>();
        public volatile boolean learning;
        /** Remote channels learned (DataCommon.getStudyDataByChannel). */
        public final List<Integer> learnedChannels = new CopyOnWriteArrayList<>();
        public volatile int remoteClears;
        /** Firmware update: 00 FF prepares and 01 FF starts it, each good packet counts, the end frame checks all. */
        public volatile boolean otaPrepared;
        public volatile boolean otaStarted;
        public volatile int otaPackets;
        public volatile int otaBadPackets;
        public volatile boolean otaFinished;

        private volatile boolean inRange = true;
        private volatile byte[] password;
        private volatile boolean nightUsed;
        private volatile int target = -1;
        private volatile int nightTarget = -1;
        private volatile boolean stepping;

        // The link, kept by BleManager; loggedIn: the link has given the right password (or set it).
        volatile boolean connected;
        volatile boolean loggedIn;
        volatile BluetoothGatt gatt;
        volatile BleDevice linkDevice;
        volatile BleGattCallback gattCallback;
        final Map<String, Object> subscriptions = new ConcurrentHashMap<>();

        Curtain(String mac, String name, int generation, int rssi, int position, int battery, String version) {
            this.mac = mac;
            this.name = name;
            this.generation = generation;
            this.rssi = rssi;
            this.position = position;
            this.nightPosition = 0;
            this.battery = battery;
            this.version = version;
        }

        public boolean isInRange() {
            return inRange;
        }

        /** Out of range: scans miss it, connecting times out, and a link that is up drops. */
        public void setInRange(boolean inRange) {
            this.inRange = inRange;
            if (!inRange && connected) {
                BleManager.getInstance().dropLink(this, false);
            }
        }

        public boolean isConnected() {
            return connected;
        }

        /** True once a password is set (bound to an account); the advertisement says so too. */
        public boolean isBound() {
            return password != null;
        }

        /** The password set on the curtain, or null. */
        public byte[] getPassword() {
            byte[] p = password;
            return p == null ? null : p.clone();
        }

        public boolean isMoving() {
            return target >= 0 || nightTarget >= 0;
        }

        /**
         * What a scan sees: the name and an advertisement record of AD structures: flags (02 01 06), the
         * manufacturer data (len FF, byte 5 of the record = 1 when bound, then 11 and the generation), and the
         * complete local name (len 09 name).
         */
        public BleDevice advertisement() {
            byte[] nameBytes = name.getBytes(Charset.forName("US-ASCII"));
            byte[] record = new byte[3 + 5 + 2 + nameBytes.length];
            int i = 0;
            record[i++] = 0x02;
            record[i++] = 0x01;
            record[i++] = 0x06;
            record[i++] = 0x04;
            record[i++] = (byte) 0xFF;
            record[i++] = (byte) (isBound() ? 1 : 0);
            record[i++] = 0x11;
            record[i++] = (byte) generation;
            record[i++] = (byte) (nameBytes.length + 1);
            record[i++] = 0x09;
            System.arraycopy(nameBytes, 0, record, i, nameBytes.length);
            return new BleDevice(mac, name, rssi, record);
        }

        // ------------------------------------------------------------------------------------------ GATT table

        private String service() {
            return generation == 1 ? SERVICE_GEN1 : SERVICE_GEN2;
        }

        private String command() {
            return generation == 1 ? COMMAND_GEN1 : COMMAND_GEN2;
        }

        private String status() {
            return generation == 1 ? STATUS_GEN1 : STATUS_GEN2;
        }

        boolean canWrite(String service, String characteristic) {
            return (service().equalsIgnoreCase(service) && command().equalsIgnoreCase(characteristic))
                    || (SERVICE_OTA.equalsIgnoreCase(service) && COMMAND_OTA.equalsIgnoreCase(characteristic));
        }

        boolean canNotify(String service, String characteristic) {
            return service().equalsIgnoreCase(service) && status().equalsIgnoreCase(characteristic);
        }

        // ------------------------------------------------------------------------------------------ writes

        /** A packet written to one of its characteristics (main thread). */
        void receive(String characteristic, byte[] data) {
            if (COMMAND_OTA.equalsIgnoreCase(characteristic)) {
                receiveFirmware(data);
                return;
            }
            received.add(hex(data));
            int n = data.length;
            if (n == 0) {
                // DataCommon.getLocation() and the other commands without bytes: the curtain reports.
                reportAll();
                return;
            }
            int b0 = data[0] & 0xFF;
            if (n == 1) {
                if (b0 == 0xFD) {
                    send(versionFrame());
                } else if (b0 == 0xFE && generation == 1) {
                    password = null;
                    timers.clear();
                } else if (b0 == 0x04) {
                    BleManager.getInstance().dropLink(this, false);
                }
                return;
            }
            if (generation == 1 && (b0 == 0x00 || b0 == 0x01)) {
                // 00 key: set the password (setNewpass); 01 key: log in (pass).
                byte[] key = Arrays.copyOfRange(data, 1, n);
                boolean ok;
                if (b0 == 0x00) {
                    ok = password == null || loggedIn;
                    if (ok) {
                        password = key;
                    }
                } else {
                    ok = password == null || Arrays.equals(password, key);
                }
                loggedIn = ok;
                send(new byte[]{(byte) 0xE4, 0x11, 0x02, 0x01, (byte) (ok ? 1 : 0)});
                return;
            }
            if (generation == 2 && n == 6) {
                // The key alone (setpass, setNewpass and pass all send it): an unbound curtain takes it.
                boolean ok = password == null || Arrays.equals(password, data);
                if (password == null) {
                    password = data.clone();
                }
                loggedIn = ok;
                send(new byte[]{(byte) 0xE4, 0x11, 0x02, 0x01, (byte) (ok ? 1 : 0)});
                return;
            }
            if (b0 == 0x02 && n >= 7) {
                deviceTime = hex(data);
                return;
            }
            if (b0 == 0x03 && n == 3) {
                timers.remove(data[2] & 0xFF);
                return;
            }
            if (b0 == 0x03 && n == 10) {
                timers.put(data[2] & 0xFF, hex(data));
                return;
            }
            if (b0 == 0xFF) {
                receiveExtended(data);
                return;
            }
            if (n >= 3 && data[n - 2] == 0x03) {
                command(data[n - 3] & 0xFF, data[n - 1] & 0xFF);
            }
            // Anything else is not a command of this curtain and is left alone.
        }

        private void receiveExtended(byte[] data) {
            int n = data.length;
            if (n == 7 && (data[1] & 0xFF) == 0x78 && (data[2] & 0xFF) == 0xEA) {
                // FF 78 EA night FE 03 day (DataCommon.getMoreRiAndNightPosData)
                moveNight(data[3] & 0xFF);
                move(data[6] & 0xFF);
                return;
            }
            if (n == 7 && data[1] == 1 && data[2] == 1 && data[3] == 1 && data[4] == 1 && data[5] == 1 && data[6] == 1) {
                // DataCommon.getSettingContextData: the travel limits are stored.
                limitsSet = true;
                reportAll();
                return;
            }
            if (n >= 5 && (data[n - 3] & 0xFF) == 0x42 && data[n - 2] == 0x03) {
                // FF addr uuid channel 42 03 01 (DataCommon.getStudyDataByChannel)
                learnedChannels.add(data[n - 4] & 0xFF);
                learning = false;
                reportAll();
            }
        }

        private void command(int code, int arg) {
            switch (code) {
                case 0xC1:
                case 0xC2:
                case 0xCF:
                    move(100);
                    break;
                case 0x11:
                case 0x12:
                case 0x1F:
                    move(0);
                    break;
                case 0x51:
                case 0x52:
                case 0x5F:
                    stop(false);
                    break;
                case 0xB1:
                case 0xB2:
                case 0xBF:
                case 0xF8:
                case 0xF9:
                    move(arg);
                    break;
                case 0xF4:
                    moveNight(arg);
                    break;
                case 0xFD:
                    moveNight(arg);
                    move(arg);
                    break;
                case 0xFA:
                    moveNight(100);
                    move(100);
                    break;
                case 0xFC:
                    moveNight(0);
                    move(0);
                    break;
                case 0xFB:
                    stop(true);
                    break;
                case 0xF7:
                    angle = arg;
                    reportAll();
                    break;
                case 0xF0:
                case 0xF1:
                case 0xF2:
                case 0xF3:
                    speed = 100 - 25 * (code - 0xF0);
                    reportAll();
                    break;
                case 0xA1:
                case 0xA2:
                    learnedChannels.clear();
                    remoteClears++;
                    reportAll();
                    break;
                case 0x61:
                case 0x62:
                    learning = true;
                    reportAll();
                    break;
                default:
                    break;
            }
        }

        // ------------------------------------------------------------------------------------------ motion

        private void move(int to) {
            to = Math.max(0, Math.min(100, to));
            if (to == position) {
                target = -1;
                send(statusFrame(0xD2, position));
                return;
            }
            target = to;
            startStepping();
        }

        private void moveNight(int to) {
            nightUsed = true;
            to = Math.max(0, Math.min(100, to));
            if (to == nightPosition) {
                nightTarget = -1;
                send(statusFrame(0x70, nightPosition));
                return;
            }
            nightTarget = to;
            startStepping();
        }

        private void stop(boolean night) {
            target = -1;
            send(statusFrame(0xD2, position));
            if (night) {
                nightTarget = -1;
                send(statusFrame(0x70, nightPosition));
            }
        }

        private void startStepping() {
            if (stepping) {
                return;
            }
            stepping = true;
            handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!CURTAINS.contains(Curtain.this)) {
                        stepping = false;
                        return;
                    }
                    int step = Math.max(1, speed / 25);
                    if (target >= 0) {
                        position = stepTowards(position, target, step);
                        if (position == target) {
                            target = -1;
                            send(statusFrame(0xD2, position));
                        }
                    }
                    if (nightTarget >= 0) {
                        nightPosition = stepTowards(nightPosition, nightTarget, step);
                        if (nightPosition == nightTarget) {
                            nightTarget = -1;
                            send(statusFrame(0x70, nightPosition));
                        }
                    }
                    if (target >= 0 || nightTarget >= 0) {
                        handler().postDelayed(this, STEP_MS);
                    } else {
                        stepping = false;
                    }
                }
            }, STEP_MS);
        }

        private static int stepTowards(int from, int to, int step) {
            return from < to ? Math.min(to, from + step) : Math.max(to, from - step);
        }

        // ------------------------------------------------------------------------------------------ answers

        private void reportAll() {
            send(statusFrame(0xD2, position));
            if (nightUsed) {
                send(statusFrame(0x70, nightPosition));
            }
        }

        private byte[] statusFrame(int channel, int pos) {
            return new byte[]{(byte) 0xE4, 0x11, 0x02, (byte) 0xD0, (byte) channel, (byte) flags(), (byte) pos};
        }

        private int flags() {
            int middle = generation == 2 ? 0x08 : 0x10;
            int low = generation == 2 ? 0x10 : 0x08;
            int charge = battery >= 60 ? 0 : battery >= 25 ? middle : low;
            boolean bit = generation == 2 ? limitsSet : !limitsSet;
            return charge | (bit ? 0x02 : 0);
        }

        private byte[] versionFrame() {
            byte[] frame = new byte[10];
            frame[0] = (byte) 0xE4;
            frame[1] = 0x11;
            frame[2] = 0x02;
            frame[3] = (byte) 0xFD;
            byte[] text = version.getBytes(Charset.forName("US-ASCII"));
            for (int i = 0; i < 6; i++) {
                frame[4 + i] = i < text.length ? text[i] : (byte) '0';
            }
            return frame;
        }

        private void send(byte[] frame) {
            BleManager.getInstance().deliver(this, status(), frame);
        }

        // ------------------------------------------------------------------------------------------ firmware

        private void receiveFirmware(byte[] data) {
            int n = data.length;
            if (n == 2 && (data[1] & 0xFF) == 0xFF && (data[0] == 0x00 || data[0] == 0x01)) {
                // 00 FF prepares a new update, 01 FF starts the prepared one.
                if (data[0] == 0x00) {
                    otaPrepared = true;
                    otaStarted = false;
                    otaPackets = 0;
                    otaBadPackets = 0;
                    otaFinished = false;
                } else {
                    otaStarted = otaPrepared;
                }
                return;
            }
            boolean crcOk = n >= 2 && crc16(data, n - 2) == ((data[n - 2] & 0xFF) | (data[n - 1] & 0xFF) << 8);
            if (n == 20) {
                int index = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
                if (crcOk && index == otaPackets) {
                    otaPackets++;
                } else {
                    otaBadPackets++;
                }
                return;
            }
            if (n == 8 && data[0] == 0x02 && (data[1] & 0xFF) == 0xFF) {
                int total = (data[2] & 0xFF) | (data[3] & 0xFF) << 8;
                int check = (data[4] & 0xFF) | (data[5] & 0xFF) << 8;
                otaFinished = crcOk && (total ^ 0xFFFF) == check && total == otaPackets - 1 && otaBadPackets == 0;
                return;
            }
            otaBadPackets++;
        }

        /** CRC-16 (initial 0xFFFF, reflected polynomial 0xA001) over the first len bytes. */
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

        private static String hex(byte[] data) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < data.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(String.format("%02X", data[i] & 0xFF));
            }
            return sb.toString();
        }

        @Override
        public String toString() {
            return name + " " + mac + " at " + position + "%";
        }
    }
}
