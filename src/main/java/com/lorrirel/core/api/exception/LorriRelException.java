/*
 * Exception reported to REST clients as a configuration error, together with enums and a bean that
 * describe a failure for display: a failure kind, a message and a map from label keys to text.
 */
package com.lorrirel.core.api.exception;

import java.util.Map;

public class LorriRelException extends RestFlowControlException
{
    /**
     * toString() returns the label, so QUERY prints as "Query" and EXCEPTION as "Exception"
     * wherever a key is turned into text.
     */
    public enum ContextKey
    {
        QUERY("Query"),
        EXCEPTION("Exception");

        private final String i18nLabel;

        ContextKey(String i18nLabel)
        {
            this.i18nLabel = i18nLabel;
        }

        @Override
        public String toString()
        {
            return i18nLabel;
        }
    }

    public enum Type
    {
        UNINTERPRETED,
        JDBC_CONNECTION,
        SQL_SYNTAX
    }

    public LorriRelException()
    {
        super();
    }

    public LorriRelException(String message)
    {
        super(message);
    }

    public LorriRelException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public LorriRelException(Throwable cause)
    {
        super(cause);
    }

    public LorriRelException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    /**
     * Replaces the parent's internal-system-error default; no HTTP status is set, so converting
     * the result needs an explicit status.
     */
    @Override
    public RestErrorMessage toRestErrorMessage()
    {
        return new RestErrorMessage(RestErrorMessage.ErrorType.CONFIG_ERROR, getMessage(), null);
    }

    /**
     * Describes an exception for the UI.
     */
    public static class UIExceptionBean
    {
        private Type type;
        private String message;
        private Map<ContextKey, String> context;

        /**
         * The map is kept by reference as passed, so the caller's later changes show in
         * getContext().
         */
        public UIExceptionBean(
                final Type type,
                final String message,
                final Map<ContextKey, String> context)
        {
            this.type = type;
            this.message = message;
            this.context = context;
        }

        public Type getType()
        {
            return type;
        }

        public String getMessage()
        {
            return message;
        }

        public Map<ContextKey, String> getContext()
        {
            return context;
        }

    }
}
