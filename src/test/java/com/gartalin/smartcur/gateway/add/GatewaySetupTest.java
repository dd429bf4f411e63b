/*
 * Exercises adding a gateway from the main screen under Robolectric, along two paths out of step
 * 2. With the auto-configure box untouched, step 3 runs the set-up, the cloud stores one binding
 * and the refreshed drawer lists the gateway. With the box ticked, step 2 hands over to a manual
 * screen that waits until the phone is on the gateway's own network, then posts Wi-Fi and MQTT
 * settings to the gateway page. Each test starts from a reset environment with the phone on
 * HomeNet, and an empty network name must be refused before any screen starts. The static helpers
 * pick popup menu items, set the phone's Wi-Fi connection and search the view tree for shown text.
 */
package com.gartalin.smartcur.gateway.add;

import static com.gartalin.smartcur.StandIns.text;
import static com.gartalin.smartcur.StandIns.click;
import static com.gartalin.smartcur.StandIns.next;
import static com.gartalin.smartcur.StandIns.type;
import static com.gartalin.smartcur.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.support.v4.widget.SlidingPaneLayout;

import com.clj.fastble.utils.HexUtil;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.StandIns;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.main.NavActivity;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;
import java.util.Map;

import standin.cloud.CloudServer;
import standin.cloud.CloudStore;
import standin.gateway.GatewayPage;

/** Adding a gateway from the main screen's add menu: on Wi-Fi by the SDK (automatic) or through its own page. */
@RunWith(RobolectricTestRunner.class)
public class GatewaySetupTest {

    /**
     * Both login tests use this account, and the binding lookup derives the cloud user id from it
     * through uidOf.
     */
    private static final String EMAIL = "gw@example.com";

    /**
     * JUnit runs this after every test, failed ones included, so the screens a test opened are
     * closed before the next test begins.
     */
    @After
    public void closeScreens() {
        StandIns.closeScreens();
    }

    @Before
    public void setUp() {
        // Shared state is reset first, so the page log cleared next and any cloud bindings belong
        // only to the current test; index 0 of the received requests is therefore that test's own
        // first request.
        StandIns.reset(true);
        GatewayPage.start();
        GatewayPage.reset();
        // Step 2 fills its Wi-Fi name from this connection, which the automatic test checks as
        // HomeNet; the manual test later switches networks on top of it.
        joinWifi("HomeNet", "02:11:22:33:44:55");
    }

    @Test
    public void automaticSetUpBindsTheGatewayAndTheDrawerListsIt() {
        NavActivity nav = StandIns.login(EMAIL, "secret1");
        Step2Activity step2 = openStep2(nav);
        assertEquals("HomeNet", text(step2, R.id.wifi_name_edit));
        type(step2, R.id.wifi_password_edit, "wifi-pass");
        type(step2, R.id.gateway_name_edit, "Hall gateway");
        click(step2, R.id.next_btn);

        Step3Activity step3 = next(step2, Step3Activity.class);
        // Two waits in order: progress above 10 shows the ring moved during the set-up, and
        // isFinishing shows step 3 closed itself. After that, progress must read exactly 100 and
        // the device must be subscribed.
        waitFor("the ring to move", () -> step3.progress > 10);
        waitFor("the set-up to end", step3::isFinishing);
        assertEquals(step3.getString(R.string.configsucccess), text(step3, R.id.info_tx));
        assertEquals(100, step3.progress);
        assertTrue(step3.device.isSubscribed());

        // Exactly one binding for the account, under the gateway product key, with the name typed
        // on step 2 as its alias and the cached pass data, formatted as hex, as its remark.
        List<CloudStore.Binding> bound = CloudStore.get().bindings(CloudStore.uidOf(EMAIL));
        assertEquals(1, bound.size());
        assertEquals(NavActivity.GATEWAKEY, bound.get(0).productKey);
        assertEquals("Hall gateway", bound.get(0).alias);
        assertEquals(HexUtil.formatHexString(GlobalCache.getInstance().getPassData()), bound.get(0).remark);

        // the drawer, pulled to refresh, lists it under the gateway group
        nav.onRefresh();
        // The cached device list is polled for the typed name before the pane opens, so the
        // drawer's rows are built from the refreshed list.
        waitFor("the cloud's list", () -> GlobalCache.getInstance().getDeviceList().stream().anyMatch(d -> "Hall gateway".equals(d.name)));
        ((SlidingPaneLayout) nav.findViewById(R.id.sliding_panel_layout)).openPane();
        // The idle lets the pane finish opening before the tree is searched, because find skips
        // any view that is not shown.
        StandIns.idle(500);
        // The click goes to the whole list row that holds the gateway group's title, not to the
        // title's text view. Afterwards, the gateway's name must be among the shown views.
        click(row(find(nav.getWindow().getDecorView(), nav.getString(R.string.geteway))));
        assertTrue(find(nav.getWindow().getDecorView(), "Hall gateway") != null);

        // the Wi-Fi password is kept for that network
        Step2Activity again = Robolectric.buildActivity(Step2Activity.class).setup().get();
        assertEquals("wifi-pass", text(again, R.id.wifi_password_edit));
    }

