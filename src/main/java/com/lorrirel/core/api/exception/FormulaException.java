/*
 * Checked formula error that renders itself as a bad-request formula error, with a fixed sentence
 * before its message; subclasses either reuse this rendering or replace it.
 */
package com.lorrirel.core.api.exception;

import com.lorrirel.dialect.exceptions.FlowControlException;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormulaException extends FlowControlException
{
    private static final Logger log = LoggerFactory.getLogger(FormulaException.class);

    public FormulaException()
    {
        super();
    }

    public FormulaException(String message)
    {
        super(message);
    }

    public FormulaException(Throwable cause)
    {
        super(cause);
    }

    public RestErrorMessage toRestErrorMessage()
    {
        String message = getMessage();
        // A message "Unknown column" becomes "This formula is incorrect. Unknown column"; a null
        // message gives the text "null" after the prefix.
        message = "This formula is incorrect. " + message;

        if (log.isDebugEnabled()) log.debug("Error while saving a formula", this);
        return new RestErrorMessage(Response.Status.BAD_REQUEST, RestErrorMessage.ErrorType.FORMULA_ERROR, message);
    }
}
