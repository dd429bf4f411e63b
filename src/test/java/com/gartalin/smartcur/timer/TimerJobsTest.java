/*
 * Drives the timer tab end to end under Robolectric. Each test binds curtains to one account in
 * the simulated cloud, seeds timers through the cloud's HTTP scheduler endpoint, logs in from the
 * launcher screen and opens the timer tab of the main screen. The assertions then check three
 * places that must agree: the rows of the RecyclerView, the scheduler entries the cloud holds, and
 * the timer frames that the Bluetooth curtain or the gateway's curtain received. The field nav
 * holds the main screen from login until tearDown; open pauses it while the editor runs, and back
 * resumes it before the list is read again.
 */
package com.gartalin.smartcur.timer;

import static com.gartalin.smartcur.StandIns.shows;
import static com.gartalin.smartcur.StandIns.row;
import static com.gartalin.smartcur.StandIns.text;
import static com.gartalin.smartcur.StandIns.click;
import static com.gartalin.smartcur.StandIns.type;
import static com.gartalin.smartcur.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.SimulatedCurtains;
import com.gartalin.mesh.DataCommon;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.StandIns;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.login.LoginActivity;
import com.gartalin.smartcur.main.NavActivity;
import com.gartalin.smartcur.model.Timer;
import com.gartalin.smartcur.timer.edit.EditTimerActivity;
import com.gartalin.smartcur.weight.SwitchButton;
import com.gartalin.smartcur.weight.WheelView;
import com.gizwits.gizwifisdk.api.GizStandIn;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import standin.cloud.CloudServer;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import standin.cloud.CloudStore;

/** The timer jobs: list, add, edit, switch on or off, delete. */
@RunWith(RobolectricTestRunner.class)
public class TimerJobsTest {

    /**
     * Every binding, token and seeded timer belongs to this one account; the cloud's uid and token
     * are both looked up from it.
     */
    private static final String EMAIL = "ann@example.com";

    /**
     * Cloud device id of the Living curtain, bound anew in each setUp and used by every seeded
     * timer and scheduler lookup.
     */
    private String living;
    /**
     * Stays null until login runs, which is why tearDown checks it before closing.
     */
    private ActivityController<NavActivity> nav;

    @Before
    public void setUp() {
        // The app's background work runs in the order that the screens start it: the main screen's
        // device reload on resume (delete, then insert) can't race the timer tab's read of the devices.
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
        StandIns.reset(true);
        // Written with commit rather than apply, so the value is stored before the login screen is
        // built.
        RuntimeEnvironment.getApplication().getSharedPreferences("share_date", 0).edit()
                .putBoolean("isFirst", false).commit();
        // what an earlier test's scan left in the cache
        GlobalCache.getInstance().getBleDevice().clear();
        // Living is bound in every test; tests that need more curtains bind them before login, so
        // the main screen finds them when it starts.
        living = bindCurtain(SimulatedCurtains.MAC_1, "Living");
    }

    /** The main screen closes, so that it hears none of the next test's events. */
    @After
    public void tearDown() {
        // Clears the hook, so later test classes get RxJava's default IO scheduler again.
        RxJavaHooks.setOnIOScheduler(null);
        if (nav != null) {
            // Closed in lifecycle order, pause before stop before destroy.
            nav.pause().stop().destroy();
        }
    }

    /**
     * Two curtains with one timer each, one enabled and one disabled: each row shows "name to N%",
     * and its switch mirrors the timer's enabled flag.
     */
    @Test
    public void listTheTimers() {
        String bedroom = bindCurtain(SimulatedCurtains.MAC_2, "Bedroom");
        login();
        seedTimer(living, 1, "07:05", 40, true);
        seedTimer(bedroom, 1, "21:30", 0, false);
        RecyclerView rows = openTimerTab();

        // The list fills only after the tab's requests return, so the test waits before it reads
        // the rows.
        waitFor("both timers", () -> rows.getChildCount() == 2);
        // row finds a row by the time it shows, so the order of the rows doesn't matter.
        View morning = row(rows, "07:05");
        assertTrue(shows(morning, "Living to 40%"));
        assertTrue(((SwitchButton) morning.findViewById(R.id.recycler_item_sb)).isChecked());
        View evening = row(rows, "21:30");
        assertTrue(shows(evening, "Bedroom to 0%"));
        assertFalse(((SwitchButton) evening.findViewById(R.id.recycler_item_sb)).isChecked());
    }

