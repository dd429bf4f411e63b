package com.gartalin.smartcur.main.DeviceList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.StandIns;
import com.gartalin.smartcur.main.NavActivity;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.gartalin.smartcur.setting.Curtains;
import com.gartalin.smartcur.weight.ProgressFragment;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import standin.cloud.CloudStore;
import standin.gateway.HubOtaPeer;

/** A gateway's firmware update over the local network, from its device settings. */
@RunWith(RobolectricTestRunner.class)
public class HubOtaActivityTest {

    /**
     * Colon form as the app stores it; the binding gets it as lower-case hex without colons,
     * "a4c138000001".
     */
    private static final String GATEWAY_MAC = "A4:C1:38:00:00:01";

    private HubOtaPeer peer;

    @Before
    public void setUp() throws Exception {
        StandIns.reset(true);
        // the phone on a Wi-Fi network: its address, which the update request names, and the network's lease
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        DhcpInfo lease = new DhcpInfo();
        lease.ipAddress = 0x0100007F;
        lease.netmask = 0x000000FF;
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(wifi);
        shadowOf(wifiManager).setDhcpInfo(lease);
    }

    @After
    public void tearDown() {
        Curtains.closeAll();
        // Each test starts its own peer; the check keeps tearDown from failing when none was set.
        if (peer != null) {
            peer.close();
        }
    }

    /** The gateway bound to the account, its device settings open and the update screen opened from there. */
    private HubOtaActivity openHubOta() {
        // Bound under the gateway product key, so login stores it as this account's gateway.
        CloudStore.get().bind(CloudStore.uidOf(Curtains.EMAIL), NavActivity.GATEWAKEY,
                GATEWAY_MAC.replace(":", "").toLowerCase(), "Hub");
        NavActivity nav = Curtains.opened(StandIns.login(Curtains.EMAIL, Curtains.PASSWORD));
        // The settings screen needs the did that the login sync writes into the gateway's row.
        StandIns.waitFor("the gateway stored", () -> gateway() != null);
        // Drains every intent the main screen started, so the next started screen is the settings
        // screen opened below.
        while (shadowOf(nav).getNextStartedActivity() != null) {
            // the first run's add-a-curtain screen
        }
        // Opens the settings directly with the stored did and the colon MAC instead of through the
        // drawer.
        DeviceSettingActivity.start(nav, gateway().did, GATEWAY_MAC);
        DeviceSettingActivity settings = Curtains.opened(StandIns.next(nav, DeviceSettingActivity.class));
        StandIns.click(settings, R.id.hubota);
        return Curtains.opened(StandIns.next(settings, HubOtaActivity.class));
    }

    /**
     * Matched by MAC and by the account's email; null until the login sync has written the row.
     */
    private static Device gateway() {
        return SQLite.select().from(Device.class).where(Device_Table.device_mac.eq(GATEWAY_MAC))
                .and(Device_Table.user_email.eq(Curtains.EMAIL)).querySingle();
    }

    @Test
    public void updateRunsToItsEnd() throws Exception {
        // The peer answers as this gateway, reporting version 1.0.8.
        peer = HubOtaPeer.start(GATEWAY_MAC, "1.0.8");
        HubOtaActivity hub = openHubOta();
        TextView version = hub.findViewById(R.id.tx_version);
        // The version view shows only once the screen has read the gateway's answer.
        StandIns.waitFor("the gateway's version", version::isShown);
        assertEquals(hub.getString(R.string.curversion, "1.0.8"), version.getText().toString());
        TextView upgrade = hub.findViewById(R.id.upgrade_btn);
        assertEquals(hub.getString(R.string.update), upgrade.getText().toString());

        StandIns.click(upgrade);
        // Taken while the progress dialog is up; the view keeps its last text after the screen
        // finishes.
        TextView percent = progressPercent(hub);
        StandIns.waitFor("the update finished", hub::isFinishing);
        assertEquals("100%", percent.getText().toString());
        assertEquals(hub.getString(R.string.hubupdatesuccess), ShadowToast.getTextOfLatestToast());
        assertTrue(peer.isUpdated());
        // The peer reported 10, 40, 70 and 100 percent in that order.
        assertEquals(Arrays.asList(10, 40, 70, 100), peer.reported);
        // The firmware the peer received must match the app's asset ota114.bin byte for byte.
        assertArrayEquals(asset(hub, "ota114.bin"), peer.firmware());
    }

