/*
 * Signals that a context's schema needs an upgrade, keeping the context and reporting a
 * configuration error with no HTTP status and no SQL; the context must be non-null, since the
 * message embeds it.
 */
package com.lorrirel.core.api.exception;

import com.lorrirel.core.model.Context;

/**
 * The schema needs an upgrade.
 */
public class NeedsUpgradeException extends RestFlowControlException
{

    private final Context context;

    public NeedsUpgradeException(Context context)
    {
        super("The schema needs an upgrade (" + context.asString() + ")");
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
