/*
 * Prepares the values a table-browser page reads through its getters. doShow derives a context
 * string from the context name or the space key and reads the table from the request. It fills in
 * a default SELECT for that table when no SQL was bound, then sets the other view fields. Request
 * values reach the fields through the setters, but doShow keeps them only for the fields it
 * defaults with firstNonNull.
 */
package com.lorrirel.base.web;

import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.google.common.base.Objects;
import com.opensymphony.webwork.ServletActionContext;
import com.lorrirel.base.deprecated.TableManager;
import com.lorrirel.core.api.LorriRelConnector;
import com.lorrirel.core.api.Transaction;
import com.lorrirel.core.api.exception.DisabledForThisContextException;
import com.lorrirel.core.api.exception.NoSchemaForThisContextException;
import com.lorrirel.core.api.model.Mode;
import com.lorrirel.core.api.model.OpenConnection;
import com.lorrirel.core.model.Context;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("serial")
public class BrowserAction extends AbstractSpaceAction { 
    private TableManager tableManager;
	private LorriRelConnector connector;

	/** Name of the current context; when blank, the space is used. */
	String contextName;

	/**
	 * View state bound from the request and read back by the page; every field is a String, flags
	 * such as readonly included.
	 */
	String table;
	String sql;
	String timeout;
	String macroId;
	String readonly;
	String openBrowser;
	String groupby;
	String orderby;
	String userParametersText;
	String builtInParameters;
	String contextString;
	String ceoId;
	
	/** Show the browser for a given table */
	public String doShow() {
		// Set the context String (space or context name)
	    contextString = StringUtils.isBlank(contextName) ?  "space:"+Objects.firstNonNull(key, ""): "name:"+contextName ;

	    // Read straight from the request so table is never null; with no "table" parameter the
	    // page browses "UNDEFINED".
	    table = Objects.firstNonNull(ServletActionContext.getRequest().getParameter("table"), "UNDEFINED");
	    
	    // Only when no SQL was bound does the dialect of the resolved context build a select
	    // statement, run inside a read-only transaction.
	    if (sql == null) {
	    	try {
		    	sql = connector.execute(Context.fromString(contextString), Mode.READ_ONLY, new Transaction<String>() {
	                @Override
	                public String call(OpenConnection cnx) throws Exception {
	                	return cnx.dialect().sqlSelectTable(table);
	                }
	            });
	    	} catch (DisabledForThisContextException ex) {
	    		// A disabled context, or one without a schema, is not an error here; sql falls
	    		// through to the fallback below.
	    		sql = null;
	    	} catch (NoSchemaForThisContextException ex) {
	            sql = null;
	        }   
	    	
	    	if (StringUtils.isBlank(sql)) {
	    		// Fallback when the dialect gave nothing: table "orders" yields "SELECT * FROM
	    		// orders LIMIT 2".
	    		sql = "SELECT * FROM "+table+" LIMIT 2";
	    	}
	    }
	    
		// Set all params to their default value or if none, to empty string.

        macroId = Objects.firstNonNull(macroId, "0");
        // timeout and ceoId default to empty and readonly to "true" only when absent, just as
        // macroId defaults to "0".
        timeout = Objects.firstNonNull(timeout, "");
        readonly= Objects.firstNonNull(readonly, "true");
        // These five are overwritten on every call, whatever the request sent. The view therefore
        // gets openBrowser "false" and empty grouping, ordering and parameter strings.
        openBrowser= "false";
        groupby = "";
        orderby = "";
        userParametersText = "";
        builtInParameters = "";
        ceoId = Objects.firstNonNull(ceoId, "");

		// The "success" result selects the view mapped to this action.
		return "success";
	}

	public String getContextName() {
		return contextName;
	}

	public void setContextName(String contextName) {
		this.contextName = contextName;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public String getTimeout() {
		return timeout;
	}

	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}

	public String getMacroId() {
		return macroId;
	}

	public void setMacroId(String macroId) {
		this.macroId = macroId;
	}

	public String getReadonly() {
		return readonly;
	}

	public void setReadonly(String readonly) {
		this.readonly = readonly;
	}

	public String getOpenBrowser() {
		return openBrowser;
	}

	public void setOpenBrowser(String openBrowser) {
		this.openBrowser = openBrowser;
	}

	public String getGroupby() {
		return groupby;
	}

	public void setGroupby(String groupby) {
		this.groupby = groupby;
	}

	public String getOrderby() {
		return orderby;
	}

	public void setOrderby(String orderby) {
		this.orderby = orderby;
	}

	public String getUserParametersText() {
		return userParametersText;
	}

	public void setUserParametersText(String userParametersText) {
		this.userParametersText = userParametersText;
	}

	public String getBuiltInParameters() {
		return builtInParameters;
	}

	public void setBuiltInParameters(String builtInParameters) {
		this.builtInParameters = builtInParameters;
	}

	public String getContextString() {
		return contextString;
	}

	public TableManager getTableManager() {
		return tableManager;
	}

	public void setTableManager(TableManager tableManager) {
		this.tableManager = tableManager;
	}

	public void setContextString(String contextString) {
		this.contextString = contextString;
	}

	public LorriRelConnector getConnector() {
		return connector;
	}

	public void setConnector(LorriRelConnector connector) {
		this.connector = connector;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String getCeoId() {
		return ceoId;
	}

	public void setCeoId(String ceoId) {
		this.ceoId = ceoId;
	}

}
