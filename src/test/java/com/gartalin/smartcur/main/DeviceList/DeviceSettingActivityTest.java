/*
 * Drives the device settings screen from the main screen's drawer and checks each change in two
 * places: the CloudStore binding and the local Device table. setUp binds two gateways and one
 * curtain under the first, then logs in and opens the drawer. It waits for the five rows: the two
 * headers, the Kitchen and both hubs. Every test therefore starts with a synced drawer. Tests open
 * a device's screen with settings(), read the database with stored() and sync the drawer again
 * with refreshUntilListed(). The screens are closed after each test.
 */
package com.gartalin.smartcur.main.DeviceList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.clj.fastble.SimulatedCurtains;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.StandIns;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.main.Drawer;
import com.gartalin.smartcur.main.NavActivity;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.gartalin.smartcur.setting.DeviceTypeActivity;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.telink.util.ArraysUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import standin.cloud.CloudStore;

/** Managing a device from the main screen's drawer: rename, type, gateway, reset, delete, gateway firmware. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeviceSettingActivityTest {

    /**
     * The two hub bindings; Kitchen is bound under hallHub, and atticHub is the target when its
     * gateway changes.
     */
    private CloudStore.Binding hallHub;
    private CloudStore.Binding atticHub;
    /**
     * The Kitchen's binding object itself; tests read its alias and remark after the app saves,
     * which the assertions expect the store to update in place.
     */
    private CloudStore.Binding kitchen;
    private NavActivity nav;

    @After
    public void closeScreens() {
        StandIns.closeScreens();
    }

    @Before
    public void setUp() {
        StandIns.reset(true);
        // With "isFirst" false, login does not start the first-run add-device screen, so the next
        // started screen is the one a test clicks.
        GlobalCache.getInstance().getSharedPreferences().edit().putBoolean("isFirst", false).commit();
        hallHub = Drawer.gateway("0a1b2c3d4e5f", "Hall hub");
        atticHub = Drawer.gateway("0a1b2c3d4e60", "Attic hub");
        // The hex MAC 02c07a000003 is SimulatedCurtains.MAC_3, so stored(MAC_3) reads this
        // curtain's row.
        kitchen = Drawer.curtain("02c07a000003", "Kitchen", 1, hallHub);
        nav = StandIns.login(Drawer.EMAIL, Drawer.PASSWORD);
        Drawer.open(nav);
        // Five rows: "Curtains", Kitchen, "Gateways", Hall hub and Attic hub.
        StandIns.waitFor("the drawer's devices", () -> Drawer.rows(nav).size() == 5);
    }

    /**
     * Clicks the drawer row whose name text matches and returns the settings screen that the click
     * started.
     */
    private DeviceSettingActivity settings(String name) {
        StandIns.click(Drawer.row(nav, name));
        return StandIns.next(nav, DeviceSettingActivity.class);
    }

    private static String text(DeviceSettingActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /**
     * Takes the latest dialog and fails unless it is showing, so call it only after the click that
     * opens one.
     */
    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("a dialog shows", dialog != null && dialog.isShowing());
        return dialog;
    }

    /**
     * DBFlow's querySingle gives null when no row has the MAC, which the delete and reset checks
     * rely on.
     */
    private static Device stored(String mac) {
        return SQLite.select().from(Device.class).where(Device_Table.device_mac.eq(mac)).querySingle();
    }

    /**
     * The row is matched in the "name MAC" form that Drawer.rows builds, for example "Bedroom
     * 02:C0:7A:00:00:03".
     */
    private void refreshUntilListed(String row) {
        nav.onRefresh();
        StandIns.waitFor(row, () -> Drawer.rows(nav).contains(row));
    }

    @Test
    public void typeAndRenameUpdateTheCloudBindingAndTheRow() {
        DeviceSettingActivity settings = settings("Kitchen");
        StandIns.click(settings, R.id.list_devicetype);
        DeviceTypeActivity types = StandIns.next(settings, DeviceTypeActivity.class);
        RecyclerView grid = types.findViewById(R.id.deviceTypeList);
        // Child index 4 is the fifth type, so the type saved below is 5.
        StandIns.click(grid.getChildAt(4)); // the fifth type
        // Robolectric does not hand a finished screen's result back by itself, so the type
        // screen's result code and intent are passed to the settings screen here.
        shadowOf(settings).receiveResult(types.getIntent(), shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
        StandIns.waitFor("the type saved", settings::isFinishing);
        assertTrue(kitchen.remark, kitchen.remark.startsWith("type:5,custom_info:"));
        assertEquals(5, stored(SimulatedCurtains.MAC_3).deviceType);

        // The screen finished after saving the type, so it is opened again from the drawer.
        settings = settings("Kitchen");
        StandIns.click(settings, R.id.list_devicename);
        ((EditText) dialog().findViewById(R.id.content_edit)).setText("Bedroom");
        StandIns.click(dialog().findViewById(R.id.ok_btn));
        StandIns.waitFor("the name saved", settings::isFinishing);
        // "name:room"; the drawer's next sync leaves the bare name
        assertTrue(kitchen.alias, kitchen.alias.startsWith("Bedroom"));
        assertEquals("Bedroom", stored(SimulatedCurtains.MAC_3).name);
        refreshUntilListed("Bedroom 02:C0:7A:00:00:03");
        // The rename kept the type 5 saved earlier in the remark.
        assertTrue(kitchen.remark, kitchen.remark.startsWith("type:5,"));
    }

    @Test
    public void changingTheGatewayRegistersTheCurtainUnderTheChosenOne() {
        DeviceSettingActivity settings = settings("Kitchen");
        assertEquals("Hall hub", text(settings, R.id.bind_gateway_name));
        StandIns.click(settings, R.id.list_gateway);
        // The chooser lists the account's hubs; position 1 is Attic hub.
        ListView hubs = ((AlertDialog) dialog()).getListView();
        assertEquals("Attic hub", hubs.getAdapter().getItem(1));
        hubs.performItemClick(hubs.getChildAt(1), 1, 1);
        // Gives the choice time to reach the gateway label before it is checked.
        StandIns.idle(100);
        assertEquals("Attic hub", text(settings, R.id.bind_gateway_name));
        StandIns.click(settings, R.id.edit);
        StandIns.waitFor("the curtain moved", settings::isFinishing);

        // The curtain is re-bound rather than edited, so its old did no longer exists in the
        // store.
        assertNull("the old binding is gone", CloudStore.get().find(kitchen.did));
        // With the old Kitchen binding gone, the two hubs come first and the re-bound curtain is
        // third in the account's bindings.
        CloudStore.Binding moved = CloudStore.get().bindings(CloudStore.uidOf(Drawer.EMAIL)).get(2);
        assertEquals("02c07a000003", moved.mac);
        assertEquals(atticHub.did, moved.gatewayDid);
        assertTrue(moved.remark, moved.remark.startsWith("type:1,"));
        Device row = stored(SimulatedCurtains.MAC_3);
        assertEquals(moved.did, row.did);
        assertEquals(atticHub.did, row.gateway_did);
        nav.onRefresh();
        // The refresh is done once the Kitchen row opens the settings screen with the new did.
        StandIns.waitFor("the drawer's new binding", () -> moved.did.equals(Drawer.didOf(nav, "Kitchen")));
        assertEquals("Attic hub", text(settings("Kitchen"), R.id.bind_gateway_name));
    }

    @Test
    public void resetOverBluetoothAndDeleteUnbindTheCurtainsAndTheDrawerDropsThem() {
        // A second curtain with type 0x101 under Hall hub, listed after a refresh.
        Drawer.curtain("02c07a000001", "Study", 0x101, hallHub);
        refreshUntilListed("Study 02:C0:7A:00:00:01");
        // Waits until the scan has found the Kitchen over Bluetooth; resetNeedsTheCurtainInRange
        // shows that the reset fails without it.
        StandIns.waitFor("the scan", () -> GlobalCache.getInstance().getBleDevice().containsKey(SimulatedCurtains.MAC_3));
        // the second-generation Study saved last; the Kitchen is first-generation
        DeviceSettingActivity settings = settings("Study");
        StandIns.click(settings, R.id.edit);
        StandIns.waitFor("the Study saved", settings::isFinishing);

        settings = settings("Kitchen");
        StandIns.click(settings, R.id.reset);
        StandIns.click(dialog().findViewById(R.id.ok_btn));
        StandIns.waitFor("the reset", settings::isFinishing);
        // The expected reset frame: "01," followed by the cached pass data as comma-separated
        // upper-case hex.
        String pass = "01," + ArraysUtils.bytesToHexString(GlobalCache.getInstance().getPassData(), ",").toUpperCase();
        List<String> received = SimulatedCurtains.get(SimulatedCurtains.MAC_3).received;
        // The frame must have reached the curtain, and before the last "FE" it received.
        assertTrue(received.toString(), received.indexOf(pass) >= 0 && received.indexOf(pass) < received.lastIndexOf("FE"));
        assertNull(CloudStore.get().find(kitchen.did));
        assertNull(stored(SimulatedCurtains.MAC_3));

        // The Study's did is read now, because its row is deleted below.
        String study = stored(SimulatedCurtains.MAC_1).did;
        settings = settings("Study");
        StandIns.click(settings, R.id.deldevice);
        StandIns.click(dialog().findViewById(R.id.ok_btn));
        StandIns.waitFor("the delete", settings::isFinishing);
        assertNull(CloudStore.get().find(study));
        assertNull(stored(SimulatedCurtains.MAC_1));

        nav.onRefresh();
        // Four rows are left: both headers and the two hubs.
        StandIns.waitFor("the drawer without them", () -> Drawer.rows(nav).size() == 4);
        assertEquals(Arrays.asList("Curtains", "Gateways", "Hall hub 0A:1B:2C:3D:4E:5F---online",
                "Attic hub 0A:1B:2C:3D:4E:60---online"), Drawer.rows(nav));
    }

    @Test
    public void anUpdateThatTheCloudRefusesIsRetriedThenShowsTheFailure() {
        DeviceSettingActivity settings = settings("Kitchen");
        // The binding is removed straight from the store while the screen stays open, so the
        // rename's update is refused.
        CloudStore.get().unbind(CloudStore.uidOf(Drawer.EMAIL), kitchen.did); // unbound from another phone
        StandIns.click(settings, R.id.list_devicename);
        ((EditText) dialog().findViewById(R.id.content_edit)).setText("Bedroom");
        StandIns.click(dialog().findViewById(R.id.ok_btn));
        TextView message = dialog().findViewById(R.id.progress_fragment_message);
        // After 2.5 s the retries are still running, so the message must not read "Failed" yet.
        StandIns.idle(2500); // the retries, 1 s apart
        assertFalse("Failed".equals(message.getText().toString()));
        StandIns.waitFor("the failure", () -> "Failed".equals(message.getText().toString()));
        // After the failure the screen stays open and the stored name stays unchanged.
        assertFalse(settings.isFinishing());
        assertEquals("Kitchen", stored(SimulatedCurtains.MAC_3).name);
    }

    @Test
    public void resetNeedsTheCurtainInRange() {
        // Waits out the main screen's scan so that it cannot find the curtain again after it is
        // moved out of range.
        StandIns.idle(6000); // the main screen's scan is over
        SimulatedCurtains.get(SimulatedCurtains.MAC_3).setInRange(false);
        // Clears the cached scan results, so the reset cannot use the Kitchen found earlier.
        GlobalCache.getInstance().getBleDevice().clear();
        DeviceSettingActivity settings = settings("Kitchen");
        StandIns.click(settings, R.id.reset);
        StandIns.click(dialog().findViewById(R.id.ok_btn));
        StandIns.idle(1000);
        assertEquals("The curtain was not found, move closer", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        // The same binding is still in the store, so nothing was unbound.
        assertEquals(kitchen, CloudStore.get().find(kitchen.did));
    }

    @Test
    public void aGatewaysRowOffersItsFirmwareUpdate() {
        DeviceSettingActivity settings = settings("Hall hub");
        // A gateway's screen hides the gateway and type rows that a curtain's screen shows.
        assertFalse(settings.findViewById(R.id.list_gateway).isShown());
        assertFalse(settings.findViewById(R.id.list_devicetype).isShown());
        StandIns.click(settings, R.id.hubota);
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(HubOtaActivity.class.getName(), started.getComponent().getClassName());
        // The update screen gets the hub's did under "deviceCode".
        assertEquals(hallHub.did, started.getStringExtra("deviceCode"));
    }
}
