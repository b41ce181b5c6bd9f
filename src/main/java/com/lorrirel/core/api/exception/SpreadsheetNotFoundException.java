/*
 * Reports a missing spreadsheet by table name as a configuration error with HTTP 404 status.
 */
package com.lorrirel.core.api.exception;

import javax.ws.rs.core.Response;

public class SpreadsheetNotFoundException extends RestFlowControlException
{
    public static final String SPREADSHEET_NOT_FOUND_MSG = "Spreadsheet not found: ";
    private final String tableName;

    public SpreadsheetNotFoundException(String tableName) {
        // A table name "orders" gives "Spreadsheet not found: orders"; the prefix is a public
        // constant.
        super(SPREADSHEET_NOT_FOUND_MSG + tableName);
        this.tableName = tableName;
    }

    public String getTableName()
    {
        return tableName;
    }

    @Override
    public RestErrorMessage toRestErrorMessage()
    {
        // Setting NOT_FOUND lets asWAE() without an argument use that status.
        return new RestErrorMessage(Response.Status.NOT_FOUND, RestErrorMessage.ErrorType.CONFIG_ERROR, getMessage());
    }

}
