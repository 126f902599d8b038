// Stand-in for the DFX engine's constraint result types (Anura SDK, native engine not served).
package ai.dordevik.dfx;

public class ConstraintResult {

    public enum ConstraintStatus { Good, Warn, Error }

    public enum ConstraintReason {
        UNKNOWN, FACE_NONE, FACE_OFFTARGET, FACE_FAR, FACE_NEAR, FACE_MOVEMENT, FACE_DIRECTION,
        CAMERA_MOVEMENT, LOW_FPS, IMAGE_QUALITY, IMAGE_DARK, IMAGE_BRIGHT, IMAGE_BACKLIT, IMAGE_EMPTY
    }

    /** "FaceNone" or "FACE_NONE" to FACE_NONE; anything unknown to UNKNOWN. */
    public static ConstraintReason getConstraintReasonFromString(String name) {
        if (name == null) {
            return ConstraintReason.UNKNOWN;
        }
        String key = name.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase(java.util.Locale.ROOT);
        for (ConstraintReason reason : ConstraintReason.values()) {
            if (reason.name().equals(key)) {
                return reason;
            }
        }
        return ConstraintReason.UNKNOWN;
    }
}
