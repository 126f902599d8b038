// Stand-in for the Lifevit SDK (a vendor SDK for physical Bluetooth devices that no registry here serves):
// only the members the app calls.
package es.lifevit.sdk;

/** A blood-pressure reading. */
public class LifevitSDKHeartData {
    private final double systolic;
    private final double diastolic;
    private final double pulse;

    public LifevitSDKHeartData(double systolic, double diastolic, double pulse) {
        this.systolic = systolic;
        this.diastolic = diastolic;
        this.pulse = pulse;
    }

    public double getSystolic() {
        return systolic;
    }

    public double getDiastolic() {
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
