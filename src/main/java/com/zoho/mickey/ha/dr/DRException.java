/*
 * A checked exception that carries a DRErrorCode next to its message and optional cause, so
 * callers and tests can tell failures apart by code instead of by text.
 */
package com.zoho.mickey.ha.dr;

public class DRException extends Exception {

    private final DRErrorCode errorCode;

    public DRException(DRErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public DRException(DRErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public DRErrorCode getErrorCode() {
        return errorCode;
    }
}
