/*
 * Tests the RF433 remote screens against RemoteGroupTable, which DBUtil reads and writes with SQL,
 * and setUp empties the table first. A remote is added by typing its code on the scan screen and
 * naming it in the dialog that the group screen then shows. The stored() helper turns the table
 * into name|address lines so whole contents can be compared exactly. Learning a channel is checked
 * through the ControlEvents posted on RxBus. Deleting is checked through the table and the list
 * after a row's delete button.
 */
package com.gartalin.smartcur.remote;

import static com.gartalin.smartcur.StandIns.click;
import static com.gartalin.smartcur.StandIns.next;
import static com.gartalin.smartcur.StandIns.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gartalin.mesh.DataCommon;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.StandIns;
import com.gartalin.smartcur.app.APP;
import com.gartalin.smartcur.remote.db.DBUtil;
import com.gartalin.smartcur.rf433.AddMoreDeviceActivity;
import com.gartalin.smartcur.scan.util.ScanDeviceRemoteActivity;
import com.gartalin.utils.RxBus;
import com.valroLio.ControlEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

/** RF433 remotes: scanned from the add screen, named and kept; a remote's channels learnt; a remote deleted. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {

    /**
     * DBUtil is fetched in each setUp and used both to seed rows with raw SQL and to read them
     * back.
     */
    private DBUtil db;

    @Before
    public void setUp() {
        StandIns.reset(true);
        db = DBUtil.getInstance(RuntimeEnvironment.getApplication());
        // The table is emptied, so every expected row list holds only what the test itself adds.
        db.execSQLDate("delete from RemoteGroupTable");
    }

    @After
    public void tearDown() {
        // APP.scanMain is a static flag, so it is put back to false and no value set during a test
        // carries into the next one.
        APP.scanMain = false;
    }

    @Test
    public void aScannedRemoteIsNamedKeptAndListed() {
        AddMoreDeviceActivity add = Robolectric.buildActivity(AddMoreDeviceActivity.class).setup().get();
        click(add, R.id.item_addRemote);
        ScanDeviceRemoteActivity scan = next(add, ScanDeviceRemoteActivity.class);
        // The code is typed instead of scanned; the same string becomes the stored address.
        type(scan, R.id.code_et, "5:A:03:AA:55");
        click(scan, R.id.ok_btn);

        GroupRemoteMainActivity group = next(scan, GroupRemoteMainActivity.class);
        // The group screen asks for a name in a dialog as soon as it opens with a code.
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.content_edit)).setText("Living room");
        click(nameDialog.findViewById(R.id.ok_btn));

        // Exactly one row is stored, pairing the typed name with the typed code.
        assertEquals("Living room|5:A:03:AA:55", stored());
        RecyclerView rows = group.findViewById(R.id.recycler_view);
        // The rows are given time to be laid out before getChildAt reads them.
        StandIns.idle(100);
        assertEquals("Living room", ((TextView) rows.getChildAt(0).findViewById(R.id.remote_item_name)).getText().toString());

        // listed for adding, with no curtain to teach: a tap opens nothing (the settings' study row does)
        click(rows.getChildAt(0).findViewById(R.id.remote_item_content));
        // The tap started no activity.
        assertNull(shadowOf(group).getNextStartedActivity());
    }

    @Test
    public void aRemoteNamedLikeAnotherIsKept() {
        // A remote named Hall at another address exists before the screen opens.
        db.execSQLDate("insert into RemoteGroupTable(groupName,macName) values('Hall','1:2:04:AA:55')");
        GroupRemoteMainActivity group = Robolectric.buildActivity(GroupRemoteMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GroupRemoteMainActivity.class).putExtra("result_string", "5:A:03:AA:55")).setup().get();
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.content_edit)).setText("Hall");
        click(nameDialog.findViewById(R.id.ok_btn));

        // The duplicate name is not refused: both rows stay in id order, and the list shows two
        // remotes.
        assertEquals("Hall|1:2:04:AA:55\nHall|5:A:03:AA:55", stored());
        assertEquals(2, ((RecyclerView) group.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void aChannelIsLearntAndARemoteIsDeleted() {
        DataCommon.setType(1);
        List<ControlEvent> sent = new ArrayList<>();
        // Every ControlEvent posted while the screen works is collected in order. The subscription
        // is removed in finally so that a failed assertion cannot leave it listening in later
        // tests.
        Subscription bus = RxBus.getInstance().toObserverable(ControlEvent.class).subscribe(sent::add);
        try {
            RemoteMainActivity remote = Robolectric.buildActivity(RemoteMainActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), RemoteMainActivity.class).putExtra("macName", "5:A:03:AA:55")).setup().get();
            ListView channels = remote.findViewById(R.id.recycler_view);
            StandIns.idle(100);
            // Clicks the second row, position 1, passing its adapter id as a real tap would.
            channels.performItemClick(channels.getChildAt(1), 1, channels.getAdapter().getItemId(1));
            StandIns.idle(0);
            // Confirms the dialog that the channel click opened.
            click(ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn));
            StandIns.idle(400);

            // Exactly two events are sent: first the frame from DataCommon.getStudyData(), then a
            // seven-byte frame compared byte for byte.
            assertEquals(2, sent.size());
            assertArrayEquals(DataCommon.getStudyData(), sent.get(0).getCommon());
            assertArrayEquals(new byte[]{(byte) 0xFF, 0x05, 0x0A, 0x02, 0x42, 0x03, 0x01}, sent.get(1).getCommon());
        } finally {
            bus.unsubscribe();
        }

        // Two remotes are seeded after the learning part, so the delete starts from a known pair.
        db.execSQLDate("insert into RemoteGroupTable(groupName,macName) values('Hall','1:2:04:AA:55')");
        db.execSQLDate("insert into RemoteGroupTable(groupName,macName) values('Attic','3:4:02:AA:55')");
        // With an empty result_string no new remote is named, so the list holds just the two
        // seeded rows.
        GroupRemoteMainActivity group = Robolectric.buildActivity(GroupRemoteMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GroupRemoteMainActivity.class).putExtra("result_string", "")).setup().get();
        RecyclerView rows = group.findViewById(R.id.recycler_view);
        StandIns.idle(100);
        // Deletes the first row, Hall, which has the lower id.
        click(rows.getChildAt(0).findViewById(R.id.remote_item_delete));
        StandIns.idle(500);
        // Only Attic remains, in the table and in the adapter, and the first laid-out row now
        // shows it.
        assertEquals("Attic|3:4:02:AA:55", stored());
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Attic", ((TextView) rows.getChildAt(0).findViewById(R.id.remote_item_name)).getText().toString());
    }

    /** The RemoteGroupTable rows as name|address, one per line. */
    private String stored() {
        // Rows are read in id order, so the string follows insertion order. A newline goes before
        // every row except the first, and an empty table gives an empty string.
        StringBuilder rows = new StringBuilder();
        // try-with-resources closes the cursor even when reading throws.
        try (Cursor c = db.getCursor("select groupName, macName from RemoteGroupTable order by id")) {
            while (c.moveToNext()) {
                rows.append(rows.length() == 0 ? "" : "\n").append(c.getString(0)).append('|').append(c.getString(1));
            }
        }
        return rows.toString();
    }
}
