/*
 * Raised when a new transaction would clash with an open one over read-only mode or context; it
 * has a fixed message and reports an internal system error with no HTTP status.
 */
package com.lorrirel.core.api.exception;

public class TransactionIsIncompatibleException extends RestFlowControlException
{
    public TransactionIsIncompatibleException() {
        super("The program tried to open a new transaction, when there was already a transaction open with incompatible parameters (readonly, or wrong context)");
    }

    @Override
    public RestErrorMessage toRestErrorMessage()
    {
        return new RestErrorMessage(RestErrorMessage.ErrorType.INTERNAL_SYSTEM_ERROR, getMessage(), null);
    }
}
