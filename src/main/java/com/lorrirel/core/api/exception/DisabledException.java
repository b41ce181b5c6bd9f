/*
 * Checked exception for something that is disabled, with a flag suggesting configuration; only the
 * message-and-flag constructor sets that flag, so every other constructor leaves
 * isSuggestConfigure() false.
 */
package com.lorrirel.core.api.exception;

public class DisabledException extends Exception
{

    private boolean suggestConfigure;

    public DisabledException()
    {
        super();
    }

    public DisabledException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public DisabledException(String message)
    {
        super(message);
    }

    public DisabledException(String message, boolean suggestConfigure)
    {
        super(message);
        this.suggestConfigure = suggestConfigure;

    }

    public DisabledException(Throwable cause)
    {
        super(cause);
    }

    public boolean isSuggestConfigure()
    {
        return suggestConfigure;
    }
}
