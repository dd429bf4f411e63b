/*
 * Drives the room screens under Robolectric and checks each result in both the cloud's group list
 * and the local DBFlow tables. setUp makes IO work run inline, resets shared state and registers
 * the one account whose uid later tests bind curtains under. Each test seeds rooms (groups with
 * multicast_id 1) and curtains through the cloud's HTTP API as that account, logs in with
 * StandIns.login, then acts on the grid, dialogs and follow-up screens. The helpers find rows by
 * their shown text rather than their position. tearDown closes the screens and restores the
 * default IO scheduler.
 */
package com.gartalin.smartcur.home;

import static com.gartalin.smartcur.StandIns.text;
import static com.gartalin.smartcur.StandIns.click;
import static com.gartalin.smartcur.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.clj.fastble.SimulatedCurtains;
import com.gartalin.smartcur.Index.IndexActivity;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.StandIns;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.base.MyCache;
import com.gartalin.smartcur.device.add.list.DevicesListActivity;
import com.gartalin.smartcur.home.room_device.RoomDevicesActivity;
import com.gartalin.smartcur.home.setting.RoomIconActivity;
import com.gartalin.smartcur.home.setting.RoomSettingActivity;
import com.gartalin.smartcur.main.NavActivity;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.gartalin.smartcur.model.Room;
import com.gartalin.smartcur.model.Room_Table;
import com.gartalin.smartcur.model.User;
import com.gizwits.gizwifisdk.api.GizStandIn;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import standin.cloud.CloudServer;
import standin.cloud.CloudStore;

