// Stand-in for the Lifevit SDK (a vendor SDK for physical Bluetooth devices that no registry here serves):
// only the members the app calls.
package es.lifevit.sdk.bracelet;

import java.util.Date;

/** Steps, calories and distance counted by the bracelet up to a moment. */
public class LifevitSDKStepData {
    private final Date date;
    private final int steps;
    private final float calories;
    private final float distance;

    public LifevitSDKStepData(Date date, int steps, float calories, float distance) {
        this.date = date;
        this.steps = steps;
        this.calories = calories;
        this.distance = distance;
    }

    public Date getDate() { return date; }
    public int getSteps() { return steps; }
    public float getCalories() { return calories; }
    public float getDistance() { return distance; }
}
