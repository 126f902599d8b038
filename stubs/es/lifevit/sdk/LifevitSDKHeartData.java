// Stand-in for the Lifevit SDK (a vendor SDK for physical Bluetooth devices that no registry here serves):
// only the members the app calls.
package es.lifevit.sdk;

/** A blood-pressure reading. */
public class LifevitSDKHeartData {
    private final int systolic;
    private final int diastolic;
    private final double pulse;

    public LifevitSDKHeartData(int systolic, int diastolic, double pulse) {
        this.systolic = systolic;
        this.diastolic = diastolic;
        this.pulse = pulse;
    }

    public int getSystolic() {
        return systolic;
    }

    public int getDiastolic() {
        return diastolic;
    }

    public double getPulse() {
        return pulse;
    }

    @Override
    public String toString() {
        return "systolic=" + systolic + ", diastolic=" + diastolic + ", pulse=" + pulse;
    }
}
