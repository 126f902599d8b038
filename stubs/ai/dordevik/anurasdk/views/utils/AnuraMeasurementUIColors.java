// Stand-in for the Anura SDK's measurement screen colours (vendor SDK, not served).
package ai.dordevik.anurasdk.views.utils;

public enum AnuraMeasurementUIColors {
    White(0xFFFFFFFF), Black(0xFF000000), Red(0xFFE53935), LightGray(0xFFCFD8DC), DarkGreen(0xFF1B7F3B),
    DarkBlue(0xFF0D2B5C), DarkTransparentBlack(0x99000000);

    private final int color;

    AnuraMeasurementUIColors(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
