// Stand-in for the SmartOne spirometer's device SDK (com.zalsaren.smartonesdk): the patient the SDK
// judges a test against. Predicted values come from the ECSC/ERS 1993 adult reference equations
// (Quanjer et al., Eur Respir J 1993; 6 Suppl 16): height in metres, age in years (25 is used below 25).
// The quality code of a blow indexes the SDK's coaching messages: 0 don't hesitate, 1 blow out faster,
// 2 don't start too early, 3 avoid coughing, 4 good blow, 5 good session, 6 blow out longer.
package com.zalsaren.smartonesdk;

import java.util.Calendar;
import java.util.Date;

public class Patient {

    private final Date dateOfBirth;
    private final float height;
    private final float weight;
    private final int sex;
    private final int ethnicCode;

    // the blow under way (flow samples) and the last good blow of the session
    private int blowMs;
    private float blowPeak;
    private boolean fellAfterPeak;
    private boolean cough;
    private Results lastGood;

    public Patient(Date dateOfBirth, float height, float weight, int sex, int ethnicCode) {
        this.dateOfBirth = dateOfBirth;
        this.height = height;
        this.weight = weight;
        this.sex = sex;
        this.ethnicCode = ethnicCode;
    }

    /**
     * Percentage of the predicted PEF that this flow sample (cL/s) reaches. A first sample starts a
     * new blow; every sample (msCounter ms apart) is watched for a cough in the blow's first second:
     * the flow falling under half its peak and rising again over three quarters of it.
     */
    public synchronized float actualPercentageOfTargetWithFlow(float flow, int msCounter, boolean testPhase2) {
        if (testPhase2) {
            blowMs = 0;
            blowPeak = 0;
            fellAfterPeak = false;
            cough = false;
        }
        blowMs += msCounter;
        if (blowMs <= 1000) {
            if (blowPeak > 0 && flow < blowPeak / 2) {
                fellAfterPeak = true;
            } else if (fellAfterPeak && flow > blowPeak * 3 / 4) {
                cough = true;
            }
        }
        blowPeak = Math.max(blowPeak, flow);
        return flow * 0.6f * 100f / getPefPredicted_Lm();
    }

    /**
     * ATS/ERS criteria on one blow: peak at the very start (the blow began before the test), a
     * back-extrapolated volume over 150 mL, more than 150 ms to the peak, a cough, or less than one
     * second of expiration. A good blow makes a good session when the session's previous good blow
     * repeats it (FEV1 within 150 mL and PEF within 40 L/min).
     */
    public synchronized int getQualityMessage(Results results) {
        if (results.pefTime_ms() == 0) {
            return 2;
        }
        if (results.geteVol_mL() > 150) {
            return 0;
        }
        if (results.pefTime_ms() > 150) {
            return 1;
        }
        if (cough) {
            return 3;
        }
        if (results.expirationTime_ms() < 1000) {
            return 6;
        }
        boolean repeated = lastGood != null
                && Math.abs(lastGood.getFev1_cL() - results.getFev1_cL()) <= 15
                && Math.abs(lastGood.getPef_cLs() - results.getPef_cLs()) * 0.6f <= 40;
        lastGood = results;
        return repeated ? 5 : 4;
    }

    public float getFev1Predicted_L() {
        float h = height / 100f;
        return sex == 0 ? 4.30f * h - 0.029f * age() - 2.49f : 3.95f * h - 0.025f * age() - 2.60f;
    }

    public float getPefPredicted_Lm() {
        float h = height / 100f;
        float litresPerSecond = sex == 0 ? 6.14f * h - 0.043f * age() + 0.15f : 5.50f * h - 0.030f * age() - 1.11f;
        return litresPerSecond * 60f;
    }

    public int getEthnicCode() {
        return ethnicCode;
    }

    private int age() {
        Calendar birth = Calendar.getInstance();
        birth.setTime(dateOfBirth);
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (today.get(Calendar.MONTH) * 100 + today.get(Calendar.DAY_OF_MONTH)
                < birth.get(Calendar.MONTH) * 100 + birth.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }
        return Math.max(age, 25);
    }
}
