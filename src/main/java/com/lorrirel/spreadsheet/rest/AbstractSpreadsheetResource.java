/*
 * Base for the spreadsheet REST resources: it holds the permission manager, spreadsheet
 * persistence manager and connector that subclasses use, and turns bad request input into 400
 * responses. getContext parses a context string and rethrows a parse failure as a CONFIG_ERROR
 * response. checkColumnConfig does the same for a column without a type. checkEntityName hands the
 * name check to DynamicTableManagerImpl, so REST and table code share one rule.
 */
package com.lorrirel.spreadsheet.rest;

import com.lorrirel.base.api.LorriRelPermissionManager;
import com.lorrirel.core.api.ConfigurationPersister;
import com.lorrirel.core.api.LorriRelConnector;
import com.lorrirel.core.api.exception.RestErrorMessage;
import com.lorrirel.core.api.model.OpenConnection;
import com.lorrirel.core.core.DynamicTableManagerImpl;
import com.lorrirel.core.model.Context;
import com.lorrirel.dialect.model.DDLColumn;
import com.lorrirel.persistence.ao.SpreadsheetPersistenceManager;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Base of the spreadsheet REST resources. */
public abstract class AbstractSpreadsheetResource {

    private static final Logger log = LoggerFactory.getLogger(AbstractSpreadsheetResource.class);

    protected final LorriRelPermissionManager permissionManager;
    protected final SpreadsheetPersistenceManager spreadsheetPersistenceManager;
    protected final LorriRelConnector connector;

    protected AbstractSpreadsheetResource(LorriRelPermissionManager permissionManager, SpreadsheetPersistenceManager spreadsheetPersistenceManager,
                                          ConfigurationPersister configuration, LorriRelConnector connector) {
        this.permissionManager = permissionManager;
        this.spreadsheetPersistenceManager = spreadsheetPersistenceManager;
        this.connector = connector;
    }

    /** A context string that can't be parsed answers 400. */
    protected Context getContext(String contextString) {
        try {
            return Context.fromString(contextString);
        } catch (IllegalArgumentException iae) {
            // Logged at debug level only, since the client already gets the error in the response;
            // the cause stays in the log for tracing.
            log.debug("Context couldn't be parsed: " + contextString, iae);
            // Throwing the converted error ends the request with status 400 instead of a server
            // error.
            throw new RestErrorMessage(Response.Status.BAD_REQUEST, RestErrorMessage.ErrorType.CONFIG_ERROR, "The context string is wrong" + contextString).asWAE();
        }
    }

    /**
     * Checks whether the name have been severely altered by escaping: the rule of DynamicTableManagerImpl.
     */
    static String checkEntityName(OpenConnection cnx, String name, String field, boolean strict) {
        // Static, so code in this package can check a name without a resource instance.
        return DynamicTableManagerImpl.checkEntityName(cnx, name, field, strict);
    }

    /** A new column must have a type, or the table can't be created. */
    void checkColumnConfig(OpenConnection cnx, DDLColumn column) {
        // Only the type is checked; a null name still passes and shows as "null" in the message.
        if (column.getType() == null) {
            throw new RestErrorMessage(Response.Status.BAD_REQUEST, RestErrorMessage.ErrorType.CONFIG_ERROR, "Type missing for the column " + column.getName()).asWAE();
        }
    }
}
