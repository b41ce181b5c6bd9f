/*
 * Signals that the schema a context's datasource requires does not exist, keeping both values and
 * reporting a configuration error with no HTTP status and no SQL.
 */
package com.lorrirel.core.api.exception;

import com.lorrirel.core.model.Context;

/**
 * The schema required by the datasource of this context doesn't exist.
 */
public class NoSchemaForThisContextException extends RestFlowControlException
{

    private final Context context;
    private final String schema;

    public NoSchemaForThisContextException(Context context, String schema)
    {
        // Both values are joined into the message, so a null schema shows as the text "null",
        // while a null context throws here.
        super("This datasource '" + context.asString() + "' requires the schema '" + schema + "' and it doesn't exist. If the datasource is read-write, creating a spreadsheet will create the schema.");
        this.context = context;
        this.schema = schema;
    }

    public Context context()
    {
        return context;
    }
    public String schema()
    {
        return schema;
    }


    @Override
    public RestErrorMessage toRestErrorMessage()
    {
        return new RestErrorMessage(RestErrorMessage.ErrorType.CONFIG_ERROR, getMessage(), null);
    }
}
