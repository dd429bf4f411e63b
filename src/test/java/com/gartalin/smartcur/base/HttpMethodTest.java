/*
 * Checks the gateway status call made through HttpMethod against the cloud in CloudStore. After a
 * login, one status request for a bound gateway must deliver its JSON status. A second request for
 * an unknown device must deliver a HyiotException whose code and message match what
 * RequestCodeUtils gives for that code.
 */
package com.gartalin.smartcur.base;

import static com.gartalin.smartcur.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gartalin.smartcur.StandIns;
import com.gartalin.smartcur.main.NavActivity;
import com.google.gson.JsonObject;
import com.talrania.http.HyiotException;
import com.talrania.http.RequestCodeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.cloud.CloudStore;

/** The HYIoT cloud through HttpMethod, Api and HyIotClient: the gateway status call of the gateway screens. */
@RunWith(RobolectricTestRunner.class)
public class HttpMethodTest {

    @After
    public void closeScreens() {
        StandIns.closeScreens();
    }

    @Test
    public void theCloudsDataAndErrorCodesReachTheCaller() {
        StandIns.reset(true);
        StandIns.login("http@example.com", "secret1");
        // Binds a gateway to the logged-in account and keeps its device id.
        String did = CloudStore.get().bind(CloudStore.uidOf("http@example.com"), NavActivity.GATEWAKEY, "0a0000000009", "Hall").did;

        List<Object> got = new CopyOnWriteArrayList<>();
        // Results and errors go into one thread-safe list, since the callbacks may come from
        // another thread.
        HttpMethod.newInstance().getDeviceStatus(did).subscribe(got::add, got::add);
        waitFor("the status", () -> !got.isEmpty());
        JsonObject status = (JsonObject) got.get(0);
        assertEquals(did, status.get("did").getAsString());
        assertTrue(status.get("online").getAsBoolean());

        got.clear();
        HttpMethod.newInstance().getDeviceStatus("no-such-device").subscribe(got::add, got::add);
        waitFor("the error", () -> !got.isEmpty());
        HyiotException error = (HyiotException) got.get(0);
        // An unknown device is expected to give code -29, with the message RequestCodeUtils builds
        // for -29.
        assertEquals(-29, error.getCode());
        assertEquals(new RequestCodeUtils().getException(RuntimeEnvironment.getApplication(), -29).getMessage(), error.getMessage());
    }
}
