/*
 * Drives the curtain control screen, IndexActivity, through the app's own screens against the
 * SimulatedCurtains Bluetooth curtains, the GizStandIn gateway and the CloudStore cloud. Each test
 * first calls account(), which clears all shared state, binds the curtain in the cloud, logs in
 * and puts the curtain in a room. It leaves bluetoothOn, binding, nav and roomId for the later
 * helpers, so it must run first. A test then reaches the screen through the room list with
 * tapCurtain(), or rewrites the stored type with store() and starts the screen directly with
 * open(). It clicks keys or drags the seek bar, then waits on the main looper until the curtain
 * and the shown percentage agree.
 */
package com.gartalin.smartcur.Index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.clj.fastble.SimulatedCurtains;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.StandIns;
import com.gartalin.smartcur.base.GizHttpMethod;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.deviceFragment.DeviceType01Fragment;
import com.gartalin.smartcur.deviceFragment.DeviceType0Fragment;
import com.gartalin.smartcur.deviceFragment.DeviceType11OfXiangFragment;
import com.gartalin.smartcur.deviceFragment.DeviceType12DayNightFragment;
import com.gartalin.smartcur.deviceFragment.DeviceType13BaiYeFragment;
import com.gartalin.smartcur.deviceFragment.DeviceType14TiaoBaiYeFragment;
import com.gartalin.smartcur.deviceFragment.DeviceType8VerticalFragment;
import com.gartalin.smartcur.home.room_device.RoomDevicesActivity;
import com.gartalin.smartcur.main.NavActivity;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.gartalin.smartcur.utils.Base64Utils;
import com.gartalin.smartcur.weight.DayNightCurtain;
import com.gizwits.gizwifisdk.api.GizStandIn;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.cloud.CloudStore;

