/*
 * Exercises the launcher's account screens under Robolectric: login with a region, field
 * validation, password reset, sign-up, and profile and exit from the navigation drawer. Tests type
 * and click through the StandIns helpers, then read the outcome from CloudStore's accounts, the
 * User table, GlobalCache, GizParameter and DataCommon. setUp clears what outlives a test, so each
 * one starts with no saved login. tearDown closes the screens each test opened.
 */
package com.gartalin.smartcur.login;

import static com.gartalin.smartcur.StandIns.text;
import static com.gartalin.smartcur.StandIns.click;
import static com.gartalin.smartcur.StandIns.idle;
import static com.gartalin.smartcur.StandIns.next;
import static com.gartalin.smartcur.StandIns.type;
import static com.gartalin.smartcur.StandIns.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.gartalin.mesh.DataCommon;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.StandIns;
import com.gartalin.smartcur.base.GizParameter;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.forgot.ForgotActivity;
import com.gartalin.smartcur.main.NavActivity;
import com.gartalin.smartcur.model.User;
import com.gartalin.smartcur.model.User_Table;
import com.gartalin.smartcur.person.PersonActivity;
import com.gartalin.smartcur.register.RegisterActivity;
import com.gartalin.smartcur.weight.ProgressFragment;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.talrania.MD5;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import standin.cloud.CloudStore;