    @Test
    public void gatewayWithAnotherMacIsIgnored() {
        // This peer answers with a MAC other than the gateway's.
        peer = HubOtaPeer.start("A4:C1:38:00:00:99", "1.0.8");
        HubOtaActivity hub = openHubOta();

        // Four requests answered and the screen still inside its receive method means the wrong
        // answers were not accepted.
        StandIns.waitFor("the gateway's answers", () -> peer.requests.size() == 4 && waitingForTheGateway());
        // Lets any handling of those answers reach the views before they are checked.
        StandIns.idle(100);
        // The first request is a scan, with "scan" as a quoted JSON string.
        assertTrue(peer.requests.get(0).contains("\"scan\""));
        assertEquals(View.GONE, hub.findViewById(R.id.tx_version).getVisibility());
        assertFalse(hub.findViewById(R.id.upgrade_btn).isEnabled());
        assertEquals(hub.getString(R.string.checkersion),
                ((TextView) hub.findViewById(R.id.upgrade_btn)).getText().toString());
    }

    @Test
    public void gatewayAnsweringAfterAnotherHubIsFound() throws Exception {
        peer = HubOtaPeer.start("A4:C1:38:00:00:99", "1.0.8");
        HubOtaActivity hub = openHubOta();
        // The other hub answers the first four requests before the gateway answers.
        StandIns.waitFor("the other hub's answers", () -> peer.requests.size() == 4);

        // then the gateway itself answers the scan
        byte[] answer = ("{\"dev_info\":{\"remark\":\"" + GATEWAY_MAC + "\",\"version\":\"1.0.8\",\"ip\":\"127.0.0.1\"}}").getBytes("UTF-8");
        // Sent from a throwaway socket, closed by try-with-resources, to local port 55560, where
        // the test expects the screen to hear it.
        try (DatagramSocket gateway = new DatagramSocket()) {
            gateway.send(new DatagramPacket(answer, answer.length, InetAddress.getByName("127.0.0.1"), 55560));
        }
        TextView version = hub.findViewById(R.id.tx_version);
        StandIns.waitFor("the gateway's version", version::isShown);
        assertEquals(hub.getString(R.string.curversion, "1.0.8"), version.getText().toString());
        // The update button is enabled only after the screen's own gateway answered.
        assertTrue(hub.findViewById(R.id.upgrade_btn).isEnabled());
    }

    /** The screen still listens for the answer of its own gateway. */
    private static boolean waitingForTheGateway() {
        // A snapshot of every thread's stack; true if any frame is HubOtaActivity's
        // ReceiveUDPServerSocketData, so the answer can change right after.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(HubOtaActivity.class.getName())
                        && frame.getMethodName().equals("ReceiveUDPServerSocketData")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The percentage view of the update's progress dialog. */
    private static TextView progressPercent(HubOtaActivity hub) {
        // Returns the first ProgressFragment that has a dialog and throws if none does, so call it
        // only while the progress dialog shows.
        for (Fragment fragment : hub.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ProgressFragment && ((ProgressFragment) fragment).getDialog() != null) {
                return ((ProgressFragment) fragment).getDialog().findViewById(R.id.progress_fragment_percent);
            }
        }
        throw new AssertionError("no progress dialog");
    }

    private static byte[] asset(HubOtaActivity hub, String name) throws Exception {
        try (InputStream in = hub.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read returns -1 at the end of the stream, which ends the loop; each chunk is up to
            // 1024 bytes.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
