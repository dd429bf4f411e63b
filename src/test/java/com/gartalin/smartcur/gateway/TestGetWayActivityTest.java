/*
 * Drives the gateway test screen under Robolectric against the local gateway page. A tap on link
 * must deliver four Wi-Fi fields, read back by name. A tap on send must then add a second request,
 * sent as a POST with no query.
 */
package com.gartalin.smartcur.gateway;

import static com.gartalin.smartcur.StandIns.click;
import static com.gartalin.smartcur.StandIns.waitFor;
import static org.junit.Assert.assertEquals;

import com.gartalin.smartcur.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import standin.gateway.GatewayPage;

/** The gateway test page: link sends the module's Wi-Fi settings to the gateway's page, send posts to it bare. */
@RunWith(RobolectricTestRunner.class)
public class TestGetWayActivityTest {

    @Test
    public void linkAndSendReachTheGatewaysPage() {
        // Starting and then resetting the page empties its log of received requests, so the waits
        // below count from zero: one request after link and two after send.
        GatewayPage.start();
        GatewayPage.reset();
        TestGetWayActivity screen = Robolectric.buildActivity(TestGetWayActivity.class).setup().get();

        click(screen, R.id.link);
        waitFor("the link request", () -> GatewayPage.received().size() == 1);
        Map<String, String> settings = GatewayPage.settings();
        assertEquals("RAK477abc", settings.get("Ssid"));
        assertEquals("wpa2-aes", settings.get("Security Type"));
        assertEquals("12345678", settings.get("Password"));
        assertEquals("3", settings.get("Channel"));

        click(screen, R.id.send);
        waitFor("the send request", () -> GatewayPage.received().size() == 2);
        assertEquals("POST", GatewayPage.received().get(1).method);
        // A null query means that send's request reached the page with no query string at all.
        assertEquals(null, GatewayPage.received().get(1).query);
    }
}
