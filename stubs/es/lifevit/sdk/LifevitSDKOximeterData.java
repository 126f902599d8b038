// Stand-in for the Lifevit SDK (a vendor SDK for physical Bluetooth devices that no registry here serves):
// only the members the app calls.
package es.lifevit.sdk;

/** An oximeter reading: SpO2 (%), pulse (lpm) and perfusion index. */
public class LifevitSDKOximeterData {
    private final int spO2;
    private final int lpm;
    private final int pi;

    public LifevitSDKOximeterData(int spO2, int lpm, int pi) {
        this.spO2 = spO2;
        this.lpm = lpm;
        this.pi = pi;
    }

    public int getSpO2() {
        return spO2;
    }

    public int getLpm() {
        return lpm;
    }

    public int getPi() {
        return pi;
    }
}
