// Stand-in for the Anura SDK's named colours (vendor SDK, not served).
package ai.dordevik.anuracream.utils;

public enum AnuraColor {
    RED(0xFFE53935), WHITE(0xFFFFFFFF);

    private final int value;

    AnuraColor(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