    @Test
    public void manualSetUpGivesTheGatewayItsLicenceAndStoresItOnline() {
        NavActivity nav = StandIns.login(EMAIL, "secret1");
        Step2Activity step2 = openStep2(nav);
        type(step2, R.id.wifi_password_edit, "wifi-pass");
        type(step2, R.id.gateway_name_edit, "Garden Hub");
        // Ticking this box takes the manual path: step 2 finishes after the licence step and
        // starts the manual screen instead of step 3.
        click(step2, R.id.autoConfigureCheck);
        click(step2, R.id.next_btn);
        waitFor("the gateway's licence", step2::isFinishing);

        // The manual screen is built from the very intent step 2 started, so it receives whatever
        // step 2 put in that intent.
        Intent started = shadowOf(step2).getNextStartedActivity();
        assertEquals(ManualConfigActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<ManualConfigActivity> manual = Robolectric.buildActivity(ManualConfigActivity.class, started).setup();
        click(manual.get(), R.id.goSettingBtn);
        // Go-setting must open the system Wi-Fi settings screen, and nothing may have reached the
        // gateway page yet while the phone is still on HomeNet.
        assertEquals("com.android.settings.wifi.WifiSettings", shadowOf(manual.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(GatewayPage.received().isEmpty());

        // the user joins the gateway's own network and comes back
        joinWifi("RAK47217_AP_0001", "02:aa:bb:cc:dd:ee");
        // Pausing and resuming stands for coming back from the settings screen; this resume, now
        // on the gateway's network, is what must lead to the settings being posted.
        manual.pause().resume();
        waitFor("the set-up to end", manual.get()::isFinishing);
        // The result view in the progress fragment's dialog is compared with a fixed character,
        // and the latest toast must be the success string.
        assertEquals("\u2714", ((TextView) manual.get().progressFragment.getDialog().findViewById(R.id.progress_fragment_result)).getText().toString());
        assertEquals(manual.get().getString(R.string.configsucccess), ShadowToast.getTextOfLatestToast());
        // No field may reach the first request body as the literal text null.
        assertFalse(GatewayPage.received().get(0).body.contains("null"));
        // The posted fields come back by name: the home network and the password typed on step 2,
        // the host from the smartcur.mqtt.host system property with port 1883, a uart timeout of
        // 100, and some authorization value.
        Map<String, String> settings = GatewayPage.settings();
        assertEquals("HomeNet", settings.get("wifissid"));
        assertEquals("wifi-pass", settings.get("wifipass"));
        assertEquals(System.getProperty("smartcur.mqtt.host"), settings.get("socketB_destip"));
        assertEquals("1883", settings.get("socketB_destport"));
        assertEquals("100", settings.get("uart_timeout"));
        assertNotNull(settings.get("authorization"));
        // the module went online with its licence; the cloud and the phone hold the gateway
        JsonObject device = CloudServer.hyiotDevices().get(0).getAsJsonObject();
        assertEquals("Garden Hub", device.get("n").getAsString());
        assertTrue(device.get("online").getAsBoolean());
        assertEquals(0x4104, device.getAsJsonObject("info").get("product_key").getAsInt());
        assertEquals("02:aa:bb:cc:dd:ee", device.getAsJsonObject("info").get("remark").getAsString());
        // The phone's database row is looked up by the cloud device's did, so the cloud and the
        // phone must agree on that id as well as on name, key and MAC.
        Device row = SQLite.select().from(Device.class).where(Device_Table.did.eq(device.get("did").getAsString())).querySingle();
        assertEquals("Garden Hub", row.name);
        assertEquals(NavActivity.GATEWAKEY, row.product_key);
        assertEquals("02:aa:bb:cc:dd:ee", row.device_mac);
        // The manual screen was built here by its own controller, so the test takes it through
        // pause, stop and destroy itself.
        manual.pause().stop().destroy();
    }

    @Test
    public void anEmptyWifiNameIsRefused() {
        // With the connected SSID empty and the name field cleared, the name is the only invalid
        // input, while the password is filled.
        joinWifi("", "02:11:22:33:44:55");
        Step2Activity step2 = Robolectric.buildActivity(Step2Activity.class).setup().get();
        type(step2, R.id.wifi_name_edit, "");
        type(step2, R.id.wifi_password_edit, "wifi-pass");
        click(step2, R.id.next_btn);

        EditText name = step2.findViewById(R.id.wifi_name_edit);
        // Refusal is checked four ways: an error on the name field, none on the password field, no
        // activity started, and the next button still enabled.
        assertEquals(step2.getString(R.string.error_wifi_name_empty), String.valueOf(name.getError()));
        assertNull(((EditText) step2.findViewById(R.id.wifi_password_edit)).getError());
        assertNull(shadowOf(step2).getNextStartedActivity());
        assertTrue(step2.findViewById(R.id.next_btn).isEnabled());
    }

    /** From the main screen: add, add gateway, tick the check box on step 1, next. */
    private static Step2Activity openStep2(NavActivity nav) {
        // Intents queued during login are dropped, so the next started activity read afterwards is
        // step 1, opened from the menu.
        shadowOf(nav).clearNextStartedActivities();
        click(nav, R.id.adddevice);
        choose(R.id.item_addgetway);
        Step1Activity step1 = next(nav, Step1Activity.class);
        // Step 1's next button starts disabled, and ticking the check box is what enables it.
        assertFalse(step1.findViewById(R.id.next_btn).isEnabled());
        click(step1, R.id.checkbox);
        click(step1, R.id.next_btn);
        return next(step1, Step2Activity.class);
    }

    /** Taps the item of the popup menu that shows. */
    public static void choose(int itemId) {
        // The menu is taken as the application's latest popup window, and it must be showing. Its
        // content must be a ListView whose adapter items are MenuItems.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("no menu shows", popup != null && popup.isShowing());
        ListView list = (ListView) popup.getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // The click goes through the list so that its item-click listener runs. Draining
                // the main looper afterwards lets the menu's action finish before the caller looks
                // for the started screen.
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        // This is reached only when no item in the adapter has the id.
        throw new AssertionError("no such menu item");
    }

    /** The phone is on this Wi-Fi network. */
    private static void joinWifi(String ssid, String bssid) {
        // The shadow builds the WifiInfo, and setting it as the shadowed WifiManager's connection
        // info is what later calls see as the phone's current network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** The list row that holds this view. */
    static View row(View view) {
        // Precondition: the view lies inside a RecyclerView. The loop stops at the child whose
        // direct parent is that RecyclerView, so the returned view is the row itself.
        while (!(view.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The shown text view with this text, or null. */
    static TextView find(View view, String text) {
        // Because isShown looks at the ancestors too, a whole hidden subtree is skipped, and a
        // match counts only when it and its parents are all visible.
        if (!view.isShown()) {
            return null;
        }
        // The search is depth-first with children in order, and the first exact text match wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
