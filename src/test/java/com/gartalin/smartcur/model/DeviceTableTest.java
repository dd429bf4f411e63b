/*
 * Follows one Device row through DBFlow from insert to delete. A User row is stored first so the
 * device's user field can be loaded back. The device is then inserted, looked up by did and by its
 * user_email column, updated, and deleted. Each step is read back from the database rather than
 * trusted from the object in memory. Lookups by keys that no row holds give null or an empty list
 * while the real row is still present.
 */
package com.gartalin.smartcur.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The app's Device_Table and User_Table adapters on the app's database, queried as the screens query them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTableTest {

    @Test
    public void aDeviceWithItsUserIsFoundByDidAndEmailUpdatedAndDeletedAndOtherKeysMatchNothing() {
        User user = new User();
        user.email = "ann@example.com";
        user.uid = "u1";
        // The user is stored before the device, so a loaded device can fill its user field from
        // the User table.
        FlowManager.getModelAdapter(User.class).insert(user);
        ModelAdapter<Device> devices = FlowManager.getModelAdapter(Device.class);
        // exists needs a DatabaseWrapper, so the writable database behind the device adapter is
        // fetched once and reused for every existence check.
        DatabaseWrapper db = devices.getDatabaseDefinition().getWritableDatabase();

        Device device = new Device();
        device.user = user;
        device.did = "did-1";
        device.name = "Kitchen";
        device.device_mac = "02:C0:7A:00:00:01";
        device.room_did = "0";
        // The row is checked both before and after the insert, so the second check shows that the
        // insert made the row.
        assertFalse(devices.exists(device, db));
        devices.insert(device);
        assertTrue(devices.exists(device, db));

        Device byDid = SQLite.select().from(Device.class).where(Device_Table.did.eq("did-1")).querySingle();
        assertEquals("Kitchen", byDid.name);
        assertEquals("ann@example.com", byDid.user.email);
        // user_email holds the linked user's email on the device row itself, so no join is needed.
        // Together with did the filter must match exactly one row.
        List<Device> byEmail = SQLite.select().from(Device.class)
                .where(Device_Table.user_email.eq("ann@example.com")).and(Device_Table.did.eq("did-1")).queryList();
        assertEquals(1, byEmail.size());
        assertEquals("02:C0:7A:00:00:01", byEmail.get(0).device_mac);
        // The email read from the loaded device leads back to the stored user, whose uid must be
        // the one set above.
        assertEquals("u1", SQLite.select().from(User.class).where(User_Table.email.eq(byDid.user.email))
                .querySingle().uid);

        byDid.name = "Bedroom";
        byDid.room_did = "r2";
        // The changed name and room_did are read back into a fresh object, so the test checks what
        // was written rather than the edited one.
        devices.update(byDid);
        Device updated = SQLite.select().from(Device.class).where(Device_Table.did.eq("did-1")).querySingle();
        assertEquals("Bedroom", updated.name);
        assertEquals("r2", updated.room_did);

        // a query that matches nothing, while the row is there
        assertNull(SQLite.select().from(Device.class).where(Device_Table.did.eq("none")).querySingle());
        assertTrue(SQLite.select().from(Device.class)
                .where(Device_Table.user_email.eq("nobody@example.com")).queryList().isEmpty());

        devices.delete(updated);
        // The first device object is checked, not the deleted one, so the result depends on the
        // key both objects share.
        assertFalse(devices.exists(device, db));
        assertNull(SQLite.select().from(Device.class).where(Device_Table.did.eq("did-1")).querySingle());
    }
}