/** The rooms, from NavActivity's room tab: add, list, open, add curtains, settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RoomsTest {

    /**
     * The only account in these tests: setUp registers it, every test logs in with it, and roomOf,
     * cloud and the stale Room row in listRooms all key on EMAIL.
     */
    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "secret1";

    /**
     * Set by setUp from the registration. bindCurtain binds under it and addRoom checks that the
     * new group carries it. openRoomWithBluetoothOffGoesThroughTheGateway assigns it again after
     * its own reset.
     */
    private String uid;

    @Before
    public void setUp() {
        // The app's background work (cloud calls, database writes, event-bus subscriptions) runs in
        // the order that the screens start it, so what a test reads does not depend on thread timing.
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
        // Runs before register below. The gateway test calls reset again and then has to register
        // again, which shows that reset drops the registered account.
        StandIns.reset(true);
        // commit writes synchronously, so the screens that login starts already read isFirst as
        // false.
        GlobalCache.getInstance().getSharedPreferences().edit().putBoolean("isFirst", false).commit();
        // The BLE device map outlives a test. openRoomConnectsToTheCurtain waits for MAC_1 to
        // appear in it, so an entry left over from an earlier test would let that wait pass before
        // any scan.
        GlobalCache.getInstance().getBleDevice().clear();
        uid = CloudStore.get().register(EMAIL, PASSWORD).uid;
    }

    @After
    public void tearDown() {
        StandIns.closeScreens();
        // null restores the default IO scheduler, so the immediate hook does not carry over into
        // other test classes.
        RxJavaHooks.setOnIOScheduler(null);
    }

    @Test
    public void addRoom() {
        NavActivity nav = StandIns.login(EMAIL, PASSWORD);
        RecyclerView grid = nav.findViewById(R.id.home_list);
        // A new account has no groups, so the grid holds only the trailing "Add room" cell.
        waitFor("the add cell", () -> shown(grid, R.id.room_tx).equals(Arrays.asList("Add room")));

        tap(grid, R.id.room_tx, "Add room");
        submitName("Kitchen");

        // The new room is placed before "Add room", and the cloud must hold exactly one group
        // built from the submitted name.
        waitFor("the new room", () -> shown(grid, R.id.room_tx).equals(Arrays.asList("Kitchen", "Add room")));
        JsonArray groups = CloudServer.groups();
        assertEquals(1, groups.size());
        JsonObject group = groups.get(0).getAsJsonObject();
        assertEquals("Kitchen", group.get("group_name").getAsString());
        // multicast_id 1 marks a room. Groups created with 2, as cloudGroup does, are expected to
        // stay off the grid.
        assertEquals(1, group.get("multicast_id").getAsInt());
        assertEquals(uid, group.get("uid").getAsString());
        // The local Room row is matched to the cloud group by set_id, which holds the group's id.
        Room stored = SQLite.select().from(Room.class).where(Room_Table.set_id.eq(group.get("id").getAsString())).querySingle();
        assertEquals("Kitchen", stored.name);
    }

    @Test
    public void emptyOrTakenRoomNameIsRefused() {
        // Seeds a Kitchen room, so the second submit below collides with an existing name.
        cloudRoom("Kitchen", "1");
        NavActivity nav = StandIns.login(EMAIL, PASSWORD);
        RecyclerView grid = nav.findViewById(R.id.home_list);
        waitFor("the cloud's room", () -> shown(grid, R.id.room_tx).equals(Arrays.asList("Kitchen", "Add room")));

        tap(grid, R.id.room_tx, "Add room");
        submitName("");
        assertEquals(nav.getString(R.string.namenotnull_input), ShadowToast.getTextOfLatestToast());

        tap(grid, R.id.room_tx, "Add room");
        submitName("Kitchen");
        assertEquals(nav.getString(R.string.room_group_name_already_exists), ShadowToast.getTextOfLatestToast());

        // Neither refused submit reaches the cloud: only the seeded group is left.
        assertEquals(1, CloudServer.groups().size());
    }

    @Test
    public void listRooms() {
        String did1 = bindCurtain(SimulatedCurtains.MAC_1, "Curtain 1");
        // Seeds the four cases the grid must sort out: a room holding did1, an empty room, a
        // multicast_id 2 group, and a local row "Attic" whose set_id matches no cloud group.
        String bedroom = cloudRoom("Bedroom", "2", did1);
        cloudRoom("Hall", "1");
        cloudGroup("Blinds");
        Room stale = new Room();
        stale.user = new User();
        stale.user.email = EMAIL;
        stale.set_id = "gone";
        stale.name = "Attic";
        FlowManager.getModelAdapter(Room.class).insert(stale);

        NavActivity nav = StandIns.login(EMAIL, PASSWORD);
        RecyclerView grid = nav.findViewById(R.id.home_list);

        // The expected grid is the two cloud rooms in creation order followed by the add cell. The
        // Blinds group and the stale Attic row must not show.
        waitFor("the cloud's rooms", () -> shown(grid, R.id.room_tx).equals(Arrays.asList("Bedroom", "Hall", "Add room")));
        // Membership is read from the cloud and written to Device.room_did, so did1's row ends up
        // holding the Bedroom group id.
        waitFor("the room's curtain stored", () -> bedroom.equals(roomOf(did1)));
        // Exactly two Room rows remain for the account, which shows that Attic was removed and
        // Blinds was never stored.
        assertEquals(2, SQLite.select().from(Room.class).where(Room_Table.user_email.eq(EMAIL)).queryList().size());
    }

    @Test
    public void openRoomConnectsToTheCurtain() {
        String did1 = bindCurtain(SimulatedCurtains.MAC_1, "Curtain 1");
        cloudRoom("Bedroom", "2", did1);
        NavActivity nav = StandIns.login(EMAIL, PASSWORD);
        RecyclerView grid = nav.findViewById(R.id.home_list);
        waitFor("the room", () -> shown(grid, R.id.room_tx).contains("Bedroom"));

        tap(grid, R.id.room_tx, "Bedroom");
        RoomDevicesActivity room = StandIns.next(nav, RoomDevicesActivity.class);
        RecyclerView curtains = room.findViewById(R.id.device_list);
        assertEquals("Bedroom", ((TextView) room.findViewById(R.id.nametx)).getText().toString());
        waitFor("the room's curtain", () -> shown(curtains, R.id.device_tx).equals(Arrays.asList("Curtain 1", "Add device")));
        // The tap waits until the scan has put MAC_1 into the shared BLE map, which the connection
        // assertions below depend on.
        waitFor("the scan to see the curtain", () -> GlobalCache.getInstance().getBleDevice().containsKey(SimulatedCurtains.MAC_1));

        tap(curtains, R.id.device_tx, "Curtain 1");

        waitFor("the control screen", () -> shadowOf(room).peekNextStartedActivity() != null);
        Intent control = shadowOf(room).getNextStartedActivity();
        assertEquals(IndexActivity.class.getName(), control.getComponent().getClassName());
        assertTrue(SimulatedCurtains.get(SimulatedCurtains.MAC_1).isConnected());
        // Opening the curtain both connects the BLE curtain and records its MAC as the current one
        // in GlobalCache.
        assertEquals(SimulatedCurtains.MAC_1, GlobalCache.getInstance().getCurMac());
    }

    @Test
    public void addCurtainsToRoom() {
        String did1 = bindCurtain(SimulatedCurtains.MAC_1, "Curtain 1");
        String did2 = bindCurtain(SimulatedCurtains.MAC_2, "Curtain 2");
        String did3 = bindCurtain(SimulatedCurtains.MAC_3, "Curtain 3");
        String bedroom = cloudRoom("Bedroom", "2");
        // Curtain 3 goes to Hall, so only Curtains 1 and 2 are free for Bedroom.
        String hall = cloudRoom("Hall", "1", did3);
        NavActivity nav = StandIns.login(EMAIL, PASSWORD);
        RecyclerView grid = nav.findViewById(R.id.home_list);
        waitFor("the rooms", () -> shown(grid, R.id.room_tx).contains("Bedroom"));
        // roomOf returns "0" for a curtain in no room. Waiting for both values means the list
        // screen reads the stored membership rather than an empty table.
        waitFor("the curtain in the hall stored", () -> hall.equals(roomOf(did3)) && "0".equals(roomOf(did1)));

        tap(grid, R.id.room_tx, "Bedroom");
        // Built from nav's started intent rather than through StandIns.next so the test keeps the
        // controller and can pause and resume the screen later.
        ActivityController<RoomDevicesActivity> roomController = Robolectric.buildActivity(RoomDevicesActivity.class,
                shadowOf(nav).getNextStartedActivity()).setup();
        RoomDevicesActivity room = roomController.get();
        RecyclerView curtains = room.findViewById(R.id.device_list);
        waitFor("the empty room", () -> shown(curtains, R.id.device_tx).equals(Arrays.asList("Add device")));

        tap(curtains, R.id.device_tx, "Add device");
        DevicesListActivity list = StandIns.next(room, DevicesListActivity.class);
        RecyclerView choices = list.findViewById(R.id.device_list);
        waitFor("the curtains in no room", () -> !shown(choices, R.id.deviceNameTx).isEmpty());
        List<String> listed = shown(choices, R.id.deviceNameTx);
        // The list's order is not part of the contract, so it is sorted before being compared.
        listed.sort(null);
        assertEquals(Arrays.asList("Curtain 1", "Curtain 2"), listed);
        for (int i = 0; i < choices.getChildCount(); i++) {
            // Ticks the checkbox of each visible row. With the two free curtains listed, both get
            // selected.
            click(choices.getChildAt(i).findViewById(R.id.checkbox));
        }
        click(list, R.id.save);

        waitFor("the list to close", list::isFinishing);
        JsonObject group = group(bedroom);
        // The cloud group's dids are compared as a set, so their order does not matter. The local
        // rows for both curtains must now point at Bedroom.
        assertEquals(new HashSet<>(Arrays.asList(did1, did2)), strings(group.getAsJsonArray("dids")));
        assertEquals(bedroom, roomOf(did1));
        assertEquals(bedroom, roomOf(did2));

        // The room screen only shows the added curtains after it goes through pause and resume,
        // the way it would when the list closes over it.
        roomController.pause().resume();
        waitFor("the curtains in the room", () -> shown(curtains, R.id.device_tx).equals(Arrays.asList("Curtain 1", "Curtain 2", "Add device")));
    }

    @Test
    public void openRoomWithBluetoothOffGoesThroughTheGateway() {
        // false here in place of setUp's true, followed by a second registration and a device
        // bound under NavActivity.GATEWAKEY.
        StandIns.reset(false);
        uid = CloudStore.get().register(EMAIL, PASSWORD).uid;
        CloudStore.get().bind(uid, NavActivity.GATEWAKEY, "02c07a0000aa", "Gateway");
        String did1 = bindCurtain(SimulatedCurtains.MAC_1, "Curtain 1");
        cloudRoom("Bedroom", "2", did1);
        NavActivity nav = StandIns.login(EMAIL, PASSWORD);
        RecyclerView grid = nav.findViewById(R.id.home_list);
        waitFor("the room", () -> shown(grid, R.id.room_tx).contains("Bedroom"));

        tap(grid, R.id.room_tx, "Bedroom");
        RoomDevicesActivity room = StandIns.next(nav, RoomDevicesActivity.class);
        RecyclerView curtains = room.findViewById(R.id.device_list);
        waitFor("the room's curtain", () -> shown(curtains, R.id.device_tx).contains("Curtain 1"));
        // Tapping before MyCache holds the Giz wifi device would leave no gateway to route
        // through.
        waitFor("the gateway", () -> MyCache.getInstance().getGizWifiDevice() != null);

        tap(curtains, R.id.device_tx, "Curtain 1");

        waitFor("the control screen", () -> shadowOf(room).peekNextStartedActivity() != null);
        assertEquals(IndexActivity.class.getName(), shadowOf(room).getNextStartedActivity().getComponent().getClassName());
        assertTrue(GizStandIn.curtain(SimulatedCurtains.MAC_1).connected);
        // The curtain is reached through GizStandIn, and the simulated BLE curtain is left
        // unconnected.
        assertFalse(SimulatedCurtains.get(SimulatedCurtains.MAC_1).isConnected());
    }

    @Test
    public void roomSettings() {
        String did1 = bindCurtain(SimulatedCurtains.MAC_1, "Curtain 1");
        String bedroom = cloudRoom("Bedroom", "2", did1);
        NavActivity nav = StandIns.login(EMAIL, PASSWORD);
        RecyclerView grid = nav.findViewById(R.id.home_list);
        waitFor("the room", () -> shown(grid, R.id.room_tx).equals(Arrays.asList("Bedroom", "Add room")));
        RoomSettingActivity settings = openSettings(nav, "Bedroom");
        RecyclerView members = settings.findViewById(R.id.device_list);
        // The settings screen lists member curtains in the android.R.id.text1 view of each row.
        assertEquals(Arrays.asList("Curtain 1"), shown(members, android.R.id.text1));

        // rename
        click(settings, R.id.room_name);
        // The room_name click opens the same name dialog that submitName fills.
        submitName("Study");
        waitFor("the new name", () -> "Study".equals(text(settings, R.id.nametx)));
        assertEquals("Study", group(bedroom).get("group_name").getAsString());
        // A rename must reach the settings title, the cloud group and the grid cell.
        waitFor("the renamed room in the grid", () -> shown(grid, R.id.room_tx).equals(Arrays.asList("Study", "Add room")));

        // icon
        click(settings, R.id.list_devicetype);
        // The request intent is read before StandIns.next consumes it, because receiveResult needs
        // it to deliver the icon screen's answer.
        Intent asked = shadowOf(settings).peekNextStartedActivityForResult().intent;
        RoomIconActivity icons = StandIns.next(settings, RoomIconActivity.class);
        RecyclerView iconList = icons.findViewById(R.id.room_icon_list);
        // Picks the third icon. Index 2 is expected to save remark "3" and show
        // types_btn_dining_room, so remarks are one more than the row index.
        click(iconList.getChildAt(2));
        assertTrue(icons.isFinishing());
        // Robolectric does not pass an activity result back by itself, so the icon screen's result
        // code and intent are handed to settings here.
        shadowOf(settings).receiveResult(asked, shadowOf(icons).getResultCode(), shadowOf(icons).getResultIntent());
        waitFor("the new icon", () -> "3".equals(group(bedroom).get("remark").getAsString()));
        assertEquals(R.drawable.types_btn_dining_room, iconOf((ImageView) settings.findViewById(R.id.curtype)));
        waitFor("the new icon in the grid", () -> iconOf(cell(grid, "Study")) == R.drawable.types_btn_dining_room);

        // remove the curtain
        tap(members, android.R.id.text1, "Curtain 1");
        // Confirms the removal dialog. Afterwards the group's dids must be empty and the curtain's
        // room_did must go back to "0".
        click(ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn));
        waitFor("the curtain out of the room", () -> shown(members, android.R.id.text1).isEmpty());
        assertEquals(0, group(bedroom).getAsJsonArray("dids").size());
        assertEquals("0", roomOf(did1));

        // delete
        click(settings, R.id.delroom);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn));
        waitFor("the settings to close", settings::isFinishing);
        // group returns null once no cloud group has the id, so this checks the cloud deletion.
        // The next line checks the local row.
        assertEquals(null, group(bedroom));
        assertEquals(null, SQLite.select().from(Room.class).where(Room_Table.set_id.eq(bedroom)).querySingle());
        waitFor("the room gone from the grid", () -> shown(grid, R.id.room_tx).equals(Arrays.asList("Add room")));
    }

    @Test
    public void roomWithCurtainsIsNotDeleted() {
        String did1 = bindCurtain(SimulatedCurtains.MAC_1, "Curtain 1");
        String bedroom = cloudRoom("Bedroom", "2", did1);
        NavActivity nav = StandIns.login(EMAIL, PASSWORD);
        RecyclerView grid = nav.findViewById(R.id.home_list);
        waitFor("the room", () -> shown(grid, R.id.room_tx).contains("Bedroom"));
        RoomSettingActivity settings = openSettings(nav, "Bedroom");

        click(settings, R.id.delroom);
        // Bedroom still holds did1, so confirming the delete must leave the screen open with the
        // group and the membership unchanged.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn));

        waitFor("the refusal", () -> settings.getString(R.string.screens_room_not_empty).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(settings.isFinishing());
        assertNotNull(group(bedroom));
        assertEquals(bedroom, roomOf(did1));
    }

    // ---- helpers ----

    /** Opens the room from the grid, waits for its curtains, and opens its settings. */
    private static RoomSettingActivity openSettings(NavActivity nav, String name) {
        tap((RecyclerView) nav.findViewById(R.id.home_list), R.id.room_tx, name);
        RoomDevicesActivity room = StandIns.next(nav, RoomDevicesActivity.class);
        RecyclerView curtains = room.findViewById(R.id.device_list);
        // More than one row means at least one curtain besides the "Add device" cell, so this
        // helper only suits rooms that hold a curtain, as both callers' rooms do.
        waitFor("the room's curtains", () -> shown(curtains, R.id.device_tx).size() > 1);
        click(room, R.id.edit);
        return StandIns.next(room, RoomSettingActivity.class);
    }

    /**
     * Returns the room_icon of the first row whose room_tx equals name, or null when no row
     * matches, for example while the grid is still redrawing.
     */
    private static ImageView cell(RecyclerView grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            if (((TextView) row.findViewById(R.id.room_tx)).getText().toString().equals(name)) {
                return row.findViewById(R.id.room_icon);
            }
        }
        return null;
    }

    private static int iconOf(ImageView image) {
        // Turns a missing image or drawable into 0, so a polling caller keeps waiting instead of
        // throwing. Otherwise it returns the resource id the drawable was loaded from.
        return image == null || image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }


    /** The texts that the list's rows show in the given view, in row order. */
    private static List<String> shown(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            // Rows that lack the view, or where it is hidden, are left out, so hidden texts never
            // enter the compared lists.
            if (text != null && text.isShown()) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /**
     * Clicks the whole row of the first match. Unlike shown, it does not check visibility.
     */
    private static void tap(RecyclerView list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(textId);
            if (shown != null && shown.getText().toString().equals(text)) {
                click(list.getChildAt(i));
                return;
            }
        }
        // The failure lists the visible texts to show what the list held instead.
        throw new AssertionError("no row shows " + text + ": " + shown(list, textId));
    }

    /** Types the name into the name dialog that shows and presses OK. */
    private static void submitName(String name) {
        // Relies on the dialog just opened being the latest one, so it must be called straight
        // after the click that opens it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.content_edit)).setText(name);
        click(dialog.findViewById(R.id.ok_btn));
    }

    private String roomOf(String did) {
        Device device = SQLite.select().from(Device.class).where(Device_Table.user_email.eq(EMAIL))
                .and(Device_Table.did.eq(did)).querySingle();
        // Returns null when the account has no row for that did. Otherwise it returns room_did,
        // which these tests expect to be a group id or "0".
        return device == null ? null : device.room_did;
    }

    /** Binds a curtain to the account as adding it does: a curtain product, its name, type and no favourites. */
    private String bindCurtain(String mac, String name) {
        // The MAC is bound without colons and in lower case, for example "AA:BB:CC:DD:EE:FF"
        // becomes "aabbccddeeff".
        CloudStore.Binding binding = CloudStore.get().bind(uid, NavActivity.CURKEY, mac.replace(":", "").toLowerCase(), name);
        binding.remark = "type:256,customInfo:eyJmYXYiOltdfQ==";
        return binding.did;
    }

    private static String cloudRoom(String name, String icon, String... dids) {
        // The JSON is built by concatenation, so name and icon must contain no quote or backslash.
        // Every value these tests pass is plain.
        String id = cloud("POST", "group", "{\"group_name\":\"" + name + "\",\"multicast_id\":1,\"remark\":\"" + icon + "\"}")
                .getAsJsonObject().get("id").getAsString();
        if (dids.length > 0) {
            // Members are added in a second call, made only when dids are given. For dids "a" and
            // "b" the body is {"dids":["a","b"]}.
            cloud("POST", "group/" + id + "/devices", "{\"dids\":[\"" + String.join("\",\"", dids) + "\"]}");
        }
        return id;
    }

    private static String cloudGroup(String name) {
        // multicast_id 2 with an empty remark. listRooms expects such a group to stay off the grid
        // and out of the Room table.
        return cloud("POST", "group", "{\"group_name\":\"" + name + "\",\"multicast_id\":2,\"remark\":\"\"}")
                .getAsJsonObject().get("id").getAsString();
    }

    /**
     * Reads the server's current groups on each call, so callers see changes made by the screens.
     * It returns null when no group has the id.
     */
    private static JsonObject group(String id) {
        for (JsonElement e : CloudServer.groups()) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static Set<String> strings(JsonArray array) {
        // A set, so the comparison in addCurtainsToRoom ignores order.
        Set<String> set = new HashSet<>();
        for (JsonElement e : array) {
            set.add(e.getAsString());
        }
        return set;
    }

    /** A call to the cloud stand-in's OpenAPI as the account's owner. */
    private static JsonElement cloud(String method, String path, String json) {
        // The application id and the account's user token make the call act as EMAIL's owner.
        Request request = new Request.Builder().url(CloudServer.gizUrl() + path)
                .header("X-Gizwits-Application-Id", GlobalCache.APPID)
                .header("X-Gizwits-User-token", CloudStore.tokenOf(EMAIL))
                .method(method, RequestBody.create(MediaType.parse("application/json"), json))
                .build();
        // try-with-resources closes the response once its body is read.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // Any non-2xx status fails the test with the path and the code.
            assertTrue(path + ": " + response.code(), response.isSuccessful());
            return new JsonParser().parse(response.body().string());
        } catch (IOException e) {
            // Wrapped so that the helpers and tests need no throws clause.
            throw new AssertionError(e);
        }
    }
}
