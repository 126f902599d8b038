/*
 * Contract for finding one stored device by type and manufacturer and for saving a device's
 * changed MAC.
 */
package com.evnomex.saludconectadaplugin.persistence.dao;

import com.evnomex.saludconectadaplugin.constants.DeviceType;
import com.evnomex.saludconectadaplugin.vo.Device;

public interface DevicesDAO {

    Device getDevicesByTypeAndManufacturer(DeviceType deviceType, String manufacturer);

    void updateDeviceMac(Device device);

}
