package com.gartalin.smartcur;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.clj.fastble.SimulatedCurtains;
import com.gartalin.smartcur.login.LoginActivity;
import com.gartalin.smartcur.main.NavActivity;
import com.gizwits.gizwifisdk.api.GizStandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.cloud.CloudServer;
import standin.cloud.CloudStore;

/** Test helpers: the stand-ins' state, waiting on the main looper, and driving screens as a user would. */
public final class StandIns {

    /** The screens opened through these helpers, for closeScreens(). */
    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    private StandIns() {
    }

    /** Starts the cloud stand-in, forgets what every stand-in holds, and sets Bluetooth on or off. */
    public static void reset(boolean bluetoothOn) {
        OPENED.clear();
        CloudServer.start();
        CloudServer.reset();
        GizStandIn.reset();
        SimulatedCurtains.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after about 20 s of real time. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (true) {
            main.idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            main.idleFor(Duration.ofMillis(50));
            sleep(10);
        }
    }

    /** Lets the given time pass on the main looper's clock. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    /** A click as a user makes it, then the looper runs (ButterKnife re-enables clicks through a post). */
    public static void click(View view) {
        assertTrue("not shown: " + view, view.isShown());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The text that the view with this id shows. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The row of the list that shows this text. */
    public static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Whether the view, or a view inside it, shows this text. */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The activity that the given one started last, created and resumed. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started from " + from, intent != null);
        assertTrue("started " + intent.getComponent() + ", not " + type.getName(),
                type.getName().equals(intent.getComponent().getClassName()));
        return open(Robolectric.buildActivity(type, intent));
    }

    /**
     * Closes the screens that this test opened here (call it in @After): a main screen left open would go on
     * handling the next test's control events.
     */
    public static void closeScreens() {
        for (int i = OPENED.size() - 1; i >= 0; i--) {
            if (!OPENED.get(i).get().isDestroyed()) {
                OPENED.get(i).pause().stop().destroy();
            }
        }
        OPENED.clear();
    }

    /** Creates and resumes the screen; closeScreens() closes it. */
    public static <T extends Activity> T open(ActivityController<T> controller) {
        OPENED.add(controller);
        return controller.setup().get();
    }

    /** Registers the account in the cloud stand-in if new, logs in from the launcher screen and returns the main screen that opens. */
    public static NavActivity login(String email, String password) {
        CloudStore.get().register(email, password);
        LoginActivity login = open(Robolectric.buildActivity(LoginActivity.class));
        type(login, R.id.email_et, email);
        type(login, R.id.password_et, password);
        click(login, R.id.login_btn);
        waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        return next(login, NavActivity.class);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
