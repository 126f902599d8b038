// Stand-in for the Anura SDK's error codes (vendor SDK, not served).
package ai.dordevik.anurasdk.error;

public interface AnuraError {

    enum Core implements AnuraError { OK, ERROR, FACE_TRACKER_ERROR, CAMERA_NOT_SUPPORTED }

    enum Network implements AnuraError {
        LICENSE_EXPIRED, LICENSE_TOKEN_EXPIRED, LICENSE_TOKEN_INVALID, LOW_SNR, DFX_VALIDATION_ERROR,
        DFX_GENERAL_ERROR, DFX_REQUEST_TIMEOUT, DFX_DISCONNECTED_ERROR
    }

    /** What a server answered instead of a result: its error code and message. */
    class NetworkErrorInfo {
        private final String errorCode;
        private final String message;

        public NetworkErrorInfo(String errorCode, String message) {
            this.errorCode = errorCode;
            this.message = message;
        }

        public String getErrorCode() {
            return errorCode;
        }
    }
}
