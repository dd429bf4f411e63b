// Not part of the Gizwits SDK: the stand-in's own gateway simulation and test hooks, beside the GizWifiSDK and
// GizWifiDevice stand-ins. A gateway takes the frames that the app's main/ControlManager builds and answers with
// the frames that base/MyCache.sysData reads; it keeps the curtains it drives (position, night layer, angle,
// battery code, link, timers) by MAC. Tests read what the gateway received with received(), a curtain's state
// with curtain(mac), and forget everything (cloud store, SDK state, gateway) with reset().
//
// Frames taken (FB len cmd ... check FE, MAC = 6 bytes):
//   0x23 connect      FB 0F 23 MAC pass check FE            -> FB 08 24 MAC ok(1/0) check FE (ok at [9])
//   0x27 disconnect   FB 07 27 MAC check FE                 -> no answer, the link is dropped
//   0x25 one control  FB len 25 MAC cmd check FE            -> status frame of that curtain
//   0x21 list control FB len 21 n MAC*n cmd*n pass check FE -> a status frame per curtain
//   0x28 scene/timer  FB len 28 n MAC*n (02 rl rate al angle)*n pass check FE
//                     entries whose rate is a timer frame (03 ctl num id mode week h m 00 fn) -> a timer
//                     acknowledgement FB 09 22 MAC num ok(1) check FE (ok at [10]); others move the curtain
//                     and give its status frame.
//   status frame      FF 0D 26 01 alarm power pos 00 00 MAC check FE: alarm 0x70 when it reports the night
//                     layer, power = battery code (bits 0x18), pos = position.
// A motor command ends in (op 03 value): C1/CF/C2 up (position 100), 11/1F/12 down (0), 51/5F/52 pause,
// B1/BF/B2/F9/F8/FD go to value, F4 night layer to value, FA/FC/FB night layer up/down/pause, F7 angle;
// FF 78 EA night 03 day sets both layers. Moves complete at once. Checksums are the sum of the bytes from the
// command byte up to the checksum, modulo 256, leaving out the MAC count of the list frames (0x21, 0x28); a frame
// whose checksum does not hold is recorded but not worked and not answered.
package com.gizwits.gizwifisdk.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.cloud.CloudStore;

public final class GizStandIn {

    private GizStandIn() {
    }

    /** A frame written to a device: the device's did, the write's sn and the bytes. */
    public static final class Frame {
        public final String did;
        public final int sn;
        public final byte[] data;

        Frame(String did, int sn, byte[] data) {
            this.did = did;
            this.sn = sn;
            this.data = data;
        }

        /** The command byte ([2]), or -1 for a frame shorter than 3 bytes. */
        public int command() {
            return data.length > 2 ? data[2] & 0xff : -1;
        }

        /** "FB 0F 23 ..." */
        public String hex() {
            return GizStandIn.hex(data);
        }

        @Override
        public String toString() {
            return did + "#" + sn + ": " + hex();
        }
    }

    /** A curtain that a gateway drives, found by its MAC. Tests may read and change the fields. */
    public static final class Curtain {
        public final String mac;
        public int position;
        public int nightPosition;
        /** True when the last command addressed the night layer (its status then carries alarm 0x70). */
        public boolean night;
        public int angle;
        /** Battery code as the status byte carries it: 0x00, 0x08, 0x10 or 0x18. */
        public int power;
        public boolean connected;
        /** Timer frames by timer number. */
        public final Map<Integer, byte[]> timers = new LinkedHashMap<>();

        Curtain(String mac) {
            this.mac = mac;
        }
    }

    private static final List<Frame> frames = new ArrayList<>();
    private static final Map<String, Curtain> curtains = new LinkedHashMap<>();

    /** Forgets the cloud store's users and bindings, the SDK's listener/start/user/devices, and the gateway state. */
    public static void reset() {
        synchronized (GizStandIn.class) {
            frames.clear();
            curtains.clear();
        }
        CloudStore.get().reset();
        GizWifiSDK.sharedInstance().reset();
    }

    /** Every frame written to any device since the last reset, oldest first. */
    public static synchronized List<Frame> received() {
        return Collections.unmodifiableList(new ArrayList<>(frames));
    }

