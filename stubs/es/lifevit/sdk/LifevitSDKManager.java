// Stand-in for the Lifevit SDK (a vendor SDK for physical Bluetooth devices that no registry here serves):
// only the members the app calls.
// The devices themselves can't be had here: the manager keeps the listeners and the connection state that
// the services set; what a device would send is handed to those listeners by a run.
package es.lifevit.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import es.lifevit.sdk.bracelet.LifevitSDKAt500HrAlarmTime;
import es.lifevit.sdk.listeners.LifevitSDKBraceletListener;
import es.lifevit.sdk.listeners.LifevitSDKDeviceListener;
import es.lifevit.sdk.listeners.LifevitSDKHeartListener;
import es.lifevit.sdk.listeners.LifevitSDKOximeterListener;
import es.lifevit.sdk.listeners.LifevitSDKWeightScaleListener;

public class LifevitSDKManager {

    public final List<LifevitSDKDeviceListener> deviceListeners = new ArrayList<>();
    public LifevitSDKHeartListener heartListener;
    public LifevitSDKOximeterListener oximeterListener;
    public LifevitSDKWeightScaleListener weightScaleListener;
    public LifevitSDKBraceletListener braceletListener;
    public final Map<Integer, String> connectingTo = new HashMap<>();
    public final Map<Integer, String> connected = new HashMap<>();
    public final List<LifevitSDKAt500HrAlarmTime> braceletAlarms = new ArrayList<>();
    public boolean braceletActivity;

    public LifevitSDKManager(Context context) {
    }

    public void addDeviceListener(LifevitSDKDeviceListener listener) {
        deviceListeners.add(listener);
    }

    public void removeDeviceListener(LifevitSDKDeviceListener listener) {
        deviceListeners.remove(listener);
    }

    public void setHeartListener(LifevitSDKHeartListener listener) {
        heartListener = listener;
    }

    public void setOximeterListener(LifevitSDKOximeterListener listener) {
        oximeterListener = listener;
    }

    public void setWeightScaleListener(LifevitSDKWeightScaleListener listener) {
        weightScaleListener = listener;
    }

    public void setBraceletListener(LifevitSDKBraceletListener listener) {
        braceletListener = listener;
    }

    public void connectDevice(int deviceType, long timeout) {
        connectingTo.put(deviceType, null);
    }

    public void connectDevice(int deviceType, long timeout, String macAddress) {
        connectingTo.put(deviceType, macAddress);
    }

    public void disconnectDevice(int deviceType) {
        connectingTo.remove(deviceType);
        connected.remove(deviceType);
    }

    public boolean isDeviceConnected(int deviceType) {
        return connected.containsKey(deviceType);
    }

    public String getDeviceAddress(int deviceType) {
        return connected.get(deviceType);
    }

    public void setUpWeightScale(int sex, int age, int height, int unit) {
    }

    public void getBraceletHistorySync() {
    }

    public void getBraceletCurrentSteps() {
    }

    public void getBraceletHeartBeat() {
    }

    public void setBraceletActivity(boolean running) {
        braceletActivity = running;
    }

    public boolean isUserRunning() {
        return braceletActivity;
    }

    public void enableBraceletAntilost(boolean enable) {
    }

    public void setBraceletDistanceUnit(int unit) {
    }

    public void setBraceletUserWeight(int weight) {
    }

    public void setBraceletUserHeight(int height) {
    }

    public void setBraceletDate(Date date) {
    }

    public void setBraceletAlarm(LifevitSDKAt500HrAlarmTime alarm) {
        braceletAlarms.add(alarm);
    }
}