    /**
     * Three curtains are asked in turn: Bedroom fails and Study has no timers, yet Living's timer
     * is still listed and stored.
     */
    @Test
    public void listTheTimersWhenOneCurtainFailsAndTheLastHasNone() {
        String bedroom = bindCurtain(SimulatedCurtains.MAC_2, "Bedroom");
        bindCurtain(SimulatedCurtains.MAC_3, "Study");
        login();
        // The cloud's id is kept to compare with the copy the app stores locally.
        String id = seedTimer(living, 1, "07:05", 40, true);
        // removed from the account elsewhere: the cloud answers 404 for its timers
        CloudStore.get().unbind(CloudStore.uidOf(EMAIL), bedroom);
        RecyclerView rows = openTimerTab();

        // Study, asked last, has no timers
        waitFor("the remaining timer", () -> rows.getChildCount() == 1);
        assertTrue(shows(row(rows, "07:05"), "Living to 40%"));
        // Reads the Timer table directly: after the failure, the stored copy must hold Living's
        // timer only, with the same id as in the cloud.
        List<Timer> stored = SQLite.select().from(Timer.class).queryList();
        assertEquals(1, stored.size());
        assertEquals(id, stored.get(0).set_id);
    }

    @Test
    public void addATimer() {
        login();
        seedTimer(living, 1, "07:05", 40, true);
        RecyclerView rows = openTimerTab();
        waitFor("the stored timer", () -> rows.getChildCount() == 1);

        // The add button on the main screen starts the editor, which open then builds from that
        // intent.
        click(nav.get(), R.id.addtimer);
        ActivityController<EditTimerActivity> edit = open(EditTimerActivity.class);
        chooseCurtain(edit.get(), "Living");
        ((SeekBar) edit.get().findViewById(R.id.curPos)).setProgress(60);
        // The wheels keep their default positions, so the expected time is read from them instead
        // of being fixed; for example, hour 9 and minute 3 give "09:03".
        int hour = ((WheelView) edit.get().findViewById(R.id.hour_wheel_view)).getPosition();
        int min = ((WheelView) edit.get().findViewById(R.id.min_wheel_view)).getPosition();
        String time = String.format("%02d:%02d", hour, min);
        click(edit.get(), R.id.add_btn);

        // The test takes the editor's finishing as the sign that the save has ended.
        waitFor("the timer saved", () -> edit.get().isFinishing());
        // One for the seeded timer and one for the new timer.
        assertEquals(2, CloudServer.schedulers(living).size());
        // The seeded timer is number 1, so the new one takes number 2, and its remark is "2:0".
        JsonObject added = scheduler(living, "2:0");
        assertEquals(time, added.get("time").getAsString());
        // raw holds the position as text: the 60 set on the seek bar.
        assertEquals("60", added.get("raw").getAsString());
        waitFor("the timer on the curtain", () -> SimulatedCurtains.get(SimulatedCurtains.MAC_1).timers.containsKey(2));
        // Only the tail of the frame is compared: the time from the wheels and position 60.
        assertTimerFrame(SimulatedCurtains.get(SimulatedCurtains.MAC_1).timers.get(2), hour, min, 60);
        // The editor must close and the main screen resume before the list shows the new row.
        back(edit);
        waitFor("the new timer listed", () -> rows.getChildCount() == 2);
        assertTrue(shows(row(rows, time), "Living to 60%"));
    }

