/*
 * Drives the curtain settings screen end to end under Robolectric: each test binds a simulated
 * curtain to the account in the cloud, logs in, connects it and opens its settings through the
 * Curtains helpers, then works the views and checks up to three places, namely the stored device
 * row, the cloud binding's alias or remark, and the frames the simulated curtain received.
 * Background IO runs on the calling thread once bindAndLogIn sets the hook, yet cloud and
 * Bluetooth results still land later, so such checks poll with StandIns.waitFor. setUp resets
 * shared state before taking the curtain, and tearDown destroys every screen the test opened.
 */
package com.gartalin.smartcur.setting;

import static com.gartalin.smartcur.StandIns.text;
import static com.gartalin.smartcur.setting.Curtains.binding;
import static com.gartalin.smartcur.setting.Curtains.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.clj.fastble.SimulatedCurtains;
import com.gartalin.smartcur.Index.IndexActivity;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.StandIns;
import com.gartalin.smartcur.app.APP;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.deviceFragment.DeviceType8VerticalFragment;
import com.gartalin.smartcur.main.NavActivity;
import com.gartalin.smartcur.model.Collect;
import com.gartalin.smartcur.model.Collect_Table;
import com.gartalin.smartcur.remote.db.DBUtil;
import com.gartalin.smartcur.utils.Base64Utils;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.cloud.CloudServer;

