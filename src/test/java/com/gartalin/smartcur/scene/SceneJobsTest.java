/*
 * Tests the scene features end to end. Scenes are built by choosing curtains, take a curtain's
 * captured position, and run over Bluetooth or through a gateway. They can also be renamed, lose a
 * curtain, or be deleted. Curtains are bound in CloudStore and answer as simulated Bluetooth
 * curtains, and scenes are read from or posted to CloudServer over HTTP. Every screen is built
 * through an ActivityController kept in opened, so tearDown can destroy them newest first. Most
 * steps wait for a condition rather than a fixed time, because the app loads, saves and runs
 * scenes asynchronously.
 */
package com.gartalin.smartcur.scene;

import static com.gartalin.smartcur.StandIns.shows;
import static com.gartalin.smartcur.StandIns.row;
import static com.gartalin.smartcur.StandIns.text;
import static com.gartalin.smartcur.StandIns.click;
import static com.gartalin.smartcur.StandIns.type;
import static com.gartalin.smartcur.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.SimulatedCurtains;
import com.gartalin.smartcur.Index.IndexActivity;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.StandIns;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.base.LoginProgressDialog;
import com.gartalin.smartcur.device.add.list.DevicesListActivity;
import com.gartalin.smartcur.login.LoginActivity;
import com.gartalin.smartcur.main.NavActivity;
import com.gartalin.smartcur.scene.list.SceneListActivity;
import com.gartalin.smartcur.scene.setting.SceneSettingActivity;
import com.gartalin.smartcur.utils.Base64Utils;
import com.gizwits.gizwifisdk.api.GizStandIn;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import standin.cloud.CloudServer;
import standin.cloud.CloudStore;