    @Test
    public void editATimer() {
        login();
        String id = seedTimer(living, 1, "07:05", 40, true);
        RecyclerView rows = openTimerTab();
        waitFor("the stored timer", () -> rows.getChildCount() == 1);

        // Tapping a row's content, not its switch or delete button, opens the editor with that
        // timer loaded.
        click(rows.getChildAt(0).findViewById(R.id.content_layout));
        ActivityController<EditTimerActivity> edit = open(EditTimerActivity.class);
        // The editor starts from the seeded values: 07:05, 40 % and the Living curtain.
        assertEquals(7, ((WheelView) edit.get().findViewById(R.id.hour_wheel_view)).getPosition());
        assertEquals(5, ((WheelView) edit.get().findViewById(R.id.min_wheel_view)).getPosition());
        assertEquals("40%", text(edit.get(), R.id.rate_tx));
        assertEquals("Living", text(edit.get(), R.id.selectDevice));
        ((SeekBar) edit.get().findViewById(R.id.curPos)).setProgress(75);
        click(edit.get(), R.id.add_btn);

        waitFor("the timer saved", () -> edit.get().isFinishing());
        // Edited in place: the remark stays "1:0", only raw changes, and there is still one entry
        // with the seeded id.
        assertEquals("75", scheduler(living, "1:0").get("raw").getAsString());
        assertEquals(1, CloudServer.schedulers(living).size());
        assertEquals(id, scheduler(living, "1:0").get("id").getAsString());
        waitFor("the changed timer on the curtain", () -> SimulatedCurtains.get(SimulatedCurtains.MAC_1).timers.containsKey(1));
        // Hour 7, minute 5 and position 75 end the frame as "07,05,00,4B".
        assertTimerFrame(SimulatedCurtains.get(SimulatedCurtains.MAC_1).timers.get(1), 7, 5, 75);
        back(edit);
        // The row count alone would already match before the change, so the wait also checks the
        // new text.
        waitFor("the changed timer listed", () -> rows.getChildCount() == 1 && shows(rows.getChildAt(0), "Living to 75%"));
    }

    @Test
    public void switchATimerOffThenDeleteIt() {
        login();
        seedTimer(living, 1, "07:05", 40, true);
        RecyclerView rows = openTimerTab();
        waitFor("the stored timer", () -> rows.getChildCount() == 1);
        SimulatedCurtains.Curtain curtain = SimulatedCurtains.get(SimulatedCurtains.MAC_1);

        // Switching the row off must reach both the cloud and the curtain.
        click(rows.getChildAt(0).findViewById(R.id.recycler_item_sb));
        waitFor("the timer off in the cloud", () -> !scheduler(living, "1:0").get("enabled").getAsBoolean());
        // The wait ends once the curtain holds a frame under timer number 1, sent for the switch.
        waitFor("the timer off on the curtain", () -> curtain.timers.containsKey(1));
        // timer 1 at 07:05 to 40 %, once, switched off
        assertEquals(hex(DataCommon.setTimer(4, 1, 7, 5, 0, 40, 0, 0)), curtain.timers.get(1));

        // Deleting must remove the timer from the cloud, the list and the curtain, each checked by
        // its own wait.
        click(rows.getChildAt(0).findViewById(R.id.del_btn));
        waitFor("the timer gone from the cloud", () -> CloudServer.schedulers(living).size() == 0);
        waitFor("the timer gone from the list", () -> rows.getChildCount() == 0);
        waitFor("the timer gone from the curtain", () -> !curtain.timers.containsKey(1));
    }

