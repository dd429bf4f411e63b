package com.gartalin.smartcur.main;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.StandIns;
import com.gartalin.smartcur.main.DeviceList.Level0Item;
import com.gartalin.smartcur.utils.Base64Utils;

import java.util.ArrayList;
import java.util.List;

import standin.cloud.CloudStore;

/** Test helpers for the main screen's device drawer and the devices that the cloud stand-in holds. */
public final class Drawer {

    public static final String EMAIL = "ann@example.com";
    public static final String PASSWORD = "secret1";

    private Drawer() {
    }

    /** A gateway bound to the account in the cloud stand-in. */
    public static CloudStore.Binding gateway(String mac, String name) {
        CloudStore.get().register(EMAIL, PASSWORD);
        return CloudStore.get().bind(CloudStore.uidOf(EMAIL), NavActivity.GATEWAKEY, mac, name);
    }

    /** A curtain (hex mac) bound to the account under a gateway, as ConfigDeviceActivity leaves it: "name:room", "type:N,custom_info:...". */
    public static CloudStore.Binding curtain(String mac, String name, int type, CloudStore.Binding gateway) {
        CloudStore.get().register(EMAIL, PASSWORD);
        CloudStore.Binding b = CloudStore.get().bind(CloudStore.uidOf(EMAIL), NavActivity.CURKEY, mac, name + ":0");
        b.subDevice = true;
        b.gatewayDid = gateway == null ? null : gateway.did;
        b.remark = "type:" + type + ",custom_info:" + Base64Utils.encode("{\"fav\":[]}".getBytes());
        return b;
    }

    /** Opens the drawer with the toolbar's button. */
    public static void open(NavActivity nav) {
        Toolbar toolbar = nav.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                StandIns.click(toolbar.getChildAt(i));
            }
        }
        StandIns.waitFor("the drawer open", () -> nav.findViewById(R.id.deviceList).isShown());
    }

    /** What the open drawer lists, every group expanded: a header's title, or a row's "name mac". */
    public static List<String> rows(NavActivity nav) {
        RecyclerView list = nav.findViewById(R.id.deviceList);
        // nav.data backs the drawer's adapter; a refresh that lands meanwhile brings collapsed groups again
        for (int attempt = 0; attempt < 5 && collapsed(nav); attempt++) {
            // from the last group up, so that expanding one does not move those above it
            for (int i = nav.data.size() - 1; i >= 0; i--) {
                RecyclerView.ViewHolder header = list.findViewHolderForAdapterPosition(i);
                if (header != null && nav.data.get(i) instanceof Level0Item && !((Level0Item) nav.data.get(i)).isExpanded()) {
                    StandIns.click(header.itemView);
                }
            }
            StandIns.idle(100);
        }
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            TextView header = v.findViewById(R.id.warename);
            if (header != null) {
                rows.add(header.getText().toString());
            } else {
                rows.add(((TextView) v.findViewById(R.id.deviceNameTx)).getText() + " "
                        + ((TextView) v.findViewById(R.id.macTx)).getText());
            }
        }
        return rows;
    }

    private static boolean collapsed(NavActivity nav) {
        for (Object item : nav.data) {
            if (item instanceof Level0Item && !((Level0Item) item).isExpanded()) {
                return true;
            }
        }
        return false;
    }

    /** The drawer's row that names the device. */
    public static View row(NavActivity nav, String name) {
        RecyclerView list = nav.findViewById(R.id.deviceList);
        rows(nav);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tx = list.getChildAt(i).findViewById(R.id.deviceNameTx);
            if (tx != null && tx.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " in " + rows(nav));
    }

    /** The did that the device's row opens the settings with. */
    public static String didOf(NavActivity nav, String name) {
        StandIns.click(row(nav, name));
        return shadowOf(nav).getNextStartedActivity().getStringExtra("did");
    }
}
