/*
 * Unchecked exception whose getType() tells a JDBC failure from a timeout; the no-argument
 * constructor leaves the type null, so getType() can return null.
 */
package com.lorrirel.core.api.exception;

public class FutureException extends RuntimeException
{
    private final Type type;

    public FutureException()
    {
        this.type = null;
    }

    public enum Type
    {
        JDBC,
        TIMEOUT
    }

    public FutureException(Type type, String message, Throwable cause)
    {
        super(message, cause);
        this.type = type;
    }

    public FutureException(String message, Type type)
    {
        super(message);
        this.type = type;
    }

    public FutureException(Throwable cause, Type type)
    {
        super(cause);
        this.type = type;
    }

    public Type getType()
    {
        return type;
    }
}
