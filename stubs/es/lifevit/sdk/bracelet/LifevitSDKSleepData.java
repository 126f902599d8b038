// Stand-in for the Lifevit SDK (a vendor SDK for physical Bluetooth devices that no registry here serves):
// only the members the app calls.
package es.lifevit.sdk.bracelet;

/** A sleep record of the bracelet (the app only logs that they arrive). */
public class LifevitSDKSleepData {
}
