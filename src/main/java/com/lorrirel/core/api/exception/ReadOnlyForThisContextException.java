/*
 * Signals that a context's datasource is read-only, keeping the context and reporting a
 * configuration error with no HTTP status and no SQL.
 */
package com.lorrirel.core.api.exception;

import com.lorrirel.core.model.Context;

/**
 * The datasource is read-only for this context.
 */
public class ReadOnlyForThisContextException extends RestFlowControlException
{

    private final Context context;

    public ReadOnlyForThisContextException(Context context)
    {
        // The context must be non-null, because its string form goes into the message.
        super("This datasource is read-only (" + context.asString() + ")");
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
