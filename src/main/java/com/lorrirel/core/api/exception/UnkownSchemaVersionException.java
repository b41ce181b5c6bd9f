package com.lorrirel.core.api.exception;

import com.lorrirel.core.model.Context;
import com.lorrirel.dialect.exceptions.FlowControlException;

/**
 * The schema was created with a more recent version of Play SQL.
 */
public class UnkownSchemaVersionException extends FlowControlException
{

    private final Context context;

    /**
     * context must be non-null; asString() is called for the message.
     */
    public UnkownSchemaVersionException(Context context)
    {
        super("The schema was created with a more recent version of Play SQL (" + context.asString() + ")");
        this.context = context;
    }

    public Context context()
    {
        return context;
    }

}