/** The scene jobs: choose curtains, capture their positions, run the scene, rename or delete it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SceneJobsTest {

    /**
     * One account registers, logs in, owns every binding and signs the scene requests.
     */
    private static final String EMAIL = "ann@example.com";

    /**
     * The dids CloudStore gave the two curtains bound in setUp; scene tasks must carry them.
     */
    private String living;
    private String bedroom;
    /** The screens that a test opened, closed after it so that none of them hears the next test's events. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        StandIns.reset(true);
        // isFirst is stored as false before any screen opens, and commit writes it synchronously
        // so it is in place before login.
        RuntimeEnvironment.getApplication().getSharedPreferences("share_date", 0).edit()
                .putBoolean("isFirst", false).commit();
        // what an earlier test's scan left in the cache
        GlobalCache.getInstance().getBleDevice().clear();
        // Every test starts with Living on MAC_1 and Bedroom on MAC_2; tests bind more curtains
        // when they need them.
        living = bindCurtain(SimulatedCurtains.MAC_1, "Living");
        bedroom = bindCurtain(SimulatedCurtains.MAC_2, "Bedroom");
    }

    @After
    public void tearDown() {
        // Screens close from last opened to first. Any already destroyed, as back() does, is
        // skipped.
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (!opened.get(i).get().isDestroyed()) {
                // A screen left alive could still hear a later test's events, so every screen
                // still alive is taken down.
                opened.get(i).pause().stop().destroy();
            }
        }
    }

    @Test
    public void chooseTheCurtainsOfAScene() {
        NavActivity nav = login();
        // Long-pressing the first scene tile opens that scene's curtain list.
        ActivityController<SceneListActivity> list = longPressScene(nav, 0);
        RecyclerView tiles = list.get().findViewById(R.id.scene_device_list);

        chooseCurtains(list, "Living");
        // The save reaches the cloud asynchronously; exactly one scene must appear.
        waitFor("the scene in the cloud", () -> CloudServer.scenes().size() == 1);
        JsonObject scene = CloudServer.scenes().get(0).getAsJsonObject();
        assertEquals("Work", scene.get("scene_name").getAsString());
        // A scene's remark is its id as text; the first tile is scene 1.
        assertEquals("1", scene.get("remark").getAsString());
        assertEquals(living, task(scene, 0).get("did").getAsString());
        // A task's remark holds the curtain's Bluetooth address, as seedScene also writes it.
        assertEquals(SimulatedCurtains.MAC_1, task(scene, 0).get("remark").getAsString());
        // Two tiles: the chosen curtain, then the add tile, which chooseCurtains finds as the last
        // child.
        waitFor("the curtain's tile", () -> tiles.getChildCount() == 2);
        assertTrue(shows(tiles.getChildAt(0), "Living"));

        // a second save updates the same scene
        chooseCurtains(list, "Bedroom");
        waitFor("the updated scene", () -> tasks(CloudServer.scenes().get(0).getAsJsonObject()).size() == 2);
        // There is still one scene in the cloud, so the second save updated the first rather than
        // adding another.
        assertEquals(1, CloudServer.scenes().size());
        assertEquals(bedroom, task(CloudServer.scenes().get(0).getAsJsonObject(), 1).get("did").getAsString());
        // The local copy of scene 1 holds both curtains too.
        assertEquals(2, new ScenePresenter().loadSceneBeans(new ScenePresenter().getSceneFromSQL(1)).size());
    }

    @Test
    public void aSceneTakesAtMostFiveCurtains() {
        // Four more bindings make six curtains to choose from, one more than a scene may hold.
        bindCurtain(SimulatedCurtains.MAC_3, "Study");
        bindCurtain("02:C0:7A:00:00:04", "Hall");
        bindCurtain("02:C0:7A:00:00:05", "Kitchen");
        bindCurtain("02:C0:7A:00:00:06", "Porch");
        NavActivity nav = login();
        ActivityController<SceneListActivity> list = longPressScene(nav, 0);
        ActivityController<DevicesListActivity> devices = openChooserOfEmptyScene(list);
        RecyclerView rows = devices.get().findViewById(R.id.device_list);
        // All six rows must be laid out before their checkboxes are clicked.
        waitFor("the curtains to choose", () -> rows.getChildCount() == 6);
        for (int i = 0; i < 6; i++) {
            click(rows.getChildAt(i).findViewById(R.id.checkbox));
        }

        click(devices.get(), R.id.save);
        // Ticking all six is refused. The toast's count is the curtains already in the scene, 0
        // here, plus the limit of 5, and nothing reaches the cloud.
        assertEquals("This scene already has 0 curtain(s); a scene holds at most 5", ShadowToast.getTextOfLatestToast());
        assertEquals(0, CloudServer.scenes().size());
        // The chooser stays open so the choice can be changed.
        assertFalse(devices.get().isFinishing());

        // Unticking Porch leaves five, exactly the limit, so the next save goes through.
        click(row(rows, "Porch").findViewById(R.id.checkbox));
        click(devices.get(), R.id.save);
        waitFor("the scene saved", () -> devices.get().isFinishing());
        assertEquals(5, tasks(CloudServer.scenes().get(0).getAsJsonObject()).size());
    }

    @Test
    public void aSaveRepeatedAfterANetworkErrorHoldsEachCurtainOnce() {
        NavActivity nav = login();
        ActivityController<SceneListActivity> list = longPressScene(nav, 0);
        ActivityController<DevicesListActivity> devices = openChooserOfEmptyScene(list);
        RecyclerView rows = devices.get().findViewById(R.id.device_list);
        waitFor("the curtains to choose", () -> rows.getChildCount() == 2);
        click(row(rows, "Living").findViewById(R.id.checkbox));

        // the cloud is out of reach for the first save
        System.setProperty(CloudServer.GIZ_URL_PROPERTY, "http://127.0.0.1:1/app/");
        // Earlier toasts are cleared, so the wait sees only the toast from this save.
        ShadowToast.reset();
        click(devices.get(), R.id.save);
        waitFor("the failed save", () -> ShadowToast.getLatestToast() != null);
        assertEquals(devices.get().getString(R.string.nonet), ShadowToast.getTextOfLatestToast());
        // CloudServer is started again before the retry.
        CloudServer.start();

        click(devices.get(), R.id.save);
        waitFor("the scene saved", () -> devices.get().isFinishing());
        // The retried save holds Living once, not once per attempt.
        assertEquals(1, tasks(CloudServer.scenes().get(0).getAsJsonObject()).size());
    }

    @Test
    public void captureACurtainsPosition() {
        NavActivity nav = login();
        // Scene 1 is seeded with Living at position 0.
        seedScene("Evening", 1, new String[]{living, SimulatedCurtains.MAC_1, "0"});
        ActivityController<SceneListActivity> list = longPressScene(nav, 0);
        RecyclerView tiles = list.get().findViewById(R.id.scene_device_list);
        // One curtain tile plus the add tile.
        waitFor("the curtain's tile", () -> tiles.getChildCount() == 2);

        click(tiles.getChildAt(0));
        // The control screen starts only after work the tap triggers, so the test waits for its
        // intent.
        waitFor("the control screen", () -> shadowOf(list.get()).peekNextStartedActivity() != null);
        ActivityController<IndexActivity> index = open(list, IndexActivity.class);
        click(index.get(), R.id.up);
        // Up drives the simulated curtain to 100, shown as 100%.
        waitFor("the curtain fully up", () -> "100%".equals(text(index.get(), R.id.prgTx)));
        assertEquals(100, SimulatedCurtains.get(SimulatedCurtains.MAC_1).position);

        // The scene-setting button saves the curtain's current position into the scene and then
        // finishes the control screen.
        click(index.get(), R.id.sceneSetting);
        waitFor("the scene saved", () -> index.get().isFinishing());
        // The task's raw field decodes to the position text 100.
        assertEquals("100", raw(task(CloudServer.scenes().get(0).getAsJsonObject(), 0)));
        // Once the list resumes, its tile shows the captured position.
        back(index, list);
        assertEquals("100%", ((TextView) tiles.getChildAt(0).findViewById(R.id.scene_data)).getText().toString());
    }

    @Test
    public void runASceneOverBluetooth() {
        NavActivity nav = login();
        // Living should go to 70 and Bedroom to 20.
        seedScene("Evening", 1, new String[]{living, SimulatedCurtains.MAC_1, "70"},
                new String[]{bedroom, SimulatedCurtains.MAC_2, "20"});
        RecyclerView grid = openSceneTab(nav);
        waitFor("the stored scene", () -> shows(grid.getChildAt(0), "Evening"));

        // Tapping a scene's image runs the scene.
        click(grid.getChildAt(0).findViewById(R.id.sceneIv));
        waitFor("the curtains at the scene's positions", () -> SimulatedCurtains.get(SimulatedCurtains.MAC_1).position == 70
                && SimulatedCurtains.get(SimulatedCurtains.MAC_2).position == 20);
        // The progress dialog goes when the run ends, and by then both curtains are disconnected.
        waitFor("the run's end", () -> !progressShown(nav));
        assertFalse(SimulatedCurtains.get(SimulatedCurtains.MAC_1).isConnected());
        assertFalse(SimulatedCurtains.get(SimulatedCurtains.MAC_2).isConnected());
    }

    @Test
    public void runASceneThroughTheGateway() {
        // With Bluetooth off and a gateway bound, the run must go through the gateway.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        CloudStore.get().bind(CloudStore.uidOf(EMAIL), NavActivity.GATEWAKEY, "a0b1c2d3e4f5", "Hub");
        NavActivity nav = login();
        seedScene("Evening", 1, new String[]{living, SimulatedCurtains.MAC_1, "70"},
                new String[]{bedroom, SimulatedCurtains.MAC_2, "20"});
        RecyclerView grid = openSceneTab(nav);
        waitFor("the stored scene", () -> shows(grid.getChildAt(0), "Evening"));

        click(grid.getChildAt(0).findViewById(R.id.sceneIv));
        // The wait is on the second curtain, then both positions are checked at the gateway.
        waitFor("the scene frame at the gateway", () -> GizStandIn.curtain(SimulatedCurtains.MAC_2) != null);
        assertEquals(70, GizStandIn.curtain(SimulatedCurtains.MAC_1).position);
        assertEquals(20, GizStandIn.curtain(SimulatedCurtains.MAC_2).position);
        // The last command the gateway received must be 0x28.
        assertEquals(0x28, GizStandIn.received().get(GizStandIn.received().size() - 1).command());
    }

    @Test
    public void runASceneWithACurtainOutOfRangeThroughTheGateway() {
        String far = bindCurtain(SimulatedCurtains.MAC_3, "Study");
        // Bluetooth stays on, but Study is out of range; Living is in range.
        SimulatedCurtains.get(SimulatedCurtains.MAC_3).setInRange(false);
        CloudStore.get().bind(CloudStore.uidOf(EMAIL), NavActivity.GATEWAKEY, "a0b1c2d3e4f5", "Hub");
        NavActivity nav = login();
        seedScene("Evening", 1, new String[]{living, SimulatedCurtains.MAC_1, "70"},
                new String[]{far, SimulatedCurtains.MAC_3, "30"});
        RecyclerView grid = openSceneTab(nav);
        waitFor("the stored scene", () -> shows(grid.getChildAt(0), "Evening"));

        click(grid.getChildAt(0).findViewById(R.id.sceneIv));
        // Living reaches its position over Bluetooth, while Study's position must still reach the
        // gateway.
        waitFor("the curtain in range at its position", () -> SimulatedCurtains.get(SimulatedCurtains.MAC_1).position == 70);
        waitFor("the scene frame at the gateway", () -> GizStandIn.curtain(SimulatedCurtains.MAC_3) != null);
        assertEquals(30, GizStandIn.curtain(SimulatedCurtains.MAC_3).position);
    }

    @Test
    public void renameRemoveACurtainAndDeleteAScene() {
        NavActivity nav = login();
        seedScene("Evening", 1, new String[]{living, SimulatedCurtains.MAC_1, "70"},
                new String[]{bedroom, SimulatedCurtains.MAC_2, "20"});
        ActivityController<SceneListActivity> list = longPressScene(nav, 0);
        // Three tiles: two curtains and the add tile.
        waitFor("the curtains' tiles",
                () -> ((RecyclerView) list.get().findViewById(R.id.scene_device_list)).getChildCount() == 3);
        // The edit button opens the scene's settings screen.
        click(list.get(), R.id.edit);
        ActivityController<SceneSettingActivity> setting = open(list, SceneSettingActivity.class);

        click(setting.get(), R.id.edit);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.content_edit)).setText("Movie");
        click(rename.findViewById(R.id.ok_btn));
        // The new name must reach the cloud and then show on the settings screen.
        waitFor("the new name in the cloud",
                () -> "Movie".equals(CloudServer.scenes().get(0).getAsJsonObject().get("scene_name").getAsString()));
        waitFor("the new name shown", () -> "Movie".equals(text(setting.get(), R.id.nametx)));

        RecyclerView members = setting.get().findViewById(R.id.device_list);
        waitFor("the members", () -> members.getChildCount() == 2);
        // Tapping Bedroom's row asks for confirmation; OK removes it from the scene.
        click(row(members, "Bedroom"));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn));
        waitFor("one curtain left in the cloud", () -> tasks(CloudServer.scenes().get(0).getAsJsonObject()).size() == 1);
        // Living is the task that remains.
        assertEquals(living, task(CloudServer.scenes().get(0).getAsJsonObject(), 0).get("did").getAsString());
        waitFor("one member shown", () -> members.getChildCount() == 1);

        // delroom deletes the whole scene after confirmation, in the cloud and in the local copy,
        // and then closes the settings.
        click(setting.get(), R.id.delroom);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn));
        waitFor("the settings closed", () -> setting.get().isFinishing());
        assertEquals(0, CloudServer.scenes().size());
        assertNull(new ScenePresenter().getSceneFromSQL(1));
    }

    @Test
    public void runningASceneWithNoCurtainInRangeLeavesControlWorking() {
        // Scene 1, Away, holds only the out-of-range Study; scene 2, Evening, holds Living.
        String far = bindCurtain(SimulatedCurtains.MAC_3, "Study");
        SimulatedCurtains.get(SimulatedCurtains.MAC_3).setInRange(false);
        NavActivity nav = login();
        seedScene("Away", 1, new String[]{far, SimulatedCurtains.MAC_3, "30"});
        seedScene("Evening", 2, new String[]{living, SimulatedCurtains.MAC_1, "70"});
        RecyclerView grid = openSceneTab(nav);
        waitFor("the stored scenes", () -> shows(grid.getChildAt(0), "Away") && shows(grid.getChildAt(1), "Evening"));

        click(grid.getChildAt(0).findViewById(R.id.sceneIv));
        // The progress dialog must appear and then go, so the second run starts only after the
        // first has ended.
        waitFor("the first run", () -> progressShown(nav));
        waitFor("the first run's end", () -> !progressShown(nav));
        click(grid.getChildAt(1).findViewById(R.id.sceneIv));
        // The in-range curtain still moves, which shows control works after a run that reached no
        // curtain.
        waitFor("the curtain in range at its position", () -> SimulatedCurtains.get(SimulatedCurtains.MAC_1).position == 70);
    }

    // ---- helpers ----

    private static String bindCurtain(String mac, String name) {
        // CloudStore keeps the address as lower-case hex without colons; for example,
        // 02:C0:7A:00:00:01 becomes 02c07a000001.
        CloudStore.Binding binding = CloudStore.get().bind(CloudStore.uidOf(EMAIL), NavActivity.CURKEY,
                mac.replace(":", "").toLowerCase(), name);
        // a generation 2 curtain (type 0x103), no favourites
        binding.remark = "type:259,customInfo:eyJmYXYiOltdfQ==";
        // The did CloudStore gave the binding is what scene tasks must carry.
        return binding.did;
    }

    /** A scene as the cloud keeps it; each curtain is {did, mac, position}. */
    private static void seedScene(String name, int sceneId, String[]... curtains) {
        // Builds the JSON the tests read back: scene_name, remark holding the scene id, and a
        // tasks array in the order given.
        JsonObject scene = new JsonObject();
        scene.addProperty("scene_name", name);
        scene.addProperty("remark", String.valueOf(sceneId));
        JsonArray tasks = new JsonArray();
        for (String[] curtain : curtains) {
            JsonObject task = new JsonObject();
            task.addProperty("task_type", "device");
            task.addProperty("did", curtain[0]);
            task.addProperty("remark", curtain[1]);
            // The position text, such as 70, is Base64-encoded into raw; raw() decodes it back.
            task.addProperty("raw", Base64Utils.encode(curtain[2].getBytes()));
            task.addProperty("time", 0);
            tasks.add(task);
        }
        scene.add("tasks", tasks);
        // The scene is posted to CloudServer's scene endpoint with the app id and the account's
        // token, so the app sees it only when it loads scenes.
        Request request = new Request.Builder().url(CloudServer.gizUrl() + "scene")
                .header("X-Gizwits-Application-Id", GlobalCache.APPID)
                .header("X-Gizwits-User-token", CloudStore.tokenOf(EMAIL))
                .post(RequestBody.create(MediaType.parse("application/json"), scene.toString())).build();
        // An unsuccessful response or an IOException fails the test, and try-with-resources closes
        // the response.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertTrue(response.isSuccessful());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** With Bluetooth on, the main screen's scan has found every curtain in range. */
    private static void waitForScan() {
        // With Bluetooth off there is no scan to wait for.
        if (BleManager.getInstance().isBlueEnable()) {
            waitFor("the curtains in range", () -> {
                for (SimulatedCurtains.Curtain curtain : SimulatedCurtains.all()) {
                    // The wait ends once every in-range curtain's address is a key in the cache's
                    // Bluetooth devices; out-of-range curtains are not waited for.
                    if (curtain.isInRange() && !GlobalCache.getInstance().getBleDevice().containsKey(curtain.mac)) {
                        return false;
                    }
                }
                return true;
            });
        }
    }

    /** Logs in from the launcher screen and returns the main screen that opens. */
    private NavActivity login() {
        // The account is registered first, then the login is typed into the login screen.
        CloudStore.get().register(EMAIL, "secret1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email_et, EMAIL);
        type(login, R.id.password_et, "secret1");
        click(login, R.id.login_btn);
        // Login finishes asynchronously. The main screen is then built from the exact intent the
        // login screen started.
        waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        ActivityController<NavActivity> nav = Robolectric.buildActivity(NavActivity.class,
                shadowOf(login).getNextStartedActivity()).setup();
        opened.add(nav);
        // Waits for the scan so curtains in range are known before any scene runs.
        waitForScan();
        return nav.get();
    }

    private static RecyclerView openSceneTab(NavActivity nav) {
        click(nav, R.id.scene);
        RecyclerView grid = nav.findViewById(R.id.scene_list);
        // The grid lays out six tiles whether or not scenes are stored.
        waitFor("the scene grid", () -> grid.getChildCount() == 6);
        return grid;
    }

    private ActivityController<SceneListActivity> longPressScene(NavActivity nav, int position) {
        RecyclerView grid = openSceneTab(nav);
        grid.getChildAt(position).findViewById(R.id.sceneIv).performLongClick();
        // The long-press must start SceneListActivity; its intent is used to build the list.
        Intent intent = shadowOf(nav).getNextStartedActivity();
        assertEquals(SceneListActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SceneListActivity> list = Robolectric.buildActivity(SceneListActivity.class, intent).setup();
        opened.add(list);
        return list;
    }

    /** The add tile, the only tile of an empty scene, opens the curtain chooser. */
    private ActivityController<DevicesListActivity> openChooserOfEmptyScene(ActivityController<SceneListActivity> list) {
        RecyclerView tiles = list.get().findViewById(R.id.scene_device_list);
        // An empty scene shows just one tile, the add tile.
        waitFor("the add tile", () -> tiles.getChildCount() == 1);
        click(tiles.getChildAt(0));
        return open(list, DevicesListActivity.class);
    }

    /** The add tile, then the named curtains ticked and saved. */
    private void chooseCurtains(ActivityController<SceneListActivity> list, String... names) {
        RecyclerView tiles = list.get().findViewById(R.id.scene_device_list);
        // The add tile is the last tile, after any curtains already in the scene.
        waitFor("the add tile", () -> tiles.getChildCount() > 0);
        click(tiles.getChildAt(tiles.getChildCount() - 1));
        ActivityController<DevicesListActivity> devices = open(list, DevicesListActivity.class);
        RecyclerView rows = devices.get().findViewById(R.id.device_list);
        waitFor("the curtains to choose", () -> rows.getChildCount() > 0);
        for (String name : names) {
            click(row(rows, name).findViewById(R.id.checkbox));
        }
        click(devices.get(), R.id.save);
        // The chooser finishes once the save is done, then it is destroyed and the list resumed.
        waitFor("the saved scene", () -> devices.get().isFinishing());
        back(devices, list);
    }

    /** The activity that the given one started, created and resumed; the given one is paused. */
    private <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> type) {
        // Fails if the started activity is not of the expected type.
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The opener is paused before the new screen is built, as when one screen opens over
        // another.
        from.pause();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller;
    }

    /** The finished activity closes and the one below it resumes. */
    private static void back(ActivityController<?> closed, ActivityController<?> to) {
        // Destroys the closed screen and resumes the one below. The idle gives the resumed screen
        // time to refresh its views.
        closed.pause().stop().destroy();
        to.resume();
        StandIns.idle(100);
    }

    private static boolean progressShown(AppCompatActivity activity) {
        // A run counts as shown while a LoginProgressDialog fragment is added to the activity.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LoginProgressDialog && fragment.isAdded()) {
                return true;
            }
        }
        return false;
    }

    private static JsonArray tasks(JsonObject scene) {
        return scene.getAsJsonArray("tasks");
    }

    private static JsonObject task(JsonObject scene, int i) {
        return tasks(scene).get(i).getAsJsonObject();
    }

    private static String raw(JsonObject task) {
        // Decodes the task's Base64 raw field back into the position text.
        return new String(Base64Utils.decode(task.get("raw").getAsString()));
    }
}
