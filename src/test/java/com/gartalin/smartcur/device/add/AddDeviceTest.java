/*
 * Covers adding a curtain over Bluetooth, from the first login through the scan list and the
 * naming screen to the cloud binding. openAddDevice logs in with isFirst set, so the main screen
 * starts the add screen itself. It waits until the cloud's bindings are stored locally before the
 * add screen reads them. One test binds a curtain and follows it into the drawer and the room
 * list; the other checks that an empty name stops everything.
 */
package com.gartalin.smartcur.device.add;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.clj.fastble.SimulatedCurtains;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.StandIns;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.device.add.list.DevicesListActivity;
import com.gartalin.smartcur.login.LoginActivity;
import com.gartalin.smartcur.main.NavActivity;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.gartalin.smartcur.weight.ProgressFragment;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.cloud.CloudStore;

/** Adding a curtain to the account over Bluetooth: scan list, name, bind. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {

    private static final String EMAIL = "ann@example.com";

    /**
     * Kept so the first test can hand the main screen a result and resume it.
     */
    private ActivityController<NavActivity> nav;

    @After
    public void closeScreens() {
        StandIns.closeScreens();
    }

    @Before
    public void setUp() {
        // Bluetooth on for every test.
        StandIns.reset(true);
    }

    @Test
    public void aScannedCurtainIsNamedBoundAndListed() {
        // the account already holds the second curtain
        CloudStore.User user = CloudStore.get().register(EMAIL, "secret1");
        // The stored type is 256, which is 0x100 | 0.
        CloudStore.get().bind(user.uid, NavActivity.CURKEY, "02c07a000002", "Hall").remark =
                "type:256,customInfo:eyJmYXYiOltdfQ==";
        AddDeviceActivity add = openAddDevice();

        RecyclerView list = add.findViewById(R.id.listView);
        // The list holds two curtains here, against three in anEmptyNameIsRefused where nothing is
        // bound, so the scan leaves out the curtain the account already holds.
        StandIns.waitFor("the scan list", () -> list.getAdapter().getItemCount() == 2);
        StandIns.idle(100);
        assertEquals(Arrays.asList("Name: BO8888-01", "Name: BOFU-03"), texts(list, R.id.deviceNameTx));
        View first = list.getChildAt(0);
        // The first row's signal strength is expected to select the signal05 icon.
        assertEquals(R.drawable.signal05,
                shadowOf(((ImageView) first.findViewById(R.id.rssiIcon)).getDrawable()).getCreatedFromResId());

        StandIns.click(first);
        ConfigDeviceActivity config = StandIns.next(add, ConfigDeviceActivity.class);
        StandIns.type(config, R.id.name, "Kitchen");
        StandIns.click(config, R.id.bind);
        // The progress dialog is a ProgressFragment added under the empty tag.
        StandIns.waitFor("the progress", () -> config.getSupportFragmentManager().findFragmentByTag("") != null);
        Dialog progress = ((ProgressFragment) config.getSupportFragmentManager().findFragmentByTag("")).getDialog();
        // The naming screen finishes once the binding is done.
        StandIns.waitFor("the binding", config::isFinishing);

        assertEquals("\u2714", ((TextView) progress.findViewById(R.id.progress_fragment_result)).getText().toString());
        assertEquals("The curtain has been added",
                ((TextView) progress.findViewById(R.id.progress_fragment_message)).getText().toString());
        // the curtain (generation 2) took the account's mesh key, and the cloud holds its name and type
        assertArrayEquals(Arrays.copyOf(GlobalCache.getInstance().getPassData(), 6),
                SimulatedCurtains.get(SimulatedCurtains.MAC_1).getPassword());
        CloudStore.Binding binding = binding("02c07a000001");
        assertEquals("Kitchen", binding.alias);
        assertTrue(binding.remark, binding.remark.startsWith("type:256,"));
        Device stored = SQLite.select().from(Device.class).where(Device_Table.did.eq(binding.did)).querySingle();
        // The new curtain is stored in room "0".
        assertEquals("0", stored.room_did);

        // back on the main screen the drawer lists it; the add-to-room list offers it
        StandIns.click(add, R.id.quite);
        // Hands the main screen a result for request code 100, as the add screen's return would,
        // then resumes it so it lists the new curtain.
        shadowOf(nav.get()).receiveResult(new Intent(nav.get(), AddDeviceActivity.class), 100, null);
        nav.resume();
        RecyclerView drawer = nav.get().findViewById(R.id.deviceList);
        StandIns.waitFor("the drawer row", () -> texts(drawer, R.id.deviceNameTx).contains("Kitchen"));
        DevicesListActivity.startForRoom(nav.get(), "1", DevicesListActivity.ADDROOM);
        DevicesListActivity rooms = StandIns.next(nav.get(), DevicesListActivity.class);
        RecyclerView choices = rooms.findViewById(R.id.device_list);
        StandIns.idle(100);
        assertTrue(texts(choices, R.id.deviceNameTx).contains("Kitchen"));
    }

    @Test
    public void anEmptyNameIsRefused() {
        AddDeviceActivity add = openAddDevice();
        RecyclerView list = add.findViewById(R.id.listView);
        // Three curtains are listed because the account holds none.
        StandIns.waitFor("the scan list", () -> list.getAdapter().getItemCount() == 3);
        StandIns.idle(100);
        StandIns.click(list.getChildAt(0));
        ConfigDeviceActivity config = StandIns.next(add, ConfigDeviceActivity.class);

        StandIns.click(config, R.id.bind);
        // Two seconds on the looper clock are enough for any binding to have started, so what
        // follows shows that none did.
        StandIns.idle(2000);

        assertEquals("The name must not be empty", ShadowToast.getTextOfLatestToast());
        assertFalse(config.isFinishing());
        assertFalse(SimulatedCurtains.get(SimulatedCurtains.MAC_1).isConnected());
        // Neither a Bluetooth connection nor a cloud binding was made.
        assertTrue(CloudStore.get().bindings(CloudStore.uidOf(EMAIL)).isEmpty());
    }

    /** Logs in for the first time: the main screen opens the add screen, which this returns. */
    private AddDeviceActivity openAddDevice() {
        // With isFirst true, the main screen starts the add screen after login.
        GlobalCache.getInstance().getSharedPreferences().edit().putBoolean("isFirst", true).commit();
        CloudStore.get().register(EMAIL, "secret1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        StandIns.type(login, R.id.email_et, EMAIL);
        StandIns.type(login, R.id.password_et, "secret1");
        StandIns.click(login, R.id.login_btn);
        StandIns.waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        nav = Robolectric.buildActivity(NavActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        // the rows that the main screen stores from the cloud are in before the add screen reads them
        StandIns.waitFor("the stored curtains", () -> SQLite.select().from(Device.class).queryList().size()
                == CloudStore.get().bindings(CloudStore.uidOf(EMAIL)).size());
        // Paused as it would be with the add screen on top of it.
        nav.pause();
        return StandIns.next(nav.get(), AddDeviceActivity.class);
    }

    private static CloudStore.Binding binding(String mac) {
        for (CloudStore.Binding b : CloudStore.get().bindings(CloudStore.uidOf(EMAIL))) {
            if (mac.equals(b.mac)) {
                return b;
            }
        }
        // Fails the test when no binding carries this MAC.
        throw new AssertionError("no binding for " + mac);
    }

    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            // Rows without this view are skipped, so the list may be shorter than the number of
            // rows.
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }
}
