/*
 * Checks the main screen after login: the tab switching, the drawer built from CloudStore bindings
 * and how a binding's remark fills the Device and Collect tables. It also covers the first-run and
 * add-menu screens and the BLE scan that fills GlobalCache's device map. setUp resets the StandIns
 * state and marks the first run as done; the first-run test removes that flag again. Each test
 * binds its devices before StandIns.login. Devices bound later appear only after nav.onRefresh,
 * which the tests use to observe a sync.
 */
package com.gartalin.smartcur.main;

import static com.gartalin.smartcur.StandIns.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.clj.fastble.SimulatedCurtains;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.StandIns;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.base.MyCache;
import com.gartalin.smartcur.device.add.AddDeviceActivity;
import com.gartalin.smartcur.gateway.add.Step1Activity;
import com.gartalin.smartcur.group.GroupFragment;
import com.gartalin.smartcur.home.RoomFragment;
import com.gartalin.smartcur.main.DeviceList.DeviceSettingActivity;
import com.gartalin.smartcur.model.Collect;
import com.gartalin.smartcur.model.Collect_Table;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.gartalin.smartcur.utils.Base64Utils;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.gartalin.smartcur.scene.SceneFragment;
import com.gartalin.smartcur.timer.TimerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import standin.cloud.CloudStore;

