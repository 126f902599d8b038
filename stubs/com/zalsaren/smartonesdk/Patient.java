// Stand-in for the SmartOne spirometer's device SDK (com.zalsaren.smartonesdk): compile-level only,
// with just the members the project's files call.
package com.zalsaren.smartonesdk;

import java.util.Date;

public class Patient {

    private final Date dateOfBirth;
    private final float height;
    private final float weight;
    private final int sex;
    private final int ethnicCode;

    public Patient(Date dateOfBirth, float height, float weight, int sex, int ethnicCode) {
        this.dateOfBirth = dateOfBirth;
        this.height = height;
        this.weight = weight;
        this.sex = sex;
        this.ethnicCode = ethnicCode;
    }

    public float actualPercentageOfTargetWithFlow(float flow, int msCounter, boolean testPhase2) {
        return 0f;
    }

    public int getQualityMessage(Results results) {
        return 0;
    }

    public float getFev1Predicted_L() {
        return 0f;
    }

    public float getPefPredicted_Lm() {
        return 0f;
    }

    public int getEthnicCode() {
        return ethnicCode;
    }
}
