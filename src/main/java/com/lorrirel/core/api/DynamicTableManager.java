/*
 * An AbstractDynamicTable is built from a saved query with user parameter values, from a table
 * name with URL parameters, or from a spreadsheet definition. getInstance narrows it by columns,
 * order, limit, offset, keys and a where clause into a DynamicTableInstance. getData reads that
 * instance into an AbstractResult, and getRenderedData turns a result into a grid of strings.
 * getDataWithRetry takes all the raw request values in one call.
 */
package com.lorrirel.core.api;

import com.lorrirel.core.api.model.OpenConnection;
import com.lorrirel.core.model.AbstractResult;
import com.lorrirel.core.model.UserParameter;
import com.lorrirel.core.model.query.AbstractDynamicTable;
import com.lorrirel.core.model.query.DynamicTableInstance;
import com.lorrirel.core.model.query.Query;
import com.lorrirel.dialect.model.DDLTable;

import java.util.List;
import java.util.Map;

/** Reads spreadsheets, saved queries and joint tables as dynamic tables. */
public interface DynamicTableManager {

    AbstractDynamicTable getQueryDT(OpenConnection cnx, Query query, List<UserParameter> userParameterValues);

    AbstractDynamicTable getAbstractDT(OpenConnection cnx, String tablename, Query queryModelOverride, Map<String, String> allUrlParameters, Long ceoid);

    AbstractDynamicTable getAbstractSpreadsheet(DDLTable table);

    /**
     * limit and offset are boxed Longs, so they can be null.
     */
    DynamicTableInstance getInstance(OpenConnection cnx, AbstractDynamicTable dynamicTable, String columns, String orderBy, Long limit, Long offset, List<Long> pkvalues, String whereClause, boolean includeFormulas);

    AbstractResult getData(OpenConnection cnx, DynamicTableInstance instance, String addErrorMessage, boolean forcePreflight);

    AbstractResult getDataWithRetry(OpenConnection cnx, String tablename, Query queryModelOverride, Map<String, String> allQueryParameters, Long ceoid, String columns, String orderby, Long limit, Long offset, List<Long> pkvalues, String whereClause, boolean forcePreflight, boolean refreshCache);

    String[][] getRenderedData(AbstractResult result);
}
