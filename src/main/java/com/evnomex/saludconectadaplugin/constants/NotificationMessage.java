/*
 * Maps each notification text to the string resource name returned by getText; toString returns
 * the same name, so a constant can be concatenated or passed as text directly.
 */
package com.evnomex.saludconectadaplugin.constants;

/**
 * Names of the string resources that Notification.showNotification looks up.
 */
public enum NotificationMessage {

    BLUETOOTH_OFF_TITULO("monitoriza_bluetoothOff"),
    BLUETOOTH_OFF_MESSAGE("monitoriza_bluetoothOffMessage");

    private final String text;

    NotificationMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return this.getText();
    }
}
