// Stand-in for the Wi-Fi gateway's firmware-update peer (a device on the local network, not a library), as
// HubOtaActivity talks to it: the gateway listens on UDP port 55550; a {"scan":...} datagram gets the answer
// {"dev_info":{"remark":<its MAC>,"version":<its firmware version>,"ip":<its address>}} sent back to the sender;
// an {"upgrade":{"user","passwd","ip","port"}} datagram with the right account makes it connect to ip:port over
// TCP and fetch the firmware in the form the app serves it (8 zero bytes and the image length, low byte first;
// the image; the byte sum of the image, low byte first). A complete image with the right sum is flashed: the
// gateway reports {"progress":"<percent>"} on the same connection up to 100 and closes it; a broken download is
// dropped without a report. Runs on 127.0.0.1; tests start one, read what it holds and close it.
package standin.gateway;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HubOtaPeer implements AutoCloseable {

    public static final int PORT = 55550;
    static final String USER = "admin";
    static final String PASSWORD = "123456";
    /** Flashing reports in these steps, this far apart. */
    private static final int[] STEPS = {10, 40, 70, 100};
    private static final long STEP_MS = 200;
    private static final long CONNECT_TRIES = 50;

    public final String mac;
    private volatile String version;
    private final DatagramSocket udp;
    private final Thread listener;
    /** Every datagram received, as text. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The progress reported so far. */
    public final List<Integer> reported = new CopyOnWriteArrayList<>();
    /** The image fetched by the last update, or null. */
    private volatile byte[] firmware;
    private volatile boolean updated;

    private HubOtaPeer(String mac, String version) throws SocketException {
        this.mac = mac;
        this.version = version;
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        listener = new Thread(this::listen, "hub-ota-peer");
        listener.setDaemon(true);
        listener.start();
    }

    /** A gateway with this MAC ("A4:C1:38:00:00:01") and firmware version ("1.0.8") on 127.0.0.1. */
    public static HubOtaPeer start(String mac, String version) {
        try {
            return new HubOtaPeer(mac, version);
        } catch (SocketException e) {
            throw new IllegalStateException("UDP port " + PORT + " is taken", e);
        }
    }

    public String version() {
        return version;
    }

    public byte[] firmware() {
        byte[] image = firmware;
        return image == null ? null : image.clone();
    }

    /** True once a fetched image has been flashed to the end. */
    public boolean isUpdated() {
        return updated;
    }

    private void listen() {
        byte[] buffer = new byte[4096];
        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
            } catch (IOException e) {
                return;
            }
            String text = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
            requests.add(text);
            try {
                JSONObject request = new JSONObject(text);
                if (request.has("scan")) {
                    JSONObject info = new JSONObject();
                    info.put("remark", mac);
                    info.put("version", version);
                    info.put("ip", InetAddress.getLoopbackAddress().getHostAddress());
                    byte[] answer = new JSONObject().put("dev_info", info).toString().getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                } else if (request.has("upgrade")) {
                    JSONObject upgrade = request.getJSONObject("upgrade");
                    if (USER.equals(upgrade.optString("user")) && PASSWORD.equals(upgrade.optString("passwd"))) {
                        final String ip = upgrade.getString("ip");
                        final int port = upgrade.getInt("port");
                        Thread fetch = new Thread(() -> update(ip, port), "hub-ota-fetch");
                        fetch.setDaemon(true);
                        fetch.start();
                    }
                }
            } catch (JSONException | IOException e) {
                // not a request of this gateway
            }
        }
    }

    /** Connects to the app's server (it may still be opening), fetches the image and flashes it. */
    private void update(String ip, int port) {
        Socket socket = null;
        for (int i = 0; i < CONNECT_TRIES && socket == null && !udp.isClosed(); i++) {
            try {
                socket = new Socket(ip, port);
            } catch (IOException e) {
                sleep(100);
            }
        }
        if (socket == null) {
            return;
        }
        try (Socket link = socket) {
            link.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(link.getInputStream());
            byte[] header = new byte[12];
            in.readFully(header);
            int length = littleEndian(header, 8);
            byte[] image = new byte[length];
            in.readFully(image);
            byte[] sum = new byte[4];
            in.readFully(sum);
            int expected = 0;
            for (byte b : image) {
                expected += b & 0xFF;
            }
            if (littleEndian(sum, 0) != expected) {
                return;
            }
            firmware = image;
            OutputStream out = link.getOutputStream();
            for (int step : STEPS) {
                sleep(STEP_MS);
                out.write(new JSONObject().put("progress", String.valueOf(step)).toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
                reported.add(step);
            }
            updated = true;
        } catch (IOException | JSONException e) {
            // the download broke off: the gateway keeps its firmware
        }
    }

    private static int littleEndian(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8 | (bytes[offset + 2] & 0xFF) << 16
                | (bytes[offset + 3] & 0xFF) << 24;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        udp.close();
        try {
            listener.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