/** The settings of the current curtain, opened from its control screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private static final String MAC = SimulatedCurtains.MAC_1;
    /** A generation 2 curtain of type 3 (the remark's high byte names the protocol version). */
    private static final int CURTAIN_V2 = 0x100 | 3;
    /**
     * Two favourites at 50 % and 20 %; the list tests rely on this order, with "Half" in row 0 and
     * "Dusk" in row 1.
     */
    private static final String TWO_FAVOURITES =
            "{\"fav\":[{\"a\":0,\"n\":\"Half\",\"r\":50},{\"a\":0,\"n\":\"Dusk\",\"r\":20}]}";

    /**
     * Taken after StandIns.reset in setUp, and tests set its fields (position, limitsSet) before
     * opening any screen so the app sees them from the first exchange.
     */
    private SimulatedCurtains.Curtain curtain;

    @Before
    public void setUp() {
        StandIns.reset(true);
        curtain = SimulatedCurtains.get(MAC);
    }

    @After
    public void tearDown() {
        // closeAll also clears the immediate IO scheduler hook, so synchronous background work
        // cannot carry into the next test.
        Curtains.closeAll();
    }

    /**
     * The short path for tests that need neither the main nor the control screen; the alias is
     * always "Hall".
     */
    private SettingActivity open(String mac, int type, String favourites) {
        NavActivity nav = Curtains.bindAndLogIn(mac, "Hall", type, favourites);
        return Curtains.openSettings(Curtains.openControl(nav, mac));
    }

    @Test
    public void renameChooseTypeSpeedAndReverse() {
        NavActivity nav = Curtains.bindAndLogIn(MAC, "Hall", CURTAIN_V2, TWO_FAVOURITES);
        IndexActivity index = Curtains.openControl(nav, MAC);
        SettingActivity settings = Curtains.openSettings(index);
        // "Hall" reaches the label from the cloud alias through the stored row that bindAndLogIn
        // waited for.
        assertEquals("Hall", text(settings, R.id.devicename));

        StandIns.click(settings, R.id.list_devicename);
        Curtains.enterName(settings, "Study");
        assertEquals("Study", text(settings, R.id.devicename));
        // A rename lands in three places: the label and the stored row at once, the cloud alias
        // later, which is why only the alias is polled.
        assertEquals("Study", stored(MAC).name);
        StandIns.waitFor("the cloud name", () -> "Study".equals(binding(MAC).alias));

        StandIns.click(settings, R.id.list_devicetype);
        DeviceTypeActivity types = StandIns.next(settings, DeviceTypeActivity.class);
        // Entry 7 of the list is the eighth, so the stored type becomes 8.
        StandIns.click(item(types.findViewById(R.id.deviceTypeList), 7));
        returnResult(settings, types);
        assertEquals(8, stored(MAC).deviceType);
        assertEquals(R.drawable.btn_8, iconOf(settings, R.id.curtype));
        // The cloud keeps the version flag with the type: 0x100 | 8 = 264; the trailing comma
        // keeps a longer number such as 2640 from matching.
        StandIns.waitFor("the cloud type", () -> binding(MAC).remark.startsWith("type:264,"));
        // Pausing and resuming the control screen makes it reload the device, which swaps in the
        // type-8 vertical fragment.
        resume(index);
        assertTrue(index.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof DeviceType8VerticalFragment);

        StandIns.click(settings, R.id.speed);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Entry 1 of the speed sheet is the 50 % step; choosing it closes the sheet.
        StandIns.click(item(sheet.findViewById(R.id.collect_list_view), 1));
        assertFalse(sheet.isShowing());
        assertEquals("50%", text(settings, R.id.speedTx));
        assertEquals(50, stored(MAC).speed);
        StandIns.waitFor("the curtain at half speed", () -> curtain.speed == 50);
        assertTrue(curtain.received.contains("F2,03,01"));

        // The count is taken before the click so that the first new frame is the reverse command,
        // whose payload is asserted empty.
        int before = curtain.received.size();
        StandIns.click(settings, R.id.reverseonoff);
        Curtains.confirm(settings);
        StandIns.waitFor("the reverse command", () -> curtain.received.size() > before);
        assertEquals("", curtain.received.get(before));
        assertEquals(1, stored(MAC).reverse);
        // Reversing empties the local favourites and, later, the cloud favourites JSON.
        assertTrue(favourites().isEmpty());
        StandIns.waitFor("the cloud favourites cleared", () -> "{\"fav\":[]}".equals(cloudFavourites()));
    }

    @Test
    public void emptyNameIsRefused() {
        SettingActivity settings = open(MAC, CURTAIN_V2, "{\"fav\":[]}");

        StandIns.click(settings, R.id.list_devicename);
        Curtains.enterName(settings, "");

        // An empty name only raises the toast; the idle gives a cloud update time to happen before
        // the alias is checked as unchanged.
        assertEquals(settings.getString(R.string.namenotnull), ShadowToast.getTextOfLatestToast());
        assertEquals("Hall", text(settings, R.id.devicename));
        assertEquals("Hall", stored(MAC).name);
        StandIns.idle(100);
        assertEquals("Hall", binding(MAC).alias);
    }

    @Test
    public void travelLimitsUpThenDown() {
        // With no limits and the curtain halfway, the upper-limit screen opens and the curtain has
        // to travel to the top.
        curtain.limitsSet = false;
        curtain.position = 50;
        SettingActivity settings = open(MAC, CURTAIN_V2, TWO_FAVOURITES);

        StandIns.click(settings, R.id.upsetting);
        Curtains.confirm(settings);
        SettingUpContentActivity up = Curtains.opened(StandIns.next(settings, SettingUpContentActivity.class));
        // pressBack itself asserts the screen stays, and quit is refused with a toast while the
        // limit is unset.
        pressBack(up);
        StandIns.click(up, R.id.quite);
        assertFalse(up.isFinishing());
        assertEquals(up.getString(R.string.limitnofinish), ShadowToast.getTextOfLatestToast());

        StandIns.click(up, R.id.up);
        StandIns.waitFor("the curtain at the top", () -> curtain.position == 100);
        assertTrue(curtain.received.contains("CF,03,01"));
        StandIns.waitFor("the limits stored", () -> curtain.limitsSet);
        // After the limits are stored, the setting button leads on to the lower-limit screen,
        // which hides its up button.
        StandIns.click(up, R.id.setting);
        StandIns.waitFor("the second limit", () -> shadowOf(up).peekNextStartedActivity() != null);
        SettingDownContentActivity down = Curtains.opened(StandIns.next(up, SettingDownContentActivity.class));
        assertEquals(View.INVISIBLE, down.findViewById(R.id.up).getVisibility());

        StandIns.click(down, R.id.down);
        StandIns.waitFor("the curtain at the bottom", () -> curtain.position == 0);
        StandIns.click(down, R.id.setting);
        StandIns.waitFor("the setting ended", () -> shadowOf(down).peekNextStartedActivity() != null);
        // Ending the lower limit starts a fresh settings screen; the favourites are gone locally,
        // the stored fav is "[]" and the cloud JSON becomes "[]".
        Curtains.opened(StandIns.next(down, SettingActivity.class));
        assertTrue(favourites().isEmpty());
        assertEquals("[]", stored(MAC).fav);
        StandIns.waitFor("the cloud favourites cleared", () -> "[]".equals(cloudFavourites()));

        // Once the limits are set, quit on the upper-limit screen finishes it.
        StandIns.click(up, R.id.quite);
        assertTrue(up.isFinishing());
    }

    @Test
    public void limitScreenFollowsTheType() {
        curtain.limitsSet = false;
        // Type 0x100 | 1 sets its limits inside the settings screen itself instead of opening a
        // limit screen.
        SettingActivity settings = open(MAC, 0x100 | 1, "{\"fav\":[]}");

        // Type 1 sets the limits in place and waits for the curtain to report them.
        long before = settingCommands();
        // While the curtain reports no limits, one start sends two empty frames and quit is
        // refused.
        startLimits(settings);
        StandIns.waitFor("the setting command twice", () -> settingCommands() == before + 2);
        StandIns.click(settings, R.id.quite);
        assertFalse(settings.isFinishing());
        assertEquals(settings.getString(R.string.limitnofinish), ShadowToast.getTextOfLatestToast());
        // With limits reported as set, a new start ends in a "success" toast and opens no screen.
        curtain.limitsSet = true;
        startLimits(settings);
        StandIns.waitFor("the curtain's report", () -> "success".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(settings).getNextStartedActivity());

        // limitScreenOf changes the cached type in place, so one settings screen checks each
        // mapping: 12 to the light screen, 11 and 13 to the device screen, 14 to the middle
        // screen, 4 to the upper-limit screen.
        assertEquals(SettingRiLightContentActivity.class.getName(), limitScreenOf(settings, 0x100 | 12));
        assertEquals(SettingDeviceContentActivity.class.getName(), limitScreenOf(settings, 0x100 | 11));
        assertEquals(SettingDeviceContentActivity.class.getName(), limitScreenOf(settings, 0x100 | 13));
        assertEquals(SettingMidContentActivity.class.getName(), limitScreenOf(settings, 0x100 | 14));
        assertEquals(SettingUpContentActivity.class.getName(), limitScreenOf(settings, 0x100 | 4));
        // By now quit is accepted and finishes the settings screen.
        StandIns.click(settings, R.id.quite);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void lightAngleRemotesAndVerticalPause() {
        // a second-generation shade: its stored type carries the version flag
        String mac = SimulatedCurtains.MAC_2;
        // The shade starts at 0 so that one tap on add lands on 1 %.
        SimulatedCurtains.Curtain shade = SimulatedCurtains.get(mac);
        shade.position = 0;
        NavActivity nav = Curtains.bindAndLogIn(mac, "Hall", 0x100 | 11, "{\"fav\":[]}");
        IndexActivity index = Curtains.openControl(nav, mac);
        SettingActivity settings = Curtains.openSettings(index);

        StandIns.click(settings, R.id.adjustlight);
        XiangAdjustLightActivity light = Curtains.opened(StandIns.next(settings, XiangAdjustLightActivity.class));
        // One tap shows "1%" at once, and the shade reaches position 1 after the frame is sent.
        StandIns.click(light, R.id.add);
        assertEquals("1%", text(light, R.id.cur_rate_tx));
        StandIns.waitFor("the shade at 1 %", () -> shade.position == 1);
        assertTrue(shade.received.contains("BF,03,01"));

        StandIns.click(settings, R.id.study);
        // Menu entry 0 of the study row puts the shade into learning mode.
        Curtains.choose(0);
        StandIns.waitFor("the shade learning", () -> shade.learning);
        assertTrue(shade.received.contains("61,03,01"));
        // a remote added from the add screen, whose list ignored taps
        DBUtil.getInstance(settings).execSQLDate("insert into RemoteGroupTable(groupName,macName) values('Porch fob','7:C:04:AA:55')");
        // With a remote group row written straight into the remote database and scanMain set, menu
        // entry 1 leads to the remote list, where teachChannel picks the first remote and channel
        // 3.
        APP.scanMain = true;
        StandIns.click(settings, R.id.study);
        Curtains.choose(1);
        Curtains.teachChannel(settings, 3);
        StandIns.waitFor("channel 3 learned", () -> shade.learnedChannels.contains(3));
        // Confirming the delete prompt once clears the shade's remotes exactly once.
        StandIns.click(settings, R.id.delremote);
        Curtains.confirm(settings);
        StandIns.waitFor("the remotes cleared", () -> shade.remoteClears == 1);
        assertTrue(shade.received.contains("A1,03,01"));
        // Type 11 hides the vertical pause row.
        assertEquals(View.GONE, settings.findViewById(R.id.verticaldevice).getVisibility());

        // As vertical blinds (264 after the drawer's sync), the next settings screen offers the pause.
        StandIns.click(settings, R.id.list_devicetype);
        // Entry 7 again picks type 8; quitting the settings screen is followed by waiting for the
        // cloud remark to carry 264.
        DeviceTypeActivity types = StandIns.next(settings, DeviceTypeActivity.class);
        StandIns.click(item(types.findViewById(R.id.deviceTypeList), 7));
        returnResult(settings, types);
        StandIns.click(settings, R.id.quite);
        StandIns.waitFor("the cloud type", () -> binding(mac).remark.startsWith("type:264,"));
        // onRefresh reloads the main screen from the cloud; the wait below holds until the stored
        // type follows the cloud at 264.
        nav.onRefresh();
        StandIns.waitFor("the drawer's sync", () -> stored(mac).deviceType == 264);
        resume(index);
        SettingActivity blinds = Curtains.openSettings(index);
        // As vertical blinds the light row is hidden, while the pause row sends one empty frame.
        assertEquals(View.GONE, blinds.findViewById(R.id.adjustlight).getVisibility());
        int before = shade.received.size();
        StandIns.click(blinds, R.id.verticaldevice);
        StandIns.waitFor("the pause command", () -> shade.received.size() > before);
        assertEquals("", shade.received.get(before));
    }

    @Test
    public void favouritesListMoveRenameAndDelete() {
        // Starting at 0 means tapping "Dusk" has to move the curtain to 20.
        curtain.position = 0;
        SettingActivity settings = open(MAC, CURTAIN_V2, TWO_FAVOURITES);

        StandIns.click(settings, R.id.collect);
        CollectActivity collect = Curtains.opened(StandIns.next(settings, CollectActivity.class));
        RecyclerView list = collect.findViewById(R.id.collect_list);
        assertEquals("Half", rowName(list, 0));
        assertEquals("Dusk", rowName(list, 1));

        // Row 1 is "Dusk" at 20 %; the frame asserted below ends in 14, which is 20 in hex.
        StandIns.click(item(list, 1).findViewById(R.id.ll));
        StandIns.waitFor("the curtain at 20 %", () -> curtain.position == 20);
        assertTrue(curtain.received.contains("BF,03,14"));

        // Editing row 0 renames "Half"; the idle lets the list rebind before the row is read.
        StandIns.click(item(list, 0).findViewById(R.id.collectEdit));
        Curtains.enterName(collect, "Noon");
        StandIns.idle(100);
        assertEquals("Noon", rowName(list, 0));
        StandIns.waitFor("the cloud rename", () -> cloudFavourites().contains("\"n\":\"Noon\""));

        // Deleting row 1 leaves one adapter item and one stored row, "Noon" still at 50 in the
        // cloud JSON.
        StandIns.click(item(list, 1).findViewById(R.id.collectDel));
        StandIns.idle(100);
        assertEquals(1, list.getAdapter().getItemCount());
        List<Collect> rows = favourites();
        assertEquals(1, rows.size());
        assertEquals("Noon", rows.get(0).n);
        StandIns.waitFor("the cloud delete", () -> !cloudFavourites().contains("Dusk"));
        assertTrue(cloudFavourites().contains("\"n\":\"Noon\",\"r\":50"));
    }

    @Test
    public void aFavouriteNameWithAPercentSignIsSaved() {
        SettingActivity settings = open(MAC, CURTAIN_V2, TWO_FAVOURITES);
        StandIns.click(settings, R.id.collect);
        CollectActivity collect = Curtains.opened(StandIns.next(settings, CollectActivity.class));

        StandIns.click(item(collect.findViewById(R.id.collect_list), 0).findViewById(R.id.collectEdit));
        Curtains.enterName(collect, "Half 50%");
        // The name keeps its percent sign all the way into the cloud JSON.
        StandIns.waitFor("the cloud rename", () -> cloudFavourites().contains("\"n\":\"Half 50%\""));
    }

    @Test
    public void twoTimersAreSentAndSaved() {
        SettingActivity settings = open(MAC, CURTAIN_V2, "{\"fav\":[]}");

        // The curtain keeps timers by number, starting at 1; a 40 % timer's frame ends in 28,
        // which is 40 in hex.
        TimerActivity timer = addTimer(settings, 40);
        assertEquals("40%", text(timer, R.id.prgTx));
        StandIns.waitFor("the timer stored on the curtain", () -> curtain.timers.size() == 1);
        assertTrue(curtain.timers.get(1).endsWith(",28"));
        StandIns.waitFor("the timer saved", timer::isFinishing);
        // The saved timer also becomes one scheduler on the server for the device's did.
        assertEquals(1, CloudServer.schedulers(stored(MAC).did).size());

        // the second timer takes the next number: both stay on the curtain
        TimerActivity second = addTimer(settings, 10);
        // The second timer at 10 % ends in 0A, and timer 1 must stay unchanged beside it.
        StandIns.waitFor("the second timer saved", second::isFinishing);
        StandIns.waitFor("both timers on the curtain", () -> curtain.timers.size() == 2);
        assertTrue(curtain.timers.get(1).endsWith(",28"));
        assertTrue(curtain.timers.get(2).endsWith(",0A"));
        assertEquals(2, CloudServer.schedulers(stored(MAC).did).size());
    }

    // ---------------------------------------------------------------------------------------------- helpers

    /** A timer at the shown time to this position, from the settings' timer row. */
    private static TimerActivity addTimer(SettingActivity settings, int percent) {
        StandIns.click(settings, R.id.timer);
        TimerActivity timer = Curtains.opened(StandIns.next(settings, TimerActivity.class));
        // Percentage mode is chosen before the seek bar is set, and the progress is set directly
        // rather than dragged.
        StandIns.click(timer, R.id.percentageRadio);
        ((SeekBar) timer.findViewById(R.id.seekbar)).setProgress(percent);
        StandIns.click(timer, R.id.ok_btn);
        return timer;
    }

    /** The command frames without bytes (the setting, confirm and reverse commands) that the curtain took. */
    private long settingCommands() {
        // Counts frames equal to the empty string; each call scans the whole received list.
        return curtain.received.stream().filter(""::equals).count();
    }

    private void startLimits(SettingActivity settings) {
        StandIns.click(settings, R.id.upsetting);
        Curtains.confirm(settings);
    }

    /** The screen that the travel-limit row opens for a curtain of this type. */
    private String limitScreenOf(SettingActivity settings, int type) {
        // Only the cached device object changes, without being saved, so just the next limit start
        // sees the new type.
        GlobalCache.getInstance().getDevice().deviceType = type;
        startLimits(settings);
        // getNextStartedActivity consumes the start, so each call sees only the screen that this
        // start opened.
        return shadowOf(settings).getNextStartedActivity().getComponent().getClassName();
    }

    private static int iconOf(Activity activity, int id) {
        // The resource id that the shown drawable was created from, compared with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static View item(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // list is scrolled and idled first.
        list.scrollToPosition(position);
        StandIns.idle(10);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowName(RecyclerView list, int position) {
        return ((TextView) item(list, position).findViewById(R.id.collectName)).getText().toString();
    }

    /** The chosen result of a screen that was started for a result goes back to the one that started it. */
    private static void returnResult(Activity to, Activity from) {
        // The chosen screen must have finished; its result goes back with the intent of the
        // pending start-for-result, which this call consumes.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent,
                shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private static void resume(Activity activity) {
        // Pausing then resuming runs the screen's onResume reload; the idle lets its posted work
        // finish.
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
        StandIns.idle(10);
    }

    private static void pressBack(Activity activity) {
        // The key goes straight to onKeyDown, and the screen is asserted to stay open.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
    }

    private static List<Collect> favourites() {
        // Favourite rows for the MAC_1 curtain under the test account; an empty list means none
        // are left.
        return SQLite.select().from(Collect.class).where(Collect_Table.mac.eq(MAC))
                .and(Collect_Table.username.eq(Curtains.EMAIL)).queryList();
    }

    /** The favourites JSON in the curtain's cloud remark. */
    private static String cloudFavourites() {
        // bindAndLogIn writes the remark as "type:T,custom_info:<base64>", so everything after the
        // "custom_info:" marker (12 characters) is decoded back into the JSON.
        String remark = binding(MAC).remark;
        return new String(Base64Utils.decode(remark.substring(remark.indexOf("custom_info:") + "custom_info:".length())));
    }
}
