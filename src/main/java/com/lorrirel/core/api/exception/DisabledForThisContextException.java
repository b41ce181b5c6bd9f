/*
 * Signals that a context's datasource is disabled, keeping the context and reporting itself as a
 * configuration error with no HTTP status and no SQL.
 */
package com.lorrirel.core.api.exception;

import com.lorrirel.core.model.Context;

/**
 * The datasource is disabled for this context.
 */
public class DisabledForThisContextException extends RestFlowControlException
{

    private final Context context;

    public DisabledForThisContextException(Context context)
    {
        // The context must be non-null, because its string form is built into the message here.
        super("This datasource '" + context.asString() + "' is disabled.");
        this.context = context;
    }

    public Context context()
    {
        return context;
    }

    @Override
    public RestErrorMessage toRestErrorMessage()
    {
        return new RestErrorMessage(RestErrorMessage.ErrorType.CONFIG_ERROR, getMessage(), null);
    }
}
