// Stand-in for the OpenTok Android SDK's OpentokError: the errors the local in-process Session reports.
package com.opentok.android;

public class OpentokError {

    /**
     * Only two codes here; the SDK's ErrorCode lists many more.
     */
    public enum ErrorCode {
        SessionNotConnected(1010),
        StreamNotFound(1600);

        private final int code;

        ErrorCode(int code) {
            this.code = code;
        }

        public int getErrorCode() {
            return code;
        }
    }

    private final ErrorCode errorCode;
    private final String message;

    OpentokError(ErrorCode errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
