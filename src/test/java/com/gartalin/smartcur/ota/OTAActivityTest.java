/*
 * Runs a curtain's firmware update from its settings screen against a simulated Bluetooth curtain.
 * setUp resets shared state and tearDown closes the curtain screens. Each test reaches the update
 * screen through binding, control and settings, and waits until the curtain's version is shown.
 * One test lets the update finish and checks the packet count and the full progress bar. The other
 * takes the curtain out of range during the update and checks the failure toast and the button.
 */
package com.gartalin.smartcur.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.clj.fastble.SimulatedCurtains;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.StandIns;
import com.gartalin.smartcur.setting.Curtains;
import com.gartalin.smartcur.setting.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A curtain's firmware update over Bluetooth, from its settings. */
@RunWith(RobolectricTestRunner.class)
public class OTAActivityTest {

    /**
     * Both tests bind, control and read the update state of the same simulated curtain.
     */
    private static final String MAC = SimulatedCurtains.MAC_1;

    @Before
    public void setUp() {
        StandIns.reset(true);
    }

    @After
    public void tearDown() {
        Curtains.closeAll();
    }

    @Test
    public void updateRunsToItsEnd() throws Exception {
        SimulatedCurtains.Curtain curtain = SimulatedCurtains.get(MAC);
        OTAActivity ota = openUpdate();
        // The version is read from the curtain before any update starts.
        assertEquals("503", ((TextView) ota.findViewById(R.id.visionCode)).getText().toString());

        StandIns.click(ota, R.id.update);
        // The button is disabled while an update runs.
        assertFalse(ota.findViewById(R.id.update).isEnabled());
        // Both conditions must hold: the curtain has recorded the end of the update, and the
        // screen has shown its success toast.
        StandIns.waitFor("the update finished", () -> curtain.otaFinished
                && ota.getString(R.string.success).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        // The expected count is the firmware asset's byte count divided by 16, with any remainder
        // dropped. For example, 1,600 bytes give 100 packets; available() is taken as that byte
        // count.
        int packets = ota.getAssets().open("mesh_curtain_ctrl_s6.0.1.bin").available() / 16;
        assertEquals(packets, curtain.otaPackets);
        ProgressBar bar = ota.findViewById(R.id.prog);
        // A finished update leaves the bar at its maximum and the label at 100%.
        assertEquals(bar.getMax(), bar.getProgress());
        assertEquals("100%", ((TextView) ota.findViewById(R.id.progTX)).getText().toString());
    }

    @Test
    public void aLostLinkEndsTheUpdateWithAMessage() {
        SimulatedCurtains.Curtain curtain = SimulatedCurtains.get(MAC);
        OTAActivity ota = openUpdate();

        ota.findViewById(R.id.update).performClick();
        assertFalse(ota.findViewById(R.id.update).isEnabled());
        // The curtain leaves range after the update has started, as the disabled button shows.
        curtain.setInRange(false);
        StandIns.waitFor("the failure shown",
                () -> ota.getString(R.string.failed).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // After the failure the button is enabled again, and the curtain never recorded a finished
        // update.
        assertTrue(ota.findViewById(R.id.update).isEnabled());
        assertFalse(curtain.otaFinished);
    }

    /** The update screen, opened from the curtain's settings, once it shows the curtain's version. */
    private static OTAActivity openUpdate() {
        // The curtain is bound as Hall with type 0x100 | 3, which is 0x103, and custom info
        // holding an empty favourites list. It is then logged in and its control screen opened,
        // because settings open from control.
        SettingActivity settings = Curtains.openSettings(
                Curtains.openControl(Curtains.bindAndLogIn(MAC, "Hall", 0x100 | 3, "{\"fav\":[]}"), MAC));
        StandIns.click(settings, R.id.ota);
        OTAActivity ota = Curtains.opened(StandIns.next(settings, OTAActivity.class));
        // The version arrives from the curtain asynchronously, so the screen is returned only once
        // its version text is non-empty.
        StandIns.waitFor("the version", () -> ((TextView) ota.findViewById(R.id.visionCode)).length() > 0);
        return ota;
    }
}