    @Test
    public void addDeleteAndSwitchTimersThroughTheGateway() {
        // With Bluetooth off, the app sends its commands through the gateway bound below.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // A gateway device bound to the same account next to the curtain.
        CloudStore.get().bind(CloudStore.uidOf(EMAIL), NavActivity.GATEWAKEY, "a0b1c2d3e4f5", "Hub");
        login();
        seedTimer(living, 1, "07:05", 40, true);
        RecyclerView rows = openTimerTab();
        waitFor("the stored timer", () -> rows.getChildCount() == 1);

        // a new timer: the gateway takes the frame, the cloud the timer
        click(nav.get(), R.id.addtimer);
        ActivityController<EditTimerActivity> edit = open(EditTimerActivity.class);
        chooseCurtain(edit.get(), "Living");
        String time = String.format("%02d:%02d", ((WheelView) edit.get().findViewById(R.id.hour_wheel_view)).getPosition(),
                ((WheelView) edit.get().findViewById(R.id.min_wheel_view)).getPosition());
        click(edit.get(), R.id.add_btn);
        waitFor("the timer saved", () -> edit.get().isFinishing());
        assertEquals(2, CloudServer.schedulers(living).size());
        // The gateway's copy of the Living curtain holds the frame for timer 2.
        assertTrue(GizStandIn.curtain(SimulatedCurtains.MAC_1).timers.containsKey(2));
        back(edit);
        waitFor("the new timer listed", () -> rows.getChildCount() == 2);

        // deleted as the first action on a row: the gateway answers, then the cloud and the list follow
        afterTheLastFrame();
        click(row(rows, time).findViewById(R.id.del_btn));
        waitFor("the timer gone from the cloud", () -> CloudServer.schedulers(living).size() == 1);
        waitFor("the timer gone from the list", () -> rows.getChildCount() == 1);
        // After the gateway answers, the wait dialog must be closed and not left showing.
        assertFalse("the wait dialog still showing", ShadowDialog.getLatestDialog().isShowing());
        assertFalse(GizStandIn.curtain(SimulatedCurtains.MAC_1).timers.containsKey(2));

        // a timer switched off
        afterTheLastFrame();
        click(rows.getChildAt(0).findViewById(R.id.recycler_item_sb));
        waitFor("the timer off in the cloud", () -> !scheduler(living, "1:0").get("enabled").getAsBoolean());
        assertTrue(GizStandIn.curtain(SimulatedCurtains.MAC_1).timers.containsKey(1));
    }

    // ---- helpers ----

    private static String bindCurtain(String mac, String name) {
        // The MAC is stored without colons and in lower case; for example, "AA:BB:CC:DD:EE:FF"
        // becomes "aabbccddeeff".
        CloudStore.Binding binding = CloudStore.get().bind(CloudStore.uidOf(EMAIL), NavActivity.CURKEY,
                mac.replace(":", "").toLowerCase(), name);
        // a generation 2 curtain (type 0x103), no favourites
        binding.remark = "type:259,customInfo:eyJmYXYiOltdfQ==";
        // The cloud's device id, not the MAC, is what timers and scheduler lookups are keyed by.
        return binding.did;
    }

