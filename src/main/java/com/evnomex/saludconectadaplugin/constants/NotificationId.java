/*
 * Pairs each notification kind with a fixed integer from getId, so the same number can post a
 * notification and later cancel or replace it.
 */
package com.evnomex.saludconectadaplugin.constants;

/**
 * Ids of the notifications the device services post and cancel.
 */
public enum NotificationId {

    BLUETOOTH_OFF(100),
    TEMP_READ_ERROR(101);

    private final int id;

    NotificationId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
