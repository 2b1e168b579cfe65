// Stand-in for the ad SDK, which is not served: no ad is ever loaded (see README).
package com.facebook.ads;

public class AdError {
    /** the only answer of this stand-in: there is no ad to show */
    public static final AdError NO_FILL = new AdError(1001, "No fill");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
