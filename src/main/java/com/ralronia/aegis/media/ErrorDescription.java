package com.ralronia.aegis.media;

/**
 * An error reported to the app: the player's error code, its message and the HTTP status
 * that caused it (-1 when none).
 */
public class ErrorDescription {
    public final int errorCode;
    public final String errorMsg;
    public final int httpStatusCode;

    public ErrorDescription(int errorCode, String errorMsg, int httpStatusCode) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.httpStatusCode = httpStatusCode;
    }
}
