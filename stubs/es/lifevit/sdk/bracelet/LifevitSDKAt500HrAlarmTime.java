// Stand-in for the Lifevit SDK (a vendor SDK for physical Bluetooth devices that no registry here serves):
// only the members the app calls.
package es.lifevit.sdk.bracelet;

/** An alarm of the bracelet: which one, the time and the week days it rings. */
public class LifevitSDKAt500HrAlarmTime {
    public boolean secondary;
    public final int hour, minute;
    public final boolean[] days;

    public LifevitSDKAt500HrAlarmTime(boolean secondary, int hour, int minute, boolean monday, boolean tuesday,
                                      boolean wednesday, boolean thursday, boolean friday, boolean saturday, boolean sunday) {
        this.secondary = secondary;
        this.hour = hour;
        this.minute = minute;
        this.days = new boolean[]{monday, tuesday, wednesday, thursday, friday, saturday, sunday};
    }

    public void setSecondaryAlarm(boolean secondary) { this.secondary = secondary; }
    public void setMonday(boolean on) { days[0] = on; }
    public void setTuesday(boolean on) { days[1] = on; }
    public void setWednesday(boolean on) { days[2] = on; }
    public void setThursday(boolean on) { days[3] = on; }
    public void setFriday(boolean on) { days[4] = on; }
    public void setSaturday(boolean on) { days[5] = on; }
    public void setSunday(boolean on) { days[6] = on; }
}
