// Stand-in for the Lifevit SDK (a vendor SDK for physical Bluetooth devices that no registry here serves):
// only the members the app calls.
package es.lifevit.sdk.bracelet;

/** An alarm of the bracelet: which one, the time and the week days it rings. */
public class LifevitSDKAt500HrAlarmTime {
    public final boolean secondary;
    public final int hour, minute;
    public final boolean[] days;

    public LifevitSDKAt500HrAlarmTime(boolean secondary, int hour, int minute, boolean monday, boolean tuesday,
                                      boolean wednesday, boolean thursday, boolean friday, boolean saturday, boolean sunday) {
        this.secondary = secondary;
        this.hour = hour;
        this.minute = minute;
        this.days = new boolean[]{monday, tuesday, wednesday, thursday, friday, saturday, sunday};
    }
}
