// Stand-in for the Anura SDK's lighting (DC level) result (vendor SDK, not served): a frame's mean red, green and blue.
package ai.dordevik.anurasdk.utils;

public class DCResult {
    private final float red;
    private final float green;
    private final float blue;

    public DCResult(float red, float green, float blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public float getRed() {
        return red;
    }

    public float getGreen() {
        return green;
    }

    public float getBlue() {
        return blue;
    }
}
