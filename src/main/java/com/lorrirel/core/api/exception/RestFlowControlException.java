/*
 * Base for exceptions that turn themselves into a RestErrorMessage: the constructors only pass
 * through to FlowControlException, and subclasses override toRestErrorMessage to choose the error
 * kind and status.
 */
package com.lorrirel.core.api.exception;

import com.lorrirel.dialect.exceptions.FlowControlException;

public class RestFlowControlException extends FlowControlException
{
    public RestFlowControlException()
    {
        super();
    }

    public RestFlowControlException(String message)
    {
        super(message);
    }

    public RestFlowControlException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public RestFlowControlException(Throwable cause)
    {
        super(cause);
    }

    public RestFlowControlException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    /**
     * The default rendering is an internal system error with the exception message, no SQL and no
     * HTTP status.
     */
    public RestErrorMessage toRestErrorMessage()
    {
        return new RestErrorMessage(RestErrorMessage.ErrorType.INTERNAL_SYSTEM_ERROR, getMessage(), null);
    }
}
