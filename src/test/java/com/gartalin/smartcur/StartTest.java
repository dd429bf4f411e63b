/*
 * Boots the app the way the launcher would, by resolving the package's MAIN and LAUNCHER activity
 * and building it, on a phone-sized screen with native graphics. A saved account is put into the
 * preferences first. The test prints each visible text, field and choice, and writes a PNG picture
 * of the window. It then checks that the login screen opened with the saved email filled in.
 */
package com.gartalin.smartcur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.gartalin.smartcur.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: boots the app as the launcher would, on a phone-sized screen, with the stand-ins running,
 * prints what the screen shows and saves a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void launcherOpensTheLoginScreen() throws Exception {
        // Bluetooth on; all shared state cleared.
        StandIns.reset(true);
        // the account that an earlier login saved
        RuntimeEnvironment.getApplication().getSharedPreferences("share_date", 0).edit()
                .putString("account", "ann@example.com").putString("password", "secret1").commit();

        // Limiting the intent to the app's package makes resolveActivity return this app's
        // launcher activity.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        Activity screen = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();

        View root = screen.getWindow().getDecorView();
        StringBuilder shown = new StringBuilder();
        // Walks the window's whole view tree.
        describe(root, shown);
        System.out.println("The screen shows:\n" + shown);
        // The picture is written under target, relative to the working directory.
        save(root, new File("target/start.png"));

        // Checked after the printout, so a wrong screen still shows what it displayed.
        assertEquals(LoginActivity.class, screen.getClass());
        LoginActivity login = (LoginActivity) screen;
        assertEquals("ann@example.com", ((EditText) login.findViewById(R.id.email_et)).getText().toString());
        assertTrue(login.findViewById(R.id.login_btn).isShown());
        assertTrue(login.findViewById(R.id.rg_area).isShown());
    }

    private static void describe(View view, StringBuilder out) {
        // A hidden view is skipped together with every view inside it.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // EditText and CompoundButton both extend TextView, so they are told apart before the
            // plain text case.
            String kind = view instanceof EditText ? "field" : view instanceof CompoundButton ? "choice" : "text";
            // An empty view shows its hint instead; a missing hint prints as "null".
            String value = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint());
            if (text.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod) {
                // Masks each character of a password field with an asterisk.
                value = value.replaceAll(".", "*");
            }
            if (view instanceof CompoundButton && ((CompoundButton) view).isChecked()) {
                value += " (chosen)";
            }
            out.append("  ").append(kind).append(": ").append(value).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }

    private static void save(View root, File file) throws Exception {
        // A bitmap the size of the laid-out window; the root is drawn onto it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the target folder if needed before the file is opened.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
