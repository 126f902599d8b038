// Stand-in for the Lifevit SDK (a vendor SDK for physical Bluetooth devices that no registry here serves):
// only the members the app calls.
package es.lifevit.sdk.listeners;

import java.util.List;

import es.lifevit.sdk.bracelet.LifevitSDKHeartbeatData;
import es.lifevit.sdk.bracelet.LifevitSDKSleepData;
import es.lifevit.sdk.bracelet.LifevitSDKStepData;

public interface LifevitSDKBraceletListener {
    void braceletActivityStarted();

    void braceletActivityFinished();

    void braceletCurrentBattery(int battery);

    void braceletBeepReceived();

    void braceletParameterSet(int parameter);

    void braceletSyncStepsReceived(List<LifevitSDKStepData> data);

    void braceletSyncSleepReceived(List<LifevitSDKSleepData> data);

    void braceletSyncHeartReceived(List<LifevitSDKHeartbeatData> data);

    void braceletActivityStepsReceived(int steps);

    void braceletCurrentStepsReceived(LifevitSDKStepData data);

    void braceletHeartDataReceived(int heartRate);

    void braceletInfoReceived(String info);

    void braceletError(int error);
}
