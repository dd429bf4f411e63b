/*
 * Tests the add screen, reached from the main screen's add menu after a login. One test follows
 * the screen's curtain and gateway items to their setup screens. The other binds two gateways and
 * a device of another product to the account. It checks that the RF433 list shows only the two
 * gateways, each with its formatted address and its own online state. Each test resets shared
 * state first and closes the opened screens afterwards.
 */
package com.gartalin.smartcur.rf433;

import static com.gartalin.smartcur.StandIns.click;
import static com.gartalin.smartcur.StandIns.next;
import static com.gartalin.smartcur.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.StandIns;
import com.gartalin.smartcur.device.add.AddDeviceActivity;
import com.gartalin.smartcur.gateway.add.GatewaySetupTest;
import com.gartalin.smartcur.gateway.add.Step1Activity;
import com.gartalin.smartcur.main.NavActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudStore;

/** The add screen, reached from the main screen's add menu, and its RF433 gateway list. */
@RunWith(RobolectricTestRunner.class)
public class AddMoreDeviceTest {

    /**
     * The same account logs in and owns every binding the tests make.
     */
    private static final String EMAIL = "rf@example.com";

    @After
    public void closeScreens() {
        StandIns.closeScreens();
    }

    @Before
    public void setUp() {
        StandIns.reset(true);
    }

    @Test
    public void theAddScreenOpensTheCurtainAndGatewaySetUps() {
        AddMoreDeviceActivity add = openAddScreen(StandIns.login(EMAIL, "secret1"));

        click(add, R.id.item_adddevice);
        // The curtain setup is started for a result with request code 100.
        assertEquals(100, shadowOf(add).peekNextStartedActivityForResult().requestCode);
        next(add, AddDeviceActivity.class);
        click(add, R.id.item_addgetway);
        next(add, Step1Activity.class);
    }

    @Test
    public void theRf433ListShowsEachGatewayWithItsOwnState() {
        // The uid comes from the store by email, so the bindings belong to the account that logs
        // in.
        String uid = CloudStore.uidOf(EMAIL);
        NavActivity nav = StandIns.login(EMAIL, "secret1");
        CloudStore.get().bind(uid, NavActivity.GATEWAKEY, "0a0000000001", "Hall");
        // The second gateway is marked offline after binding, so its row must show the offline
        // label.
        CloudStore.get().bind(uid, NavActivity.GATEWAKEY, "0a0000000002", "Attic").online = false;
        // A binding under another product key must not be listed, which the count of two checks.
        CloudStore.get().bind(uid, "another-product", "0a0000000003", "Lamp");

        AddMoreDeviceActivity add = openAddScreen(nav);
        click(add, R.id.item_addRF);
        RF433ItemActivity list = next(add, RF433ItemActivity.class);
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        // Both the adapter count and the laid-out children must reach two, since the list fills
        // asynchronously and rows are read as views.
        waitFor("two gateway rows", () -> rows.getAdapter().getItemCount() == 2 && rows.getChildCount() == 2);
        assertEquals("Hall", text(rows, 0, R.id.remote_item_name));
        // The stored address 0a0000000001 is shown as 0A:00:00:00:00:01, upper-cased with a colon
        // between byte pairs, then -- and the state label.
        assertEquals("0A:00:00:00:00:01--" + list.getString(R.string.online), text(rows, 0, R.id.remote_item_mac));
        assertEquals("Attic", text(rows, 1, R.id.remote_item_name));
        assertEquals("0A:00:00:00:00:02--" + list.getString(R.string.offline), text(rows, 1, R.id.remote_item_mac));
    }

    /** The main screen's add button, then the menu's "Add device" item. */
    private static AddMoreDeviceActivity openAddScreen(NavActivity nav) {
        // Activities started earlier are cleared, so the next started one is the one the add menu
        // opens.
        shadowOf(nav).clearNextStartedActivities();
        click(nav, R.id.adddevice);
        // The add button shows a menu, and GatewaySetupTest.choose picks its add-more item.
        GatewaySetupTest.choose(R.id.item_addmore);
        return next(nav, AddMoreDeviceActivity.class);
    }

    private static String text(RecyclerView rows, int row, int id) {
        // Reads from the laid-out child at that position, so the row must already be on screen.
        return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
    }
}
