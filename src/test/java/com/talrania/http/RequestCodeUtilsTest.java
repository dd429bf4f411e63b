/*
 * Checks that RequestCodeUtils turns a server code into an exception that keeps the code and takes
 * its message from a string resource, and falls back to the unknown-error text for a code it
 * doesn't know.
 */
package com.talrania.http;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestCodeUtilsTest {

    @Test
    public void serverCodesBecomeMessagesAndKeepTheirCode() {
        Context context = RuntimeEnvironment.getApplication();
        RequestCodeUtils utils = new RequestCodeUtils();

        HyiotException known = utils.getException(context, -1);
        assertEquals(context.getString(com.telink.R.string.invalid_user_name), known.getMessage());
        assertEquals(-1, known.getCode());

        // -500 gets the fallback message but keeps its own code.
        HyiotException unknown = utils.getException(context, -500);
        assertEquals(context.getString(com.telink.R.string.unknow_error), unknown.getMessage());
        assertEquals(-500, unknown.getCode());
    }
}
