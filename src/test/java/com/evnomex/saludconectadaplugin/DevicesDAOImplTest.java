/*
 * Checks that DevicesDAOImpl.updateDeviceMac rewrites one device's entry inside the DISPOSITIVOS
 * JSON list in the store. The entry is found by type and manufacturer, not by name, so a renamed
 * device still replaces its own entry, and an entry missing fields leaves the other devices
 * intact.
 */
package com.evnomex.saludconectadaplugin;

import static org.junit.Assert.assertEquals;

import com.evnomex.saludconectadaplugin.constants.DeviceType;
import com.evnomex.saludconectadaplugin.persistence.comun.IonicStorageServiceSQL;
import com.evnomex.saludconectadaplugin.persistence.dao.DevicesDAOImpl;
import com.evnomex.saludconectadaplugin.vo.Device;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DevicesDAOImplTest {

    @Test
    public void updatingTheMacReplacesTheStoredEntryOfTheSameDeviceEvenRenamed() throws Exception {
        IonicStorageServiceSQL store = Install.fresh().getIonicStorageServiceSQL();
        // Two entries without a mac; the scale is second, and the update has to keep it there.
        store.addElement("DISPOSITIVOS", "[{\"nombre\":\"BPM-200\",\"fabricante\":\"Lifevit\",\"tipo\":\"tensiometro\",\"plataforma\":\"android\"},"
                + "{\"nombre\":\"KRYOS\",\"fabricante\":\"Lifevit\",\"tipo\":\"bascula\",\"plataforma\":\"android\"}]");
        DevicesDAOImpl dao = new DevicesDAOImpl(RuntimeEnvironment.getApplication());

        // The manufacturer is given in upper case and still finds the mixed-case stored entry.
        Device scale = dao.getDevicesByTypeAndManufacturer(DeviceType.BASCULA, "LIFEVIT");
        // The name is changed before the update, so the stored entry cannot be matched by its old
        // name.
        scale.setName("BL-2000");
        scale.setMac("AA:BB:CC:DD:EE:FF");
        dao.updateDeviceMac(scale);

        JSONArray stored = new JSONArray(store.getElement("DISPOSITIVOS"));
        // Still two entries, in the same order: the update replaced an entry rather than appending
        // one.
        assertEquals(2, stored.length());
        assertEquals("BPM-200", stored.getJSONObject(0).getString("nombre"));
        assertEquals("BL-2000", stored.getJSONObject(1).getString("nombre"));
        assertEquals("AA:BB:CC:DD:EE:FF", dao.getDevicesByTypeAndManufacturer(DeviceType.BASCULA, "Lifevit").getMac());
    }

    @Test
    public void anEntryLackingAFieldLeavesTheOtherDevicesInPlace() throws Exception {
        IonicStorageServiceSQL store = Install.fresh().getIonicStorageServiceSQL();
        // The middle entry lacks tipo and plataforma.
        store.addElement("DISPOSITIVOS", "[{\"nombre\":\"BPM-200\",\"fabricante\":\"Lifevit\",\"tipo\":\"tensiometro\",\"plataforma\":\"android\"},"
                + "{\"nombre\":\"FT95\",\"fabricante\":\"Beurer\"},"
                + "{\"nombre\":\"KRYOS\",\"fabricante\":\"Lifevit\",\"tipo\":\"bascula\",\"plataforma\":\"android\"}]");
        DevicesDAOImpl dao = new DevicesDAOImpl(RuntimeEnvironment.getApplication());

        Device scale = dao.getDevicesByTypeAndManufacturer(DeviceType.BASCULA, "Lifevit");
        scale.setMac("AA:BB:CC:DD:EE:FF");
        dao.updateDeviceMac(scale);

        // The tensiometer entry is still readable after the update passed over the incomplete
        // entry.
        assertEquals("BPM-200", dao.getDevicesByTypeAndManufacturer(DeviceType.TENSIOMETRO, "Lifevit").getName());
    }
}
