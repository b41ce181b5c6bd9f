/*
 * Wraps a JdbcException raised while a formula runs at an endpoint, and renders it as a
 * bad-request formula error carrying the JDBC message, its SQL and the endpoint's location.
 */
package com.lorrirel.core.api.exception;

import com.lorrirel.dialect.api.JdbcException;
import com.lorrirel.dialect.model.formulas.Endpoint;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormulaExecutionException extends FormulaException
{
    private static final Logger log = LoggerFactory.getLogger(FormulaExecutionException.class);

    private final Endpoint endpoint;
    private final JdbcException jdbce;

    public FormulaExecutionException(Endpoint endpoint, JdbcException jdbce)
    {
        super(jdbce);
        this.endpoint = endpoint;
        this.jdbce = jdbce;
    }

    @Override
    public RestErrorMessage toRestErrorMessage()
    {
        if (log.isDebugEnabled()) log.debug("Error while saving a formula", this);
        // Unlike the parent, the message gets no prefix; the anonymous subclass copies formula,
        // table, column and row id from the endpoint when this method runs, so the endpoint must
        // be non-null by then.
        return new RestErrorMessage(Response.Status.BAD_REQUEST, RestErrorMessage.ErrorType.FORMULA_ERROR, jdbce.getMessage(), jdbce.getSql()){
            private final String formula = endpoint.getFormula();
            private final String table = endpoint.getTableName();
            private final String column = endpoint.getColumnName();
            private final Long row = endpoint.getRowId();
        };
    }
}