/** The main screen: its tabs, the device drawer synced with the cloud, the add menu, the BLE scan. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NavActivityTest {

    @After
    public void closeScreens() {
        StandIns.closeScreens();
    }

    @Before
    public void setUp() {
        StandIns.reset(true);
        // With "isFirst" false, login does not start AddDeviceActivity;
        // theFirstRunOpensAddDeviceAndTheAddMenuOpensItsScreens removes it again.
        GlobalCache.getInstance().getSharedPreferences().edit().putBoolean("isFirst", false).commit();
    }

    @Test
    public void theTabsSwitchBetweenRoomsGroupsScenesAndTimers() {
        NavActivity nav = StandIns.login(Drawer.EMAIL, Drawer.PASSWORD);
        // Rooms is the tab shown right after login, and R.id.main returns to it.
        assertTab(nav, "Rooms", RoomFragment.class);
        StandIns.click(nav, R.id.group);
        assertTab(nav, "Groups", GroupFragment.class);
        StandIns.click(nav, R.id.scene);
        assertTab(nav, "Scenes", SceneFragment.class);
        StandIns.click(nav, R.id.timer);
        assertTab(nav, "Timers", TimerFragment.class);
        StandIns.click(nav, R.id.main);
        assertTab(nav, "Rooms", RoomFragment.class);
    }

    /**
     * Checks the toolbar title and that exactly one visible fragment sits in the tab container, of
     * the expected class; a second visible one fails "one tab shows".
     */
    private static void assertTab(NavActivity nav, String title, Class<? extends Fragment> shown) {
        // Gives the tab switch time to land before the views are read.
        StandIns.idle(100);
        assertEquals(title, ((TextView) nav.findViewById(R.id.name)).getText().toString());
        Fragment visible = null;
        for (Fragment f : nav.getSupportFragmentManager().getFragments()) {
            if (f.isVisible() && f.getId() == R.id.layout_fragment) {
                assertEquals("one tab shows", null, visible);
                visible = f;
            }
        }
        assertEquals(shown, visible.getClass());
    }

    @Test
    public void theDrawerListsTheCloudsDevicesByProductAndARowOpensTheDevicesSettings() {
        CloudStore.Binding hub = Drawer.gateway("0a1b2c3d4e5f", "Hall hub");
        Drawer.curtain("02c07a000001", "Kitchen", 1, hub);
        NavActivity nav = StandIns.login(Drawer.EMAIL, Drawer.PASSWORD);
        Drawer.open(nav);
        // Four rows: "Curtains", Kitchen, "Gateways" and Hall hub.
        StandIns.waitFor("the cloud's devices", () -> Drawer.rows(nav).size() == 4);
        assertEquals(Arrays.asList("Curtains", "Kitchen 02:C0:7A:00:00:01", "Gateways", "Hall hub 0A:1B:2C:3D:4E:5F---online"),
                Drawer.rows(nav));
        // the SDK's bound devices: the gateway is the one that the gateway route writes to
        assertEquals(hub.did, MyCache.getInstance().getGizWifiDevice().getDid());
        // Subscribed as well as bound, per MyCache's device.
        assertTrue(MyCache.getInstance().getGizWifiDevice().isSubscribed());

        // a curtain bound elsewhere shows after a pull to refresh
        Drawer.curtain("02c07a000002", "Study", 1, hub);
        // Study was bound after login, so only a pull to refresh brings it into the drawer.
        nav.onRefresh();
        StandIns.waitFor("the new curtain", () -> Drawer.rows(nav).contains("Study 02:C0:7A:00:00:02"));
        assertEquals(Arrays.asList("Curtains", "Kitchen 02:C0:7A:00:00:01", "Study 02:C0:7A:00:00:02", "Gateways",
                "Hall hub 0A:1B:2C:3D:4E:5F---online"), Drawer.rows(nav));

        StandIns.click(Drawer.row(nav, "Kitchen"));
        DeviceSettingActivity settings = StandIns.next(nav, DeviceSettingActivity.class);
        // The settings screen shows the row's bare name, without the ":0" room suffix it was bound
        // with.
        assertEquals("Kitchen", ((TextView) settings.findViewById(R.id.nametx)).getText().toString());
        assertEquals("Hall hub", ((TextView) settings.findViewById(R.id.bind_gateway_name)).getText().toString());
    }

    @Test
    public void aBindingsRemarkGivesTheRowsTypeAndFavourites() {
        CloudStore.Binding hub = Drawer.gateway("0a1b2c3d4e5f", "Hall hub");
        CloudStore.Binding kitchen = Drawer.curtain("02c07a000001", "Kitchen", 3, hub);
        // A remark of type 3 with Base64 custom info holding one favourite, "Half" at 50.
        kitchen.remark = "type:3,custom_info:" + Base64Utils.encode("{\"fav\":[{\"n\":\"Half\",\"r\":50,\"a\":0}]}".getBytes());
        // A remark with neither a type nor custom info.
        Drawer.curtain("02c07a000002", "Study", 1, hub).remark = "odd";
        NavActivity nav = StandIns.login(Drawer.EMAIL, Drawer.PASSWORD);
        Drawer.open(nav);
        // Five rows: both headers, the two curtains and the hub.
        StandIns.waitFor("the cloud's devices", () -> Drawer.rows(nav).size() == 5);

        Device stored = stored(SimulatedCurtains.MAC_1);
        assertEquals("Kitchen", stored.name);
        assertEquals(3, stored.deviceType);
        // The favourite is stored as one Collect row keyed by the curtain's MAC.
        List<Collect> favourites = SQLite.select().from(Collect.class).where(Collect_Table.mac.eq(SimulatedCurtains.MAC_1)).queryList();
        assertEquals(1, favourites.size());
        assertEquals("Half", favourites.get(0).n);
        assertEquals(50, favourites.get(0).r);

        stored = stored(SimulatedCurtains.MAC_2);
        // The unreadable remark still lists the curtain, with type 0 and an empty favourites list.
        assertEquals(0, stored.deviceType);
        assertEquals("{\"fav\":[]}", stored.fav);
    }

    @Test
    public void aRemarkWithAnEmptyCustomInfoStillListsTheCurtain() {
        CloudStore.Binding hub = Drawer.gateway("0a1b2c3d4e5f", "Hall hub");
        // An empty custom info still gives type 3; the favourites fall back to the empty list.
        Drawer.curtain("02c07a000001", "Kitchen", 3, hub).remark = "type:3,custom_info:";
        Drawer.curtain("02c07a000002", "Study", 1, hub);
        NavActivity nav = StandIns.login(Drawer.EMAIL, Drawer.PASSWORD);
        Drawer.open(nav);
        StandIns.waitFor("the cloud's devices", () -> Drawer.rows(nav).size() == 5);

        Device stored = stored(SimulatedCurtains.MAC_1);
        assertEquals(3, stored.deviceType);
        assertEquals("{\"fav\":[]}", stored.fav);
    }

    @Test
    public void aCloudEntryThatCannotBeReadLeavesTheListedCurtainsListed() {
        CloudStore.Binding hub = Drawer.gateway("0a1b2c3d4e5f", "Hall hub");
        Drawer.curtain("02c07a000001", "Kitchen", 1, hub);
        Drawer.curtain("02c07a000002", "Study", 1, hub);
        NavActivity nav = StandIns.login(Drawer.EMAIL, Drawer.PASSWORD);
        Drawer.open(nav);
        StandIns.waitFor("the cloud's devices", () -> Drawer.rows(nav).size() == 5);

        // the kitchen is bound again as "Kitchen:0" with a custom info that is not Base64
        CloudStore.Binding kitchen = Drawer.curtain("02c07a000001", "Kitchen", 1, hub);
        // The refresh must not drop the curtains already listed because of this remark.
        kitchen.remark = "type:1,custom_info:A";
        nav.onRefresh();
        // the refresh pushes the kitchen's bare name back to the cloud before it reads the remark
        StandIns.waitFor("the refresh to reach the kitchen", () -> kitchen.alias.equals("Kitchen"));
        StandIns.idle(100);
        // The first three rows still show the header and both curtains.
        assertEquals(Arrays.asList("Curtains", "Kitchen 02:C0:7A:00:00:01", "Study 02:C0:7A:00:00:02"), Drawer.rows(nav).subList(0, 3));
    }

    @Test
    public void theDeviceListsHeaderHidesTheListAndShowsItAgain() {
        NavActivity nav = StandIns.login(Drawer.EMAIL, Drawer.PASSWORD);
        Drawer.open(nav);
        // R.id.deviceware toggles the device list between GONE and VISIBLE.
        StandIns.click(nav, R.id.deviceware);
        assertEquals(View.GONE, nav.findViewById(R.id.deviceList).getVisibility());
        StandIns.click(nav, R.id.deviceware);
        assertEquals(View.VISIBLE, nav.findViewById(R.id.deviceList).getVisibility());
    }

    private static Device stored(String mac) {
        return SQLite.select().from(Device.class).where(Device_Table.device_mac.eq(mac)).querySingle();
    }

    @Test
    public void theFirstRunOpensAddDeviceAndTheAddMenuOpensItsScreens() {
        // Without the flag, this login counts as the first run.
        GlobalCache.getInstance().getSharedPreferences().edit().remove("isFirst").commit();
        NavActivity nav = StandIns.login(Drawer.EMAIL, Drawer.PASSWORD);
        assertStarted(nav, AddDeviceActivity.class);

        // R.id.adddevice opens a popup menu, and chooseFromPopup taps one of its entries.
        StandIns.click(nav, R.id.adddevice);
        chooseFromPopup("Add gateway");
        assertStarted(nav, Step1Activity.class);
        StandIns.click(nav, R.id.adddevice);
        chooseFromPopup("Add curtain");
        assertStarted(nav, AddDeviceActivity.class);
    }

    /**
     * Each call consumes one started intent, so the checks must follow the order in which the
     * screens were started.
     */
    private static void assertStarted(NavActivity nav, Class<?> screen) {
        Intent started = shadowOf(nav).getNextStartedActivity();
        assertTrue("nothing started", started != null);
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    /** Taps the entry with this text in the popup menu that shows. */
    private static void chooseFromPopup(String text) {
        StandIns.idle(100);
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (name.startsWith("PopupWindow") && root.isShown()) {
                ListView menu = findList(root);
                for (int i = 0; i < menu.getChildCount(); i++) {
                    View item = menu.getChildAt(i);
                    if (shows(item, text)) {
                        menu.performItemClick(item, i, menu.getItemIdAtPosition(i));
                        StandIns.idle(100);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no popup entry " + text);
    }

    /**
     * Depth-first: returns the first ListView found under the view, or null.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView list = findList(group.getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    @Test
    public void aScanFillsTheBleDevicesSoControlUsesBluetooth() {
        // Clears earlier scan results so that only this login's scan fills the map.
        GlobalCache.getInstance().getBleDevice().clear();
        // With MAC_2 out of range, only MAC_1 and MAC_3 can be found, so the map's size is 2.
        SimulatedCurtains.get(SimulatedCurtains.MAC_2).setInRange(false);
        StandIns.login(Drawer.EMAIL, Drawer.PASSWORD);
        StandIns.waitFor("the curtains in range", () -> GlobalCache.getInstance().getBleDevice().size() == 2);
        assertTrue(GlobalCache.getInstance().getBleDevice().containsKey(SimulatedCurtains.MAC_1));
        assertTrue(GlobalCache.getInstance().getBleDevice().containsKey(SimulatedCurtains.MAC_3));
    }
}
