/*
 * Drives the group tab's jobs from the main screen under Robolectric, on a fixed 360 by 640 dp
 * screen. The jobs are creating groups, listing the cloud's groups with members and favourites,
 * adding and removing curtains, renaming and deleting, controlling over Bluetooth or through a
 * gateway, and editing a group's favourites and remote learning. Each test starts from a reset
 * with one registered account and two generation 2 curtains bound to the simulated Bluetooth MACs,
 * and groups are seeded straight into the cloud over HTTP. Assertions read back the cloud server's
 * groups, the local SQLite rows and the attached list rows. mainScreen keeps the one NavActivity
 * opened, so tearDown can take it through pause, stop and destroy.
 */
package com.gartalin.smartcur.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.clj.fastble.SimulatedCurtains;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.StandIns;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.base.MyCache;
import com.gartalin.smartcur.device.add.list.DevicesListActivity;
import com.gartalin.smartcur.group.collect.GroupCollectActivity;
import com.gartalin.smartcur.group.control.GroupControlActivity;
import com.gartalin.smartcur.group.control.GroupControlSettingActivity;
import com.gartalin.smartcur.group.control.VerticalGroupControlActivity;
import com.gartalin.smartcur.group.list.GroupListActivity;
import com.gartalin.smartcur.group.setting.GroupSettingActivity;
import com.gartalin.smartcur.main.NavActivity;
import com.gartalin.smartcur.model.Collect;
import com.gartalin.smartcur.model.Collect_Table;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Group;
import com.gartalin.smartcur.model.Group_Table;
import com.gartalin.smartcur.remote.db.DBUtil;
import com.gartalin.smartcur.setting.Curtains;
import com.gartalin.smartcur.utils.Base64Utils;
import com.gizwits.gizwifisdk.api.GizStandIn;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import androidx.test.platform.app.InstrumentationRegistry;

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

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import standin.cloud.CloudServer;
import standin.cloud.CloudStore;

