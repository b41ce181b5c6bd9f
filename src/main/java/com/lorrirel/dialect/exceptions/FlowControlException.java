package com.lorrirel.dialect.exceptions;

/**
 * Base of the unchecked exceptions that stop the normal flow and are reported to the user.
 */
public class FlowControlException extends RuntimeException {

    public FlowControlException() {
        super();
    }

    public FlowControlException(String message) {
        super(message);
    }

    public FlowControlException(String message, Throwable cause) {
        super(message, cause);
    }

    public FlowControlException(Throwable cause) {
        super(cause);
    }

    public FlowControlException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
