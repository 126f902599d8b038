// Stand-in for the SmartOne spirometer's device SDK (com.zalsaren.smartonesdk): one blow's results as
// the spirometer's results frame carries them (read by Parser): PEF in cL/s, FEV1 in cL, time to PEF
// in ms, back-extrapolated volume in mL and expiration time in ms.
package com.zalsaren.smartonesdk;

public class Results {

    private final int pef_cLs;
    private final int fev1_cL;
    private final int pefTime_ms;
    private final int eVol_mL;
    private final int expirationTime_ms;

    public Results(int pef_cLs, int fev1_cL, int pefTime_ms, int eVol_mL, int expirationTime_ms) {
        this.pef_cLs = pef_cLs;
        this.fev1_cL = fev1_cL;
        this.pefTime_ms = pefTime_ms;
        this.eVol_mL = eVol_mL;
        this.expirationTime_ms = expirationTime_ms;
    }

    public int getPef_cLs() {
        return pef_cLs;
    }

    public int getFev1_cL() {
        return fev1_cL;
    }

    public float getPefTime_sec() {
        return pefTime_ms / 1000f;
    }

    public int geteVol_mL() {
        return eVol_mL;
    }

    int pefTime_ms() {
        return pefTime_ms;
    }

    int expirationTime_ms() {
        return expirationTime_ms;
    }
}