/** The group tab's jobs, driven as a user would from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GroupJobsTest {

    /**
     * Every cloud call and stored-group query is keyed by this account: tokenOf and uidOf derive
     * the token and the user id from it, and storedGroups filters on user_email.
     */
    private static final String EMAIL = "gina@example.com";
    private static final String PASSWORD = "secret1";
    /** A generation 2 standard curtain ("type:" high byte 1, low byte 3). */
    private static final int GEN2_CURTAIN = 0x103;

    /**
     * These hold the cloud dids of the two curtains. setUp binds them, and the gateway test binds
     * them again after its own reset.
     */
    private String left;
    private String right;
    /** The main screen of the test, destroyed after it so that its control manager leaves the bus. */
    private NavActivity mainScreen;

    @Before
    public void setUp() {
        StandIns.reset(true);
        CloudStore.get().register(EMAIL, PASSWORD);
        left = bindCurtain(SimulatedCurtains.MAC_1, "Left");
        right = bindCurtain(SimulatedCurtains.MAC_2, "Right");
    }

    @After
    public void tearDown() {
        // This is null when a test never opened the main screen. The activity came from login
        // rather than from a controller, so its life cycle is driven through the instrumentation,
        // in pause, stop, destroy order.
        if (mainScreen != null) {
            Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
            instrumentation.callActivityOnPause(mainScreen);
            instrumentation.callActivityOnStop(mainScreen);
            instrumentation.callActivityOnDestroy(mainScreen);
        }
    }

    // ---- 1 create ----

    @Test
    public void createAGroupFromTheAddTile() {
        NavActivity nav = openGroupTab();
        RecyclerView grid = nav.findViewById(R.id.group_list);
        // Before any group exists, the grid holds only the add tile.
        assertEquals(list("Add group"), tiles(grid));

        // This picks index 0 of the type choice, and the cloud then records multicast_id 2 for the
        // new group. So in this choice, the first entry maps to type 2.
        newGroup(nav, grid, 0, "Living");

        // The wait ends once the tile appears, and the exact list then requires the new group to
        // sit before the add tile. The cloud and the database must each hold one group.
        StandIns.waitFor("the new tile", () -> tiles(grid).contains("Living"));
        assertEquals(list("Living", "Add group"), tiles(grid));
        JsonArray groups = CloudServer.groups();
        assertEquals(1, groups.size());
        assertEquals("Living", str(groups.get(0), "group_name"));
        // str reads values with getAsString, so the numeric multicast_id comes back as "2".
        assertEquals("2", str(groups.get(0), "multicast_id"));
        assertEquals(1, storedGroups().size());
    }

    @Test
    public void aNameThatIsTakenIsRefused() {
        // This seeds type 2, an empty favourites array and no members.
        cloudGroup("Bedroom", 2, "[]");
        NavActivity nav = openGroupTab();
        RecyclerView grid = nav.findViewById(R.id.group_list);
        StandIns.waitFor("the group", () -> tiles(grid).contains("Bedroom"));

        // This picks index 1, where the first test picked 0. The refusal below therefore comes
        // from the name alone.
        newGroup(nav, grid, 1, "Bedroom");

        // Refusal means the name-exists toast, still one cloud group, and an unchanged grid.
        assertEquals(nav.getString(R.string.room_group_name_already_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(1, CloudServer.groups().size());
        assertEquals(list("Bedroom", "Add group"), tiles(grid));
    }

    // ---- 2 list ----

    @Test
    public void listShowsTheCloudsGroupsWithMembersAndFavourites() {
        // Bedroom gets type 2, one favourite and both curtains as members. Its returned cloud id
        // is later matched against the mac column of Collect rows.
        String bedroom = cloudGroup("Bedroom", 2, "[{\"a\":0,\"n\":\"Half\",\"r\":50}]", left, right);
        cloudGroup("Guest\u55edroom", 3, "[]");
        // Kitchen has type 1 and must show up neither in the grid nor among the stored groups,
        // while the type 2 and type 3 groups do: three seeded, two stored.
        cloudGroup("Kitchen", 1, "[]");
        NavActivity nav = openGroupTab();
        RecyclerView grid = nav.findViewById(R.id.group_list);
        StandIns.waitFor("the cloud's groups", () -> tiles(grid).contains("Bedroom"));
        // Members are stored after the tiles appear, so the test waits until the stored row's json
        // names the second curtain's MAC.
        StandIns.waitFor("the members stored", () -> storedGroup(bedroom).json != null
                && storedGroup(bedroom).json.contains(SimulatedCurtains.MAC_2));

        assertEquals(list("Bedroom", "Guest room", "Add group"), tiles(grid));
        assertEquals(2, storedGroups().size());
        // group_id holds the seeded type, here 3.
        assertEquals(3, storedGroupNamed("Guest room").group_id);
        // Favourites are stored under the group's cloud id in Collect's mac column. The single
        // entry must carry the seeded JSON's n value "Half" and r value 50.
        List<Collect> favourites = SQLite.select().from(Collect.class).where(Collect_Table.mac.eq(bedroom)).queryList();
        assertEquals(1, favourites.size());
        assertEquals("Half", favourites.get(0).n);
        assertEquals(50, favourites.get(0).r);
    }

    // ---- 3 add curtains ----

    @Test
    public void addCurtainsToAGroup() {
        String bedroom = cloudGroup("Bedroom", 2, "[]");
        NavActivity nav = openGroupTab();
        RecyclerView grid = nav.findViewById(R.id.group_list);
        StandIns.waitFor("the group", () -> tiles(grid).contains("Bedroom"));

        // A long press on the tile opens the member screen. nextController keeps that screen's
        // controller so it can be paused and resumed later.
        grid.getChildAt(0).performLongClick();
        ActivityController<GroupListActivity> members = nextController(nav, GroupListActivity.class);
        RecyclerView cells = members.get().findViewById(R.id.group_device_list);
        // An empty group shows only the add cell.
        assertEquals(list("Add device"), cellTexts(cells));

        StandIns.click(cells.getChildAt(0));
        DevicesListActivity choose = StandIns.next(members.get(), DevicesListActivity.class);
        RecyclerView rows = choose.findViewById(R.id.device_list);
        // Both bound curtains are offered, and every row's check box is ticked before save.
        assertEquals(2, rows.getChildCount());
        for (int i = 0; i < rows.getChildCount(); i++) {
            StandIns.click(rows.getChildAt(i).findViewById(R.id.checkbox));
        }
        StandIns.click(choose, R.id.save);
        // Save must end with the chooser finishing, and by then both dids must be in the cloud
        // group.
        StandIns.waitFor("the curtains added", choose::isFinishing);

        assertEquals(2, dids(bedroom).size());
        assertTrue(dids(bedroom).contains(left) && dids(bedroom).contains(right));
        // Pausing and resuming the member screen must bring the cells to three: the two members,
        // then the add cell.
        members.pause().resume();
        StandIns.waitFor("the members shown", () -> cellTexts(cells).size() == 3);
        assertEquals(list("Left", "Right", "Add device"), cellTexts(cells));
    }

    @Test
    public void aGroupTakesAtMostFiveCurtains() {
        // Four members are seeded (Left, Right, Door, Hall), and two more curtains are bound
        // outside the group.
        String bedroom = cloudGroup("Bedroom", 2, "[]", left, right,
                bindCurtain("02:C0:7A:00:00:0A", "Door"), bindCurtain("02:C0:7A:00:00:0B", "Hall"));
        bindCurtain("02:C0:7A:00:00:0C", "Stairs");
        bindCurtain("02:C0:7A:00:00:0D", "Porch");
        NavActivity nav = openGroupTab();
        RecyclerView grid = nav.findViewById(R.id.group_list);
        // The test waits until the stored json names Hall, the last seeded member.
        StandIns.waitFor("the members stored", () -> !storedGroups().isEmpty() && storedGroups().get(0).json != null
                && storedGroups().get(0).json.contains("Hall"));

        grid.getChildAt(0).performLongClick();
        GroupListActivity members = StandIns.next(nav, GroupListActivity.class);
        RecyclerView cells = members.findViewById(R.id.group_device_list);
        // The add cell is the last child of the grid.
        StandIns.click(cells.getChildAt(cells.getChildCount() - 1));
        DevicesListActivity choose = StandIns.next(members, DevicesListActivity.class);
        RecyclerView rows = choose.findViewById(R.id.device_list);
        // Only the two curtains outside the group are offered.
        assertEquals(2, rows.getChildCount());
        StandIns.click(rows.getChildAt(0).findViewById(R.id.checkbox));
        StandIns.click(rows.getChildAt(1).findViewById(R.id.checkbox));
        // Selecting both would make six members against a limit of five. The idle gives the check
        // time to run.
        StandIns.click(choose, R.id.save);
        StandIns.idle(500);

        // The toast puts the current count, 4, between its fixed strings. The chooser stays open,
        // and the cloud keeps exactly four dids.
        assertEquals(choose.getString(R.string.GroupdeviceNum) + 4 + choose.getString(R.string.ge)
                + choose.getString(R.string.mainGroupDevice), ShadowToast.getTextOfLatestToast());
        assertTrue(!choose.isFinishing());
        assertEquals(4, dids(bedroom).size());
    }

    // ---- 4 rename, remove a member, delete ----

    @Test
    public void renameRemoveAMemberAndDeleteAGroup() {
        // Bedroom holds both curtains. Zeta, a second group of the same type, must outlive
        // Bedroom's deletion.
        String bedroom = cloudGroup("Bedroom", 2, "[]", left, right);
        cloudGroup("Zeta", 2, "[]");
        NavActivity nav = openGroupTab();
        RecyclerView grid = nav.findViewById(R.id.group_list);
        // The test waits on Zeta, the later tile, so that both groups are shown before the first
        // one is long-pressed.
        StandIns.waitFor("the groups", () -> tiles(grid).contains("Zeta"));

        grid.getChildAt(0).performLongClick();
        GroupListActivity members = StandIns.next(nav, GroupListActivity.class);
        RecyclerView cells = members.findViewById(R.id.group_device_list);
        // Three cells: the two members and the add cell.
        StandIns.waitFor("the members", () -> cellTexts(cells).size() == 3);
        StandIns.click(members, R.id.edit);
        GroupSettingActivity setting = StandIns.next(members, GroupSettingActivity.class);

        // The rename edits the cloud group in place, so looking it up by the same id now shows
        // Master.
        StandIns.click(setting, R.id.edit);
        enterName(setting, "Master");
        StandIns.waitFor("the new name", () -> "Master".equals(((TextView) setting.findViewById(R.id.nametx)).getText().toString()));
        assertEquals("Master", str(cloudGroupById(bedroom), "group_name"));

        RecyclerView memberRows = setting.findViewById(R.id.device_list);
        // The first member row is Left. Tapping it and confirming the prompt leaves only right's
        // did in the cloud group.
        assertEquals("Left", ((TextView) memberRows.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        StandIns.click(memberRows.getChildAt(0));
        confirm(setting);
        StandIns.waitFor("the member removed", () -> memberRows.getChildCount() == 1);
        assertEquals(list(right), dids(bedroom));

        // Delete plus confirm removes the group from the cloud. The short idle lets the grid
        // redraw, leaving Zeta, the add tile and one stored group.
        StandIns.click(setting, R.id.delroom);
        confirm(setting);
        StandIns.waitFor("the group deleted", () -> cloudGroupById(bedroom) == null);
        StandIns.idle(100);
        assertEquals(list("Zeta", "Add group"), tiles(grid));
        assertEquals(1, storedGroups().size());
    }

    // ---- 5 control ----

    @Test
    public void tappingAGroupConnectsItsCurtainsAndTheControlScreenMovesThemAll() {
        cloudGroup("Bedroom", 2, "[]", left, right);
        // openControl waits until both curtains are known over Bluetooth before it taps the group
        // tile.
        GroupControlActivity control = openControl();

        // Up must drive both simulated curtains to position 100. The latest toast must begin with
        // the connected-count text, and the screen must show the group's name.
        StandIns.click(control, R.id.up);
        StandIns.waitFor("both curtains open", () -> SimulatedCurtains.get(SimulatedCurtains.MAC_1).position == 100
                && SimulatedCurtains.get(SimulatedCurtains.MAC_2).position == 100);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(control.getString(R.string.connectedlength)));
        assertEquals("Bedroom", ((TextView) control.findViewById(R.id.nametx)).getText().toString());
    }

    @Test
    public void withBluetoothOffAVerticalBlindsGroupGoesThroughTheGateway() {
        // A second reset, with false, replaces setUp's. The account must then be registered again
        // and the gateway bound before the curtains are bound anew.
        StandIns.reset(false);
        CloudStore.get().register(EMAIL, PASSWORD);
        CloudStore.Binding gateway = CloudStore.get().bind(CloudStore.uidOf(EMAIL), NavActivity.GATEWAKEY, "a0b1c2d3e4f5", "Hub");
        left = bindCurtain(SimulatedCurtains.MAC_1, "Left");
        right = bindCurtain(SimulatedCurtains.MAC_2, "Right");
        // In the cloud store, each curtain is marked as a sub-device whose gateway did is the
        // gateway just bound.
        for (String did : list(left, right)) {
            CloudStore.get().find(did).subDevice = true;
            CloudStore.get().find(did).gatewayDid = gateway.did;
        }
        // This seeds a type 3 group, and tapping its tile must open the vertical control screen.
        cloudGroup("Blinds", 3, "[]", left, right);
        NavActivity nav = openGroupTab();
        RecyclerView grid = nav.findViewById(R.id.group_list);
        StandIns.waitFor("the group's members", () -> !storedGroups().isEmpty() && storedGroups().get(0).json != null
                && storedGroups().get(0).json.contains(SimulatedCurtains.MAC_2));
        // The gateway must be cached and subscribed before the tap, or the command has no device
        // to go through.
        StandIns.waitFor("the gateway", () -> MyCache.getInstance().getGizWifiDevice() != null
                && MyCache.getInstance().getGizWifiDevice().isSubscribed());

        StandIns.click(grid.getChildAt(0));
        VerticalGroupControlActivity control = StandIns.next(nav, VerticalGroupControlActivity.class);
        StandIns.click(control, R.id.up);

        // Both curtains are read from the SDK's record, not from the Bluetooth simulation. The
        // null check comes first because that record may not exist yet.
        StandIns.waitFor("both blinds open", () -> GizStandIn.curtain(SimulatedCurtains.MAC_1) != null
                && GizStandIn.curtain(SimulatedCurtains.MAC_1).position == 100
                && GizStandIn.curtain(SimulatedCurtains.MAC_2).position == 100);
        // The last frame the SDK received must be addressed to the gateway's did, with command
        // 0x21 and data[3] equal to 2. The Bluetooth curtain must have received nothing.
        GizStandIn.Frame frame = GizStandIn.received().get(GizStandIn.received().size() - 1);
        assertEquals(gateway.did, frame.did);
        assertEquals(0x21, frame.command());
        assertEquals(2, frame.data[3]);
        assertEquals(0, SimulatedCurtains.get(SimulatedCurtains.MAC_1).received.size());
    }

    // ---- 6 group favourites and remote learning ----

    @Test
    public void groupFavouritesMoveTheGroupAndRenameOrDeleteInTheCloud() {
        // Two favourites are seeded: Half at 50 and Shade at 80.
        String bedroom = cloudGroup("Bedroom", 2,
                "[{\"a\":0,\"n\":\"Half\",\"r\":50},{\"a\":0,\"n\":\"Shade\",\"r\":80}]", left, right);
        GroupControlActivity control = openControl();
        StandIns.click(control, R.id.setting);
        GroupControlSettingActivity setting = StandIns.next(control, GroupControlSettingActivity.class);
        StandIns.click(setting, R.id.collect);
        GroupCollectActivity collect = StandIns.next(setting, GroupCollectActivity.class);
        RecyclerView rows = collect.findViewById(R.id.collect_list);
        assertEquals(list("Half", "Shade"), collectNames(rows));

        // Tapping the second row's ll applies Shade, which must move both curtains to 80.
        StandIns.click(rows.getChildAt(1).findViewById(R.id.ll));
        StandIns.waitFor("the group at the favourite", () -> SimulatedCurtains.get(SimulatedCurtains.MAC_1).position == 80
                && SimulatedCurtains.get(SimulatedCurtains.MAC_2).position == 80);

        // The first row is renamed to Dusk, and the test waits until the decoded cloud remark
        // contains the new name.
        StandIns.click(rows.getChildAt(0).findViewById(R.id.collectEdit));
        enterName(collect, "Dusk");
        StandIns.waitFor("the rename in the cloud", () -> remark(bedroom).contains("Dusk"));
        assertEquals(list("Dusk", "Shade"), collectNames(rows));

        // Deleting Shade must leave exactly one entry in the cloud remark: Half's values under the
        // name Dusk.
        StandIns.click(rows.getChildAt(1).findViewById(R.id.collectDel));
        StandIns.waitFor("the delete in the cloud", () -> !remark(bedroom).contains("Shade"));
        assertEquals("[{\"a\":0,\"n\":\"Dusk\",\"r\":50}]", remark(bedroom));
        assertEquals(list("Dusk"), collectNames(rows));

        // choose(0) takes the first option after study is tapped, and both curtains must enter
        // learning.
        StandIns.click(setting, R.id.study);
        Curtains.choose(0);
        StandIns.waitFor("learning", () -> SimulatedCurtains.get(SimulatedCurtains.MAC_1).learning
                && SimulatedCurtains.get(SimulatedCurtains.MAC_2).learning);
        // A remote row is written straight into the local RemoteGroupTable before study is opened
        // again with option 1, and channel 2 is taught on both curtains.
        DBUtil.getInstance(setting).execSQLDate("insert into RemoteGroupTable(groupName,macName) values('Porch fob','7:C:04:AA:55')");
        StandIns.click(setting, R.id.study);
        Curtains.choose(1);
        Curtains.teachChannel(setting, 2);
        StandIns.waitFor("channel 2 learned", () -> SimulatedCurtains.get(SimulatedCurtains.MAC_1).learnedChannels.contains(2)
                && SimulatedCurtains.get(SimulatedCurtains.MAC_2).learnedChannels.contains(2));
        // Delete-remote plus confirm must reach both curtains, counted as at least one clear each.
        StandIns.click(setting, R.id.delremote);
        confirm(setting);
        StandIns.waitFor("remotes cleared", () -> SimulatedCurtains.get(SimulatedCurtains.MAC_1).remoteClears > 0
                && SimulatedCurtains.get(SimulatedCurtains.MAC_2).remoteClears > 0);
    }

    @Test
    public void aFavouriteCannotTakeTheNameOfAnotherOfTheGroupsFavourites() {
        cloudGroup("Bedroom", 2,
                "[{\"a\":0,\"n\":\"Half\",\"r\":50},{\"a\":0,\"n\":\"Shade\",\"r\":80}]", left, right);
        GroupControlActivity control = openControl();
        StandIns.click(control, R.id.setting);
        GroupControlSettingActivity setting = StandIns.next(control, GroupControlSettingActivity.class);
        StandIns.click(setting, R.id.collect);
        GroupCollectActivity collect = StandIns.next(setting, GroupCollectActivity.class);
        RecyclerView rows = collect.findViewById(R.id.collect_list);

        // Renaming Half to Shade, a name another favourite already uses, must bring the
        // name-exists toast and leave both rows as they were.
        StandIns.click(rows.getChildAt(0).findViewById(R.id.collectEdit));
        enterName(collect, "Shade");

        assertEquals(collect.getString(R.string.nameexist), ShadowToast.getTextOfLatestToast());
        assertEquals(list("Half", "Shade"), collectNames(rows));
    }

    // ---- helpers ----

    /** Logs in, waits until the account's devices are stored and opens the group tab. */
    private NavActivity openGroupTab() {
        NavActivity nav = StandIns.login(EMAIL, PASSWORD);
        // This is kept so that tearDown destroys the screen even when the test fails.
        mainScreen = nav;
        // the first start's add-device screen
        while (shadowOf(nav).getNextStartedActivity() != null) {
        }
        // Distinct stored MACs are counted against the account's cloud bindings: 2 with the two
        // curtains, and 3 in the gateway test, where the gateway is bound too.
        StandIns.waitFor("the devices stored", () -> storedMacs().size() == CloudStore.get().bindings(CloudStore.uidOf(EMAIL)).size());
        // The tab opens only after the devices are stored.
        StandIns.click(nav, R.id.group);
        return nav;
    }

    /** The add tile: the type at this index of the choice, then the name. */
    private static void newGroup(NavActivity nav, RecyclerView grid, int type, String text) {
        // The add tile is always the grid's last child.
        StandIns.click(grid.getChildAt(grid.getChildCount() - 1));
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        // This clicks the entry at that position in the type dialog. The idle then lets the name
        // dialog appear before enterName looks for it.
        types.getListView().performItemClick(types.getListView().getChildAt(type), type, type);
        StandIns.idle(10);
        enterName(nav, text);
    }

    /** Opens the group tab, taps the first group and opens its control screen once its curtains connect. */
    private GroupControlActivity openControl() {
        NavActivity nav = openGroupTab();
        RecyclerView grid = nav.findViewById(R.id.group_list);
        StandIns.waitFor("the group's members", () -> !storedGroups().isEmpty() && storedGroups().get(0).json != null
                && storedGroups().get(0).json.contains(SimulatedCurtains.MAC_2));
        StandIns.waitFor("the curtains found", () -> GlobalCache.getInstance().getBleDevice().containsKey(SimulatedCurtains.MAC_1)
                && GlobalCache.getInstance().getBleDevice().containsKey(SimulatedCurtains.MAC_2));
        StandIns.click(grid.getChildAt(0));
        // The tap may start the control screen later, so the test peeks without consuming until an
        // intent is queued. next() then reads that intent.
        StandIns.waitFor("the control screen", () -> shadowOf(nav).peekNextStartedActivity() != null);
        return StandIns.next(nav, GroupControlActivity.class);
    }

    /**
     * The curtain is bound for the account under the curtain product key, and the method returns
     * the new binding's did.
     */
    private String bindCurtain(String mac, String name) {
        // The cloud MAC is the Bluetooth MAC with its colons removed and lower-cased, so
        // 02:C0:7A:00:00:0A becomes 02c07a00000a.
        CloudStore.Binding b = CloudStore.get().bind(CloudStore.uidOf(EMAIL), NavActivity.CURKEY,
                mac.replace(":", "").toLowerCase(), name);
        // The remark becomes "type:259" (0x103 in decimal), followed by customInfo holding the
        // Base64 of an empty fav list.
        b.remark = "type:" + GEN2_CURTAIN + ",customInfo:" + Base64Utils.encode("{\"fav\":[]}".getBytes());
        return b.did;
    }

    /** A group as another phone of the user would have put it in the cloud; returns its id. */
    private static String cloudGroup(String name, int type, String favourites, String... dids) {
        JsonObject body = new JsonObject();
        body.addProperty("group_name", name);
        body.addProperty("multicast_id", type);
        // Favourites go into the remark Base64-encoded, which remark() decodes again.
        body.addProperty("remark", Base64Utils.encode(favourites.getBytes()));
        // The POST to group returns the new id. Members are posted to that id's devices path in a
        // second call, and only when dids are given.
        String id = str(cloud("POST", "group", body.toString()), "id");
        if (dids.length > 0) {
            JsonArray array = new JsonArray();
            for (String did : dids) {
                array.add(did);
            }
            JsonObject members = new JsonObject();
            members.add("dids", array);
            cloud("POST", "group/" + id + "/devices", members.toString());
        }
        return id;
    }

    /**
     * This sends one request to the cloud server's REST path with this account's token. The whole
     * response body is read at once (delimiter \A) and parsed as JSON. Any exception, including
     * the IOException that getInputStream throws on an HTTP error status, becomes an
     * AssertionError.
     */
    private static JsonElement cloud(String method, String path, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(CloudServer.gizUrl() + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("X-Gizwits-Application-Id", "test");
            c.setRequestProperty("X-Gizwits-User-token", CloudStore.tokenOf(EMAIL));
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
                return new JsonParser().parse(s.useDelimiter("\\A").next());
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * This scans the server's groups linearly and returns null when no id matches, which is the
     * condition the delete test waits for.
     */
    private static JsonObject cloudGroupById(String id) {
        for (JsonElement g : CloudServer.groups()) {
            if (id.equals(str(g, "id"))) {
                return g.getAsJsonObject();
            }
        }
        return null;
    }

    private static List<String> dids(String groupId) {
        List<String> dids = new ArrayList<>();
        // Precondition: the group exists in the cloud. The dids are returned in the cloud's order,
        // which the member-removal check compares exactly.
        for (JsonElement did : cloudGroupById(groupId).getAsJsonArray("dids")) {
            dids.add(did.getAsString());
        }
        return dids;
    }

    /** The group's remark in the cloud, decoded (its favourites). */
    private static String remark(String groupId) {
        return new String(Base64Utils.decode(str(cloudGroupById(groupId), "remark")));
    }

    private static String str(JsonElement o, String key) {
        // This returns null when the element is null or the key is missing, so it can be chained
        // on cloudGroupById's result.
        return o == null || !o.getAsJsonObject().has(key) ? null : o.getAsJsonObject().get(key).getAsString();
    }

    private static Set<String> storedMacs() {
        // A set counts each MAC once, whatever number of rows share it.
        Set<String> macs = new HashSet<>();
        for (Device device : SQLite.select().from(Device.class).queryList()) {
            macs.add(device.device_mac);
        }
        return macs;
    }

    private static List<Group> storedGroups() {
        return SQLite.select().from(Group.class).where(Group_Table.user_email.eq(EMAIL)).queryList();
    }

    private static Group storedGroup(String setId) {
        // set_id holds the group's cloud id, and querySingle yields null while the group is not
        // yet stored.
        return SQLite.select().from(Group.class).where(Group_Table.set_id.eq(setId)).querySingle();
    }

    private static Group storedGroupNamed(String name) {
        return SQLite.select().from(Group.class).where(Group_Table.name.eq(name)).querySingle();
    }

    private static List<String> tiles(RecyclerView grid) {
        return texts(grid, R.id.tv);
    }

    private static List<String> cellTexts(RecyclerView cells) {
        return texts(cells, R.id.scene_tx);
    }

    private static List<String> collectNames(RecyclerView rows) {
        return texts(rows, R.id.collectName);
    }

    /**
     * This reads only the children currently attached, in layout order. Each child must hold a
     * TextView with the id, or the cast or getText fails.
     */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    @SafeVarargs
    private static <T> List<T> list(T... items) {
        List<T> list = new ArrayList<>();
        for (T item : items) {
            list.add(item);
        }
        return list;
    }

    /** Types the text into the open name dialog and confirms it. */
    private static void enterName(FragmentActivity activity, String text) {
        DialogFragment name = dialog(activity, com.valbevan.EditDialogFragment.class);
        ((EditText) name.getDialog().findViewById(R.id.content_edit)).setText(text);
        StandIns.click(name.getDialog().findViewById(R.id.ok_btn));
    }

    private static DialogFragment dialog(FragmentActivity activity, Class<? extends DialogFragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // A fragment counts only while its dialog exists and is showing, so dismissed dialog
            // fragments left in the manager are skipped. Otherwise the test fails, naming the type
            // and activity.
            if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return (DialogFragment) f;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown on " + activity);
    }

    /** Presses ok on the prompt that the activity shows. */
    private static void confirm(FragmentActivity activity) {
        // The prompt must be showing on this activity before its ok button is clicked.
        DialogFragment prompt = dialog(activity, com.valroLio.PromptDialog.class);
        StandIns.click(prompt.getDialog().findViewById(R.id.ok_btn));
    }

    private static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> type) {
        // This consumes the next started intent, checks its target class, builds the activity from
        // that intent with setup(), and returns the controller so that the caller can drive its
        // life cycle.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started from " + from, intent != null);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }
}
