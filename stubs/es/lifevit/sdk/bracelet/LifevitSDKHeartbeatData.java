// Stand-in for the Lifevit SDK (a vendor SDK for physical Bluetooth devices that no registry here serves):
// only the members the app calls.
package es.lifevit.sdk.bracelet;

import java.util.Date;

/** A heart rate the bracelet recorded at a moment. */
public class LifevitSDKHeartbeatData {
    private final Date date;
    private final int heartRate;

    public LifevitSDKHeartbeatData(Date date, int heartRate) {
        this.date = date;
        this.heartRate = heartRate;
    }

    public Date getDate() { return date; }
    public int getHeartRate() { return heartRate; }
}
