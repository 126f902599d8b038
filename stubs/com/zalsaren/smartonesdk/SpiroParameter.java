// Stand-in for the SmartOne spirometer's device SDK (com.zalsaren.smartonesdk): compile-level only,
// with just the members the project's files call.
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