/** Controlling a curtain from its control screen, for every curtain type. */
@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest {

    private static final String EMAIL = "ann@example.com";
    /** The first simulated curtain, generation 2. */
    private static final String MAC = SimulatedCurtains.MAC_1;
    /**
     * The customInfo part of the cloud remark that holds an empty favourite list; favourites()
     * decodes this same part back to JSON.
     */
    private static final String NO_FAVOURITES = Base64Utils.encode("{\"fav\":[]}".getBytes());

    /**
     * Set by account(); when true, tapCurtain also waits for the curtain to appear in the
     * Bluetooth device cache.
     */
    private boolean bluetoothOn;
    /**
     * The curtain's cloud record; favourites() reads its remark, which the app rewrites when a
     * favourite is saved.
     */
    private CloudStore.Binding binding;
    private NavActivity nav;
    private String roomId;

    /**
     * Destroys the screens opened through StandIns.open, such as the login screen, so they cannot
     * react to the next test's events.
     */
    @After
    public void closeScreens() {
        StandIns.closeScreens();
    }

    @Test
    public void downThenAPositionMoveTheCurtainAndTheScreenShowsItsAnswers() throws Exception {
        // The cloud remark then carries type:257, the result of 0x100 | 1.
        account(1, true);
        SimulatedCurtains.Curtain curtain = SimulatedCurtains.get(MAC);
        curtain.position = 60;
        curtain.battery = 40;
        // On first opening, the type read from the cloud selects DeviceType01Fragment.
        ActivityController<IndexActivity> controller = tapCurtain();
        IndexActivity index = controller.get();
        assertTrue(fragment(index) instanceof DeviceType01Fragment);
        // retyped to 0 in the settings: back on this screen, its keys are type 0's
        store(0);
        // The test expects the fragment to be chosen again on resume from the locally stored type,
        // with no new screen built.
        controller.pause().resume();
        assertTrue(fragment(index) instanceof DeviceType0Fragment);
        TextView shown = index.findViewById(R.id.prgTx);
        // For type 0 the reported 60 is shown unchanged as 60%; type 1 would show 100 minus the
        // report.
        StandIns.waitFor("the curtain's report", () -> "60%".equals(shown.getText().toString()));
        // A battery level of 40 is expected to select the yellow battery icon.
        assertEquals(R.drawable.icon_yellow_electric_quantity, drawable(index.findViewById(R.id.eletc)));

        StandIns.click(index, R.id.down);
        StandIns.waitFor("the curtain closed", () -> curtain.position == 0 && "0%".equals(shown.getText().toString()));

        // The drag lands at 30% of the track, and the curtain must settle there and stop before
        // the label reads 30%.
        drag(index.findViewById(R.id.curPos), 30);
        StandIns.waitFor("the curtain at 30", () -> curtain.position == 30 && !curtain.isMoving()
                && "30%".equals(shown.getText().toString()));
        // Bluetooth is on: nothing went through the gateway
        assertTrue(GizStandIn.received().isEmpty());
    }

    @Test
    public void eachStoredTypeOpensItsScreen() throws Exception {
        account(0, true);
        // Insertion order is kept, so the types are checked in the listed order and a failure
        // message names the first type that opened the wrong screen.
        Map<Integer, Class<?>> screens = new LinkedHashMap<>();
        screens.put(0, DeviceType0Fragment.class);
        screens.put(1, DeviceType01Fragment.class);
        screens.put(8, DeviceType8VerticalFragment.class);
        screens.put(11, DeviceType11OfXiangFragment.class);
        screens.put(12, DeviceType12DayNightFragment.class);
        screens.put(13, DeviceType13BaiYeFragment.class);
        screens.put(14, DeviceType14TiaoBaiYeFragment.class);
        // 0x100 | 8 is 264, which must open the same screen as plain type 8.
        screens.put(0x100 | 8, DeviceType8VerticalFragment.class);
        // Type 99 is not mapped to a screen of its own and is expected to fall back to the
        // two-panel screen.
        screens.put(99, DeviceType01Fragment.class);
        for (Map.Entry<Integer, Class<?>> screen : screens.entrySet()) {
            store(screen.getKey());
            // A fresh screen is built for each stored type and closed before the next one, so only
            // one control screen is live at a time.
            ActivityController<IndexActivity> index = open();
            assertEquals("type " + screen.getKey(), screen.getValue(), fragment(index.get()).getClass());
            close(index);
        }

        // a Xiang curtain keeps its screen once its travel limits are saved
        store(11);
        ActivityController<IndexActivity> index = open();
        // performLongClick returns true only when a long-click listener handled the press.
        assertTrue(index.get().findViewById(R.id.add_rate).performLongClick());
        close(index);
        // The screen is opened again after the save; type 11 must still map to its own screen.
        index = open();
        assertEquals(DeviceType11OfXiangFragment.class, fragment(index.get()).getClass());
    }

    @Test
    public void eachTypeShowsWhereItsCurtainReportsItStands() throws Exception {
        account(0, true);
        SimulatedCurtains.Curtain curtain = SimulatedCurtains.get(MAC);
        // The curtain is reached once through the room so its link is made and its local rows
        // exist; open() later reuses that link.
        close(tapCurtain());
        // type, reported position, what the screen shows
        Object[][] reports = {
                {0, 99, "100%"},
                {1, 30, "70%"},
                {8, 15, "100%"},
                {11, 100, "99%"},
                {13, 99, "100%"},
                {14, 99, "100%"},
        };
        for (Object[] report : reports) {
            store((Integer) report[0]);
            // The position is set before the screen opens, so the first report the screen gets
            // already carries it.
            curtain.position = (Integer) report[1];
            ActivityController<IndexActivity> index = open();
            TextView shown = index.get().findViewById(R.id.prgTx);
            // Worked examples: type 1 reports 30 and shows 70%, type 11 reports 100 and shows 99%,
            // and types 0, 13 and 14 report 99 and show 100%.
            StandIns.waitFor("type " + report[0] + " showing " + report[2],
                    () -> report[2].equals(shown.getText().toString()));
            close(index);
        }
        // the day-and-night curtain draws the day line where the report puts it
        store(12);
        // A report of 40 is expected to put the day line at 0.6 of the view's height.
        curtain.position = 40;
        ActivityController<IndexActivity> index = open();
        DayNightCurtain view = index.get().findViewById(R.id.dayNightCurtainView);
        // The comparison uses a tolerance because the rate is a float.
        StandIns.waitFor("the day line", () -> Math.abs(view.getUpperLineRate() - 0.6f) < 0.001f);
    }

    @Test
    public void theBlindsPlusAndMinusKeysStepThePosition() throws Exception {
        account(13, true);
        SimulatedCurtains.Curtain curtain = SimulatedCurtains.get(MAC);
        curtain.position = 50;
        close(tapCurtain());
        for (int type : new int[]{13, 14}) {
            store(type);
            ActivityController<IndexActivity> index = open();
            // Waiting for the seek bar to show 50 makes the add key step from the reported
            // position, not from an old one.
            StandIns.waitFor("the report", () -> ((SeekBar) index.get().findViewById(R.id.curPos)).getProgress() == 50);
            StandIns.click(index.get(), R.id.add);
            StandIns.waitFor("type " + type + " one up", () -> curtain.position == 51 && !curtain.isMoving());
            // The minus key is pressed only after 800 ms of real time, so the spacing the app
            // keeps between commands by System.currentTimeMillis has passed.
            wallClock(800);
            StandIns.click(index.get(), R.id.sub);
            StandIns.waitFor("type " + type + " one down", () -> curtain.position == 50 && !curtain.isMoving());
            close(index);
        }
    }

    @Test
    public void withBluetoothOffTheGatewayCarriesTheCommands() throws Exception {
        // With Bluetooth off, account() also binds a gateway, and the commands are expected to go
        // through GizStandIn.
        account(8, false);
        ActivityController<IndexActivity> index = tapCurtain();
        assertTrue(fragment(index.get()) instanceof DeviceType8VerticalFragment);
        GizStandIn.Curtain curtain = GizStandIn.curtain(MAC);
        // Opening the screen has made the gateway's link to the curtain.
        assertTrue(curtain.connected);
        TextView shown = index.get().findViewById(R.id.prgTx);

        step(index, R.id.add_increase);
        step(index, R.id.add_increase);
        // Worked example for type 8: two steps give position 2, shown as 12%, and one step back
        // gives position 1, shown as 6%.
        StandIns.waitFor("two steps", () -> curtain.position == 2 && "12%".equals(shown.getText().toString()));
        step(index, R.id.sub_reduce);
        StandIns.waitFor("one step back", () -> curtain.position == 1 && "6%".equals(shown.getText().toString()));
        step(index, R.id.down);
        StandIns.waitFor("closed", () -> curtain.position == 0 && "0%".equals(shown.getText().toString()));
        // Nothing may have reached the curtain over Bluetooth.
        assertTrue(SimulatedCurtains.get(MAC).received.isEmpty());

        // leaving the screen lets the gateway drop the curtain's link
        quietGateway();
        // Without the quiet period just before, the frame sent on leaving the screen could be
        // dropped for following another one too soon.
        close(index);
        StandIns.waitFor("the link dropped", () -> !curtain.connected);
    }

    @Test
    public void aFavouriteStoresThePositionAndMovesTheCurtainBack() throws Exception {
        account(0, true);
        SimulatedCurtains.Curtain curtain = SimulatedCurtains.get(MAC);
        curtain.position = 30;
        IndexActivity index = tapCurtain().get();
        TextView shown = index.findViewById(R.id.prgTx);
        StandIns.waitFor("the report", () -> "30%".equals(shown.getText().toString()));

        // A long press on the favourite key opens the name dialog; saveFavourite types the name
        // and confirms.
        saveFavourite(index, "Reading");
        assertEquals("Favourite saved", ShadowToast.getTextOfLatestToast());
        // The decoded remark must hold the new entry with its name and the position 30 shown at
        // save time.
        StandIns.waitFor("the favourite in the cloud",
                () -> favourites().equals("{\"fav\":[{\"a\":0,\"n\":\"Reading\",\"r\":30}]}"));
        // Saving the same name again is refused with a toast and the dialog stays open, so it is
        // cancelled by hand.
        saveFavourite(index, "Reading");
        assertEquals("This name already exists", ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();

        StandIns.click(index, R.id.down);
        StandIns.waitFor("the curtain closed", () -> curtain.position == 0 && "0%".equals(shown.getText().toString()));
        StandIns.click(index, R.id.collect);
        Dialog list = ShadowDialog.getLatestDialog();
        RecyclerView names = list.findViewById(R.id.collect_list_view);
        // Gives the list time to lay out its rows before they are counted.
        StandIns.idle(100);
        assertEquals(1, names.getChildCount());
        assertEquals("Reading", ((TextView) names.getChildAt(0).findViewById(R.id.collectName)).getText().toString());
        // Tapping the row must send the curtain back to the stored 30.
        StandIns.click(names.getChildAt(0).findViewById(R.id.ll));
        StandIns.waitFor("the curtain back at 30", () -> curtain.position == 30 && "30%".equals(shown.getText().toString()));
    }

    @Test
    public void aFavouriteOnTheTwoPanelScreenMovesAGeneration2CurtainBack() throws Exception {
        account(1, true);
        SimulatedCurtains.Curtain curtain = SimulatedCurtains.get(MAC);
        curtain.position = 30;
        IndexActivity index = tapCurtain().get();
        assertTrue(fragment(index) instanceof DeviceType01Fragment);
        TextView shown = index.findViewById(R.id.prgTx);
        // Type 1 shows 100 minus the report, so a report of 30 reads 70%.
        StandIns.waitFor("the report", () -> "70%".equals(shown.getText().toString()));

        saveFavourite(index, "Reading");
        StandIns.waitFor("the favourite in the cloud",
                () -> favourites().equals("{\"fav\":[{\"a\":0,\"n\":\"Reading\",\"r\":70}]}"));
        StandIns.click(index, R.id.down);
        // Only a change of position is required, not a full close.
        StandIns.waitFor("the curtain moved", () -> curtain.position != 30 && !curtain.isMoving());
        StandIns.click(index, R.id.collect);
        RecyclerView names = ShadowDialog.getLatestDialog().findViewById(R.id.collect_list_view);
        StandIns.idle(100);
        StandIns.click(names.getChildAt(0).findViewById(R.id.ll));
        // The stored 70 must bring the curtain back to a reported 30, and the label back to 70%.
        StandIns.waitFor("the curtain back at 30", () -> curtain.position == 30 && !curtain.isMoving()
                && "70%".equals(shown.getText().toString()));
    }

    // ------------------------------------------------------------------------------------------ helpers

    /**
     * Logs in to an account whose room holds the first simulated curtain, stored in the cloud with this type
     * (and, with Bluetooth off, a gateway).
     */
    private void account(int type, boolean bluetoothOn) throws Exception {
        // Kept for tapCurtain, which waits for the Bluetooth cache only when this is true.
        this.bluetoothOn = bluetoothOn;
        StandIns.reset(bluetoothOn);
        // With isFirst false, the main screen does not open the add screen after login, unlike in
        // AddDeviceTest.
        GlobalCache.getInstance().getSharedPreferences().edit().putBoolean("isFirst", false).commit();
        CloudStore.User user = CloudStore.get().register(EMAIL, "secret1");
        binding = CloudStore.get().bind(user.uid, NavActivity.CURKEY, "02c07a000001", "Kitchen");
        // The remark has the form type:N,customInfo:Base64; for type 1 this gives type:257
        // followed by NO_FAVOURITES.
        binding.remark = "type:" + (0x100 | type) + ",customInfo:" + NO_FAVOURITES;
        if (!bluetoothOn) {
            // The gateway is bound only when Bluetooth is off.
            CloudStore.get().bind(user.uid, NavActivity.GATEWAKEY, "a4c138000099", "Hub");
        }
        nav = StandIns.login(EMAIL, "secret1");
        // The cloud answers with a JSON body whose id names the new room; blocking makes the room
        // exist before the curtain is added to it.
        String id = new JSONObject(GizHttpMethod.getInstance().addRoom("Living", "1").toBlocking().first().string())
                .getString("id");
        // Blocks until the curtain is grouped into the room, so the room screen lists it.
        GizHttpMethod.getInstance().addDevicetoGroup(id, Collections.singletonList(binding.did)).toBlocking().first();
        roomId = id;
    }

    /** Opens the room and taps the curtain: the control screen that opens once it is connected. */
    private ActivityController<IndexActivity> tapCurtain() {
        // Empties the queue of started screens, so the next call below returns the room screen
        // rather than one started earlier.
        forgetStarted(nav);
        RoomDevicesActivity.start(nav, roomId, "Living");
        ActivityController<RoomDevicesActivity> room =
                Robolectric.buildActivity(RoomDevicesActivity.class, shadowOf(nav).getNextStartedActivity()).setup();
        RecyclerView list = room.get().findViewById(R.id.device_list);
        // The test expects two rows before it taps the curtain; with Bluetooth on it also waits
        // until a scan has put the curtain into the device cache.
        StandIns.waitFor("the curtain in the room", () -> list.getChildCount() == 2
                && (!bluetoothOn || GlobalCache.getInstance().getBleDevice().containsKey(MAC)));
        StandIns.click(list.getChildAt(0));
        // The control screen starts only once the app has handled the tap, which may take several
        // looper turns.
        StandIns.waitFor("the control screen", () -> shadowOf(room.get()).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(IndexActivity.class, shadowOf(room.get()).getNextStartedActivity()).setup();
    }

    /** Opens the control screen of the curtain as IndexActivity.start does, the link staying as it is. */
    private ActivityController<IndexActivity> open() {
        forgetStarted(nav);
        IndexActivity.start(nav, MAC, false);
        return Robolectric.buildActivity(IndexActivity.class, shadowOf(nav).getNextStartedActivity()).setup();
    }

    /** Forgets the screens that the main screen started so far (the profile on a first login, ...). */
    private static void forgetStarted(NavActivity nav) {
        // Each call removes one intent from the queue, so the loop ends when none is left.
        while (shadowOf(nav).getNextStartedActivity() != null) {
            // next
        }
    }

    private static void close(ActivityController<IndexActivity> index) {
        // The screen's own quit key runs first, then the lifecycle is driven to destroy, as the
        // system would on leaving.
        StandIns.click(index.get(), R.id.quite);
        index.pause().stop().destroy();
    }

    /** The type that the curtain's stored rows carry, as the settings screen stores it. */
    private static void store(int type) {
        // Changes only the local rows with this MAC; the cloud remark keeps its type. With no
        // matching row, nothing changes.
        for (Device device : SQLite.select().from(Device.class).where(Device_Table.device_mac.eq(MAC)).queryList()) {
            device.deviceType = type;
            FlowManager.getModelAdapter(Device.class).update(device);
        }
    }

    /** A key whose command goes through the gateway. */
    private static void step(ActivityController<IndexActivity> index, int key) {
        // Quiets the gateway first, so this key's frame is not dropped for following the previous
        // one too soon.
        quietGateway();
        StandIns.click(index.get(), key);
    }

    /** Lets the frames due go out, then 300 ms pass: the app drops a gateway frame that follows one sooner. */
    private static void quietGateway() {
        // One second on the looper clock lets due frames go out; the wall-clock wait then covers
        // the app's real-time check.
        StandIns.idle(1000);
        wallClock(300);
    }

    /** Lets this much wall-clock time pass: the app spaces some commands by System.currentTimeMillis. */
    private static void wallClock(long millis) {
        // waitFor keeps running the main looper while real time passes.
        long from = System.currentTimeMillis();
        StandIns.waitFor(millis + " ms", () -> System.currentTimeMillis() - from >= millis);
    }

    /** The favourites that the cloud keeps in the curtain's remark ("type:N,custom_info:Base64"). */
    private String favourites() {
        // Splits on the comma and decodes what follows the first colon of the second part, so the
        // key's name does not matter. For example, type:257,customInfo:X gives X decoded; a remark
        // with no comma gives an empty string.
        String[] parts = binding.remark.split(",");
        return parts.length < 2 ? "" : new String(Base64Utils.decode(parts[1].substring(parts[1].indexOf(':') + 1)));
    }

    private static void saveFavourite(IndexActivity index, String name) {
        // The long press must be handled; the idle lets the name dialog show before it is looked
        // up.
        assertTrue(index.findViewById(R.id.collect).performLongClick());
        StandIns.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.content_edit)).setText(name);
        StandIns.click(dialog.findViewById(R.id.ok_btn));
    }

    private static Fragment fragment(IndexActivity index) {
        // The device screen is the fragment held in the R.id.fragment container.
        return index.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private static int drawable(ImageView view) {
        // Returns the resource id the drawable was built from, so the test can compare it with an
        // R.drawable value.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Drags the seek bar's thumb to this percentage and lets go, as a finger does. */
    private static void drag(SeekBar bar, int percent) {
        // x lies inside the padded track; for example, width 1000, padding 20 on each side and 30%
        // give 20 + 960 × 0.3 = 308. y is the bar's middle.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * percent / 100f;
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down, move and up come 50 ms apart at one point, like a finger that presses and lets go;
        // the idle lets the release be handled.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        StandIns.idle(10);
    }
}
