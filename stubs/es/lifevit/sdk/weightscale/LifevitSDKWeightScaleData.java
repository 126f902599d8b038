// Stand-in for the Lifevit SDK (a vendor SDK for physical Bluetooth devices that no registry here serves):
// only the members the app calls.
package es.lifevit.sdk.weightscale;

/** One weighing with every body value the scale computes. */
public class LifevitSDKWeightScaleData {
    public double weight, fatPercentage, fatRawValue, waterPercentage, waterRawValue, musclePercentage, muscleRawValue,
            visceralPercentage, visceralRawValue, bonePercentage, boneRawValue, bodyAge, bmr, obesityPercentage,
            proteinPercentage, idealWeight;

    public double getWeight() { return weight; }
    public double getFatPercentage() { return fatPercentage; }
    public double getFatRawValue() { return fatRawValue; }
    public double getWaterPercentage() { return waterPercentage; }
    public double getWaterRawValue() { return waterRawValue; }
    public double getMusclePercentage() { return musclePercentage; }
    public double getMuscleRawValue() { return muscleRawValue; }
    public double getVisceralPercentage() { return visceralPercentage; }
    public double getVisceralRawValue() { return visceralRawValue; }
    public double getBonePercentage() { return bonePercentage; }
    public double getBoneRawValue() { return boneRawValue; }
    public double getBodyAge() { return bodyAge; }
    public double getBmr() { return bmr; }
    public double getObesityPercentage() { return obesityPercentage; }
    public double getProteinPercentage() { return proteinPercentage; }
    public double getIdealWeight() { return idealWeight; }
}
