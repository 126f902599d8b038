// Stand-in for the Lifevit SDK (a vendor SDK for physical Bluetooth devices that no registry here serves):
// only the members the app calls.
package es.lifevit.sdk.listeners;

import es.lifevit.sdk.weightscale.LifevitSDKWeightScaleData;

public interface LifevitSDKWeightScaleListener {
    void onScaleMeasurementAllValues(LifevitSDKWeightScaleData data);

    void onScaleTypeDetected(int scaleType);

    void onScaleMeasurementOnlyWeight(double weight, int unit);
}