/** The account jobs from the launcher screen: log in with a region, reset the password, register, profile and exit. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private static final String EMAIL = "ann@example.com";

    @After
    public void closeScreens() {
        StandIns.closeScreens();
    }

    @Before
    public void setUp() {
        // reset runs before the preferences are cleared.
        StandIns.reset(true);
        // GlobalCache and DataCommon outlive a test: start with no saved account, region, user or mesh key
        GlobalCache.getInstance().getSharedPreferences().edit().clear().commit();
        GlobalCache.getInstance().setUser(null);
        // Empty, so the assertArrayEquals in the login test can only pass if login writes the key.
        DataCommon.blePass = new byte[0];
    }

    @Test
    public void logInWithARegionOpensTheMainScreenAndTheNextStartFillsTheAccount() {
        CloudStore.get().register(EMAIL, "secret1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Chosen before login. The region must show up in GizParameter.serverArea and be checked
        // again on the next start.
        click(login, R.id.europe);
        type(login, R.id.email_et, EMAIL);
        type(login, R.id.password_et, "secret1");
        click(login, R.id.login_btn);
        waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        next(login, NavActivity.class);

        assertEquals(GizParameter.ServerArea.EUROP, GizParameter.serverArea);
        String uid = CloudStore.uidOf(EMAIL);
        User row = SQLite.select().from(User.class).where(User_Table.email.eq(EMAIL)).querySingle();
        assertEquals(uid, row.uid);
        assertEquals(CloudStore.tokenOf(EMAIL), row.accessToken);
        assertEquals(EMAIL, GlobalCache.getInstance().getUser().name);
        // The mesh key is the first eight characters of MD5.getMD5(uid), taken as bytes.
        assertArrayEquals(MD5.getMD5(uid).substring(0, 8).getBytes(), DataCommon.blePass);

        // A second login screen, built with the preferences the first login saved, since the test
        // does not clear them in between.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(EMAIL, text(again, R.id.email_et));
        assertEquals("secret1", text(again, R.id.password_et));
        assertTrue(((RadioButton) again.findViewById(R.id.europe)).isChecked());
    }

    @Test
    public void aMalformedEmailOrAShortPasswordShowsTheFieldErrorsAndAnUnknownAccountIsRefused() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email_et, "ann@example");
        type(login, R.id.password_et, "12345");
        ((EditText) login.findViewById(R.id.password_et)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        idle(1000);

        assertEquals(login.getString(R.string.invalid_email), error(login, R.id.email_et));
        assertEquals(login.getString(R.string.error_password), error(login, R.id.password_et));
        assertNull(shadowOf(login).peekNextStartedActivity());
        // No account is created for the malformed email.
        assertNull(CloudStore.get().user("ann@example"));

        // a well-formed account that was never registered
        type(login, R.id.email_et, "ghost.walker@example.com");
        type(login, R.id.password_et, "Nobody123");
        click(login, R.id.login_btn);
        // The refusal appears as the message of the progress dialog, which is found by the tag "",
        // and not as a toast.
        TextView message = ((ProgressFragment) login.getSupportFragmentManager().findFragmentByTag("")).getDialog()
                .findViewById(R.id.progress_fragment_message);
        waitFor("the refusal", () -> login.getString(R.string.user_do_not_exist).equals(message.getText().toString()));
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertNull(CloudStore.get().user("ghost.walker@example.com"));
    }

    @Test
    public void forgotPasswordRefusesAMalformedEmailAndSendsTheResetForAValidOne() {
        CloudStore.get().register(EMAIL, "secret1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.forgot_password_tx);
        ForgotActivity forgot = next(login, ForgotActivity.class);

        type(forgot, R.id.email_et, "ann@");
        click(forgot, R.id.submit_btn);
        idle(1000);
        // The malformed address is stopped with a field error, and no toast shows that any answer
        // came back.
        assertEquals(forgot.getString(R.string.invalid_email), error(forgot, R.id.email_et));
        assertNull(ShadowToast.getLatestToast());

        type(forgot, R.id.email_et, EMAIL);
        click(forgot, R.id.submit_btn);
        waitFor("the reset answer", () -> ShadowToast.getLatestToast() != null);
        assertEquals(forgot.getString(R.string.code_send_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerSignsUpAndReturnsToLoginWithTheAccountFilled() {
        // The controller is kept so the login screen can be stopped while sign-up is in front and
        // restarted afterwards. The filled fields are only checked after that restart.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        click(login, R.id.register_tx);
        RegisterActivity register = next(login, RegisterActivity.class);
        controller.pause().stop();

        type(register, R.id.email_et, "bob@example.com");
        type(register, R.id.password_et, "secret2");
        click(register, R.id.register_btn);
        waitFor("the sign-up", register::isFinishing);
        controller.restart().start().resume();

        assertNotNull(CloudStore.get().user("bob@example.com"));
        assertEquals("bob@example.com", text(login, R.id.email_et));
        assertEquals("secret2", text(login, R.id.password_et));
    }

    @Test
    public void aPasswordWithAQuoteOrABackslashSignsUpAsTyped() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.email_et, "bob@example.com");
        // In Java source the literal is se"cret\2, with one quote and one backslash.
        type(register, R.id.password_et, "se\"cret\\2");
        click(register, R.id.register_btn);
        // Waits for either outcome, so a refusal fails on the assert below rather than timing out.
        waitFor("the sign-up's answer", () -> register.isFinishing() || ShadowToast.getLatestToast() != null);

        assertTrue(register.isFinishing());
        // The stored password must match the typed characters exactly.
        assertEquals("se\"cret\\2", CloudStore.get().user("bob@example.com").password);
    }

    @Test
    public void theUserImageOpensTheProfileAndExitReturnsToLogin() {
        NavActivity nav = StandIns.login(EMAIL, "secret1");
        // Clears the activities queued during login, so the next call finds the profile screen.
        shadowOf(nav).clearNextStartedActivities();
        openDrawer(nav);

        click(nav, R.id.user_img);
        PersonActivity person = next(nav, PersonActivity.class);
        assertEquals(EMAIL, ((TextView) person.findViewById(R.id.user_name_tx)).getText().toString());
        assertEquals(EMAIL, ((TextView) person.findViewById(R.id.user_email_tx)).getText().toString());
        // The quite button finishes the profile screen.
        click(person, R.id.quite);
        assertTrue(person.isFinishing());

        // Exit must open the login screen and finish the main screen.
        click(nav, R.id.exit);
        next(nav, LoginActivity.class);
        assertTrue(nav.isFinishing());
    }

    /** Taps the toolbar's navigation button, which slides the drawer open. */
    private static void openDrawer(NavActivity nav) {
        ArrayList<View> buttons = new ArrayList<>();
        // The navigation button is found by its content description, navigation_drawer_open.
        // get(0) throws when no view carries it.
        nav.findViewById(R.id.toolbar).findViewsWithText(buttons, nav.getString(R.string.navigation_drawer_open),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        click(buttons.get(0));
        waitFor("the drawer", () -> nav.findViewById(R.id.user_img).isShown());
    }

    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        // null when the field has no error, so assertEquals can compare it directly.
        return error == null ? null : error.toString();
    }
}
