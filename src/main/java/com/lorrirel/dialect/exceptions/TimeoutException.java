/*
 * Runtime flow-control exception that wraps a concurrent timeout under the fixed message "The
 * query timed out".
 */
package com.lorrirel.dialect.exceptions;

public class TimeoutException extends FlowControlException {

    private final String sql = null;

    public TimeoutException(java.util.concurrent.TimeoutException cause) {
        super("The query timed out", cause);
    }

}
