// Stand-in for the mediation core's (com.velrilio.sdk) adapter error model.
package com.velrilio.sdk.base;

public class WMAdapterError {
    private final int errorCode;
    private final String extraCode;
    private final String message;

    public WMAdapterError(int errorCode, String message) {
        this(errorCode, null, message);
    }

    public WMAdapterError(int errorCode, String extraCode, String message) {
        this.errorCode = errorCode;
        this.extraCode = extraCode;
        this.message = message;
    }

    public int getErrorCode() { return errorCode; }

    public String getExtraCode() { return extraCode; }

    public String getMessage() { return message; }

    @Override
    public String toString() { return errorCode + (extraCode == null ? "" : "/" + extraCode) + ": " + message; }
}
