package com.gartalin.smartcur.setting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.clj.fastble.SimulatedCurtains;
import com.clj.fastble.data.BleDevice;
import com.gartalin.mesh.DataCommon;
import com.gartalin.smartcur.Index.IndexActivity;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.StandIns;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.main.MyBleManager;
import com.gartalin.smartcur.main.NavActivity;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.gartalin.smartcur.model.PRIORITY;
import com.gartalin.smartcur.remote.GroupRemoteMainActivity;
import com.gartalin.smartcur.remote.RemoteMainActivity;
import com.gartalin.smartcur.utils.Base64Utils;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import standin.cloud.CloudStore;

/**
 * Test helpers for the settings screens: an account with one curtain bound in the cloud, logged in, the curtain
 * connected over Bluetooth and its control screen open, as a room's curtain tile does it (RoomDevicesActivity);
 * and the dialogs that the screens show.
 */
public final class Curtains {

    public static final String EMAIL = "ann@example.com";
    public static final String PASSWORD = "secret1";

    private static final List<Activity> OPENED = new ArrayList<>();

    private Curtains() {
    }

    /**
     * Binds the simulated curtain to the account in the cloud with the given alias ("name:room"), type
     * (the remark's number) and favourites JSON, logs in and waits until the main screen has stored it.
     */
    public static NavActivity bindAndLogIn(String mac, String alias, int type, String favJson) {
        CloudStore.Binding binding = CloudStore.get().bind(CloudStore.uidOf(EMAIL), NavActivity.CURKEY,
                mac.replace(":", "").toLowerCase(), alias);
        binding.remark = "type:" + type + ",custom_info:" + Base64Utils.encode(favJson.getBytes());
        // The app's background work runs in the order that the screens start it (until closeAll), so the main
        // screen's two device reloads, each deleting then re-inserting the rows, never meet a test's read.
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
        NavActivity nav = StandIns.login(EMAIL, PASSWORD);
        OPENED.add(nav);
        // the first run's add-a-curtain screen is left aside
        while (shadowOf(nav).getNextStartedActivity() != null) {
            shadowOf(nav).getNextStartedActivityForResult();
        }
        StandIns.waitFor("the curtain stored", () -> stored(mac) != null);
        return nav;
    }

    /** The curtain's row for the logged-in account. */
    public static Device stored(String mac) {
        return SQLite.select().from(Device.class).where(Device_Table.device_mac.eq(mac))
                .and(Device_Table.user_email.eq(EMAIL)).querySingle();
    }

    /** The cloud binding of the curtain. */
    public static CloudStore.Binding binding(String mac) {
        return CloudStore.get().find(stored(mac).did);
    }

    /**
     * What a room's curtain tile does: the stored curtain becomes the current one, the protocol version follows
     * its remark, it is connected over Bluetooth, and its control screen opens.
     */
    public static IndexActivity openControl(NavActivity nav, String mac) {
        StandIns.waitFor("the scan to find the curtain", () -> GlobalCache.getInstance().getBleDevice().containsKey(mac));
        Device device = stored(mac);
        GlobalCache.getInstance().setDevice(device);
        DataCommon.setVersionType((Integer.parseInt(device.remark.split(",")[0].replace("type:", "")) >> 8) + 1);
        GlobalCache.getInstance().setControlState(PRIORITY.BLE);
        BleDevice bleDevice = GlobalCache.getInstance().getBleDevice().get(mac);
        MyBleManager.getInstance().connectOne(bleDevice, true);
        SimulatedCurtains.Curtain curtain = SimulatedCurtains.get(mac);
        StandIns.waitFor("the curtain connected", () -> curtain.isConnected() && curtain.deviceTime != null);
        IndexActivity.start(nav, mac, false);
        GlobalCache.getInstance().setCurBleDevice(bleDevice);
        GlobalCache.getInstance().setCurMac(mac);
        IndexActivity index = opened(StandIns.next(nav, IndexActivity.class));
        // the control screen's opening exchange with the curtain
        StandIns.idle(1000);
        return index;
    }

    /** The control screen's setting button. */
    public static SettingActivity openSettings(IndexActivity index) {
        StandIns.click(index, R.id.setting);
        return opened(StandIns.next(index, SettingActivity.class));
    }

    public static <T extends Activity> T opened(T activity) {
        OPENED.add(activity);
        return activity;
    }

    /** Destroys what the test opened, so that the main screen's control subscription ends with it. */
    public static void closeAll() {
        for (int i = OPENED.size() - 1; i >= 0; i--) {
            Activity activity = OPENED.get(i);
            if (!activity.isDestroyed()) {
                Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
                instrumentation.callActivityOnPause(activity);
                instrumentation.callActivityOnStop(activity);
                instrumentation.callActivityOnDestroy(activity);
            }
        }
        OPENED.clear();
        RxJavaHooks.setOnIOScheduler(null);
    }

    /** The view with this id in the dialog that the screen shows last. */
    public static View inDialog(AppCompatActivity activity, int id) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                View view = ((DialogFragment) fragment).getDialog().findViewById(id);
                if (view != null) {
                    return view;
                }
            }
        }
        throw new AssertionError("no dialog shows view " + activity.getResources().getResourceEntryName(id));
    }

    /** Confirms the prompt that the screen shows. */
    public static void confirm(AppCompatActivity activity) {
        StandIns.click(inDialog(activity, R.id.ok_btn));
    }

    /** Chooses this entry of the menu that shows last (BottomMenu). */
    public static void choose(int index) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(index), index, index);
        StandIns.idle(10);
    }

    /** In the remote list that the screen opened: the first remote, then this channel, confirmed. */
    public static void teachChannel(Activity from, int channel) {
        GroupRemoteMainActivity remotes = StandIns.next(from, GroupRemoteMainActivity.class);
        StandIns.idle(100);
        StandIns.click(((RecyclerView) remotes.findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.remote_item_content));
        RemoteMainActivity remote = StandIns.next(remotes, RemoteMainActivity.class);
        ListView channels = remote.findViewById(R.id.recycler_view);
        StandIns.idle(100);
        channels.performItemClick(channels.getChildAt(channel - 1), channel - 1, channel - 1);
        StandIns.idle(10);
        confirm(remote);
    }

    /** Types into the name dialog that the screen shows and confirms it. */
    public static void enterName(AppCompatActivity activity, String name) {
        ((EditText) inDialog(activity, R.id.content_edit)).setText(name);
        confirm(activity);
    }
}
