// Stand-in for the SmartOne spirometer's device SDK (com.zalsaren.smartonesdk): one blow's results as
// the spirometer's results frame carries them (read by Parser): PEF in cL/s, FEV1 in cL, time to PEF
// in ms, back-extrapolated volume in mL and expiration time in ms.
package com.zalsaren.smartonesdk;

public class Results {

    private final int kArg1;
    private final int kArg2;
    private final int xArg1;
    private final int xArg2;
    private final int xArg3;

    public Results(int kArg1, int kArg2, int xArg1, int xArg2, int xArg3) {
        this.kArg1 = kArg1;
        this.kArg2 = kArg2;
        this.xArg1 = xArg1;
        this.xArg2 = xArg2;
        this.xArg3 = xArg3;
    }

    public int getPef_cLs() {
        return kArg1;
    }

    public int getFev1_cL() {
        return kArg2;
    }

    public float getPefTime_sec() {
        return xArg1 / 1000f;
    }

    public int geteVol_mL() {
        return xArg2;
    }

    int pefTime_ms() {
        return xArg1;
    }

    int expirationTime_ms() {
        return xArg3;
    }
}
