// Stand-in for the SmartOne spirometer's device SDK (com.zalsaren.smartonesdk): a parameter code and its
// predicted value, as ATSEthnicCorrection reads them.
package com.zalsaren.smartonesdk;

public class SpiroParameter {

    private final int code;
    private final double predictedValue;

    public SpiroParameter(int code, double predictedValue) {
        this.code = code;
        this.predictedValue = predictedValue;
    }

    public int getCODE() {
        return code;
    }

    public double getPredictedValue() {
        return predictedValue;
    }
}
