/*
 * Carries the syntax errors collected while a formula is parsed, and renders them as a bad-request
 * formula error whose entity holds one map per error beside the prefixed message.
 */
package com.lorrirel.core.api.exception;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.lorrirel.core.formulas.SafetyNetErrorListener;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormulaGrammarException extends FormulaException
{
    private static final Logger log = LoggerFactory.getLogger(FormulaException.class);
    private List<SafetyNetErrorListener.SyntaxError> errorList;

    public FormulaGrammarException(String message, List<SafetyNetErrorListener.SyntaxError> errors)
    {
        super(message);
        this.errorList = errors;
    }

    public List<SafetyNetErrorListener.SyntaxError> getErrorList()
    {
        return errorList;
    }

    @Override
    public RestErrorMessage toRestErrorMessage()
    {
        // Lists.transform returns a lazy view, so each error is mapped when the list is read
        // rather than here, and later changes to the source list show through.
        final List<Map<String, Object>> mappedErrors = Lists.transform(getErrorList(), new Function<SafetyNetErrorListener.SyntaxError, Map<String, Object>>()
        {
            @Override
            public Map<String, Object> apply(@Nullable SafetyNetErrorListener.SyntaxError input)
            {
                return ImmutableMap.of("line", input.getLine(), "position", input.getPosition(), "message", input.getMessage());
            }
        });
        String message = getMessage();
        message = "This formula is incorrect. " + message;
        if (log.isDebugEnabled()) log.debug("Error while saving a formula", this);
        return new RestErrorMessage(Response.Status.BAD_REQUEST, RestErrorMessage.ErrorType.FORMULA_ERROR, message){
                // The field is filled from mappedErrors because an initializer named errorList
                // here would refer to this new field itself.
                private final List<Map<String, Object>> errorList = mappedErrors;
        };
    }
}