    /** The curtain with this MAC ("A4:C1:38:00:00:01", "a4c138000001", ...), or null if no gateway drove it yet. */
    public static synchronized Curtain curtain(String mac) {
        return curtains.get(normalizeMac(mac));
    }

    static String normalizeMac(String mac) {
        String hex = mac == null ? "" : mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }

    static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    private static String macOf(byte[] f, int off) {
        return normalizeMac(hex(Arrays.copyOfRange(f, off, off + 6)));
    }

    private static Curtain curtainAt(byte[] f, int off) {
        String mac = macOf(f, off);
        Curtain c = curtains.get(mac);
        if (c == null) {
            c = new Curtain(mac);
            curtains.put(mac, c);
        }
        return c;
    }

    /** Records a frame written to a device; a gateway works it and gives its answers (the "binary" replies). */
    static synchronized List<byte[]> deviceReceived(GizWifiDevice device, byte[] f, int sn, boolean gateway) {
        frames.add(new Frame(device.getDid(), sn, f));
        List<byte[]> replies = new ArrayList<>();
        int n = f.length;
        if (!gateway || n < 5 || (f[0] & 0xff) != 0xFB || (f[n - 1] & 0xff) != 0xFE) {
            return replies;
        }
        int end = n - 2; // index of the checksum
        int cmd = f[2] & 0xff;
        int sum = cmd;
        for (int i = cmd == 0x21 || cmd == 0x28 ? 4 : 3; i < end; i++) {
            sum += f[i] & 0xff;
        }
        if ((sum & 0xff) != (f[end] & 0xff)) {
            return replies;
        }
        switch (cmd) {
            case 0x23: {
                if (end < 9) {
                    break;
                }
                Curtain c = curtainAt(f, 3);
                boolean ok = !c.mac.equals("00:00:00:00:00:00");
                c.connected = ok;
                replies.add(frame(0xFB, 0x24, Arrays.copyOfRange(f, 3, 9), new byte[]{(byte) (ok ? 1 : 0)}));
                break;
            }
            case 0x27: {
                if (end < 9) {
                    break;
                }
                curtainAt(f, 3).connected = false;
                break;
            }
            case 0x25: {
                if (end < 9) {
                    break;
                }
                Curtain c = curtainAt(f, 3);
                apply(c, Arrays.copyOfRange(f, 9, end));
                replies.add(status(c));
                break;
            }
            case 0x21: {
                int count = n > 3 ? f[3] & 0xff : 0;
                int dataStart = 4 + 6 * count;
                if (count == 0 || dataStart > end) {
                    break;
                }
                byte[] region = Arrays.copyOfRange(f, dataStart, end);
                int d = chunkLength(region, count);
                for (int i = 0; i < count; i++) {
                    Curtain c = curtainAt(f, 4 + 6 * i);
                    if (d > 0) {
                        apply(c, Arrays.copyOfRange(region, i * d, (i + 1) * d));
                    }
                    replies.add(status(c));
                }
                break;
            }
            case 0x28: {
                int count = n > 3 ? f[3] & 0xff : 0;
                int p = 4 + 6 * count;
                if (count == 0 || p > end) {
                    break;
                }
                for (int i = 0; i < count; i++) {
                    if (p + 2 > end || f[p] != 0x02) {
                        break;
                    }
                    int rl = f[p + 1] & 0xff;
                    if (p + 2 + rl + 1 > end) {
                        break;
                    }
                    byte[] rate = Arrays.copyOfRange(f, p + 2, p + 2 + rl);
                    int al = f[p + 2 + rl] & 0xff;
                    if (p + 3 + rl + al > end) {
                        break;
                    }
                    byte[] angle = Arrays.copyOfRange(f, p + 3 + rl, p + 3 + rl + al);
                    p = p + 3 + rl + al;
                    Curtain c = curtainAt(f, 4 + 6 * i);
                    int t = rate.length - 10;
                    if (t >= 0 && rate[t] == 0x03) {
                        int control = rate[t + 1] & 0xff;
                        int number = rate[t + 2] & 0xff;
                        if (control == 1) {
                            c.timers.remove(number);
                        } else {
                            c.timers.put(number, Arrays.copyOfRange(rate, t, rate.length));
                        }
                        replies.add(frame(0xFB, 0x22, Arrays.copyOfRange(f, 4 + 6 * i, 10 + 6 * i),
                                new byte[]{(byte) number, 1}));
                    } else {
                        apply(c, rate);
                        apply(c, angle);
                        replies.add(status(c));
                    }
                }
                break;
            }
            default:
                break;
        }
        return replies;
    }

