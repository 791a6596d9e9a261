package com.velrotor.reader.activityhelper;

/**
 * The server's answer to a validation: whether access is granted, its message and reason, and
 * the kind of failure when no answer was read (NONE when the server answered).
 */
public class ValidationResponse {

    public enum ValidationStatus {
        /**
         * NONE means the server answered; the other values say why no answer was read.
         */
        NONE, NETWORK_ERROR, IO_ERROR, JSON_ERROR
    }

    private final boolean valid;
    private final String message;
    private final String reason;
    private final ValidationStatus status;

    /**
     * reason has no getter; it shows only in toString.
     */
    public ValidationResponse(boolean valid, String message, String reason, ValidationStatus status) {
        this.valid = valid;
        this.message = message;
        this.reason = reason;
        this.status = status;
    }

    public boolean isValid() {
        return valid;
    }

    public String getMessage() {
        return message;
    }

    public ValidationStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "ValidationResponse(valid=" + valid + ", message=" + message + ", reason=" + reason + ", status=" + status + ")";
    }
}
