/*
 * Formula error for parsing failures; it adds no state and keeps the parent's bad-request
 * rendering.
 */
package com.lorrirel.core.api.exception;

public class FormulaParsingException extends FormulaException
{
    public FormulaParsingException()
    {
        super();
    }

    public FormulaParsingException(String message)
    {
        super(message);
    }
}