    /**
     * The length of one command in a list frame's data (n equal commands followed by the pass data): the
     * shortest length whose n chunks are equal and end in (op 03 value); 0 when there is none.
     */
    private static int chunkLength(byte[] region, int count) {
        for (int d = 3; d * count <= region.length; d++) {
            if (region[d - 2] != 0x03) {
                continue;
            }
            boolean same = true;
            for (int i = 1; i < count && same; i++) {
                for (int k = 0; k < d; k++) {
                    if (region[i * d + k] != region[k]) {
                        same = false;
                        break;
                    }
                }
            }
            if (same) {
                return d;
            }
        }
        return 0;
    }

    /** Works one curtain command (see the file's comment); other frames (pass, time, version) move nothing. */
    private static void apply(Curtain c, byte[] cmd) {
        int n = cmd.length;
        if (n == 1 && (cmd[0] & 0xff) == 0xFE) { // reset
            c.timers.clear();
            return;
        }
        if (n == 7 && (cmd[0] & 0xff) == 0xFF && (cmd[1] & 0xff) == 0x78 && (cmd[2] & 0xff) == 0xEA) {
            c.nightPosition = cmd[3] & 0xff;
            c.position = cmd[6] & 0xff;
            c.night = false;
            return;
        }
        if (n < 3 || cmd[n - 2] != 0x03) {
            return;
        }
        if (n > 3 && (cmd[0] == 0x01 || cmd[0] == 0x02 || cmd[0] == 0x03)) { // pass, time, timer frames
            return;
        }
        int op = cmd[n - 3] & 0xff;
        int value = cmd[n - 1] & 0xff;
        switch (op) {
            case 0xC1:
            case 0xCF:
            case 0xC2:
                c.night = false;
                c.position = 100;
                break;
            case 0x11:
            case 0x1F:
            case 0x12:
                c.night = false;
                c.position = 0;
                break;
            case 0x51:
            case 0x5F:
            case 0x52:
                c.night = false;
                break;
            case 0xB1:
            case 0xBF:
            case 0xB2:
            case 0xF9:
            case 0xF8:
            case 0xFD:
                c.night = false;
                c.position = value;
                break;
            case 0xF4:
                c.night = true;
                c.nightPosition = value;
                break;
            case 0xFA:
                c.night = true;
                c.nightPosition = 100;
                break;
            case 0xFC:
                c.night = true;
                c.nightPosition = 0;
                break;
            case 0xFB:
                c.night = true;
                break;
            case 0xF7:
                c.angle = value;
                break;
            default:
                break;
        }
    }

    private static byte[] status(Curtain c) {
        byte[] macBytes = macBytes(c.mac);
        byte[] body = new byte[]{0x01, (byte) (c.night ? 0x70 : 0x00), (byte) (c.power & 0x18),
                (byte) (c.night ? c.nightPosition : c.position), 0x00, 0x00};
        byte[] all = new byte[body.length + macBytes.length];
        System.arraycopy(body, 0, all, 0, body.length);
        System.arraycopy(macBytes, 0, all, body.length, macBytes.length);
        return frame(0xFF, 0x26, all, new byte[0]);
    }

    private static byte[] macBytes(String mac) {
        String hex = mac.replace(":", "");
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** head len cmd a b check FE, len = 1 + a.length + b.length, check = (cmd + a + b) mod 256. */
    private static byte[] frame(int head, int cmd, byte[] a, byte[] b) {
        byte[] f = new byte[3 + a.length + b.length + 2];
        f[0] = (byte) head;
        f[1] = (byte) (1 + a.length + b.length);
        f[2] = (byte) cmd;
        System.arraycopy(a, 0, f, 3, a.length);
        System.arraycopy(b, 0, f, 3 + a.length, b.length);
        int sum = 0;
        for (int i = 2; i < f.length - 2; i++) {
            sum += f[i] & 0xff;
        }
        f[f.length - 2] = (byte) sum;
        f[f.length - 1] = (byte) 0xFE;
        return f;
    }
}