    /** A timer as the cloud keeps it (GizHttpMethod.addScheduler's form); returns its id. */
    private static String seedTimer(String did, int timerId, String time, int rate, boolean enabled) {
        JsonObject timer = new JsonObject();
        timer.addProperty("date", "2028-01-01");
        timer.addProperty("time", time);
        timer.addProperty("repeat", "wed");
        timer.addProperty("enabled", enabled);
        timer.addProperty("raw", String.valueOf(rate));
        // The remark "number:0" is what scheduler() and the app match a timer by; for example,
        // timer 1 gives "1:0".
        timer.addProperty("remark", timerId + ":0");
        // Posted straight to the cloud with the account's token, outside the app, so the timers
        // exist before the tab first loads.
        Request request = new Request.Builder().url(CloudServer.gizUrl() + "devices/" + did + "/scheduler")
                .header("X-Gizwits-Application-Id", GlobalCache.APPID)
                .header("X-Gizwits-User-token", CloudStore.tokenOf(EMAIL))
                .post(RequestBody.create(MediaType.parse("application/json"), timer.toString())).build();
        // try-with-resources closes the response body once its id has been read.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertTrue(response.isSuccessful());
            // The cloud answers with the new timer's id.
            return new com.google.gson.JsonParser().parse(response.body().string()).getAsJsonObject().get("id").getAsString();
        } catch (java.io.IOException e) {
            // An IOException becomes a test failure, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    /** The curtain chosen from the editor's list of curtains. */
    private static void chooseCurtain(EditTimerActivity edit, String name) {
        click(edit, R.id.selectDevice);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks every item whose text equals name; a name missing from the list is caught by the
        // assert that follows.
        for (int i = 0; i < choice.getListView().getCount(); i++) {
            if (name.equals(choice.getListView().getItemAtPosition(i))) {
                // No item view is passed; the position and the id are both i.
                choice.getListView().performItemClick(null, i, i);
            }
        }
        assertEquals(name, text(edit, R.id.selectDevice));
    }

    /** The cloud's timer of this device whose remark ("timer number:repeat days") is given. */
    private static JsonObject scheduler(String did, String remark) {
        // Matches the remark exactly and returns the first match.
        JsonArray all = CloudServer.schedulers(did);
        for (int i = 0; i < all.size(); i++) {
            JsonObject o = all.get(i).getAsJsonObject();
            if (remark.equals(o.get("remark").getAsString())) {
                return o;
            }
        }
        // The message carries the whole list, so a failure shows what the cloud held.
        throw new AssertionError("no timer " + remark + " in " + all);
    }

    /** A timer frame ends in: hour, minute, 00, position. */
    private static void assertTimerFrame(String frame, int hour, int min, int rate) {
        // Frames are comma-separated hex bytes, and only their last four are compared; for
        // example, hour 7, minute 5 and rate 75 expect "07,05,00,4B".
        String[] bytes = frame.split(",");
        int n = bytes.length;
        // The full frame is the assertion message, so a mismatch shows all of it.
        assertEquals(frame, String.format("%02X,%02X,00,%02X", hour, min, rate),
                bytes[n - 4] + "," + bytes[n - 3] + "," + bytes[n - 2] + "," + bytes[n - 1]);
    }

    /** As the simulated curtain keeps frames: "03,00,01". */
    private static String hex(byte[] frame) {
        StringBuilder sb = new StringBuilder();
        for (byte b : frame) {
            // Each byte is masked to 0 to 255 and printed as two upper-case hex digits, with
            // commas between bytes and none before the first.
            sb.append(sb.length() > 0 ? "," : "").append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** Past the 300 ms, on the real clock, in which ControlManager drops a frame after the last one. */
    private static void afterTheLastFrame() {
        // Uses the wall clock, not Robolectric's clock; 350 ms leaves a margin over the 300.
        long last = System.currentTimeMillis();
        waitFor("300 ms after the last frame", () -> System.currentTimeMillis() - last > 350);
    }

    /** With Bluetooth on, the main screen's scan has found every curtain in range. */
    private static void waitForScan() {
        // With Bluetooth off there is no scan, so the wait is skipped.
        if (BleManager.getInstance().isBlueEnable()) {
            waitFor("the curtains in range", () -> {
                for (SimulatedCurtains.Curtain curtain : SimulatedCurtains.all()) {
                    // Curtains out of range aren't waited for; each curtain in range must appear
                    // in the cache under its MAC.
                    if (curtain.isInRange() && !GlobalCache.getInstance().getBleDevice().containsKey(curtain.mac)) {
                        return false;
                    }
                }
                return true;
            });
        }
    }

    /** Logs in from the launcher screen; the main screen is kept to be paused and resumed. */
    private void login() {
        // Registered just before logging in with the same password.
        CloudStore.get().register(EMAIL, "secret1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email_et, EMAIL);
        type(login, R.id.password_et, "secret1");
        click(login, R.id.login_btn);
        // The login result arrives asynchronously, so the test waits for the started intent by
        // peeking without consuming it.
        waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        // Built from the very intent that login started, so whatever it carries reaches the main
        // screen; getNextStartedActivity consumes it.
        nav = Robolectric.buildActivity(NavActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        // The scan must be finished before a test reads devices or sends frames.
        waitForScan();
    }

    private RecyclerView openTimerTab() {
        // The tab's list view is only looked up after the tab has been clicked.
        click(nav.get(), R.id.timer);
        return nav.get().findViewById(R.id.timer_list_view);
    }

    /** The screen that the main screen started, created and resumed; the main screen is paused. */
    private <T extends Activity> ActivityController<T> open(Class<T> type) {
        // Consumes the next intent started by the main screen and fails at once if it targets a
        // different screen.
        Intent intent = shadowOf(nav.get()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The main screen is paused first, as it is when another screen comes to the front.
        nav.pause();
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The finished screen closes and the main screen resumes. */
    private void back(ActivityController<?> closed) {
        closed.pause().stop().destroy();
        // Resuming the main screen is what lets the list show changes made in the editor.
        nav.resume();
    }
}
