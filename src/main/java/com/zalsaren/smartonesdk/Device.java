/*
 * Holds the state of one connected meter and relays its events: Parser.parseData calls the
 * protected event methods, which forward to the registered DeviceCallback, while commands go out
 * through the DeviceManager singleton. isFirstPackage marks the first flow sample after a start,
 * stop or restart, and isFirstTest decides whether a device start event is reported as a start or
 * a restart. For software versions below 3.6, startTest and testRestarted raise their callbacks
 * themselves after a 100 ms wait. _deviceCallback is used without a null check, so
 * setDeviceCallback has to run before any event arrives.
 */
package com.zalsaren.smartonesdk;

import android.content.Context;

public class Device {
	private DeviceCallback _deviceCallback;

    private DeviceInfo _deviceInfo;
    private int _batteryLevel;
    private int _volumeStep;
    private String _softwareVersion;
    private String _bluetoothVersion;
    private boolean isFirstPackage;
    private boolean isFirstTest;

    public enum UpdateStatus {
        UpdateOFF,
        UpdateInProgress,
        UpdateError,
        UpdateComplete,
    }

	public enum TurbineType
	{
		reusable,
		disposable;

		/**
		 * Byte sent as the third argument of the start command: 0 for reusable, 1 for disposable.
		 */
		public byte getValue() {
			switch (this) {
				case reusable:
					return 0;
				case disposable:
					return 1;
			}
			// Reached for no constant, but the compiler requires a return after the switch.
			return 0;
		}
	}

	protected Device(DeviceInfo deviceinfo, int volumeStep, String softwareVersion, String bluetoothVersion)
	{
		_deviceInfo = deviceinfo;
		_volumeStep = volumeStep;
        _softwareVersion = softwareVersion;
        _bluetoothVersion = bluetoothVersion;
        isFirstPackage = true;
        isFirstTest = true;
	}

	public DeviceInfo getDeviceInfo()
	{
		return _deviceInfo;
	}

	public int getBatteryLevel(Context context) {
        // Zero means no level has been received yet, so a read is requested and setBatteryLevel is
        // polled for. The loop waits 50 ms up to 11 times (about 550 ms) and returns 0 if nothing
        // arrives.
        if(_batteryLevel == 0){
            DeviceManager.getInstance(context).readBatteryCharacteristic();
            int waitcount = 0;
            do {
                waitcount ++;
                if(_batteryLevel > 0) break;

                try {
                    synchronized (this) {
                        wait(50);
                    }
                } catch (Exception e) {}

            }while(waitcount <= 10);


        }
		return _batteryLevel;
	}

    public void startSoftwareUpdateProcedure(Context context, byte[] f_data) {
        DeviceManager.getInstance(context).startSoftwareUpdateProcedure(f_data);
    }

    protected void setBatteryLevel(int batteryLevel)
    {
        _batteryLevel = batteryLevel;
    }

	public void setDeviceCallback(DeviceCallback deviceCallback)
    {
        _deviceCallback = deviceCallback;
	}

    public int getVolumeStep() {
        return _volumeStep;
    }

    public String getSoftwareVersion() {
        return _softwareVersion;
    }

    public String getBluetoothVersion() {
        return _bluetoothVersion;
    }

    protected void flowUpdated(float flow)
    {
        // The flag is true only for the first sample after a start, stop or restart, and it is
        // cleared after the call.
        _deviceCallback.flowUpdated(this, flow, _volumeStep, isFirstPackage);
        isFirstPackage = false;
    }

    protected void resultsUpdated(Results results)
    {
        _deviceCallback.resultsUpdated(results);
    }

    protected void testRestarted()
    {
        // The version string is parsed as a decimal, so "3.5" raises the restart callback here
        // while "3.6" or later does nothing. A non-numeric version throws NumberFormatException.
        if (Float.parseFloat(getSoftwareVersion()) < 3.6F) {
            isFirstPackage = true;

            try {
                synchronized (this) {
                    wait(100);
                }
            } catch (Exception e) {
            }
            _deviceCallback.testRestarted(this);
        }
    }

    protected void testStarted()
    {
        isFirstPackage = true;
        // The first start event after startTest is reported as a start, and later ones count as
        // restarts until startTest resets the flag.
        if(isFirstTest) {
            isFirstTest = false;
            _deviceCallback.testStarted(this);
        }else {
            _deviceCallback.testRestarted(this);
        }
    }

    protected void testStopped()
    {
        isFirstPackage = true;
        _deviceCallback.testStopped(this);
    }

    protected void sofwareUpdateProgress(float progress, UpdateStatus status, String description)
    {
        _deviceCallback.softwareUpdateProgress(progress, status, description);
    }

    public void startTest(Context context) {
        // Defaults to mode 0 and, through the next overload, a reusable turbine.
        startTest(context, (byte)0);
    }

    public void startTest(Context context, byte modeSelector) {
        startTest(context, modeSelector, TurbineType.reusable);
    }

    public void startTest(Context context, byte modeSelector, TurbineType turbineType) {
        // Resetting the flag makes the next device start event count as a fresh test rather than a
        // restart.
        isFirstTest = true;
        DeviceManager.getInstance(context).sendCommand(DeviceManager.Command.cod_START_TEST, modeSelector, turbineType.getValue());

        // Older firmware gets the started callback directly, 100 ms after the command is sent.
        if (Float.parseFloat(getSoftwareVersion()) < 3.6F) {
            try {
                synchronized (this) {
                    wait(100);
                }
            } catch (Exception e) {
            }
            _deviceCallback.testStarted(this);
        }
    }

    public void stopTest(Context context) {
        // The stop command carries no arguments, so both bytes are zero.
        DeviceManager.getInstance(context).sendCommand(DeviceManager.Command.cod_STOP_TEST, (byte)0, (byte)0);
    }
}
